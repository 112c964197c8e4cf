/*
 * Stand-in for gozilla.exe, the maker's customised Firefox 3.5 that the FF agent
 * (com.quavovel.agent.FFAgent) drives; the browser is not rebuilt. Launched by stubs/bin/gozilla.exe
 * with FFAgent's command line, it speaks FFAgent's port protocol: on -tsport it reads one transaction
 * XML ended by an empty line, runs it through the project's own engine (UtaAgent) and answers with the
 * PutStatisticsRequest XML, then closes; on -csport "shutdown -f" ends it.
 */
package com.quavovel.standin;

import com.quavovel.agent.UtaAgent;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Gozilla {

	private static final Logger logger = Logger.getLogger(Gozilla.class);

	public static void main(String[] args) throws Exception {
		int tsport = -1, csport = -1;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-tsport")) tsport = Integer.parseInt(args[i + 1]);
			if (args[i].equals("-csport")) csport = Integer.parseInt(args[i + 1]);
		}
		InetAddress lo = InetAddress.getByName("localhost");
		final ServerSocket txnServer = new ServerSocket(tsport, 5, lo);
		final ServerSocket ctlServer = new ServerSocket(csport, 5, lo);
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);

		Thread control = new Thread("gozilla control") {
			public void run() {
				while (true) {
					try (Socket s = ctlServer.accept()) {
						String cmd = new String(s.getInputStream().readAllBytes(), "UTF-8").trim();
						if (cmd.startsWith("shutdown")) System.exit(0);
					} catch (Exception e) {
						logger.error("control port failed", e);
					}
				}
			}
		};
		control.setDaemon(true);
		control.start();

		while (true) {
			try (Socket s = txnServer.accept()) {
				Document doc = readTransaction(s.getInputStream());
				if (doc == null) continue;
				Transaction txn = new Transaction();
				txn.populate(doc.getRootElement());
				PutStatisticsRequest result = new UtaAgent().run(txn);
				OutputStream out = s.getOutputStream();
				new XMLOutputter(Format.getCompactFormat()).output(result.toXML(), out);
				out.flush();
			} catch (Exception e) {
				logger.error("transaction failed", e);
			}
		}
	}

	// The transaction ends with an empty line once the text read so far is a whole XML document.
	private static Document readTransaction(InputStream in) throws Exception {
		BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) {
			if (line.trim().length() == 0 && sb.length() > 0) {
				Document doc = XMLUtils.buildXMLDocument(sb.toString());
				if (doc != null) return doc;
			}
			sb.append(line).append('\n');
		}
		return sb.length() > 0 ? XMLUtils.buildXMLDocument(sb.toString()) : null;
	}
}
