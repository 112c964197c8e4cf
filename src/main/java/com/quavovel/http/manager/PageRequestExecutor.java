package com.quavovel.http.manager;

import com.quavovel.common.GomezProperties;
import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.util.Base64;
import com.quavovel.common.util.OroRegEx;
import com.quavovel.http.BrowserTable;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.HttpReply;
import com.quavovel.http.PageRequest;
import com.quavovel.http.ReplyHandler;
import com.quavovel.http.Request;
import com.quavovel.http.Substitution;
import com.quavovel.http.Transaction;
import com.quavovel.http.conf.Capabilities;
import com.quavovel.http.data.CaptureData;
import com.quavovel.http.data.ContentCapture;
import com.quavovel.http.data.ContentMatch;
import com.quavovel.http.data.PageSummary;
import com.quavovel.parser.dom.w3c.html.FrameList;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.dom.w3c.html.WindowControl;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * PageRequestExecutor runs the postscript of the previous request and the prescript of the
 * current one, and drives a single PageRequest through navigation until the page completes.
 */
public class PageRequestExecutor
{
	protected final static Logger logger = Logger.getLogger(PageRequestExecutor.class);

	// Members
	private long initLatency = -1;
	private long postProcessLatency = -1;
	private long processLatency = -1;

	protected PageRequest request;
	protected Transaction txn;
	protected TransactionExecutor txnExecutor;
	protected ArrayList<Window> pendingNavQueue = new ArrayList<Window>();

	public PageRequestExecutor(PageRequest currentRequest, TransactionExecutor txnExec)
	{
		this.request = currentRequest;
		this.txnExecutor = txnExec;
		this.txn = txnExecutor.getTransaction();
	}

	public long getInitLatency()
	{ return initLatency; }

	public long getPostProcessLatency()
	{ return postProcessLatency; }

	public long getProcessLatency()
	{ return processLatency; }

	/**
	 * PageCompleteLatch is a completion flag with a timed wait, released by complete() and
	 * re-armed by RequestWindowControl.reset().
	 */
	static class PageCompleteLatch
	{
		private Object lock = new Object();
		private boolean completed = false;

		/**
		 * Wait for the specified timeout until the latch is countdown
		 *
		 * @param millis The timeout in milliseconds to wait for
		 *
		 * @return True if the latch is countdown, false if the timeout expired without the latch being countdown
		 */
		public boolean await(long millis)
		{
			logger.debug("Waiting for " + millis + "ms for page to complete" + " - " + lock.hashCode());
			try
			{
				final long start = System.currentTimeMillis();
				final long timeoutEnd = start + millis;
				long timeToWait = millis;
				long current = start;

				boolean acquired = false;

				// The loop guards against spurious wakeups and recomputes the remaining time after
				// each wakeup. If millis is zero or negative, the loop never runs and the current
				// flag is returned without waiting. Inside the loop timeToWait stays positive, so
				// wait(0), which would block with no limit, is never called.
				synchronized (lock)
				{
					// while we are not complete and we have not reached ultimate timeout
					while (!completed && current < timeoutEnd)
					{
						lock.wait(timeToWait); // wait for the remaining time
						current = System.currentTimeMillis();
						// adjust the amount of time still to wait
						timeToWait = timeoutEnd - current;
					}
					acquired = completed;
				}

				if (acquired)
				{
					logger.debug("The page is complete - time to go get me some page complete");
				}
				else
				{
					logger.debug("The page did not complete in less than " + millis + "ms - timing out");
				}

				return acquired;
			}
			catch (InterruptedException e)
			{
				logger.error("Interrupted while waiting for PageCompleteLatch", e);
				// Keep the interrupt status for the caller and drop out of the method
				Thread.currentThread().interrupt();
			}
			// Return false to indicate that we did not complete the page...
			return false;
		}

		/**
		 * Count the latch down and notify anyone that is waiting.
		 */
		public void complete()
		{
			synchronized (lock)
			{
				completed = true;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Window control that queues navigations started by user scripts, preprocesses HTML before
	 * parsing and signals when the root window has completed.
	 */
	static class RequestWindowControl implements WindowControl
	{
		private PageRequestExecutor pgReqEx;
		private TransactionState trState;
		private PageCompleteLatch pageCompleteLatch;

		public RequestWindowControl(PageRequestExecutor pre, TransactionState state)
		{
			reset(pre, state);
		}

		private void reset(PageRequestExecutor pre, TransactionState state)
		{
			this.pgReqEx = pre;
			// The latch object is kept across pages and only re-armed. complete() wakes any thread
			// still waiting, then the flag is set back to false so a completion left over from the
			// previous page cannot end the next wait at once.
			if (pageCompleteLatch == null)
			{
				pageCompleteLatch = new PageCompleteLatch();
			}
			else
			{
				pageCompleteLatch.complete();
				synchronized (pageCompleteLatch.lock)
				{
					pageCompleteLatch.completed = false;
				}
			}
			trState = state;
		}

		@Override
		public boolean addWindow(Window w)
		{
			return trState.addWindow(w);
		}

		@Override
		public boolean onNavigationStart(Window w, Request request)
		{
			// Navigations started by user scripts are only queued here, and false is returned so
			// they are not started now. doPendingNavigations() starts them later. All other
			// navigations return true.
			if (trState.isExecutingUserscript())
			{
				synchronized (pgReqEx.pendingNavQueue)
				{
					// The first queued navigation, or another one on the window already holding
					// this page request, is merged into the page request. The page then keeps one
					// request object instead of a fresh one per redirect.
					if (pgReqEx.pendingNavQueue.size() == 0 ||
							(w.getPendingRequest() == pgReqEx.request))
					{
						// We merge the redirect requests so we keep the window and
						// referrer that is set up at the start of the page request
						pgReqEx.request.merge(request);
						request = pgReqEx.request;
					}
					w.setPendingRequest(request);
					request.setWindow(w);
					// won't add more than once until nav queue is reset
					if (!pgReqEx.pendingNavQueue.contains(w))
					{
						pgReqEx.pendingNavQueue.add(w);
					}
				}
				return false;
			}
			else
			{
				return true;
			}
		}

		@Override
		public String onBeforeParse(Window w, HttpReply reply, String src)
		{
			// The decoding runs before the preparse script, so the script sees decoded HTML. An
			// empty decode result keeps the original source.
			if (OroRegEx.oneMatch(src, "[Jj][Ss]cript.[Ee]ncode") != null)
			{
				logger.info("Executing jscript decoder");
				String decodedSrc = MsDecoder.decodeHTML(src);
				if (decodedSrc.length() > 0) src = decodedSrc;
				else
				{
					logger.fatal("JScript encode decode preparse failed");
				}
			}

			// Check for and run any preparse script.

			if (pgReqEx.request.getSettings().hasSetting("http://www.gomez.com/settings/html_preparse_script"))
			{
				try
				{
					String script =
							Base64.decode(pgReqEx.request.getSettings().getSetting("http://www.gomez.com/settings/html_preparse_script"));
					if (HttpEngine.DEBUG)
					{
						logger.info("Running preparse script:\n" + script);
					}
					// Only a String return value replaces the HTML. Any failure is logged and the
					// source passes on unchanged.
					Object rv = JavascriptExecutor.execute(w, w, script);
					if (rv instanceof String)
					{
						src = (String) rv;
						if (HttpEngine.DEBUG)
						{
							logger.info("Modified HTML body to:\n" + src);
						}
					}
				}
				catch (Exception e)
				{
					logger.fatal("Failed to preparse HTML", e);
				}
			}

			// Look for new or replacement midouts
			pgReqEx.request.runSubstitutionsCheckRefresh(w, src, reply.getRequest(), trState);

			if (GomezProperties.includes("gomez.parser.ie_preparse", "true")
					|| trState.hasCapability("http://www.gomez.com/capabilities/ie_preparse"))
			{
				src = IEPreparser.preParse(src);
			}

			return src;
		}

		@Override
		public void onPageComplete(Window w)
		{
			// Without a main window the transaction has already ended.
			if (pgReqEx.request.getWindow() == null)
			{
				logger.debug("No main window, the transaction must have ended.");
				return;
			}
			Window root = w.getRootWindow();
			logger.debug("Page Complete:  isRootWindow?: " + (w == root));
			// Only the root window's completion releases the latch, and frame completions are
			// ignored.
			if (w == root)
			{
				logger.info("The root window has completed");
				// counts down the latch so that the main thread, if waiting, will continue.
				pageCompleteLatch.complete();
			}
		}

		private void waitForPageComplete(long waitTime) throws TimeoutException, InterruptedException
		{
			// pick somewhat arbitrary 24 day limit for waiting for a page to complete
			if (GomezProperties.includes("gomez.no_deadline", "true") || waitTime == 0)
			{ waitTime = Integer.MAX_VALUE; }
			boolean signaled = pageCompleteLatch.await(waitTime);
			// The interrupt check must come before the timeout check so an interrupted wait is not
			// reported as a timeout. Thread.interrupted() clears the flag that await() restored,
			// and the thrown exception carries it instead.
			if (!signaled && Thread.interrupted())
			{ throw new InterruptedException(); }
			if (!signaled)
			{ throw new TimeoutException(); }
			logger.info("page completed");
		}

		@Override
		public void onAlert(Window w, String alert)
		{
			try
			{
				if (pgReqEx.txnExecutor.getDebugWindowListener() != null)
				{
					pgReqEx.txnExecutor.getDebugWindowListener().onAlert(w, alert);
				}
			}
			catch (Exception e)
			{
				// A failing listener must not interrupt the current processing
				logger.error(e);
			}
		}

		@Override
		public void onScriptError(Window w, String script, String error)
		{
			try
			{
				if (pgReqEx.txnExecutor.getDebugWindowListener() != null)
				{
					pgReqEx.txnExecutor.getDebugWindowListener().onScriptError(w, script, error);
				}
			}
			catch (Exception e)
			{
				// A failing listener must not interrupt the current processing
				logger.error(e);
			}
		}

	}

	/**
	 * run the PageRequest
	 */
	public PageSummary run() throws InterruptedException, ExecutionException

	{
		logger.info("\n\n-------------- BEGIN PAGE REQUEST " + request.getID() + " -------------- \n\n");

		try
		{
			// Deadlines
			long pageDeadLine = -1;
			long waitTime = 0;

			long initStart = Timer.currentTimeMillis();
			long postProcessStart = 0;

			// Pick up some info from the last request
			PageRequest lastRequest = txnExecutor.getLastRequest();
			TransactionState state = txnExecutor.getTransactionState();
			logger.info("Last Request:\n" + lastRequest);

			// Matched cache from last request, make the cached substitutions
			HashSet<Substitution> substitutionCache = txnExecutor.getSubstitutionCache();
			// Each cached substitution's selector is set back to 0 before it is replayed on this
			// page.
			for (Substitution substitution : substitutionCache)
			{
				substitution.setSelector(0);
				if (substitution.isMatched())
				{
					request.makeSubstitution(substitution.getToken(), substitution.getValue(), true,
											 substitution.getSelector(), true);
				}
			}

			// The smaller of the request and transaction byte limits applies. For example, request
			// 500000 and transaction 2000000 gives 500000.
			long byteLimit = request.getByteLimit() < txn.getByteLimit() ? request.getByteLimit() : txn.getByteLimit();
			if (HttpEngine.DEBUG) logger.info("Transaction byte limit == " + txn.getByteLimit());
			if (HttpEngine.DEBUG) logger.info("Request byte limit == " + request.getByteLimit());
			if (HttpEngine.DEBUG) logger.info("Using == " + byteLimit);
			BrowserTable.getBrowser(state).setByteLimit(byteLimit);

			// start tracking inactive time
			state.startConnActivityTracker();

			Window currentWin;
			if (lastRequest != null)  // Have a last request
			{
				// put the root window in place
				currentWin = txnExecutor.getRootWindow();
				((RequestWindowControl) currentWin.getWindowControl()).reset(this, state);

				if (!doPostScript(lastRequest))  // Midout's can destroy the root window return if it fails
				{
					logger.info("Postscript failed: page request ending");
					// The caller gets null instead of a summary, and the finally block still
					// clears the queue.
					return null;
				}
			}
			else // Create the root window
			{
				currentWin = new Window(state);
				currentWin.setWindowControl(new RequestWindowControl(this, state));
				request.setWindow(currentWin);
				txnExecutor.setRootWindow(currentWin);
			}
			request.setWindow(currentWin);

			if (logger.isTraceEnabled())
			{logger.trace("Root window: " + currentWin + " in tree\n" + currentWin.getRootWindow().toIDTree());}

			// if no midouts navigated for us
			if (pendingNavQueue.size() == 0)
			{
				logger.info("Postscript did not cause a navigation so navigating directly.");
				// start with the root and get the frame
				currentWin = getCurrentWindow(txnExecutor.getRootWindow(), request.getFrameLocation());
				((RequestWindowControl) currentWin.getWindowControl()).reset(this, state);

				request.setWindow(currentWin);
				currentWin.setPendingRequest(request);
				pendingNavQueue.add(currentWin);
			}

			if (lastRequest != null && txnExecutor.getVisualPlaybackManager() == null
					&& !txn.getCapabilities()
					.hasCapability("http://www.gomez.com/capabilities/heuristic_caching"))
			{
				//At this point, it is not ok to hang onto the last request any longer, so clear its data here.
				//The data is kept while a visualPlaybackManager may still surface it.
				lastRequest.clearStateForGarbageCollection();
			}

			// Init all windows in the pendingNavigation queue
			initPendingNavigationWindows();

			// Run the prescript for the current request.
			if (!doPreScript())
			{
				// processing of the page continues anyway
				logger.info("Prescript failed: page request ending");
			}

			boolean exceededHardDeadline = false;

			long processStart = Timer.currentTimeMillis();
			// initLatency covers cached substitutions, the postscript with its timeout sleep, and
			// the prescript.
			initLatency = processStart - initStart;

			// Do the navigations caused by midouts (also synthetic navigations from pre-scripts)
			// kicks off all the windows that are queued up for pending navigation.
			doPendingNavigations();
			logger.info("Waiting for navigate finish");
			// Wait an amount of time appropriate for this
			// transaction and page load
			try
			{
				// Get the current time
				long currentTimeMillis = Timer.currentTimeMillis();
				// Get the transaction deadline
				if (txnExecutor.getAbsoluteDeadline() != -1)
				{
					// waitTime stays 0 when there is no transaction deadline, and
					// waitForPageComplete treats 0 as no limit. For example, with the transaction
					// deadline 30000 ms away and the page hard deadline 12000 ms away, the wait is
					// 12000 ms. The page deadline is used only if it is still in the future and
					// shorter.
					waitTime = txnExecutor.getAbsoluteDeadline() - currentTimeMillis;
					logger.info("Waiting " + waitTime + " milliseconds for navigate");
				}
				// Get the request hard deadline if it is set
				pageDeadLine = request.getAbsoluteHardDeadline();
				if (pageDeadLine != -1)
				{
					long tmpWaitTime = pageDeadLine - currentTimeMillis;
					if (tmpWaitTime > 0 && (waitTime == 0 || tmpWaitTime < waitTime))
					{
						logger.info("Request hardDeadline lower than transaction, using");
						waitTime = tmpWaitTime;
						logger.info("Waiting " + waitTime + " milliseconds for replyhandler");
					}
				}

				RequestWindowControl rwc = ((RequestWindowControl) currentWin.getWindowControl());

				// A transaction deadline already in the past leaves waitTime negative, because the
				// page deadline cannot replace a negative value. The page is then not waited for
				// and not flagged as timed out.
				if (waitTime < 0)
				{
					logger.error("Work has expired!");
				}
				else
				{
					if (currentWin.isComplete())
					{
						// need to wait for reply handler of child windows, even though
						// the window complete, we will break down connections and cause
						// errors for the child windows if we don't wait.
						Thread.sleep(2000);
					}
					if (currentWin.isComplete())
					{
						logger.info("Current window is already complete so we will complete immediately.");
					}
					else
					{
						rwc.waitForPageComplete(waitTime);
					}
				}

			}
			catch (InterruptedException ie)
			{
				logger.info("navigate wait interrupted");
				throw ie;
			}
			catch (TimeoutException te)
			{
				// stop the page if it times out
				exceededHardDeadline = true;
				currentWin.stop();
			}

			logger.info("Got navigate finish");

			// The settle delay defaults to 100 ms. An interrupt during it is swallowed so the page
			// result is still produced.
			long delay =
					currentWin.getTransactionState()
							.getIntSetting("http://www.gomez.com/settings/page_complete_delay", 100);
			try
			{
				logger.info("Waiting for " + delay + "ms for page complete");
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
				logger.warn("Interrupted during page complete delay");
				// Ignored.
			}
			// Now that the page is complete we clear the JS events so that we do not
			// have unbounded complexity when processing the postscript.  Without this,
			// the JSEventHandler grows without bounds during looping.
			logger.debug("Clearing JS Events and resetting the DownloadManager");
			resetWindowForPostscript(currentWin);
			// Make a note of how long we were processing this page
			postProcessStart = Timer.currentTimeMillis();
			// processLatency covers the navigation wait and the settle delay.
			processLatency = postProcessStart - processStart;
			boolean blExceed = BrowserTable.getBrowser(state).getByteLimitExceeded();
			if (blExceed)
			{
				logger.error("ByteLimit exceeded for " + request.getUrl());
			}
			if (exceededHardDeadline || blExceed)
			{
				logger.fatal("Stopping engine during transaction '" + txn.getId()
							 + "' because: timedOut==" + exceededHardDeadline
							 + " blExceed==" + blExceed);
			}

			long inactivityTime = state.getTotalInactivityTime();

			// report an error if processing time is longer than the configured threshold.
			int warnTime = GomezProperties.getInt("gomez.process_time_warn");
			// The warning is skipped when warnTime is not positive or when the page already timed
			// out.
			if (warnTime > 0 && inactivityTime > warnTime && !exceededHardDeadline)
			{
				state.reportError("Excessive processing time warning.  Time: " + inactivityTime
								  + ", page request: " + txnExecutor.currentIndex);
			}

			// stop tracking inactive time
			state.stopConnActivityTracker();
			logger.info("Noted " + inactivityTime + "ms of inactive time while parsing this page");

			logger.debug("navigate finished");

			txnExecutor.getTransactionState().getTransactionEventListenerStore().signalPageObjectsCompleted(request);

			PageSummary ps = request.getPageSummary();
			ps.setHardDeadlineExceeded(exceededHardDeadline);
			ps.setByteLimitExceeded(blExceed);
			ps.setProcessingTime(inactivityTime);
			ps.setUsedCache(state.getUsedCache());
			ps.summarize();

			if (ps.getSoftDeadlineExceeded())
			{
				logger.fatal("Stopping engine during transaction '" + txn.getId()
							 + "' because of soft deadline exceed");
			}

			// If it <em> did </em> time out, don't do further processing.
			if ((!exceededHardDeadline) && (!ps.getSoftDeadlineExceeded()) && (!blExceed))
			{
				handleContentMatches(ps);
				handleContentCaptures(ps);
				checkPageExistence();
			}
			postProcessLatency = Timer.currentTimeMillis() - postProcessStart;
			return ps;
		}
		finally
		{
			// Clear maps/lists to allow for GC
			pendingNavQueue.clear();

			logger.info("\n\n-------------- END PAGE REQUEST " + request.getID() + " -------------- \n\n");
		}
	}

	private void resetWindowForPostscript(Window window)
	{
		window.clearJSEvents();
		window.getDownloadManager().reset();

		FrameList frames = window.getFrames();
		// The frame and popup lists are locked while they are walked, since other threads may
		// change them. The recursion depth follows frame and popup nesting.
		synchronized (frames)
		{
			for (Window w : frames)
			{
				resetWindowForPostscript(w);
			}
		}

		ArrayList<Window> popups = window.getGomez_popups();
		synchronized (popups)
		{
			for (Window w : popups)
			{
				resetWindowForPostscript(w);
			}
		}
	}

	private static Pattern framePattern = Pattern.compile("\\d+(-\\d+)+");

	private Window getCurrentWindow(Window root, String frameLoc)
	{
		if (frameLoc != null)
		{
			// easy case, "top" is our root
			if ("top".equals(frameLoc)) return root;

			Window w = txnExecutor.getRootWindow().getFrames().item(request.getFrameLocation());
			if (w != null)
			{
				logger.info("Found window " + w + " for frame location " + request.getFrameLocation());
				return w;
			}

			// Only dotted paths of two or more indexes reach here, such as "0-2", meaning frame 2
			// of frame 0 of the root. A single index like "3" is handled by the direct lookup
			// above. A path that breaks partway falls back to the root.
			if (framePattern.matcher(frameLoc).matches())
			{
				String[] idxs = frameLoc.split("-");
				Window curr = root;
				for (String idx : idxs)
				{
					curr = curr.getFrames().item(idx);
					if (curr == null) break;
				}

				if (curr != null) return curr;
				logger.error("Could not find frame for Frame Location: " + frameLoc + " (using root Window)");
			}
		}
		// if unsure default to the root
		return root;
	}

	/**
	 * Execute prescript (if any) for the root window
	 *
	 * @return false if we encountered a full script stop or hard deadline.
	 */
	private boolean doPreScript()
	{
		Window root = request.getWindow().getRootWindow();
		if (request.getPreScript() != null)
		{
			try
			{
				logger.info("Executing Prescript");
				root.getTransactionState().setExecutingPrescript(true);
				// The reply handler must be in place before the prescript runs, since the script
				// can start requests on the root window.
				request.setReplyHandler(new ReplyHandler(root));
				JavascriptExecutor.execute(root, root, request.getPreScript());
			}
			catch (JavascriptExecutionException e)
			{
				// this means user scripts have been stopped
				if (txnExecutor.getAbsoluteDeadline() != -1
						&& System.currentTimeMillis() >= txnExecutor.getAbsoluteDeadline())
				{
					request.getPageSummary().setHardDeadlineExceeded(true);
					return false;
				}
				request.getPageSummary().setUserScriptFailed(true);
				return false;
			}
			finally
			{
				// The flag is cleared in finally so a failed prescript does not leave later
				// callbacks believing a user script is still running.
				root.getTransactionState().setExecutingPrescript(false);
			}
			return true;
		}
		else
		{ return true; }
	}

	/**
	 * Execute postscript (if any) for the root window
	 *
	 * @return false if we encountered a full script stop or hard deadline.
	 */
	private boolean doPostScript(PageRequest lastRequest)
	{
		Window win = lastRequest.getWindow().getRootWindow();
		Capabilities caps = request.getConfigurationManager().getCapabilities();
		Capabilities tcaps = txn.getConfigurationManager().getCapabilities();
		boolean preferUserActions = caps.hasCapability("http://www.gomez.com/capabilities/prefer_user_actions")
									|| tcaps.hasCapability("http://www.gomez.com/capabilities/prefer_user_actions");

		// if this transaction has been configured to prefer user actions, drop the request content
		if (lastRequest.getPostScript() != null && preferUserActions)
		{ request.setContent(null); }

		if (lastRequest.getPostScript() != null && request.getContent() == null)
		{
			logger.info("Executing Postscript for: " + win.getLocation());
			TransactionState txState = txnExecutor.getTransactionState();
			try
			{
				txState.setExecutingPostscript(true);
				JavascriptExecutor.execute(win, win, lastRequest.getPostScript());

				// Pending script timeouts get their longest delay plus 500 ms to fire. For
				// example, a 3000 ms timeout gives a 3500 ms sleep. This only happens when the
				// postscript queued no navigation.
				int waitTime = win.getMaxTimeout();

				if (pendingNavQueue.size() == 0 && waitTime > 0)
				{
					// Sleep to let timeouts finish
					try
					{
						// Add an extra 500 ms
						waitTime = waitTime + 500;
						logger.debug("Waiting " + waitTime + "ms for timeout events to finish in postscript");
						Thread.sleep(waitTime);
					}
					catch (InterruptedException e)
					{ logger.error("Error sleeping after post script"); }
				}
			}
			catch (JavascriptExecutionException e)
			{
				// The failure is recorded on the summary of the previous page
				PageSummary lastPs = txnExecutor.getLastPageSummary();
				// The deadline is checked first so that scripts stopped by the transaction
				// deadline are reported as a hard deadline overrun, not as a script failure. Both
				// are recorded on the previous page's summary.
				if (txnExecutor.getAbsoluteDeadline() != -1
						&& System.currentTimeMillis() >= txnExecutor.getAbsoluteDeadline())
				{
					lastPs.setHardDeadlineExceeded(true);
					return false;
				}
				lastPs.setUserScriptFailed(true);
				return false;
			}
			finally
			{
				txState.setExecutingPostscript(false);
			}
			return true;
		}
		else
		{
			return true;
		}

	}

	private void initPendingNavigationWindows()
	{
		if (pendingNavQueue.size() > 0)
		{
			logger.info("Initing pending navigation windows");
			for (Window w : pendingNavQueue)
			{ w.initPendingRequest(); }
		}
	}

	private void doPendingNavigations()
	{
		if (pendingNavQueue.size() > 0)
		{
			logger.info("Navigating to pending requests");
			for (Window w : pendingNavQueue)
			{ w.navigateToPendingRequest(); }
		}
	}

	// Run the content matches, just keep the first fatal error
	private void handleContentMatches(PageSummary sum)
	{
		if (!request.getContentMatches().isEmpty())
		{
			int caMatchCode = 0;
			String caMatchString = null;

			for (ContentMatch cm : request.getContentMatches())
			{
				caMatchString = cm.getMatchString();
				cm.process(sum);
				// Processing stops at the first failing match, and its string is reported with
				// code 1. If none fails, code 0 is reported with the last match string.
				if (cm.isError())
				{
					caMatchCode = 1;
					break;
				}
			}
			if (caMatchString != null) sum.setContentMatchInfo(caMatchCode, caMatchString);
		}
	}

	// Run the content captures, just keep the first error
	private void handleContentCaptures(PageSummary sum)
	{
		if (!request.getContentCaptures().isEmpty())
		{
			for (ContentCapture cm : request.getContentCaptures())
			{
				cm.process(sum);
				// A capture error is recorded only when no match error was already stored, so the
				// first error wins.
				if (cm.isError() && sum.getCMCode() == 0)
				{ sum.setContentMatchInfo(1, cm.getMatchString()); }
				if (cm.isMatch())
				{
					List<String> captures = cm.getCapturedContent();
					int resIndex = 0;

					for (String capString : captures)
					{
						sum.addCaptureData(new CaptureData(cm.getIndex(), capString, resIndex++,
														   cm.getTestStatus(), cm.getMatchStatus()));
					}
				}
				else
				{
					// A capture that did not match still adds one empty record, so every capture
					// yields at least one entry.
					sum.addCaptureData(new CaptureData(cm.getIndex(), "", 0, cm.getTestStatus(), cm.getMatchStatus()));
				}
			}
		}
	}

	private void checkPageExistence()
	{
		String matchText = null;
		boolean pagePresentIfMatched = true;
		if (request.getSettings().hasSetting("http://www.gomez.com/settings/present_if_found"))
		{
			matchText = request.getSettings().getSetting("http://www.gomez.com/settings/present_if_found");
		}
		else if (request.getSettings().hasSetting("http://www.gomez.com/settings/present_if_not_found"))
		{
			matchText = request.getSettings().getSetting("http://www.gomez.com/settings/present_if_not_found");
			pagePresentIfMatched = false;
		}
		else
		{ return; }  // no check if neither setting

		logger.info("Page " + (pagePresentIfMatched ? "exists" : "does not exist") + " if match found for:\n" + matchText);
		boolean pagePresent = true;
		boolean matched = false;
		for (String html : request.getParseableContent())
		{
			// matched only ever goes from false to true, so pagePresent ends up reflecting whether
			// the text was found in any content. With no parseable content, pagePresent stays true
			// and nothing is skipped.
			if (!matched && (matched = html.indexOf(matchText) != -1))
			{
				logger.info("Found " + matchText + " in page");
			}
			// present iff matched and pagePresentIfMatched are equal (negated XOR)
			pagePresent = !(matched ^ pagePresentIfMatched);
			logger.info("pagePresent==" + pagePresent);
		}
		logger.info("Final pagePresent=" + pagePresent);
		// A page judged absent advances the runner past the next request and records a stub
		// summary for it, signalling that page as completed.
		if (!pagePresent)
		{
			ITransactionRunner t = request.getTransactionSender();
			t.advanceToNextRequest();

			PageSummary stubSummary = new PageSummary();
			stubSummary.makeStub();
			t.getPageSummaries().add(stubSummary);
			txnExecutor.getTransactionState().getTransactionEventListenerStore()
					.signalPageCompleted(request, stubSummary);
		}
	}
}
