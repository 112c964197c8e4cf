package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.GomezProperties;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.OroRegEx;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.ObserverTask;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.manager.ITransactionRunner;
import com.quavovel.http.manager.TransactionState;
import com.quavovel.http.visual.VisualPlaybackUtils;
import com.quavovel.parser.dom.ms.VBScriptHandler;
import com.quavovel.parser.dom.ns.Navigator;
import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.DomArrayList;
import com.quavovel.parser.dom.w3c.GomezTextImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;
import com.quavovel.parser.js.JSUtils;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.mozilla.javascript.JSUNDEF;
import org.mozilla.javascript.NOJS;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLImageElement;

/**
 * This is the DOM Window class which holds the current document together with its frames and popups, and tracks the loading
 * state of the page.
 */
public class Window
{
	private GomezHTMLDocumentImpl document = null;
	private TransactionState transactionState;
	private WindowControl windowControl = null;

	private WindowTaskScheduler wts = null;

	private JSEventManager jsEventManager = new JSEventManager(this);
	private History history = new History(this);
	private ArrayList<Window> popups = new ArrayList<Window>();
	private FrameList frames = new FrameList();

	private static Screen screen = new Screen();
	private static Navigator navigator;

	private String defaultStatus = "";
	private Object dialogArguments = null;
	private int dialogHeight = 0;
	private int dialogWidth = 0;
	private int dialogTop = 0;
	private int dialogLeft = 0;
	private FrameElement frameElement;
	private int length = 0;
	private String name = "";
	private String offscreenBuffering = "auto";
	private Window opener = null; // Who opened this popup window
	private Window parent = this; // The default parent is yourself
	private Object returnValue = null;
	private int screenLeft = 0;
	private int screenTop = 0;
	private String status = "";
	private AtomicBoolean closed = new AtomicBoolean(false);

	private AtomicBoolean loading = new AtomicBoolean(false);
	private AtomicBoolean loaded = new AtomicBoolean(true);
	private AtomicBoolean complete = new AtomicBoolean(true);
	private AtomicBoolean stopped = new AtomicBoolean(false);

	private Object onload = null;
	private int numRedirects = 0;
	private static final int MAX_REDIRECTS = 10;
	private Request pendingRequest = null;
	private Integer maxTimeout = 0;
	private AtomicInteger jsExecutionCount = new AtomicInteger(0);

	private static AtomicInteger windowIDs = new AtomicInteger(0);
	private int id;

	/**
	 * Maps Java wrappings of JS objects for HTML Collections to specific instances of the wrappers. These have to be remembered so
	 * they can be decompiled on execution
	 */
	private HashMap<Object, Scriptable> wrappers = new HashMap<Object, Scriptable>();

	private GomezNative gomez;

	private String metaRefreshUrl;

	public static final String FLUSH_URL = "http://www.gomez.com/flush";

	/** Standard logging */
	protected static final Logger logger = Logger.getLogger(Window.class);

	/**
	 * Create the Window for the browser and a initiate a Blank document
	 * 
	 * @param state
	 */
	public Window(TransactionState state)
	{
		this.id = windowIDs.incrementAndGet();
		navigator = new Navigator(state);
		gomez = new GomezNative(this);

		transactionState = state;

		reset(new GomezHTMLDocumentImpl(this, null));
	}

	public Navigator getNavigator()
	{
		return navigator;
	}

	public Screen getScreen()
	{
		return screen;
	}

	public GomezHTMLDocumentImpl getDocument()
	{
		return document;
	}

	public History getHistory()
	{
		return history;
	}

	public Location getLocation()
	{
		if (document == null)
		{
			return null;
		}

		return document.getLocation();
	}

	public void setLocation(String url)
	{
		document.setLocation(url);
	}

	public String getDefaultStatus()
	{
		return defaultStatus;
	}

	public void setDefaultStatus(String defaultStatus)
	{
		this.defaultStatus = defaultStatus;
	}

	public int getDialogHeight()
	{
		return dialogHeight;
	}

	public void setDialogHeight(int dialogHeight)
	{
		this.dialogHeight = dialogHeight;
	}

	public int getDialogLeft()
	{
		return dialogLeft;
	}

	public void setDialogLeft(int dialogLeft)
	{
		this.dialogLeft = dialogLeft;
	}

	public int getDialogTop()
	{
		return dialogTop;
	}

	public void setDialogTop(int dialogTop)
	{
		this.dialogTop = dialogTop;
	}

	public int getDialogWidth()
	{
		return dialogWidth;
	}

	public void setDialogWidth(int dialogWidth)
	{
		this.dialogWidth = dialogWidth;
	}

	@NOJS
	public void setFrameElement(FrameElement frame)
	{
		frameElement = frame;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		if (name == null)
			name = "null";

		this.name = name;
	}

	public String getOffscreenBuffering()
	{
		return offscreenBuffering;
	}

	public void setOffscreenBuffering(String offscreenBuffering)
	{
		this.offscreenBuffering = offscreenBuffering;
	}

	public void CollectGarbage()
	{
		logger.trace("CollectGarbage() called, but we don't do anything");
	}

	@JSUNDEF
	public Window getOpener()
	{
		return opener;
	}

	public void setOpener(Window opener)
	{
		this.opener = opener;
	}

	@NOJS
	public Request getPendingRequest()
	{
		return pendingRequest;
	}

	@NOJS
	public void setPendingRequest(Request req)
	{
		pendingRequest = req;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	@NOJS
	public boolean isParsing(Node node)
	{
		return document != null && document.getBuilder() != null && document.getBuilder().isParsing(node);
	}

	public boolean getClosed()
	{
		return closed.get();
	}

	@JSUNDEF
	public Object getDialogArguments()
	{
		return dialogArguments;
	}

	public JSEvent getEvent()
	{
		return jsEventManager.getCurrentEvent();
	}

	public FrameElement getFrameElement()
	{
		return frameElement;
	}

	public Window getParent()
	{
		return parent;
	}

	public int getScreenLeft()
	{
		return screenLeft;
	}

	public int getScreenTop()
	{
		return screenTop;
	}

	public Window getSelf()
	{
		return this;
	}

	@NOJS
	public int getMaxTimeout()
	{
		int max = maxTimeout;
		synchronized (frames)
		{
			for (Window w : frames)
			{
				max = Math.max(max, w.getMaxTimeout());
			}
		}
		synchronized (popups)
		{
			for (Window w : popups)
			{
				max = Math.max(max, w.getMaxTimeout());
			}
		}
		return max;
	}

	public Window getWindow()
	{
		return this;
	}

	public Window getTop()
	{
		Window top = this;

		while (top.parent != top && top.parent != null)
			top = top.parent;

		return top;
	}

	@NOJS
	public boolean isTopWindow()
	{
		return getTop() == this;
	}

	@NOJS
	public boolean isLoaded()
	{
		return loaded.get();
	}

	@NOJS
	public boolean isLoading()
	{
		return loading.get();
	}

	@NOJS
	public boolean testIfLoaded()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("testIfLoaded: " + getLocation() + ", loaded?: " + loaded.get() + ", domReady: " + document.isDomReady()
					+ ", CSS Mgr Loaded: " + document.getCSSManager().isLoaded() + ", hasPendingDownloads: "
					+ getDownloadManager().hasPendingDownloads());
		}

		if (loaded.get())
		{
			// already loaded, so check whether the page is now complete
			testIfComplete();

			return true;
		}

		if (!document.isDomReady() || getDownloadManager().hasPendingDownloads())
		{
			return false;
		}

		FrameList tempFrames = frames.clone();
		for (Window f : tempFrames)
		{
			if (!f.isLoaded())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("A subframe  isn't loaded yet: " + f.toIDString());
					logWindowTree();
				}
				return false;
			}
		}

		// frames are loaded. Make sure CSS manager is also loaded.
		if (!document.getCSSManager().testIfLoaded())
		{
			logger.debug("The CSS Manager is not loaded yet.");
			return false;
		}

		// CSS is loaded, do the page loaded handling here.
		onPageLoaded();

		return true;
	}

	protected boolean testIfComplete()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("testIfComplete: " + getLocation() + ", loaded: " + loaded.get() + ", complete: " + complete.get()
					+ ", hasPendingDownloads: " + getDownloadManager().hasPendingDownloads() + ", jsExecutionCount: "
					+ jsExecutionCount.get());
		}

		// if complete, already finished, return true.
		if (complete.get())
		{
			return true;
		}

		if (!loaded.get() || getDownloadManager().hasPendingDownloads() || jsExecutionCount.get() > 0)
		{
			return false;
		}

		FrameList tempFrames = frames.clone();
		for (Window f : tempFrames)
		{
			if (!f.isComplete())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("A frame isn't complete yet: " + f.toIDString());
					logWindowTree();
				}
				return false;
			}
		}

		ArrayList<Window> tempPopups = new ArrayList<Window>(popups);
		for (Window p : tempPopups)
		{
			if (!p.isComplete())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("A popup isn't complete yet: " + p.toIDString());
					logWindowTree();
				}
				return false;
			}
		}

		// All frames and popups are complete, so this window is complete too.
		onPageComplete();

		return true;
	}

	public FrameList getFrames()
	{
		return frames;
	}

	public void alert(String msg)
	{
		logger.info("Got alert message: " + msg);
		if (windowControl != null)
			windowControl.onAlert(this, msg);
	}

	public boolean attachEvent(String eventName, Object script)
	{
		jsEventManager.register(new JSEventHandler(this, eventName, this, script, true));
		return true;
	}

	/**
	 * Register an event with the JS subsystem.
	 * 
	 * @param eventName
	 *            JS event name (e.g. onfoo, where foo is the name as seen by the JS engine)
	 * @param on
	 *            DOM Element
	 * @param script
	 *            Script (may be a JSNI implementation of java.lang.Runnable)
	 */
	protected void registerJSEventHandler(String eventName, Object on, Object script)
	{
		registerJSEventHandler(eventName, on, script, false);
	}

	protected void registerJSEventHandler(String eventName, Object on, Object script, boolean attachEvent)
	{
		jsEventManager.register(new JSEventHandler(this, eventName, on, script, attachEvent));
	}

	public void detachEvent(String eventName, Object script)
	{
		deregisterJSEventHandler(eventName, this, script);
	}

	protected void deregisterJSEventHandler(String eventName, Object on, Object script)
	{
		jsEventManager.deregister(new JSEventHandler(this, eventName, on, script));
	}

	protected void fireEvent(String eventName, Object srcElement)
	{
		fireEvent(new JSEvent(eventName, srcElement));
	}

	protected void fireEvent(JSEvent event)
	{
		jsEventManager.fireEvent(event);
	}

	public void blur()
	{

	}

	public void clearInterval(Object id)
	{
		getWindowTaskScheduler().cancelTask(this, W3cUtils.toInt(id));
	}

	public void clearTimeout(Object id)
	{
		if (id == null)
		{
			return;
		}

		getWindowTaskScheduler().cancelTask(this, W3cUtils.toInt(id));
	}

	@NOJS
	public void stop()
	{
		if (stopped.getAndSet(true)) // short circuit if already stopped
			return;

		clearPopups();

		close();

		// attempt to clear listeners and handlers
		try
		{
			onPageComplete();
		}
		catch (Exception e)
		{
			logger.error("Error while calling onPageComplete", e);
		}

		// attempt to clear any objects that may have been set
		try
		{
			reset(document);
		}
		catch (Exception e)
		{
			logger.error("Error while resetting", e);
		}

		// prevent async parsing
		if (document != null)
			document.setStopped(true);

		// attempt to clear timers
		try
		{
			getWindowTaskScheduler().stop(this);
		}
		catch (Exception e)
		{
			logger.error("Error while stopping the Window Task Scheduler events for window", e);
		}

		if (wts != null)
		{
			synchronized (wts)
			{
				if (wts != null)
				{
					wts.shutdown();
					wts = null;
				}
			}
		}
	}

	@NOJS
	public boolean isStopped()
	{
		return stopped.get();
	}

	public void close()
	{
		// Only windows opened by script (popups) can be closed through window.close.
		if (opener != null)
		{
			logger.debug("Closing Window: " + getLocation());
			closed.set(true);
		}
	}

	private void clearPopups()
	{
		// clear if in parent's popup list
		try
		{
			if (opener != null && opener.popups != null)
			{
				synchronized (opener.popups)
				{
					opener.popups.remove(this);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error while removing window from parent popups", e);
		}

		synchronized (popups)
		{
			// Loop over popups
			Iterator<Window> itr = popups.iterator();
			while (itr.hasNext())
			{
				try
				{
					Window w = itr.next();
					itr.remove();
					w.stop();
				}
				catch (Exception e)
				{
					logger.error("Error while closing popup", e);
				}
			}
		}
	}

	public boolean confirm()
	{
		return confirm(null);
	}

	public boolean confirm(String msg)
	{
		return true;
	}

	@NOJS
	public Window createFrame(FrameElement frame, String name)
	{
		synchronized (closed)
		{
			if (closed.get())
			{
				return null;
			}

			Window w = new Window(transactionState);
			w.setWindowControl(windowControl);
			w.parent = this;
			w.setName(name);
			w.setFrameElement(frame);

			synchronized (frames)
			{
				if (!frames.contains(w))
				{
					frames.add(w);
				}
			}

			logger.debug("Created a frame of " + this);
			logWindowTree();

			return w;
		}
	}

	public Window createPopup()
	{
		return createPopup(null);
	}

	public Window createPopup(String name)
	{
		Window w = new Window(transactionState);
		w.setWindowControl(windowControl);
		w.opener = this;
		w.setName(name);
		synchronized (popups)
		{
			popups.add(w);
		}
		return w;
	}

	/**
	 * Runs the script as VBScript when the language names it, otherwise as javascript; javascript errors are ignored.
	 * 
	 * @param script
	 * @param language
	 */
	public void execScript(String script, String language)
	{
		if (language != null && language.toLowerCase().indexOf("vbscript") != -1)
		{
			getRootWindow().getVBScriptHandler().handleVBScript(this, script);
			return;
		}

		try
		{
			JavascriptExecutor.execute(this, this, script);
		}
		catch (Exception ex)
		{
		}
	}

	public void focus()
	{

	}

	public void moveBy(int x, int y)
	{

	}

	public void moveTo(int x, int y)
	{

	}

	@NOJS
	public void clearJSEvents()
	{
		try
		{
			getWindowTaskScheduler().clear(this);
		}
		catch (Exception e)
		{
			logger.error("Error while clearing the Window Task Scheduler events for window", e);
		}
	}

	/**
	 * Every page load, even ones with no data, still cause a reset() to destroy the associated DOM Object model
	 * 
	 * @param doc
	 */
	@NOJS
	public void reset(GomezHTMLDocumentImpl doc)
	{
		logger.debug("Resetting the current window: " + getLocation());

		clearJSEvents();

		loaded.set(true);
		loading.set(false);
		setComplete(true);
		onload = null;
		metaRefreshUrl = null;
		maxTimeout = 0;

		jsEventManager.clear();

		getWindowTaskScheduler().initForWindow(this);

		// reset the document, frames, etc
		// except for flush case.
		if (doc != null && Window.FLUSH_URL.equals(doc.getURL()))
		{
			logger.debug("Flush url detected so preserving current window state.");
		}
		else
		{
			wrappers.clear();

			synchronized (frames)
			{
				for (Window f : frames)
				{
					try
					{
						f.stop();
					}
					catch (Exception e)
					{
						logger.error("Error while closing frame", e);
					}
				}
				frames.clear();
			}

			document = doc;
		}
	}

	public void navigate(String url)
	{
		if ("about:blank".equals(url))
		{
			return;
		}

		if (NetUtils.isJavascriptHref(url))
		{
			navigateToJavascriptUrl(url);
		}
		else
		{
			try
			{
				navigate(new Request(url));
			}
			catch (MalformedURLException e)
			{
				logger.error("Malformed navigation url: " + url);
				// Make sure the onDomReady still happens so that the transaction completes, otherwise it gets stuck forever.
				onDomReady();
			}
		}
	}

	/**
	 * Navigate to a page. This will add the location to the history list.
	 * 
	 * @param request
	 *            The request to navigate to.
	 */
	@NOJS
	public void navigate(Request request)
	{
		// A non-post navigation to an anchor of the current url only updates the location.
		if (!request.isPost() && request.getUrl().indexOf("#") >= 0 && this.getLocation().matches(request.getUrl()))
		{
			logger.info("Ignoring Redirect - " + request.getUrl() + " and " + this.getLocation() + " are the same url.");
			this.getLocation().setURL(request.getURL());
			return;
		}

		if (!request.isPost() && hasParentFrame(request.getUrl()))
		{
			logger.warn("Ignoring navigation due to existing parent frame: " + request.getUrl());
			this.getLocation().setURL(request.getURL());
			return;
		}

		if (this.getEvent() != null)
			this.getEvent().setNavigating(true);

		if (!getWindowControl().onNavigationStart(this, request))
		{
			logger.debug("Navigation start halted by window control for url: " + request.getUrl() + " in window: " + this);
			return;
		}

		if (!complete.get() && (metaRefreshUrl == null || !metaRefreshUrl.equals(request.getUrl())))
		{
			if (transactionState.hasCapability("http://www.gomez.com/capabilities/ignore_js_redirect"))
			{
				logger.info("Ignoring Javascript Redirect to: " + request.getUrl());
				return;
			}
		}

		// check if too many redirects
		numRedirects++;
		if (numRedirects > MAX_REDIRECTS)
		{
			logger.warn("Exceeded Max Redirects.");
			try
			{
				this.document.getHttpReply().getRequest().getRequestData().setResponseCode(30002);
			}
			catch (Exception t)
			{
				logger.error("Error setting Excessive Redirects Response Code", t);
			}
			return;
		}

		synchronized (closed)
		{
			// Prevent parsing in old document
			if (document != null)
			{
				document.setStopped(true);
			}

			// Reset the current window
			reset(new GomezHTMLDocumentImpl(this, request.getUrl()));

			doNavigation(request);
		}
	}

	/**
	 * This should set the webpage with the results of the javascript call or expression.
	 * 
	 * @param url
	 */
	private void navigateToJavascriptUrl(String url)
	{
		loadBlankDocument();
		String script = NetUtils.stripJavascriptHref(url);
		document.setExecuteWritesImmediately(false);
		Object result = null;
		try
		{
			result = JavascriptExecutor.execute(this, this, script);
		}
		catch (JavascriptExecutionException e)
		{
		}

		// the script may have been a call to document.write or document.writeln, instead of just returning a value
		// get the document writes and write them now
		String docContent = document.clearPendingDocumentWrites();
		if (docContent != null)
		{
			document.getBuilder().inject(docContent, document.getBody());
		}
		String resultAsString = JSUtils.convertJavascriptResultToString(result);
		if (result != null && this.getLocation().getHref().equals("about:blank"))
		{
			document.getBody().setInnerHTML(resultAsString);
		}

		// continue normal document processing
		document.setExecuteWritesImmediately(true);

		ObserverTask.submit(new HttpObserver()
		{
			public void observe(HttpReply reply, Event event)
			{
				document.setDomReady();
			}
		}, null, HttpObserver.Event.DownloadComplete, transactionState);
	}

	@NOJS
	public boolean hasParentFrame(String url)
	{
		Window curr = getParent();
		while (curr != null && curr.getParent() != curr)
		{
			if (curr.getLocation().matches(url))
			{
				return true;
			}
			curr = curr.getParent();
		}

		return false;
	}

	@NOJS
	public void initPendingRequest()
	{
		if (pendingRequest == null)
		{
			return;
		}
		reset(new GomezHTMLDocumentImpl(this, pendingRequest.getUrl()));
	}

	@NOJS
	public void navigateToPendingRequest()
	{
		if (pendingRequest == null)
		{
			return;
		}

		Request request = pendingRequest;
		pendingRequest = null;
		getDownloadManager().flushDownloads();
		doNavigation(request);
	}

	protected void doNavigation(Request request)
	{
		logger.info("Navigating to: " + request.getUrl() + " in window: " + this.toIDString());
		logWindowTree();
		loaded.set(false);
		loading.set(false);
		setComplete(false);
		history.add(request.getUrl());

		if (Window.FLUSH_URL.equals(request.getUrl()))
		{
			document.setStopped(false);
			document.setDomReady();
		}
		else
		{
			document.getBuilder().build(request);
		}

	}

	@NOJS
	private void loadBlankDocument()
	{
		complete.set(false);
		loaded.set(false);

		// add html, head, title, and body elements to "blank" document
		GomezHTMLElementImpl nodeHTML = document.createElement("HTML");
		document.appendChild(nodeHTML);

		GomezHTMLElementImpl nodeHEAD = document.createElement("HEAD");
		nodeHTML.appendChild(nodeHEAD);
		nodeHEAD.appendChild(document.createElement("TITLE"));

		nodeHTML.appendChild(document.createElement("BODY"));
	}

	public Window open()
	{
		return open("");
	}

	public Window open(String url)
	{
		return open(url, null);
	}

	public Window open(String url, String name)
	{
		return open(url, name, null);
	}

	public Window open(String url, String name, String features)
	{
		return open(url, name, features, false);
	}

	/**
	 * Opens a window. A non-empty url is resolved against the current location and navigated to; an existing window with the
	 * given name is reused, otherwise a new popup is created.
	 * 
	 * @param url
	 * @param name
	 * @param features
	 * @param replace
	 * @return the opened window
	 */
	public Window open(String url, String name, String features, boolean replace)
	{
		// Some pages use different cases for the same window name in order to toggle the window without creating
		// a new window every time. So don't normalize case.

		if (url == null)
		{
			url = "null";
		}

		if (!url.equals(""))
		{
			try
			{
				// This will give us an absolute URL to use
				url = NetUtils.calculateUrl(this.getLocation().getURL(), url).toString();
			}
			catch (MalformedURLException mue)
			{
				logger.error("Malformed url in window.open", mue);
			}
		}

		Window openWin = null;
		if (name != null && !name.trim().equals(""))
		{
			openWin = getNamedWindow(name);

			// The named window already exists, so return it
			if (openWin != null)
			{
				if (url != null && !url.equals(""))
				{
					if (replace)
					{
						openWin.getHistory().replace(url);
					}
					openWin.navigate(url);
				}
				return openWin;
			}
		}

		openWin = createPopup(name);

		if (url != null && !url.equals(""))
		{
			// If we know the URL they want it should be navigated to.
			// If there is no URL the blank document is there by default
			openWin.navigate(url);
		}

		return openWin;
	}

	@NOJS
	public Window getNamedWindow(String name)
	{
		if ("_top".equals(name))
		{
			return this.getTop();
		}

		if ("_blank".equals(name))
		{
			return this.createPopup();
		}

		if ("_self".equals(name))
		{
			return this;
		}

		if ("_parent".equals(name))
		{
			return this.getParent();
		}

		return getNamedWindow(getRootWindow(), name);
	}

	@NOJS
	public Window getNamedWindow(Window start, String name)
	{
		// compare start now
		if (start.getName() != null && start.getName().equals(name))
		{
			return start;
		}

		// check frames
		synchronized (frames)
		{
			for (Window w : start.frames)
			{
				Window result = getNamedWindow(w, name);
				if (result != null)
				{
					return result;
				}
			}
		}

		// check popups
		synchronized (popups)
		{
			for (Window w : start.popups)
			{
				Window result = getNamedWindow(w, name);
				if (result != null)
				{
					return result;
				}
			}
		}

		return null;
	}

	@NOJS
	public void removeFrame(Window frame)
	{
		synchronized (frames)
		{
			if (frames.contains(frame))
			{
				frames.remove(frame);
			}
		}

		frame.stop();

		logger.debug("Removed a frame of " + this);
		logWindowTree();
	}

	public void print()
	{

	}

	public Object prompt()
	{
		return prompt(null);
	}

	public Object prompt(String msg)
	{
		return prompt(null, null);
	}

	public Object prompt(String msg, String defaultValue)
	{
		return null;
	}

	public void resizeBy(int x, int y)
	{

	}

	public void resizeTo(int width, int height)
	{

	}

	public void scroll(int x, int y)
	{

	}

	public void scrollBy(int x, int y)
	{

	}

	public void scrollTo(int x, int y)
	{

	}

	public void setActive()
	{

	}

	public int setInterval(Object code, Object millis)
	{
		return setInterval(code, millis, null);
	}

	public int setInterval(Object code, Object millis, String language)
	{
		if ((code == null) || (code.toString().trim().isEmpty()))
		{
			logger.debug("Discarding empty interval: " + code);
			return -1;
		}

		int timeout = Math.max(W3cUtils.toInt(millis), 10);

		setMaxTimeout(timeout);

		return getWindowTaskScheduler().scheduleTask(this, code, Math.max(W3cUtils.toInt((Object) timeout), 10), true);
	}

	public int setTimeout(Object code, Object millis)
	{
		return setTimeout(code, millis, null);
	}

	public int setTimeout(Object code, Object millis, String language)
	{
		if ((code == null) || (code.toString().trim().isEmpty()))
		{
			logger.debug("Discarding empty timeout: " + code);
			return -1;
		}

		int timeout = Math.max(W3cUtils.toInt(millis), 10);

		setMaxTimeout(timeout);

		if (logger.isDebugEnabled())
		{
			logger.debug("setTimeout: " + timeout + ", code: " + JSUtils.decompile(code) + " in window: " + this);
		}

		return getWindowTaskScheduler().scheduleTask(this, code, timeout, false);
	}

	private void setMaxTimeout(int timeout)
	{
		// timeouts longer than the configured maximum delay are not waited for
		int maxDelay = getTransactionState().getIntSetting("http://www.gomez.com/settings/max_timeout_delay", 10000);
		if (timeout <= maxDelay)
		{
			synchronized (maxTimeout)
			{
				maxTimeout = Math.max(maxTimeout, timeout);
			}
		}
	}

	public void showHelp(String url)
	{

	}

	public void showHelp(String url, Object id)
	{

	}

	public Object showModalDialog(String url, Object args, String features)
	{
		// The dialog is emulated by opening a new window; the arguments are not used.
		return this.open(url, null, features);
	}

	public Object showModelessDialog(String url)
	{
		return null;
	}

	public Object showModelessDialog(String url, Object args)
	{
		return null;
	}

	public Object showModelessDialog(String url, Object args, String features)
	{
		return null;
	}

	public int ScriptEngineMajorVersion()
	{
		return 5;
	}

	public int ScriptEngineMinorVersion()
	{
		return 6;
	}

	public int ScriptEngineBuildVersion()
	{
		return 8513;
	}

	/**
	 * Allows TruClick to set cookies from javascript code. This solves the issue where the 'normal' sending of cookies is done
	 * asynchronously
	 * 
	 * @param str
	 */
	public void gomez_setCookie(String str)
	{
		document.getParentWindow().getDownloadManager().setCookie(str);
	}

	/**
	 * Returns the body of the reply the current document was loaded from, or null if there is none.
	 */
	public String gomez_window_source()
	{
		if (document.getHttpReply() != null)
		{
			return document.getHttpReply().getBodyString();
		}
		return null;
	}

	/**
	 * Checks whether the given string occurs in the visible text of the document (text outside SCRIPT and OPTION elements).
	 */
	public boolean gomez_find(String str)
	{
		StringBuilder buf = new StringBuilder();

		AllArray arr = document.getAll();
		for (int i = 0; i < arr.getLength(); i++)
		{
			Node n = arr.item(i);
			if (n instanceof GomezTextImpl && n.getParentNode() != null)
			{
				Node parentNode = n.getParentNode();
				if (parentNode != null)
				{
					String parentName = parentNode.getNodeName();
					if (!parentName.equals("SCRIPT") && !parentName.equals("OPTION"))
						buf.append(n.getNodeValue());
				}
			}
		}
		String visibleText = buf.toString();

		logger.debug("Looking for " + str + " in:\n" + visibleText);

		return visibleText.indexOf(str) != -1;
	}

	/**
	 * Does a "click" on the specified link, based upon the desired text.
	 * 
	 * @param text
	 * @return true if a link was clicked
	 */
	public boolean gomez_clickLinkWithText(String text)
	{
		if (logger.isTraceEnabled())
		{
			logger.info("Looking for link with text \"" + text + "\" in window " + this.toIDString());
		}

		HTMLCollection links = document.getLinks();
		int len = links.getLength();
		for (int i = 0; i < len; i++)
		{
			Node node = links.item(i);

			// Silly that this is needed, but in the case where arrays of links are detected, they are put into the DOM as-is.
			// Skip any of these non-anchor links.
			if ("A".equals(node.getNodeName()))
			{
				GomezHTMLAnchorElementImpl link = (GomezHTMLAnchorElementImpl) node;
				if (logger.isTraceEnabled())
				{
					logger.info("Looking in link " + i + "==" + link.getInnerText());
				}
				if (link.getInnerText() != null && link.getInnerText().indexOf(text) != -1)
				{
					link.click();
					return true;
				}
			}
		}

		synchronized (frames)
		{
			for (Window w : frames)
			{
				boolean clicked = w.gomez_clickLinkWithText(text);
				if (clicked)
				{
					return true;
				}
			}
		}
		synchronized (popups)
		{
			for (Window w : popups)
			{
				boolean clicked = w.gomez_clickLinkWithText(text);
				if (clicked)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does a "click" on the specified link, based upon the desired partial url.
	 * 
	 * @param href
	 * @return true if a link was clicked
	 */
	public boolean gomez_clickLinkWithHrefLike(String href)
	{
		if (logger.isTraceEnabled())
		{
			logger.info("Looking for link with href like \"" + href + "\" in window " + this.toIDString());
		}

		HTMLCollection links = document.getLinks();
		int len = links.getLength();
		for (int i = 0; i < len; i++)
		{
			Node node = links.item(i);

			// Silly that this is needed, but in the case where arrays of links are detected, they are put into the DOM as-is.
			// Skip any of these non-anchor links.
			if ("A".equals(node.getNodeName()))
			{
				GomezHTMLAnchorElementImpl link = (GomezHTMLAnchorElementImpl) node;
				if (logger.isTraceEnabled())
				{
					logger.info("Looking in link " + i + "==" + link.getHref());
				}
				if (link.getHref() != null && link.getHref().indexOf(href) != -1)
				{
					link.click();
					return true;
				}
			}
		}

		synchronized (frames)
		{
			for (Window w : frames)
			{
				boolean clicked = w.gomez_clickLinkWithHrefLike(href);
				if (clicked)
				{
					return true;
				}
			}
		}
		synchronized (popups)
		{
			for (Window w : popups)
			{
				boolean clicked = w.gomez_clickLinkWithHrefLike(href);
				if (clicked)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Does a "click" on the specified image
	 */
	public void gomez_clickImage(String alt, String id, String href, int idx)
	{
		if (Utils.safeNotEmpty(alt) && clickImageWithAlt(alt))
			return;

		if (Utils.safeNotEmpty(id) && clickImageWithId(id))
			return;

		if (Utils.safeNotEmpty(href) && clickImageWithHref(href))
			return;

		clickImageWithIdx(idx);
	}

	protected boolean clickImageWithAlt(String alt)
	{
		logger.debug("Attempting to click image with alt: " + alt);

		HTMLCollection images = document.getImages();
		int len = images.getLength();
		GomezHTMLImageElementImpl match = null;
		for (int i = 0; i < len; i++)
		{
			GomezHTMLImageElementImpl img = (GomezHTMLImageElementImpl) images.item(i);
			if (img.getAlt() != null && img.getAlt().indexOf(alt) != -1)
			{
				if (match != null)
				{
					logger.debug("Match is not unique, giving up alt click attempt");
					return false;
				}
				match = img;
			}
		}

		if (match != null)
		{
			match.click();
			return true;
		}

		logger.debug("No image match found.");
		return false;
	}

	protected boolean clickImageWithId(String id)
	{
		logger.debug("Attempting to click image with id: " + id);
		Element el = document.getElementById(id);
		if (el != null && el instanceof HTMLImageElement)
		{
			((GomezHTMLImageElementImpl) el).click();
			return true;
		}

		logger.debug("No image with that id");
		return false;
	}

	protected boolean clickImageWithHref(String href)
	{
		logger.debug("Attempting to click image with href: " + href);

		HTMLCollection images = document.getImages();
		int len = images.getLength();
		GomezHTMLImageElementImpl match = null;
		for (int i = 0; i < len; i++)
		{
			GomezHTMLImageElementImpl img = (GomezHTMLImageElementImpl) images.item(i);
			if (img.getSrc() != null && img.getSrc().indexOf(href) != -1)
			{
				if (match != null)
				{
					logger.debug("Match is not unique, giving up href click attempt");
					return false;
				}
				match = img;
			}
		}

		if (match != null)
		{
			match.click();
			return true;
		}

		logger.debug("No image match found.");
		return false;
	}

	protected boolean clickImageWithIdx(int idx)
	{
		logger.debug("Trying to click image with index: " + idx);
		HTMLCollection images = document.getImages();
		if (images.getLength() > idx)
		{
			((GomezHTMLImageElementImpl) images.item(idx)).click();
			return true;
		}

		logger.debug("No image with that index");
		return false;
	}

	/**
	 * Does a "click" on the specified image
	 */
	public boolean gomez_clickLinkImage(String alt)
	{
		return gomez_clickLinkImage(alt, -1);
	}

	public boolean gomez_clickLinkImage(String alt, String url)
	{
		int idx = -1;
		try
		{
			idx = Integer.valueOf(url);
		}
		catch (NumberFormatException e)
		{
		}
		return gomez_clickLinkImage(alt, idx);
	}

	public boolean gomez_clickLinkImage(String alt, int location)
	{
		int skip = 0;
		if (alt != null)
		{
			try
			{
				OroRegEx ore = new OroRegEx("([^\\[]*)\\[([^\\]]*)\\]");
				if (ore.match(alt))
				{
					alt = ore.getParen(1);
					String skipStr = ore.getParen(2);
					try
					{
						skip = Integer.parseInt(skipStr);
					}
					catch (NumberFormatException nfe)
					{
						logger.fatal("Failed to parse array index: " + skipStr);
					}
				}
			}
			catch (MalformedPatternException e)
			{
				logger.fatal("Bad ORE", e);
			}
		}

		logger.info("Clicking " + skip + "th image with alt==" + alt);

		AllArray images = document.getImages();

		// handle the case with alt
		if (alt != null && !alt.equals(""))
		{
			for (int i = 0; i < images.getLength(); i++)
			{
				GomezHTMLImageElementImpl img = (GomezHTMLImageElementImpl) images.item(i);
				String imgAlt = img.getAlt();
				logger.debug("Comparing to image with alt==" + imgAlt);

				if (imgAlt != null && imgAlt.equals(alt))
				{
					skip--;
				}

				if (skip < 0)
				{
					img.click();
					return true;
				}
			}
		}

		// handle the case with index number
		if (location >= 0 && location < images.getLength())
		{
			GomezHTMLImageElementImpl img = (GomezHTMLImageElementImpl) images.item(location);
			img.click();
			return true;
		}

		return false;
	}

	public void gomez_clickObject(Object element, String idxStr)
	{
		logger.info("gomez_click " + element + ", " + idxStr);
		if (element == null)
		{
			logger.fatal("Element is null, not clicking");
			return;
		}

		if (element instanceof NativeArray)
		{
			int idx = Integer.parseInt(idxStr);

			NativeArray arr = (NativeArray) element;
			element = arr.get(idx, arr);
			logger.info("Got element " + element + " from array");
		}

		if (element instanceof GomezHTMLAnchorElementImpl)
		{
			((GomezHTMLAnchorElementImpl) element).click();
		}
		else if (element instanceof GomezHTMLImageElementImpl)
		{
			((GomezHTMLImageElementImpl) element).click();
		}
		else if (element instanceof GomezHTMLInputElementImpl)
		{
			((GomezHTMLInputElementImpl) element).click();
		}
		else if (element instanceof GomezHTMLButtonElementImpl)
		{
			((GomezHTMLButtonElementImpl) element).click();
		}
		else
		{
			logger.fatal("Not bothering with click an object of type " + element.getClass().getName());
		}
	}

	public void gomez_setParameterValue(String name, String value)
	{
		// the value is not logged since it may be a password
		logger.info("setParameterValue \"" + name + "\"");
		AllArray forms = document.getForms();
		for (int i = 0; i < forms.getLength(); i++)
		{
			GomezHTMLFormElementImpl frm = (GomezHTMLFormElementImpl) forms.item(i);
			DomArrayList elements = frm.getElements();
			Object obj = elements.item(name);
			if (obj != null)
			{
				if (obj instanceof GomezTextImpl)
				{
					((GomezTextImpl) obj).setData(value);
				}
				else if (obj instanceof GomezHTMLInputElementImpl)
				{
					GomezHTMLInputElementImpl input = (GomezHTMLInputElementImpl) obj;
					if (!"checkbox".equalsIgnoreCase(input.getType()) && !"radio".equalsIgnoreCase(input.getType()))
					{
						input.setValue(value);
					}
				}
				else if (obj instanceof GomezHTMLTextAreaElementImpl)
				{
					((GomezHTMLTextAreaElementImpl) obj).setValue(value);
				}
				else if (obj instanceof GomezHTMLSelectElementImpl)
				{
					OptionsArray options = ((GomezHTMLSelectElementImpl) obj).getOptions();
					for (int j = 0; j < options.getLength(); j++)
					{
						GomezHTMLOptionElementImpl option = (GomezHTMLOptionElementImpl) options.item(j);
						logger.info("looking in option with value: " + option.getValue());
						if (Utils.safeEquals(option.getValue(), value))
						{
							option.click();
						}
					}
				}
				else
				{
					logger.info("Not bothering with set parameter on object of type " + obj.getClass().getName());
				}

			}
			else
			{
				logger.info("Element is undefined");
			}
		}

		synchronized (frames)
		{
			for (Window w : frames)
			{
				w.gomez_setParameterValue(name, value);
			}
		}

		synchronized (popups)
		{
			for (Window w : popups)
			{
				w.gomez_setParameterValue(name, value);
			}
		}
	}

	public ArrayList<Window> getGomez_popups()
	{
		return popups;
	}

	public ArrayList<Window> getPopups()
	{
		return getGomez_popups();
	}

	public void gomez_println(String str)
	{
		logger.debug(str);
	}

	public ITransactionRunner getGomez_transactionSender()
	{
		return transactionState.getTransactionRunner();
	}

	public GomezNative getGomezNative()
	{
		return gomez;
	}

	public PageRequest getGomez_currentPage()
	{
		return getGomez_transactionSender().getCurrentRequest();
	}

	public PageRequest getGomez_nextPage()
	{
		return getGomez_transactionSender().getNextRequest();
	}

	@NOJS
	public Window getRootWindow()
	{
		if (opener != null && opener != this)
		{
			return opener.getRootWindow();
		}

		if (parent != null && parent != this)
		{
			return parent.getRootWindow();
		}

		return this;
	}

	/**
	 * Get an existing scope for an object (typically native java object being used as js object)
	 * 
	 * @param obj
	 * @return
	 */
	@NOJS
	public Scriptable getScope(Object obj)
	{
		synchronized (wrappers)
		{
			return wrappers.get(obj);
		}
	}

	/**
	 * Save a scope for an object (typically native java object being used as js object)
	 * 
	 * @param obj
	 * @param scope
	 */
	@NOJS
	public void saveScope(Object obj, Scriptable scope)
	{
		synchronized (wrappers)
		{
			wrappers.put(obj, scope);
		}
	}

	@NOJS
	public HashMap<Object, Scriptable> getWrappers()
	{
		return wrappers;
	}

	@NOJS
	public TransactionState getTransactionState()
	{
		return transactionState;
	}

	@NOJS
	public void setWindowControl(WindowControl windowControl)
	{
		this.windowControl = windowControl;
		// give the window control a chance to abort the window or cancel the transaction
		if (windowControl != null)
		{
			if (!windowControl.addWindow(this))
			{
				stop();
				throw new RuntimeException("Window aborted by window control.");
			}
		}
	}

	@NOJS
	public WindowControl getWindowControl()
	{
		return windowControl;
	}

	@NOJS
	public String onBeforeParse(HttpReply reply, String src)
	{
		// give the window control a chance to modify the source of the document before it gets parsed.
		if (windowControl != null)
		{
			src = windowControl.onBeforeParse(this, reply, src);
		}

		return src;
	}

	protected void onDomReady()
	{
		logger.info("Dom Ready : " + toIDString());

		logger.debug("executing deferred scripts");

		try
		{
			this.incrementJSExecutionCount();
			document.executeDeferredScripts();
		}
		finally
		{
			this.decrementJSExecutionCount();
		}

		getWindowTaskScheduler().start(this);
		testIfLoaded();
	}

	protected void onDownloadsComplete()
	{
		logger.info("Downloads Complete : " + getLocation() + ", loaded?: " + loaded.get() + ", domReady: "
				+ document.isDomReady());

		if (!document.isDomReady())
		{
			return;
		}

		testIfLoaded();
	}

	/**
	 * Fires the load events of the page and waits for pending timeouts before marking it loaded.
	 */
	protected void onPageLoaded()
	{
		// don't fire this multiple times
		if (loaded.get() || loading.getAndSet(true))
		{
			logger.debug("Page is already loaded: " + getLocation());
			return;
		}

		logger.info("Page Loaded: " + this.toIDString());
		if (logger.isDebugEnabled())
		{
			logWindowTree();
		}

		logger.debug("Firing document.onreadystatechange");
		fireEvent("onreadystatechange", document);

		if (!getTransactionState().hasCapability("http://www.gomez.com/capabilities/no_onloads"))
		{
			logger.debug("firing window.onload");
			fireEvent("onload", this);
		}
		else
		{
			logger.debug("Ignoring window.onload since NO_ONLOADS capability is set.");
		}

		waitForTimeoutDelay(document);
	}

	/**
	 * Passes a script error to the window control.
	 * 
	 * @param script
	 * @param error
	 */
	@NOJS
	public void onScriptError(String script, String error)
	{
		if (windowControl != null)
		{
			windowControl.onScriptError(this, script, error);
		}
	}

	@NOJS
	public void waitForTimeoutDelay(final GomezHTMLDocumentImpl doc)
	{
		int delay = maxTimeout > 0 ? maxTimeout + 500 : 100;
		maxTimeout = 0;

		logger.debug("Waiting for " + delay + "ms for timeout delay: " + this.toIDString());

		getWindowTaskScheduler().scheduleTask(new Runnable()
		{
			public void run()
			{
				// Check the document has not been replaced by a navigation meanwhile
				logger.debug("Done waiting for timeout delay: " + toIDString());
				if (document == doc && loading.get())
				{
					document.getDownloadManager().suspendDownloads();

					loaded.set(true);
					loading.set(false);

					if (frameElement != null)
					{
						frameElement.setLoaded();
					}
					if (getParent() != null && getParent() != document.getParentWindow())
					{
						getParent().testIfLoaded();
					}

					testIfComplete();
				}
				else
				{
					logger.info("Navigation has occurred while loading from: " + doc.getLocation() + " to: " + document.getLocation());
				}
			}
		}, delay);
	}

	/**
	 * Marks the page complete, follows a pending meta refresh and notifies the parent, opener and window control.
	 */
	@NOJS
	public void onPageComplete()
	{
		if (complete.getAndSet(true))
		{
			logger.debug("Already Complete: " + getLocation());
			return;
		}

		logger.info("Page Complete : " + this.toIDString());
		if (logger.isDebugEnabled())
		{
			logWindowTree();
		}

		numRedirects = 0;

		if (metaRefreshUrl != null)
		{
			if (transactionState.hasCapability("http://www.gomez.com/capabilities/include_meta"))
			{
				logger.info("Page has a meta-refresh URL, so navigating to that now.");
				setComplete(false);
				String url = metaRefreshUrl;
				metaRefreshUrl = null;
				navigate(url);
				return;
			}
			else
			{
				// We do not honor it, but we do replace the next page.
				logger.info("Page has a meta-refresh, but does not have the INCLUDE_META property set, so we will modify the next PR to be the meta.");
				PageRequest pr = getTransactionState().getTransactionRunner().getNextRequest();
				if (pr != null)
				{
					try
					{
						pr.setURL(new URL(metaRefreshUrl));
					}
					catch (MalformedURLException e)
					{
						logger.error("Malformed Meta Refresh URL:" + metaRefreshUrl);
					}
				}
			}
		}

		if (getParent() != null && getParent() != this)
		{
			logger.debug("Testing parent for loaded: " + getParent());
			getParent().testIfLoaded();
		}

		if (getOpener() != null)
		{
			getOpener().testIfComplete();
		}

		if (windowControl != null)
		{
			windowControl.onPageComplete(this);
		}
	}

	@NOJS
	public DownloadManager getDownloadManager()
	{
		return getDocument().getDownloadManager();
	}

	@NOJS
	public VBScriptHandler getVBScriptHandler()
	{
		if (transactionState != null)
		{
			return transactionState.getVBScriptHandler();
		}

		return null;
	}

	@NOJS
	public String toString()
	{
		return toIDString();
	}

	@NOJS
	public String toIDString()
	{
		StringBuffer rvalue = new StringBuffer();
		rvalue.append(this.id);
		rvalue.append("::");
		rvalue.append(VisualPlaybackUtils.getWindowLocation(this));
		if (name != null)
		{
			rvalue.append("::");
			rvalue.append(name);
		}
		if (opener != null)
		{
			rvalue.append("::POPUP");
		}
		return rvalue.toString();
	}

	@NOJS
	public String toIDTree()
	{
		return toIDTree0("");
	}

	protected String toIDTree0(String indent)
	{
		try
		{
			StringBuffer rvalue = new StringBuffer(indent);
			rvalue.append(toIDString());
			rvalue.append(" src=");
			if (document != null && document.getLocation() != null && document.getLocation().getURL() != null)
			{
				rvalue.append(document.getLocation().getURL().toExternalForm());
			}

			if (loaded.get())
			{
				rvalue.append(" Loaded");
			}
			if (complete.get())
			{
				rvalue.append(" Complete");
			}

			String newIndent = indent + "\t";
			synchronized (frames)
			{
				for (Window frame : frames)
				{
					rvalue.append("\n");
					rvalue.append(frame.toIDTree0(newIndent));
				}
			}

			synchronized (popups)
			{
				for (Window popup : popups)
				{
					rvalue.append("\n");
					rvalue.append(popup.toIDTree0(newIndent));
				}
			}

			return rvalue.toString();
		}
		catch (Exception e)
		{
			logger.error(e);
			return "Window Tree could not be created due to error.";
		}
	}

	private void logWindowTree()
	{
		if (logger.isDebugEnabled())
			logger.debug("Window tree is now:\n" + this.getRootWindow().toIDTree());
	}

	public int getRecordNumber()
	{
		return -1;
	}

	public Object getOnload()
	{
		return onload;
	}

	public void setOnload(Object o)
	{
		this.onload = o;
		if (onload instanceof String)
		{
			onload = JSUtils.createFunction((String) onload, this, this);
		}
	}

	@NOJS
	public void setMetaRefreshUrl(String url)
	{
		// the meta refresh is remembered unless the ignore_meta capability is set
		if (!transactionState.hasCapability("http://www.gomez.com/capabilities/ignore_meta"))
		{
			metaRefreshUrl = url;
		}
		else
		{
			logger.info("Meta redirects are disabled");
		}
	}

	protected void setComplete(boolean b)
	{
		complete.set(b);

		// Must propagate up since a non-complete frame doesn't mean the parent
		// is no longer complete, but a complete parent means ALL frames are done.
		if (!b)
		{
			if (parent != null && parent != this)
			{
				parent.setComplete(false);
			}

			if (opener != null && opener != this)
			{
				opener.setComplete(false);
			}

		}
	}

	@NOJS
	public boolean isComplete()
	{
		return complete.get();
	}

	private WindowTaskScheduler getWindowTaskScheduler()
	{
		Window w = this;

		if (!GomezProperties.exists("gomez.wts_per_window"))
		{
			// share the scheduler of the root window
			w = getRootWindow();
		}

		if (w.wts == null)
		{
			synchronized (this)
			{
				if (w.wts == null)
				{
					w.wts = new WindowTaskScheduler();
				}
			}
		}
		return w.wts;
	}

	@NOJS
	public void incrementJSExecutionCount()
	{
		jsExecutionCount.incrementAndGet();
	}

	@NOJS
	public void decrementJSExecutionCount()
	{
		jsExecutionCount.decrementAndGet();
		if (jsExecutionCount.get() <= 0)
		{
			testIfLoaded();
		}
	}
}
