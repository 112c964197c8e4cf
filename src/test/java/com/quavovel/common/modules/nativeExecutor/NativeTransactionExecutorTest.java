/*
 * Runs one work unit per native pod through NativeTransactionExecutor and checks the statistics it
 * returns. txn builds a one-page transaction whose substitutions carry the target host and the
 * command options. page and output read that page's summary from the statistics XML, and output
 * recovers the command's printed text from the object path. The dig test serves a zip over a local
 * HTTP server so the tool is downloaded into tools/bind, and tearDown stops any servers and
 * removes that folder.
 */
package com.quavovel.common.modules.nativeExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.util.Base64;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Substitution;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.kernel.version.UpdateHandler;
import com.quavovel.project.peerreview.UnifiedJobInfo.PodType;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.junit.After;
import org.junit.Test;

/**
 * One work unit per native pod type, run as the peer runs it. Needs stubs/bin on the PATH
 * (ping.exe), Debian's ping, dig and nslookup, libporivonet on java.library.path, and root.
 */
public class NativeTransactionExecutorTest {

	/**
	 * tearDown deletes the files here, then the folder, then its parent if that is empty, so every
	 * test starts without tools/bind.
	 */
	private static final File BIND = new File("tools/bind");

	private LoopbackDns dns;
	private HttpServer web;

	@After
	public void tearDown() {
		// Either field stays null in tests that start no such server.
		if (dns != null) dns.close();
		if (web != null) web.stop(0);
		File[] files = BIND.listFiles();
		if (files != null) for (File f : files) f.delete();
		BIND.delete();
		BIND.getParentFile().delete();
	}

	/**
	 * targetTag differs by pod (targetHost for ping, dig and nslookup, traceTargetHost for
	 * traceroute); a null args adds no options substitution.
	 */
	private static Transaction txn(String targetTag, String host, String args) throws Exception {
		PageRequest req = new PageRequest("http://" + host + "/");
		req.addSubstitution(new Substitution(targetTag, host));
		if (args != null) req.addSubstitution(new Substitution("options", args));
		Transaction txn = new Transaction(req);
		txn.setName("pod");
		return txn;
	}

	/** The summary of the one page, which passed. */
	private static Element page(PutStatisticsRequest psr) {
		assertEquals(0, psr.getTotalPageErrors());
		assertEquals(1, psr.getTotalPageSuccess());
		return psr.toXML().getChild("PageSummary");
	}

	/** What the command printed: the page's one object is "/" + its Base64. */
	private static String output(PutStatisticsRequest psr) {
		String urlPage = page(psr).getChild("ObjectSummary").getAttributeValue("urlPage");
		return Base64.decode(urlPage.substring(1));
	}

	private static long number(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// The whole output is the failure message, so a missing figure shows what the command
		// printed.
		assertTrue(text, m.find());
		return Long.parseLong(m.group(1));
	}

	@Test
	public void pingReportsTheAverageRoundTrip() throws Exception {
		PutStatisticsRequest psr = NativeTransactionExecutor.getExecutor(PodType.PING).run(txn("targetHost", "127.0.0.1", "-n 2"));
		String out = output(psr);
		assertTrue(out, out.contains("Reply from 127.0.0.1"));
		// The response time must equal the Average figure the command printed, not the run's
		// elapsed time.
		assertEquals(number(out, "Average = (\\d+)ms"), psr.getResponseTime());
	}

	@Test
	public void digFetchesBindFromTheUpdateServerThenReportsTheQueryTime() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		// The entry sits at the zip's root, so unpacking puts dig.exe straight into tools/bind.
		z.putNextEntry(new ZipEntry("dig.exe"));
		z.write(Files.readAllBytes(new File("stubs/bind/dig.exe").toPath()));
		z.close();
		final byte[] body = zip.toByteArray();
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The zip is served under the same /Linux prefix as the version file URL given to
		// UpdateHandler below.
		web.createContext("/Linux/tools/bind/bind.zip", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		String versionFile = "http://127.0.0.1:" + web.getAddress().getPort() + "/Linux/version.xml";
		System.setProperty("VERSION_FILE", versionFile);
		UpdateHandler.getInstance().setMyVersionFileURL(new URL(versionFile));
		System.clearProperty("VERSION_FILE");
		dns = new LoopbackDns();

		PutStatisticsRequest psr = NativeTransactionExecutor.getExecutor(PodType.DIG)
				.run(txn("targetHost", "peer-server.example", "@127.0.0.1 -p " + dns.port() + " +tries=1"));
		String out = output(psr);
		assertTrue(out, out.contains("peer-server.example.\t60\tIN\tA\t127.0.0.1"));
		assertEquals(number(out, "Query time: (\\d+) msec"), psr.getResponseTime());
		// Because tearDown removes tools/bind after every test, this file can only have come from
		// the served zip.
		assertTrue(new File(BIND, "dig.exe").isFile());
	}

	@Test
	public void nslookupRunsFromToolsBind() throws Exception {
		// Here the tool is copied into tools/bind by hand, so no download is involved.
		BIND.mkdirs();
		Files.copy(new File("stubs/bind/nslookup.exe").toPath(), new File(BIND, "nslookup.exe").toPath());
		dns = new LoopbackDns();
		PutStatisticsRequest psr = NativeTransactionExecutor.getExecutor(PodType.NSLOOKUP)
				.run(txn("targetHost", "peer-server.example", "-port=" + dns.port() + " 127.0.0.1"));
		String out = output(psr);
		assertTrue(out, out.contains("Name:\tpeer-server.example\nAddress: 127.0.0.1"));
		// Only a positive response time is asserted, unlike ping and dig whose time must match a
		// printed figure.
		assertTrue(psr.getResponseTime() > 0);
	}

	@Test
	public void tracerouteReportsOneObjectPerHop() throws Exception {
		PutStatisticsRequest psr = NativeTransactionExecutor.getExecutor(PodType.TRACEROUTE)
				.run(txn("traceTargetHost", "127.0.0.1", null));
		Element obj = page(psr).getChild("ObjectSummary");
		// Tracing loopback gives exactly one hop, hence one object summary.
		assertEquals(1, page(psr).getChildren("ObjectSummary").size());
		assertEquals("/hop_0_127.0.0.1_127.0.0.1", obj.getAttributeValue("urlPage"));
	}
}
