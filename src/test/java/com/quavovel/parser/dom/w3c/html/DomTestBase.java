/*
 * Runs one loopback HTTP server per test class that answers every path with the current page
 * string. parse sets that page, builds a transaction and a root Window for a URL under /dir/,
 * installs a WindowControl that lets only that URL load, navigates, and polls for up to 10 seconds
 * until the window completes. Subclasses then read doc, window and url, and use resolve and byId;
 * the window is stopped after each test.
 */
package com.quavovel.parser.dom.w3c.html;

import static org.junit.Assert.assertTrue;

import com.quavovel.http.BrowserTable;
import com.quavovel.http.HttpReply;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.Transaction;
import com.quavovel.http.manager.TransactionExecutor;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Loads an HTML string into a root Window the way a page is loaded: served on loopback, fetched,
 * parsed by the window's DocumentBuilder, then loaded (onload) and completed. Later navigations
 * are recorded and refused.
 */
public abstract class DomTestBase {

	private static HttpServer server;
	/**
	 * volatile because the server's handler threads read what the test thread writes.
	 */
	private static volatile String page = "";

	protected Window window;
	protected GomezHTMLDocumentImpl doc;
	protected String url;
	protected final List<String> navigations = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; parse reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// Any path gets the same page, so every request is answered with the current HTML.
			byte[] body = page.getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	protected GomezHTMLDocumentImpl parse(String html) throws Exception {
		page = html;
		// The page sits in /dir/ so relative URLs resolve to a directory below the root.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dir/page.html";
		PageRequest pr = new PageRequest(url);
		TransactionExecutor exe = new TransactionExecutor(new Transaction(pr));
		// The deadline, current request and browser byte limit are set on the transaction state
		// before the Window is built on it.
		exe.initDeadline();
		exe.getTransactionState().setCurrentRequest(pr);
		BrowserTable.getBrowser(exe.getTransactionState()).setByteLimit(pr.getByteLimit());
		window = new Window(exe.getTransactionState());
		window.setWindowControl(new WindowControl() {
			public boolean addWindow(Window w) {
				return true;
			}

			public boolean onNavigationStart(Window w, Request request) {
				// Only the page's own URL may load; any other URL is recorded in navigations and
				// refused.
				if (request.getUrl().equals(url))
					return true;
				navigations.add(request.getUrl());
				return false;
			}

			public String onBeforeParse(Window w, HttpReply reply, String src) {
				return src;
			}

			public void onPageComplete(Window w) {
			}

			public void onAlert(Window w, String alert) {
			}

			public void onScriptError(Window w, String script, String error) {
			}
		});
		exe.setRootWindow(window);
		window.navigate(url);
		// Fails the test if the page is not complete within 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!window.isComplete()) {
			assertTrue("page not complete", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		doc = window.getDocument();
		return doc;
	}

	protected String resolve(String relative) {
		// With url ending in /dir/page.html, resolve("a.gif") gives the same origin followed by
		// /dir/a.gif.
		return url.substring(0, url.lastIndexOf('/') + 1) + relative;
	}

	protected GomezHTMLElementImpl byId(String id) {
		return (GomezHTMLElementImpl) doc.getElementById(id);
	}

	@After
	public void stopWindow() {
		// window is null if parse was never called.
		if (window != null)
			window.stop();
	}
}
