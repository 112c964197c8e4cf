/*
 * Fetches one HTTP request on a worker thread, following redirects, answering 401/407 challenges,
 * retrying closed sockets and moving to the next IP when a connection attempt fails, until it has
 * a final reply. run() drives a loop that borrows a pooled connection from the ConnectionManager,
 * holds a per-host connection token while using it, and feeds each intermediate reply to the stats
 * listeners. Completion goes through runDone() exactly once, whether from run() or from cancel()
 * on another thread. That path returns the connection and token, notifies the observer and
 * callback, and then releases completionSem so that a thread blocked in getReply() gets the
 * result.
 */
package com.quavovel.http;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.auth.AuthenticationGenerator;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.RequestData;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.manager.TransactionState;
import com.quavovel.http.proxy.ProxyManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.mozilla.javascript.EcmaError;

class RetrievalTask implements Runnable {

	/**
	 * Shared across all tasks so each new instance gets the next id through an atomic
	 * getAndIncrement.
	 */
	private static AtomicInteger taskIDs = new AtomicInteger(0);
	private static final Logger logger = Logger.getLogger(RetrievalTask.class.getName());

	public final static int READY = 1;
	public final static int RUNNING = 2;
	public final static int CANCELLING = 3;
	public final static int COMPLETED = 4;

	/**
	 * Drawn when the instance is created, so ids follow construction order rather than run order.
	 */
	private int taskId = taskIDs.getAndIncrement();

	private Request request;
	private TransactionState state;
	private HttpObserver observer;
	/**
	 * Released once by setReply(), so only one getReply() caller is unblocked per completion.
	 */
	private Semaphore completionSem;
	/**
	 * Released by tokenAcquired() and acquired in waitForNewConnectionToken(), which parks this
	 * task until the connection manager grants a token.
	 */
	private Semaphore tokenSem;
	private RetrieverCallback callback;
	private int numRedirects;
	private int numRetries;
	private ConnectionManager connMgr;
	private String startThreadName;
	private volatile HttpConnection conn;
	/**
	 * True while this task holds a connection token; getAndSet keeps a token from being granted
	 * twice or released twice.
	 */
	private AtomicBoolean hasToken;
	private volatile HttpReply reply;
	private Object replyLock;

	private AtomicInteger taskState = new AtomicInteger(READY);
	private AtomicBoolean wasCancelled = new AtomicBoolean(false);
	private String originalUrl;
	/**
	 * Host and port the current token was granted for; a connection to any other host or proxy
	 * needs a new token first.
	 */
	private HostPort connectionTokenHostPort;
	private String toStringCache;

	/**
	 * Rejects construction once the transaction's connection manager is gone or cleaned up, so no
	 * task can start against a shut-down pool.
	 */
	public RetrievalTask(Request request, TransactionState state, RetrieverCallback callback, HttpObserver observer) {

		connMgr = state.getConnectionManager();
		if (connMgr == null) {
			throw new IllegalStateException("Retrieval Task created after state was shut down");
		}
		if (connMgr.checkState()) {
			throw new IllegalStateException("RetrievalTask created after cleanup was called on transaction");
		}
		this.request = request;
		this.startThreadName = Thread.currentThread().getName();

		this.state = state;
		this.observer = observer;
		this.completionSem = new Semaphore(0);
		this.tokenSem = new Semaphore(-1);

		this.callback = callback;
		this.conn = null;
		// These budgets are consumed by run(): numRedirects drops on every loop pass, numRetries
		// only on closed-socket retries.
		this.numRedirects = state.getIntSetting("http://www.gomez.com/settings/max_redirects", 10);
		this.numRetries = state.getIntSetting("http://www.gomez.com/settings/max_retries", 3);

		this.replyLock = new Object();
		this.hasToken = new AtomicBoolean(false);

		this.originalUrl = request.getUrl();
		this.connectionTokenHostPort = new HostPort(request.getHostPort().getHost(), request.getHostPort().getPort(),
				request.getHostPort().isSecure());
		// Built from the first URL, so the string keeps showing it after the task follows
		// redirects.
		this.toStringCache = taskId + " [" + request.getUrl() + "]";
	}

	@Override
	public String toString() {
		return toStringCache;
	}

	public int getTaskId() {
		return taskId;
	}

	public String getUrlString() {
		return request.getUrl();
	}

	public int getTaskState() {
		return taskState.get();
	}

	public void setTaskState(int newState) {
		taskState.set(newState);
	}

	public boolean wasCancelled() {
		return wasCancelled.get();
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * Blocks until runDone() has called setReply(), then reads the reply under the same lock the
	 * writer holds.
	 */
	public HttpReply getReply() throws InterruptedException {
		completionSem.acquire();
		synchronized (replyLock) {
			return reply;
		}
	}

	/**
	 * Releasing inside the lock is harmless, because the woken reader must take replyLock, and it
	 * cannot do so until the reply is stored.
	 */
	public void setReply(HttpReply rep) {
		synchronized (replyLock) {
			completionSem.release();
			reply = rep;
		}
	}

	/**
	 * Called when the connection manager grants a token (through NotifyTokenAcquired); wakes the
	 * thread waiting in waitForNewConnectionToken().
	 */
	public void tokenAcquired() {
		boolean hadToken = hasToken.getAndSet(true);
		assert (!hadToken);
		tokenSem.release();
	}

	/**
	 * Called from another thread; only the first call on a READY or RUNNING task acts. It
	 * completes the task at once with a code-998 reply, while run() sees wasCancelled and leaves
	 * without a second completion.
	 */
	public void cancel() {
		int state = taskState.get();

		if (state == CANCELLING) {
			return;
		}
		if (state == COMPLETED) {
			return;
		}
		if (wasCancelled.get()) {
			return;
		}

		logger.trace("Cancelling task " + taskId);
		taskState.set(CANCELLING);
		wasCancelled.set(true);

		runDone(request.getUrl(), createCancelledReply());
	}

	private HttpReply createCancelledReply() {
		return new Reply(request, StatusLine.createErrorStatusLine(998));
	}

	/**
	 * Only gives the token back if one is held, so repeated calls from runDone() and
	 * waitForNewConnectionToken() release it at most once.
	 */
	private void releaseConnToken() {
		boolean hadToken = hasToken.getAndSet(false);
		if (hadToken) {
			logger.trace("Releasing connection token for " + connectionTokenHostPort.toString());
			connMgr.releaseConnection(connectionTokenHostPort);
		}
	}

	/**
	 * getAndSet makes this idempotent: whichever of cancel() or run() gets here first finishes the
	 * task. Each cleanup step has its own try, so a failure in one still lets setReply() run and
	 * unblock getReply() waiters.
	 */
	private void runDone(String urlString, HttpReply rv) {
		if (taskState.getAndSet(COMPLETED) == COMPLETED) {
			return;
		}

		logger.trace("Completing task " + taskId);

		try {
			returnConnection();
		} catch (Exception th) {
			logger.error("Error while returning connection", th);
		}
		try {
			releaseConnToken();
		} catch (Exception th) {
			logger.error("Error while releasing connection token", th);
		}
		try {
			notifyObserver(rv, HttpObserver.Event.DownloadComplete);
			callback.completedRequest(originalUrl, observer, this, rv);
		} catch (Exception th) {
			logger.error("Error while removing observers", th);
		}
		try {
			setReply(rv);
		} catch (Exception th) {
			logger.error("Error while releasing blocking observers", th);
		}
	}

	/**
	 * Checked again under the connection's monitor, so a concurrent cancel and run cannot both
	 * pool the same connection; cancelled connections are disconnected before they go back.
	 */
	private void returnConnection() {
		if (conn != null) {
			synchronized (conn) {
				if (conn != null) {
					if (wasCancelled.get()) {
						conn.disconnect();
					}
					connMgr.returnConnectionToPool(conn);
					conn = null;
				}
			}
		}
	}

	/**
	 * Notifies the current observer
	 */
	public void notifyObserver(HttpReply rv, HttpObserver.Event event) {
		ObserverTask.submit(observer, rv, event, state);
	}

	@Override
	public void run() {
		// The thread is renamed for the run and restored in the inner finally, even on early
		// return.
		logger.trace("Running task " + taskId);
		taskState.set(RUNNING);

		String origThreadName = Thread.currentThread().getName();
		String urlString = request.getUrl();
		Reply currentReply = null;

		try {
			Thread.currentThread().setName(Utils.createThreadName(startThreadName, origThreadName));

			Request redirectParent = null;
			UsernamePassword authInfo = null;
			int responseCodeType = 0, responseCode = 0;

			if (wasCancelled.get()) {
				logger.info("Cancelled request aborting");
				return;
			}

			// Keep going while running and a redirect, auth or retry is pending
			do {
				ReplyContainer rc;
				HostPort hp = request.getHostPort();

				// Every pass spends one unit, including retries and auth passes. With the default
				// 10, passes see 10 down to 1 and proceed, and the eleventh sees 0 and ends with
				// error 30002.
				if (numRedirects-- <= 0) {
					// Even on this error path a connection is fetched so the request's data can be
					// set up before the error reply is built from it.
					if (conn == null) {
						conn = connMgr.getConnectionFromPool(hp, request.getURL().getProtocol(), null, state);
					}
					conn.setupRequestData(request, redirectParent, authInfo);
					logger.error("Too many redirects");
					currentReply = createErrorReply(request, 30002);
					break;
				}

				if (conn != null) {
					/*
					 * Drop a dead connection unless it is moving on to the
					 * next IP.
					 */
					if (!conn.isAlive() && !conn.tryingNextIP()) {
						returnConnection();
					}
				}

				if (conn == null) {
					URL url = request.getURL();
					HostPort proxyHP = null;
					try {
						// A proxy, if one applies, replaces hp, so the token and connection limit
						// below are keyed on the proxy rather than the origin host.
						HostPort proxyHostPort = ProxyManager.getInstance().getProxyForUrl(url);
						if (proxyHostPort != null) {
							proxyHP = proxyHostPort;
							hp = proxyHP;
						}
					} catch (EcmaError ex) {
						logger.error("Unable to get proxy for " + url, ex);
						currentReply = createErrorReply(request, 39999);
						break;
					}

					// Same host as the held token means the token can be reused; otherwise the old
					// connection and token are given up and this thread blocks for a new one.
					if (!hp.equals(connectionTokenHostPort)) {
						if (!waitForNewConnectionToken(hp, originalUrl, request.getUrl())) {
							break;
						}
					}

					conn = connMgr.getConnectionFromPool(request.getHostPort(), url.getProtocol(), proxyHP, state);
					if (conn == null) {
						logger.debug(urlString + " null connection received, engine shutting down");
						break;
					}
					
					logger.debug(urlString + " connection recieved");
				}

				// A host whose connection limit is 4 is spoken to with HTTP/1.0, any other with
				// 1.1.
				String httpVersion = connMgr.getConnLimit(hp) == 4 ? "1.0" : "1.1";
				conn.setVersion(httpVersion);

				logger.debug(urlString + " starting receive");
				rc = conn.retrieve(request, redirectParent, authInfo, this);
				currentReply = rc.getReply();

				// A cancel during retrieve() has already completed the task through runDone(), so
				// nothing more is done here.
				if (wasCancelled.get()) {
					logger.info("Cancelled request aborting");
					return;
				}

				// A null reply means retrieve() produced no response: either a retryable closed
				// socket or a connection error.
				if (currentReply == null) {
					if (!rc.isRetry()) {
						if (rc.getResponseCode() == HttpConnection.ERR_CONNECT_REFUSED
								|| rc.getResponseCode() == 10052
								|| rc.getResponseCode() == HttpConnection.ERR_CONNECTION_RESET
								|| rc.getResponseCode() == HttpConnection.ERR_CONNECT_FAILED) {
							// Connection attempt failed; see whether there is
							// another IP to try.
							logger.warn("Connection attempt on possible IP for " + request.getUrl() + " failed");

							// When another address is available, the failed attempt is recorded in
							// stats and the loop continues with a fresh Request copy;
							// responseCodeType 3 keeps the do-while condition true.
							if (conn.useNextIP()) {
								logger.warn("Trying next IP");
								responseCodeType = 3; // to force retry

								// Create the error reply and add it to stats
								currentReply = createErrorReply(request, rc.getResponseCode());
								addReplyToStats(currentReply);

								request = new Request(request); // fresh copy
																// for next try
								continue;
							} else {
								logger.error("Unable to connect to " + request.getUrl() + " for any ip.");

								currentReply = createErrorReply(request, rc.getResponseCode());
							}
						}

						currentReply = createErrorReply(rc.getCause().getRequest(), rc.getCause().getErrorCode());
						break;
					}

					// With the default 3, three closed sockets are retried and the fourth ends
					// with the connection's error code.
					if (numRetries-- <= 0) {
						conn.setupRequestData(request, redirectParent, authInfo);
						currentReply = createErrorReply(request, rc.getResponseCode());
						logger.error("Socket was unexpectedly closed, subsequent retries also failed.");
						break;
					}

					logger.info("Socket closed, retrying");

					// Create the error reply and add it to stats
					addReplyToStats(createErrorReply(request, 398));
					// Re-set things up to go in a new connection
					request = new Request(request); // generate a new request
													// for this new attempt
					returnConnection();

					// A placeholder OK reply with type 3 only satisfies the loop condition so the
					// next pass retries on a new connection.
					currentReply = new Reply(request, StatusLine.createOKStatusLine());
					responseCodeType = 3; // Force a retry.
				} else {
					logger.debug(urlString + " completed receive");

					if (currentReply != null) {
						Headers headers = currentReply.getHeaders();
						if (headers != null) {
							// The reply's content type is copied onto its request so later
							// consumers of the request see it.
							String contentType = currentReply.getHeaders().getFirstValue("content-type");
							currentReply.getRequest().setContentType(contentType);
						}
					}
					String afterVersion = conn.getVersion();
					if (afterVersion != httpVersion) {
						// Default limit: 4 after falling back to 1.0, otherwise 2
						int maxConcurrentRequests = state.getIntSetting("http://www.gomez.com/settings/max_concurrent_connections",
								afterVersion.equals("1.0") ? 4 : 2);
						connMgr.setConnLimit(hp, maxConcurrentRequests);
					}

					// Cleared so that a reply which is neither 3xx nor 4xx ends the loop.
					responseCodeType = 0;
					responseCode = 0;
					redirectParent = null;

					if (currentReply != null) {
						responseCodeType = currentReply.getStatusLine().getResponseCodeType();
						responseCode = currentReply.getStatusLine().getResponseCode();

						if (responseCodeType == 3) {
							if (responseCode == 304) {
								break;
							}

							/*
							 * Try and find a Location header. For a 397 the
							 * location is taken from the request URI instead.
							 */
							String location = currentReply.getHeaders().getFirstValue("Location");
							if (responseCode == 397) {
								location = currentReply.getRequest().getURI();
							}
							if (location == null) { // not a redirect
													// afterall..
								break;
							}

							redirectParent = currentReply.getRequest();

							try {
								String oldUrlString = urlString;
								// The Location value is resolved against the URL of the request
								// that got the redirect, so relative locations work.
								URL temp = NetUtils.calculateUrl(currentReply.getRequest().getURL(), location);

								callback.cacheRedirect(oldUrlString, currentReply);

								request = new Request(redirectParent);
								request.setURL(temp);
								/*
								 * If the redirect is for a relative URL, we
								 * would get the wrong Host: header unless we
								 * delete it before re-populating it based on
								 * the new URL
								 */
								request.getHeaders().remove("Host");

								// The new request keeps the parent's own Referer, not the parent
								// URL; with none, any copied Referer is removed.
								String originalReferer = redirectParent.getHeaders().getFirstValue("Referer");
								if (originalReferer != null) {
									request.getHeaders().replace("Referer", originalReferer);
								} else {
									request.getHeaders().remove("Referer");
								}

								// Repopulate headers based on new request.
								IE6HttpRetriever.populateHeaders(state, request);
								// redirects where POST is converted to GET
								if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
									// Only POST is rewritten for 301, 302 and 303; other methods,
									// and 307-style codes, keep their method and body.
									if ("POST".equals(redirectParent.getMethod())) {
										request.setMethod("GET");
										request.setContent(null);
										Headers h = request.getHeaders();
										if (h != null) {
											h.remove("Content-Length");
											h.remove("Content-Type");
										}
									}
								}

								/*
								 * Close the body stream of a reply that was
								 * parsed while downloading.
								 */
								if (currentReply.isParseWhileDownload()) {
									currentReply.getBodyStream().close();
								}

								state.getTransactionEventListenerStore().signalPageRedirect(redirectParent, request);
								urlString = request.getUrl();
								HostPort newhp = request.getHostPort();
								// A 397 keeps its host. For a new host, a new token is awaited
								// unless a non-HTTPS request goes through the proxy that already
								// holds the token.
								if (responseCode != 397 && !newhp.equals(hp)) {
									boolean waitForNewToken = true;
									try {
										HostPort proxy = ProxyManager.getInstance().getProxyForUrl(urlString);
										if (proxy != null) {
											newhp = proxy;
											if (newhp.equals(connectionTokenHostPort)
													&& (!request.getURL().getProtocol().equalsIgnoreCase("https"))) {
												waitForNewToken = false;
											}
										}
									} catch (EcmaError ex) {
										logger.error("Unable to get proxy for " + urlString, ex);
										currentReply = createErrorReply(request, 39999);
										break;
									}
									if (waitForNewToken) {
										if (!waitForNewConnectionToken(newhp, oldUrlString, urlString)) {
											break;
										}
										/*
										 * The old connection has been
										 * returned; the connection token logic
										 * above gets a new one for the new
										 * host.
										 */
									}
								}

							} catch (MalformedURLException ex) {
								logger.error("Unable to redirect - location URL is invalid " + location);
								break;
							}

							// Add the redirect to performance stats.
							addReplyToStats(currentReply);

						} else if (responseCodeType == 4) {

							// The retry reuses the challenged request with generated credentials;
							// if no credentials can be built, the 401/407 stays as the final
							// reply.
							if (responseCode == 401 || responseCode == 407) {
								redirectParent = currentReply.getRequest();

								request = new Request(redirectParent);
								String originalReferer = redirectParent.getHeaders().getFirstValue("Referer");

								if (originalReferer != null) {
									request.getHeaders().replace("Referer", originalReferer);
								}

								authInfo = AuthenticationGenerator.generateAuthenticationHeader(currentReply);

								if (authInfo == null) {
									// We couldn't generate authInfo.
									logger.info("No authInfo generated for this auth denied situation: giving up");
									break;
								}

								// Authenticate on the next attempt, but record
								// the 401/407 reply under response code 399.
								currentReply.getStatusLine().setResponseCode(399);
								currentReply.getRequest().getRequestData().setResponseCode(399);
								if (currentReply.isParseWhileDownload()) {
									currentReply.getBodyStream().close();
								}
								// Add the redirect to performance stats.
								addReplyToStats(currentReply);
							} else {
								logger.info("Non 401/407 400 series code");
								break;
							}
						}
					}
				}
			} while (taskState.get() == RUNNING && currentReply != null
					&& (responseCodeType == 3 || responseCodeType == 4));
		} catch (Throwable e) {
			// Any unexpected throwable is reported and turned into a cancellation, completing the
			// task with the code-998 reply.
			state.reportError("Unexpected throwable not handled by HTTP", e);
			wasCancelled.set(true);
			runDone(urlString, createCancelledReply());
		} finally {
			try {
				// A cancelled task has already run runDone(), so stats and completion are skipped
				// here.
				if(wasCancelled.get()) {
					return;
				}
				if (currentReply == null) {
					// createErrorReply() reads timing from the connection data, so an empty
					// instance is supplied when no connection ever attached one.
					if (request.getRequestData().getHttpConnectionData() == null) {
						request.getRequestData().setHttpConnectionData(new HttpConnectionData());
					}
					currentReply = createErrorReply(request, 39999);
				}
				try {
					addReplyToStats(currentReply);
				} catch (Throwable t) {
					state.reportError("Unexpected throwable in completeRequest for " + urlString);
				}

				try {
					runDone(urlString, currentReply);
				} catch (Throwable t) {
					state.reportError("Unexpected throwable in runDone for " + urlString);
				}
			} finally {
				Thread.currentThread().setName(origThreadName);
			}
		}
	}

	/*
	 * Returns the current connection and token, then waits for a token for the
	 * new host
	 */
	private boolean waitForNewConnectionToken(HostPort newHostPort, String oldUrl, String newUrl) {

		logger.debug(oldUrl + " connection returned");
		if (conn != null) {
			connMgr.returnConnectionToPool(conn);
		}
		conn = null;

		releaseConnToken();

		try {
			// The NotifyTokenAcquired wrapper calls tokenAcquired() on this task once the manager
			// grants the token, which releases tokenSem.
			boolean queued = connMgr.requestConnection(newHostPort, new NotifyTokenAcquired(this));

			if (!queued) {
				return false;
			}

			logger.debug(newUrl + " about to wait for connection");

			tokenSem.acquire();

			if (wasCancelled.get()) {
				return false;
			}

			// Recorded only after the wait succeeds, so a failed wait leaves no token host that
			// the task does not hold.
			connectionTokenHostPort = new HostPort(newHostPort.getHost(), newHostPort.getPort(), newHostPort.isSecure());
		} catch (InterruptedException ex) {
			// Nothing to do here
		}
		return true;
	}

	private void addReplyToStats(Reply rep) {
		state.getHttpEventListenerStore().replyHandled(rep);
	}

	/**
	 * Disconnects the current connection, then builds a reply with an empty body and stores the
	 * code on the request. Any timestamp still at -1 is filled with the connection end time, so
	 * stats always have values.
	 */
	private Reply createErrorReply(Request req, int errorCode) {

		if (conn != null) {
			conn.disconnect();
		}
		Reply errorReply = new Reply(req, StatusLine.createErrorStatusLine(errorCode));
		req.getRequestData().setResponseCode(errorCode);
		errorReply.setBody(new byte[0]);
		HttpConnectionData connData = req.getRequestData().getHttpConnectionData();
		RequestData reqData = req.getRequestData();

		if (reqData.getTimeRequestSent() == -1) {
			req.getRequestData().setTimeRequestSent(connData.getTimeConnectionEnd());
		}
		if (reqData.getTimeReplyReceived() == -1) {
			req.getRequestData().setTimeReplyReceived(connData.getTimeConnectionEnd());
		}
		if (reqData.getTimeContentReceived() == -1) {
			req.getRequestData().setTimeContentReceived(connData.getTimeConnectionEnd());
		}

		return errorReply;
	}

	public HttpObserver getObserver() {
		return observer;
	}

	/**
	 * True for 3xx codes other than 304 and for 401 and 407, the same set the run() loop continues
	 * on: for example 302 is true, 304 and 404 are false.
	 */
	public static boolean isRedirectResponse(int statusCode) {
		if(statusCode / 100 == 3 && statusCode != 304) {
			return true;
		}
		if(statusCode == 401 || statusCode == 407) {
			return true;
		}
		return false;
	}
	
	
}
