/*
 * Records a playback session to disk as a browsable mirror. It listens for HTTP and transaction
 * events and keeps the latest reply for each requested URL and each redirect parent. When a page
 * completes, it writes each window's rendered document and raw HTML body into a per-page directory
 * inside a unique timestamped folder under cache, then rewrites an index.html listing all pages.
 * Page directories are created inside baseDir, so init is expected to run before pageStarted, and
 * pageStarted sets stepDir, which pageCompleted writes into. At transaction end the folder is
 * either reported by path or zipped and deleted.
 */
package com.quavovel.http.visual;

import com.quavovel.common.util.Base64;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.Zipper;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.data.RequestData;
import com.quavovel.http.events.ErrorEventListenerStore;
import com.quavovel.http.events.HttpEventListener;
import com.quavovel.http.events.TransactionEventListener;
import com.quavovel.http.manager.ITransactionRunner;
import com.quavovel.http.manager.TransactionState;
import com.quavovel.parser.dom.JSWindow;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Verifier;

public class VisualPlaybackManager implements HttpEventListener,
		TransactionEventListener {
	private static final Logger logger = Logger
			.getLogger(VisualPlaybackManager.class.getName());
	/**
	 * Prepended once by writeStepToIndex; INDEX_FOOTER is appended on every rewrite, so each
	 * written index.html ends with closing tags.
	 */
	protected static final String INDEX_HEADER = "<html><head><title>Transaction Results</title></head><body><table width=\"800\"><thead><tr><th>Mirrored Copy</th><th>Raw Sources</th></tr></thead><tbody><tr>";
	protected static final String INDEX_FOOTER = "</tbody></table></body></html>";
	/**
	 * Resolved relative to the working directory and created once when the class loads.
	 */
	public static final File ROOT_DIR = new File("cache");
	static {
		if (!ROOT_DIR.exists()) {
			ROOT_DIR.mkdir();
		}

	}
	/**
	 * Names both the page_N directory and the index row, and advances only at the end of
	 * pageCompleted.
	 */
	protected int pageNum = 0;
	protected File baseDir;
	protected File stepDir;
	/**
	 * Relative prefix such as ../page_2/ built with the platform separator; getActualPathForUrl
	 * maps paths with this shape back under baseDir.
	 */
	protected String stepDirStr;
	/**
	 * Keyed by URL, including every redirect parent URL of a reply, so a lookup by the originally
	 * requested URL finds the final reply.
	 */
	protected HashMap<String, Reply> objectReplies = new HashMap<String, Reply>();
	/**
	 * Filled through addCachedPath; values starting with .. are resolved against baseDir by
	 * getActualPathForUrl.
	 */
	protected HashMap<String, String> cachedUrls = new HashMap<String, String>();
	protected HashMap<String, String> cachedWindows = new HashMap<String, String>();
	/**
	 * Window location name to raw file name for the current page only; sorted so index links
	 * appear in name order, and cleared after each index row.
	 */
	protected TreeMap<String, String> rawPages = new TreeMap<String, String>();
	/**
	 * Accumulates rows across the whole transaction; the complete file is rewritten after each
	 * page.
	 */
	protected StringBuffer indexFile = new StringBuffer();
	protected ReplyWriter replyWriter;

	public VisualPlaybackManager(TransactionState state) {
		replyWriter = new ReplyWriter(this);
		state.getHttpEventListenerStore().addNewListener(this);
		state.getTransactionEventListenerStore().addNewListener(this);
	}

	public void init() {
		baseDir = initCacheDir();
	}

	/**
	 * Static and synchronized so concurrent managers cannot claim the same folder; it loops on the
	 * current millisecond until the name is not already on disk, so an existing cache/<millis>
	 * makes it spin until the clock ticks.
	 */
	protected static synchronized File initCacheDir() {
		File baseDir = null;
		do {
			long currentTime = System.currentTimeMillis();
			baseDir = new File(ROOT_DIR, Long.toString(currentTime));
		} while (baseDir.exists());

		baseDir.mkdir();
		logger.trace("Built base directory " + baseDir);
		return baseDir;
	}

	/**
	 * A reply is stored under its own URL and under each ancestor in the parent-request chain. For
	 * example, if A redirects to B and B redirects to C, C's reply is stored under C, B and A. A
	 * later reply for the same URL replaces the earlier one.
	 */
	public synchronized void replyReceived(Reply reply) {
		logger.trace("Adding mapping from " + reply.getRequest().getUrl()
				+ " to " + reply);
		objectReplies.put(reply.getRequest().getUrl(), reply);
		for (Request redirReq = reply.getRequest().getParentRequest(); redirReq != null; redirReq = redirReq
				.getParentRequest()) {
			logger.trace("Updating mapping of redir parent "
					+ redirReq.getUrl() + " to " + reply);
			objectReplies.put(redirReq.getUrl(), reply);
		}
	}

	public void sendingRequest(Request req) {
	}

	public void headersReceived(Reply reply) {
	}

	public void replyCreated(Reply reply) {
	}

	public void replyPreparsed(Reply reply) {
	}

	public void replyHandled(Reply reply) {
	}

	public void allPagesCompleted(ITransactionRunner t) {
	}

	public void pageObjectsCompleted(PageRequest pr) {
	}

	public void pageRedirect(Request orig, Request dest) {
	}

	public void contentReceived(RequestData completedRequest) {
	}

	public void dnsResolved(String hostname, String ip, HostData hostData,
			HttpConnectionData httpConnData) {
	}

	public void firstByteReceived(RequestData completedRequest) {
	}

	public void socketConnected(HttpConnectionData connData) {
	}

	public void windowUIDChanged(JSWindow win, long newUID) {
	}

	/**
	 * The top window's mirror becomes index.html; other windows use the Base64 of their location
	 * name. Nothing is written when there is no reply or body.
	 */
	protected void writeDocument(String name, GomezHTMLDocumentImpl doc) {
		if (doc == null) {
			return;
		}
		assert (doc != null);
		logger.trace("Writing document " + doc.getBaseURI());
		String windowName = doc.getParentWindow().isTopWindow() ? "index"
				: Base64.encode(name);
		if (doc.getHttpReply() == null || doc.getHttpReply().getBody() == null) {
			return;
		}
		DocumentWriter docWriter = new DocumentWriter(this, doc);
		String contents = docWriter.writeDocumentContents();
		Utils.writeFile(new File(stepDir, windowName + ".html"), contents);

		String ctype = doc.getHttpReply().getHeaders().getFirstValue(
				"content-type");
		// A missing content type is treated as HTML, so the raw body is still saved.
		if (ctype == null) {
			ctype = "text/html";
		}
		// A raw copy is made only for text/ types whose lowercase form contains html, so
		// "text/HTML; charset=utf-8" qualifies and text/plain does not; the name is recorded in
		// rawPages for the index.
		if (doc.getHttpReply().getStatusLine().getResponseCodeType() < 9
				&& ctype.startsWith("text/")
				&& ctype.toLowerCase().indexOf("html") != -1) {
			String raw = doc.getHttpReply().getBodyString();
			String rawName = windowName + "_raw.html";
			rawPages.put(name, rawName);
			Utils.writeFile(new File(stepDir, rawName), raw);
			logger.trace("Writing body string of length " + raw.length()
					+ " for " + rawName);
		}
	}

	/**
	 * Recurses into frames before writing the window's own document, iterating over a clone of the
	 * frame list rather than the live one.
	 */
	protected void walkWindowTree(Window win) {
		for (Window frame : win.getFrames().clone()) {
			walkWindowTree(frame);
		}

		String name = VisualPlaybackUtils.getWindowLocation(win);
		writeDocument(name, win.getDocument());
	}

	/**
	 * When the top window has no document but has popups, the first popup that has a document is
	 * returned instead, searched while holding the popup list's lock; otherwise the top window is
	 * returned, even if it has no document.
	 */
	protected Window getPageTopWindow(PageRequest pr) {
		Window win = pr.getWindow().getTop();
		logger.info("The window for " + pr + " is " + pr.getWindow() + " in:\n"
				+ pr.getWindow().getTop().toIDTree());
		if (win.getDocument() == null && win.getGomez_popups().size() > 0) {
			ArrayList<Window> popups = win.getGomez_popups();
			synchronized (popups) {
				for (Iterator iterator = popups.iterator(); iterator.hasNext();) {
					Window pop = (Window) iterator.next();
					if (pop.getDocument() != null) {
						return pop;
					}
				}
			}
		}
		return win;
	}

	/**
	 * An over-limit page gets an error page as index.html instead of a mirror: 999 when the hard
	 * deadline is exceeded, which wins if both limits are hit, otherwise 14001. A stub page
	 * returns before pageNum++, so the next page reuses the same directory name and no index row
	 * is written.
	 */
	public void pageCompleted(PageRequest pr, PageSummary ps) {
		if (ps.getHardDeadlineExceeded() || ps.getByteLimitExceeded()) {
			int errCode = 14001;
			if (ps.getHardDeadlineExceeded())
				errCode = 999; // timeout code
			String errorPage = ReplyWriter.writeErrorPage(errCode);
			Utils.writeFile(new File(stepDir, "index.html"), errorPage);
		} else if (ps.isStub()) {
			return;
		} else {
			Window root = getPageTopWindow(pr);
			logger.trace("Walking tree\n" + root.toIDTree());
			walkWindowTree(root);
		}
		writeStepToIndex();
		pageNum++;
	}

	public void windowClosed(JSWindow win) {
	}

	public void pageStarted(PageRequest pr) {
		buildPageDirectory();
	}

	/**
	 * Uses the pageNum of the page about to load for both the directory and the relative prefix.
	 */
	protected void buildPageDirectory() {
		stepDir = new File(baseDir, "page_" + pageNum);
		stepDir.mkdir();
		logger.trace("Building page directory " + stepDir);
		stepDirStr = ".." + File.separatorChar + "page_" + pageNum
				+ File.separatorChar;
	}

	/**
	 * Either capability zips the folder and then deletes it. With the blob capability the zip is
	 * embedded as a string instead of written to a .zip file. With neither, the folder path is
	 * reported and the folder kept.
	 */
	public void transactionCompleted(ITransactionRunner t,
			PutStatisticsRequest prs) {
		boolean sendBlob = t
				.hasCapability("http://www.gomez.com/capabilities/send_visual_blob");
		boolean zipResults = t
				.hasCapability("http://www.gomez.com/capabilities/zip_visual_results");
		if (sendBlob || zipResults)
			writeZip(prs, sendBlob);
		else
			prs.setVisualLocation(baseDir.getAbsolutePath());
	}

	protected void writeZip(PutStatisticsRequest prs) {
		writeZip(prs, false);
	}

	protected void writeZip(PutStatisticsRequest prs, boolean blob) {
		Zipper zipper = new Zipper();
		if (blob) {
			String blobStr = zipper.zipToString(baseDir);
			prs.setVisualBlob(blobStr);
		} else {
			// The archive sits beside the folder, as cache/<millis>.zip, so cleanFiles leaves it
			// in place.
			String zipName = baseDir.getAbsolutePath() + ".zip";
			zipper.zip(baseDir, zipName);
			prs.setVisualLocation(zipName);
		}
		cleanFiles();
	}

	/**
	 * Deletes the contents, then the folder, allowing five failed deletes with a two-second pause
	 * between them before raising an assertion error. An exception, including an interrupted
	 * sleep, restarts the loop without using up a retry.
	 */
	protected void cleanFiles() {
		int retries = 5;
		while (baseDir.exists()) {
			try {
				Utils.deleteTree(baseDir);
				if (!baseDir.delete()) {
					logger.trace("Failed to delete " + baseDir);
					if (--retries == 0) {
						logger.trace("Giving up deleting base dir");
						ErrorEventListenerStore
								.getInstance()
								.assertionError(
										"Failed to delete base dir "
												+ baseDir.getAbsolutePath(),
										null, null, null);
						break;
					}
					Thread.sleep(2000);
				} else {
					break;
				}
			} catch (Exception e) {
				// ignore and retry while the directory still exists
			}
		}
	}

	public File getBaseDir() {
		return baseDir;
	}

	public String getCurrentRelativePath() {
		return stepDirStr;
	}

	/**
	 * Swaps a leading .. for baseDir, so ../page_1/x.html becomes cache/<millis>/page_1/x.html; an
	 * unknown URL or a path without that prefix gives null.
	 */
	public String getActualPathForUrl(String url) {
		String endPath = getCachedPath(url);
		if (endPath != null && endPath.startsWith("..")) {
			endPath = endPath.substring(2, endPath.length());
			return baseDir.getPath() + endPath;
		}

		return null;
	}

	public String getCurrentAbsolutePath() {
		return stepDir.getAbsolutePath() + File.separatorChar;
	}

	public boolean hasObjectReply(String url) {
		return objectReplies.containsKey(url);
	}

	/**
	 * Returns the first stored URL containing the argument as a substring; HashMap order makes the
	 * choice among several matches arbitrary, and an empty argument matches any key.
	 */
	public String getObjectReplyFromPartial(String url) {
		Iterator<String> it = objectReplies.keySet().iterator();
		while (it.hasNext()) {
			String objUrl = it.next();
			if (objUrl.indexOf(url) != -1) {
				return objUrl;
			}
		}
		return null;
	}

	public Reply getObjectReply(String url) {
		return objectReplies.get(url);
	}

	public boolean hasCachedPath(String url) {
		return cachedUrls.containsKey(url);
	}

	public String getCachedPath(String url) {
		return cachedUrls.get(url);
	}

	public void addCachedPath(String url, String path) {
		cachedUrls.put(url, path);
	}

	public ReplyWriter getReplyWriter() {
		return replyWriter;
	}

	protected void writeStepToIndex() {
		if (indexFile.length() == 0) {
			indexFile.append(INDEX_HEADER);
		}

		// Each row links to the page's mirrored index.html and then lists every raw file captured
		// for that page.
		indexFile.append("<tr>" + "<td>" + "<a href=\"" + "page_" + pageNum
				+ "/index.html\">" + "Page " + pageNum + "</td>"
				+ "<td>");
		if (!rawPages.isEmpty()) {
			for (Iterator<String> it = rawPages.keySet().iterator(); it
					.hasNext();) {
				String frameName = it.next();
				String cachePath = rawPages.get(frameName);
				indexFile.append("<a href=\"" + "page_" + pageNum + "/"
						+ cachePath + "\">" + frameName + "</a><br>");
			}
		}
		indexFile.append("</td>" + "</tr>");
		Utils.writeFile(baseDir.getAbsolutePath() + File.separator
				+ "index.html", indexFile.toString() + INDEX_FOOTER);
		rawPages.clear();
	}

	/**
	 * Verifier returns null for legal XML character data; otherwise the text's bytes in the
	 * platform default charset are Base64-encoded.
	 */
	public static void safelyAddXMLText(Element jdomEl, String txt) {
		if (Verifier.checkCharacterData(txt) == null) {
			jdomEl.addContent(txt);
		} else {
			logger.info("Found invalid XML text:\n" + txt);
			jdomEl
					.addContent("Characters were invalid XML.  Original content in Base64: "
							+ Base64.byteSafeBase64Encode(txt.getBytes()));
		}
	}

	/**
	 * Same check, but the fallback encodes the caller's bytes instead of re-encoding the string.
	 */
	public static void safelyAddXMLBytes(Element jdomEl, String txt,
			byte[] bytes) {
		if (Verifier.checkCharacterData(txt) == null) {
			jdomEl.addContent(txt);
		} else {
			logger.info("Found invalid XML text, writing binary for:\n" + txt);
			jdomEl
					.addContent("Characters were invalid XML.  Original content in Base64: "
							+ Base64.byteSafeBase64Encode(bytes));
		}
	}
}
