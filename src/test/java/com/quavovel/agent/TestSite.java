/*
 * Serves a small HTTP site on the loopback interface with the JDK's built-in HttpServer, so agent
 * tests fetch real pages. Binding to port 0 lets the system choose a free port, which base() reads
 * back. text() and transaction() put that base URL into transaction XML in place of @BASE@. Every
 * request goes to handle(), which picks the response by path.
 */
package com.quavovel.agent;

import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.Transaction;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Local web site for the agent tests, on an ephemeral loopback port: the pages under
 * src/test/resources/site (each .html sets the cookie first=1), /login (echoes the method, the
 * posted body and the cookies received), /slow?ms=N and /big?kb=N. Its main serves it by hand.
 */
public class TestSite {

	private HttpServer server;

	public TestSite() throws IOException {
		// A backlog of 0 makes HttpServer use the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		// A cached thread pool lets a sleeping /slow request run without holding up other
		// requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	/** The test resource /transactions/name with @BASE@ and each (@KEY@, value) pair filled in. */
	public String text(String name, String... pairs) throws IOException {
		InputStream in = TestSite.class.getResourceAsStream("/transactions/" + name);
		String s = new String(in.readAllBytes(), "UTF-8").replace("@BASE@", base());
		in.close();
		// Pairs are read two at a time, and an odd last element is ignored. For example, ("USER",
		// "bob") replaces @USER@ with bob.
		for (int i = 0; i + 1 < pairs.length; i += 2)
			s = s.replace("@" + pairs[i] + "@", pairs[i + 1]);
		return s;
	}

	/** A Transaction populated from XML text; @BASE@ is this site. */
	public Transaction transaction(String xml) throws Exception {
		Transaction txn = new Transaction();
		txn.populate(XMLUtils.buildXMLDocument(xml.replace("@BASE@", base())).getRootElement());
		return txn;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		// Takes the number after the first '=' of the query, so ms=250 gives 250. With no query it
		// is 0.
		int n = query == null ? 0 : Integer.parseInt(query.substring(query.indexOf('=') + 1));
		byte[] body;
		String type = "text/html";
		if (path.equals("/login")) {
			// ISO-8859-1 maps each byte to one character, so the posted body is echoed byte for
			// byte.
			String posted = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
			body = ("<html><body><p>Method: " + ex.getRequestMethod() + "</p><p>Posted: " + posted
					+ "</p><p>Cookies: " + ex.getRequestHeaders().getFirst("Cookie") + "</p></body></html>").getBytes();
		} else if (path.equals("/slow")) {
			try {
				Thread.sleep(n);
			} catch (InterruptedException e) {
			}
			body = "<html><body>Slow page</body></html>".getBytes();
		} else if (path.equals("/big")) {
			StringBuilder sb = new StringBuilder("<html><body>");
			for (int i = 0; i < n; i++)
				sb.append(String.format("%01024d", i));
			body = sb.append("</body></html>").toString().getBytes();
		} else {
			InputStream in = TestSite.class.getResourceAsStream("/site" + (path.equals("/") ? "/index.html" : path));
			if (in == null) {
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			body = in.readAllBytes();
			in.close();
			type = path.endsWith(".gif") ? "image/gif" : path.endsWith(".css") ? "text/css"
					: path.endsWith(".js") ? "application/x-javascript" : "text/html";
			// Only HTML responses set the cookie.
			if (type.equals("text/html"))
				ex.getResponseHeaders().add("Set-Cookie", "first=1; path=/");
		}
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		System.out.println(new TestSite().base());
	}
}
