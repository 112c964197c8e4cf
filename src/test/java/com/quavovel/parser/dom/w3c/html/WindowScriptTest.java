/*
 * Serves the pages under /js in the test resources from a loopback server, plus an /echo route
 * that returns the posted body inside a paragraph. load() builds a transaction, executor and root
 * Window much as a page request would, navigates, and polls until the window is complete at the
 * expected path. js() then evaluates script in that window, and the assertions read DOM and
 * history state. Every served path is logged in requested, script errors are collected through the
 * WindowControl, and each test's window is stopped afterwards.
 */
package com.quavovel.parser.dom.w3c.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.http.BrowserTable;
import com.quavovel.http.HttpReply;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.Transaction;
import com.quavovel.http.manager.TransactionExecutor;
import com.quavovel.parser.js.JavascriptExecutor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pages from src/test/resources/js, served on loopback, loaded into a Window the way
 * PageRequestExecutor loads them: scripts, timers, forms, frames, the instruction cap, XHR and CSS.
 */
public class WindowScriptTest {

	/**
	 * Sent as the User-Agent header; navigator.userAgent must equal it, and appVersion must equal
	 * the part after "Mozilla/".
	 */
	private static final String AGENT = "Mozilla/4.0 (compatible; MSIE 7.0; QuavovelTest)";
	private static HttpServer server;
	/**
	 * Static and shared by all tests, written from server threads while the test thread reads it,
	 * so the CSS test clears it first.
	 */
	private static final List<String> requested = new CopyOnWriteArrayList<String>();
	/**
	 * Filled by onScriptError for the window of the current test only.
	 */
	private final List<String> scriptErrors = new CopyOnWriteArrayList<String>();
	private Window window;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", WindowScriptTest::serve);
		// A cached pool lets the server answer several requests from the window at once instead of
		// on its single dispatcher thread.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void stopWindow() {
		if (window != null)
			window.stop();
	}

	private static void serve(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		requested.add(path);
		byte[] body;
		// The raw form body is placed in #posted, read as ISO-8859-1, so the form test can read
		// back "q=hello".
		if (path.equals("/echo")) {
			body = ("<html><body><p id=\"posted\">" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1")
					+ "</p></body></html>").getBytes();
		} else {
			InputStream in = WindowScriptTest.class.getResourceAsStream("/js" + path);
			if (in == null) {
				// A length of -1 tells the JDK server to send no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			body = in.readAllBytes();
			in.close();
		}
		// The content type is chosen from the extension, and anything that is not .css, .js or
		// .txt is served as HTML.
		ex.getResponseHeaders().add("Content-Type", path.endsWith(".css") ? "text/css"
				: path.endsWith(".js") ? "application/x-javascript" : path.endsWith(".txt") ? "text/plain" : "text/html");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Loads the page into a new root window and waits until the window is complete at a location ending in endPath.
	 */
	private Window load(String page, String endPath, String... settings) throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + page;
		PageRequest pr = new PageRequest(url);
		Transaction t = new Transaction(pr);
		t.setHardDeadlineIncrement(60);
		t.getHeaders().add("User-Agent", AGENT);
		// settings are read as key, value pairs and stored in the transaction's configuration
		// before the executor is built.
		for (int i = 0; i < settings.length; i += 2)
			t.getConfigurationManager().setSetting(settings[i], settings[i + 1]);
		TransactionExecutor exe = new TransactionExecutor(t);
		exe.initDeadline();
		exe.getTransactionState().setCurrentRequest(pr);
		BrowserTable.getBrowser(exe.getTransactionState()).setByteLimit(Integer.MAX_VALUE);
		window = new Window(exe.getTransactionState());
		// Accepts every window and navigation, leaves the page source unchanged, and only records
		// script errors.
		window.setWindowControl(new WindowControl() {
			public boolean addWindow(Window w) {
				return true;
			}

			public boolean onNavigationStart(Window w, Request request) {
				return true;
			}

			public String onBeforeParse(Window w, HttpReply reply, String src) {
				return src;
			}

			public void onPageComplete(Window w) {
			}

			public void onAlert(Window w, String alert) {
			}

			public void onScriptError(Window w, String script, String error) {
				scriptErrors.add(error);
			}
		});
		// The window is made the root window and tied to the page request before navigate starts
		// the load.
		exe.setRootWindow(window);
		pr.setWindow(window);
		window.navigate(url);
		return waitFor(endPath);
	}

	private Window waitFor(String endPath) throws Exception {
		// The location check matters for pages that move on by themselves: form.html, for
		// instance, ends at /echo. After 15 seconds the assertion fails and shows the window's id
		// tree.
		long end = System.currentTimeMillis() + 15000;
		while (!(window.isComplete() && window.getLocation().getHref().endsWith(endPath))) {
			assertTrue("page not complete: " + window.toIDTree(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return window;
	}

	private String js(String script) throws Exception {
		// Results are compared as strings.
		return String.valueOf(JavascriptExecutor.execute(window, window, script));
	}

	@Test
	public void scriptsRunInDocumentOrderAndSeeOnlyScriptMembers() throws Exception {
		load("scripts.html", "scripts.html");
		assertEquals("inline:ext", js("document.getElementById('out').innerText"));
		assertEquals("ext", js("document.getElementById('written').innerText"));
		// @NOJS hides a member (and only the marked overload), @JSUNDEF turns null into undefined
		assertEquals("undefined", js("typeof window.getDownloadManager"));
		assertEquals("undefined", js("typeof window.downloadManager"));
		assertEquals("function", js("typeof window.navigate"));
		assertEquals("true", js("window.opener === undefined && window.returnValue === null"));
		// navigator follows the headers the transaction sends
		assertEquals(AGENT, js("navigator.userAgent"));
		assertEquals("4.0 (compatible; MSIE 7.0; QuavovelTest)", js("navigator.appVersion"));
	}

	@Test
	public void onloadTimerChangesTheDom() throws Exception {
		load("timer.html", "timer.html");
		assertEquals("fired", js("document.getElementById('t').innerText"));
		assertEquals("3", js("document.getElementById('n').innerText"));
	}

	@Test
	public void historyGoesBackWithoutGrowing() throws Exception {
		load("scripts.html", "scripts.html");
		window.navigate(window.getLocation().getHref().replace("scripts", "timer"));
		waitFor("timer.html");
		assertTrue(window.getHistory().getPreviousLocation().endsWith("scripts.html"));
		js("history.back()");
		waitFor("scripts.html");
		// history.back() moves to the earlier entry without adding one, so the length stays 2 and
		// no previous location remains.
		assertEquals("2", js("history.length"));
		assertEquals(null, window.getHistory().getPreviousLocation());
	}

	@Test
	public void formSubmittedByScriptPostsItsFields() throws Exception {
		load("form.html", "echo");
		assertEquals("q=hello", js("document.getElementById('posted').innerText"));
	}

	@Test
	public void iframeLoadsAndRunsItsScript() throws Exception {
		load("frame.html", "frame.html");
		assertEquals(1, window.getFrames().getLength());
		assertTrue(window.getFrames().item(0).getLocation().getHref().endsWith("child.html"));
		assertEquals("child", js("fromChild"));
	}

	@Test
	public void runawayScriptIsHaltedAndThePageGoesOn() throws Exception {
		// The setting caps the script at 5000 instructions; the runaway loop is stopped with an
		// error, and the page's later content still arrives.
		load("loop.html", "loop.html", "http://www.gomez.com/settings/max_js_instructions", "5000");
		assertEquals("after", js("document.getElementById('a').innerText"));
		assertTrue(scriptErrors.toString(), scriptErrors.toString().contains("max instruction count"));
	}

	@Test
	public void xhrThroughActiveXObject() throws Exception {
		load("xhr.html", "xhr.html");
		assertEquals("200:payload", js("document.getElementById('x').innerText"));
		// synchronous, with a header looked up by XHRWrapper; the page's global var s wins over the element id s
		assertEquals("text/plain:payload", js("document.getElementById('s').innerText"));
		// an MSXML document loads through an XHR of its own
		assertEquals("4:first", js("document.getElementById('d').innerText"));
	}

	@Test
	public void importedStyleRuleReachesTheElement() throws Exception {
		requested.clear();
		load("css.html", "css.html");
		// the rule of the imported sheet matched #box, which fetched its background image
		assertTrue(requested.toString(), requested.contains("/bg.gif"));
		assertEquals(1, window.getDocument().getStyleSheets().get(0).getImports().size());
		// the print sheet is loaded, but its rules are not for the screen
		assertTrue(requested.toString(), requested.contains("/print.css") && !requested.contains("/print.gif"));
	}

	@Test
	public void selectScriptAndStyleMembersSetByScript() throws Exception {
		load("scripts.html", "scripts.html");
		js("var s = document.createElement('select'); document.body.appendChild(s);"
				+ "s.options.add(new Option('a', '1')); s.options.add(new Option('c', '3'));"
				+ "s.options.add(new Option('b', '2'), 1); s.value = '3'");
		// the option added at an index goes before the one there, and the value selects its option
		assertEquals("a,b,c", js("s.options[0].text + ',' + s.options[1].text + ',' + s.options[2].text"));
		assertEquals("3:2", js("s.value + ':' + s.selectedIndex"));
		// Setting multiple and clearing it again must leave the type back at select-one.
		assertEquals("select-one", js("s.multiple = true; s.multiple = false; s.type"));
		assertEquals("false", js("var sc = document.createElement('script'); sc.defer = true; sc.defer = false; sc.defer"));
		// a parsed css name and its camel-case member are one property
		js("var st = document.getElementById('out').style; st.cssText = 'background-color: red'");
		assertEquals("red", js("st.backgroundColor"));
		// Setting the camel-case member rewrites cssText, which reports the name in upper case.
		assertEquals("BACKGROUND-COLOR: blue", js("st.backgroundColor = 'blue'; st.cssText"));
	}

	@Test
	public void locationSetBySearchKeepsThePagesPort() throws Exception {
		load("scripts.html", "scripts.html");
		js("location.search = 'a=1'");
		// The wait succeeds only if the new location keeps the server's port in front of the path
		// with the new query.
		waitFor(":" + server.getAddress().getPort() + "/scripts.html?a=1");
	}

	@Test
	public void relativeUrlsUnderCgiBinKeepThePort() throws Exception {
		load("scripts.html", "scripts.html");
		Location location = window.getDocument().getLocation();
		location.setURL(new java.net.URL("http://127.0.0.1:8080/cgi-bin/x.cgi"));
		// The relative name resolves against the host root, not /cgi-bin/, and keeps port 8080.
		assertEquals("http://127.0.0.1:8080/next.html", location.buildUrl("next.html").toString());
	}
}
