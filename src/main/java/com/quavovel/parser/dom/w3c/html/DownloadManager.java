/*
 * Tracks the HTTP downloads of one HTML document and sends them through a retriever taken from the
 * window's transaction state. Requests enter through sendRequest (asynchronous) or
 * sendBlockingRequest; both first check suspension, then queue the request while a userscript
 * runs, otherwise count it as pending and send it. Asynchronous completions pass through
 * DownloadObserver, which decrements the pending count on DownloadComplete. When the count falls
 * to zero, the parent window's onDownloadsComplete is called unless completion is ignored or the
 * document is stopped. suspendDownloads caps the downloads started afterwards, and flushDownloads
 * replays the queue.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.HttpRetriever;
import com.quavovel.http.HttpRetrieverFactory;
import com.quavovel.http.Request;

import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class DownloadManager {

    private final GomezHTMLDocumentImpl document;
    private final HttpRetriever retriever;

    /**
     * Counts requests started through addPending and not yet ended through removePending.
     */
    private AtomicInteger pendingDownloads;

    private AtomicBoolean downloadingSuspended;
    /**
     * While true, hasPendingDownloads reports true and checkForComplete never signals the window.
     */
    private boolean ignoreComplete = false;

    /**
     * Holds requests deferred during userscript execution; an entry with a null observer came from
     * the blocking path.
     */
    private LinkedList<DelayedRequest> downloadQueue = new LinkedList<DelayedRequest>();

    /**
     * With the default of 0, suspension refuses every download, since 0 >= 0.
     */
    private int suspendedDownloadsCap = 0;
    private AtomicInteger numSuspendedDownloads = new AtomicInteger(0);

    private static final Logger logger = Logger.getLogger(DownloadManager.class);

    public DownloadManager(GomezHTMLDocumentImpl doc) {
        downloadingSuspended =  new AtomicBoolean(false);

        pendingDownloads = new AtomicInteger(0);

        document = doc;
        retriever = HttpRetrieverFactory.getRetriever(doc.getParentWindow().getTransactionState());
        // Cancels outstanding retriever requests and lifts suspension, but leaves the pending
        // counter and the queue as they are.
        reset();
    }

    public GomezHTMLDocumentImpl getDocument() {
        return document;
    }

    public void reset() {

        retriever.cancelAll();
        downloadingSuspended.set(false);
        numSuspendedDownloads.set(0);
    }
    
    public void cancelAll(HttpObserver observer) {
    	retriever.cancelAll(new DownloadObserver(observer));
    }

    /**
     * && binds tighter than ||, so the cap only matters while suspended; for example, with cap 2
     * and two downloads started since suspension, 2 >= 2 refuses the third.
     */
    private boolean isDownloadingSuspended() {

        /* Downloads are refused once suspension is active and the number of
         * downloads started since then has reached the configured cap, or
         * whenever the document is stopped or the window is closed.
         */
        boolean suspended = downloadingSuspended.get()
        		&& numSuspendedDownloads.get() >= suspendedDownloadsCap   
        		|| document.isStopped()
                || document.getParentWindow().getClosed();

        if (suspended) {
            logger.warn("Download aborted: suspended = " + downloadingSuspended.get() + "(" + numSuspendedDownloads.get() + "/" +  suspendedDownloadsCap +"), " +
                "window.closed = " + document.getParentWindow().getClosed());
        }

        return suspended;
    }

    public boolean sendRequest(Request request, HttpObserver observer) {

        logger.info("Sending request: " + request.toString() + " from window " + ((request.getWindow() != null) ? request.getWindow().toIDString() : "null"));

        // The caller's window is logged first, then replaced by this document's window.
        request.setWindow(document.getParentWindow());

        if (isDownloadingSuspended()) {
            // A refused request still reports DownloadComplete with a null reply and leaves the
            // pending count unchanged.
            observer.observe(null, HttpObserver.Event.DownloadComplete);
            return false;
        }

        if (shouldQueueDownloads()) {
            downloadQueue.add(new DelayedRequest(request, observer));

            // The request is only queued, but the observer is told it completed right away.
            observer.observe(null, HttpObserver.Event.DownloadComplete);
            return true;
        }

        // Counting before sending gives the DownloadObserver's decrement on DownloadComplete a
        // matching increment.
        addPending();
        retriever.sendRequest(request, new DownloadObserver(observer));
        return true;
    }

    private boolean shouldQueueDownloads() {
        return document.getParentWindow().getTransactionState().isExecutingUserscript();
    }

    public void sendBlockingRequest(Request request, HttpObserver observer) throws InterruptedException, ExecutionException {
        sendBlockingRequest(request, observer, false);
    }

    public void sendBlockingRequest(Request request, HttpObserver observer, boolean doNotQueue) throws InterruptedException, ExecutionException {
        logger.info("Sending request: " + request.toString());

        request.setWindow(document.getParentWindow());

        // Unlike sendRequest, a refused blocking request returns without telling the observer.
        if (isDownloadingSuspended())
            return;

        // doNotQueue bypasses queueing; flushDownloads passes false, so entries replayed while a
        // userscript still runs go back into the queue.
        if (shouldQueueDownloads() && !doNotQueue) {
            downloadQueue.add(new DelayedRequest(request));
            return;
        }

        addPending();

        try {
            HttpReply reply = retriever.sendRequest(request);
            HttpObserver.Event event = HttpObserver.Event.DownloadComplete;

            if (observer != null)
                observer.observe(reply, event);
        } finally {
            // Decrements even when the retriever or observer throws, so the count stays balanced
            // and completion is still checked.
            removePending();
        }

    }

    public String getCookie() {
        return retriever.getCookie(document.getLocation().getURL());
    }

    public void setCookie(String cookie) {
        if (logger.isDebugEnabled())
            logger.debug("Setting cookie: " + cookie);

        retriever.setCookie(document.getLocation().getURL(), cookie);
    }

    public void setHttpEquiv(URL url, String name, String value) {
        retriever.setHttpEquiv(url, name, value);
    }


    /**
     * While suspended, each started download counts toward the cap; with cap 3, the fourth send is
     * refused.
     */
    protected void addPending() {
        pendingDownloads.incrementAndGet();
        logger.debug("Added Pending Download: " + pendingDownloads);

        if (downloadingSuspended.get()) {
            int suspended = numSuspendedDownloads.incrementAndGet();
            logger.trace("Downloading " + suspended + " out of " + suspendedDownloadsCap + " suspended downloads.");
        }
    }

    protected void removePending() {
        pendingDownloads.decrementAndGet();
        logger.debug("Removed Pending Download: " + pendingDownloads);
        // Every decrement rechecks, so each time the count reaches zero the window can be
        // signalled again.
        checkForComplete();
    }

    public boolean hasPendingDownloads() {
        return ignoreComplete || (pendingDownloads.get() > 0);
    }

    public void suspendDownloads() {
        // Repeat calls while suspended keep the existing cap and count.
        if (!downloadingSuspended.get()) {
        	// The cap is read once when suspension starts and defaults to 0 if the setting is
        	// absent.
        	suspendedDownloadsCap = document.getParentWindow()
        			.getTransactionState().getIntSetting("http://www.gomez.com/settings/max_restricted_downloads", 0);
        	numSuspendedDownloads.set(0);
        	downloadingSuspended.set(true);

            logger.debug("DownloadManager suspended with a cap of " + suspendedDownloadsCap);
        }
    }

    public void flushDownloads() {
        synchronized (downloadQueue) {

            // The queue is copied and then cleared, so requests that re-queue during the loop go
            // into the emptied queue rather than the list being iterated.
            LinkedList<DelayedRequest> pending = new LinkedList<DelayedRequest>(downloadQueue);
            downloadQueue.clear();

            for (DelayedRequest dr : pending) {
                try {
                    if (dr.observer == null)
                        sendBlockingRequest(dr.request, null);
                    else
                        sendRequest(dr.request, dr.observer);
                }
                catch(Exception e) {
                    // A failure is logged and the remaining requests are still sent.
                    logger.error("Unable to send a request and this stupid api forces me to catch it.", e);
                }
            }

        }
    }

    protected void checkForComplete() {
        logger.debug("Checking for complete, pendingDownloads: " + pendingDownloads + ", downloadingSuspended: " + downloadingSuspended.get());

        if (!ignoreComplete && !document.isStopped() && pendingDownloads.get() <= 0 ) {
            document.getParentWindow().onDownloadsComplete();
        }
    }

    public void ignoreComplete(boolean b) {
        ignoreComplete = b;

        // Clearing the flag rechecks at once, so a count that reached zero while ignored still
        // signals completion.
        if (!ignoreComplete)
            checkForComplete();
    }


    /**
     * Wraps the caller's observer so that completions update this manager's pending count.
     */
    public class DownloadObserver implements HttpObserver {
        protected HttpObserver origin;

        public DownloadObserver(HttpObserver observer) {
            origin = observer;
        }


        public void observe(HttpReply reply, Event event)  {

            // Events on a stopped document are dropped, including DownloadComplete, so the pending
            // count is not decremented for them.
            if (document.isStopped()) {
                logger.debug("Ignoring observe since document is stopped.");
                return;
            }

            logger.debug("Observer Received " + event + " (size: " + ( (reply != null && reply.getBody() != null) ? reply.getBody().length : 0 ) + ")");
            try {
                logger.debug("Notifying observer");
                if (origin != null)
                    origin.observe(reply, event);
            } finally {
                // Only DownloadComplete ends a download; other events pass through without
                // changing the count.
                if (event == Event.DownloadComplete)
                    removePending();
            }
        }

        public boolean equals(Object obj) {
        	// Equality compares hash codes, so a fresh wrapper of the same origin, such as the one
        	// cancelAll creates, equals the wrapper passed to sendRequest.
        	return obj.hashCode() == this.hashCode();
        }

        public int hashCode() {
        	return (origin == null) ? super.hashCode() : origin.hashCode();
        }

    }

    private class DelayedRequest {
        public Request request;
        public HttpObserver observer;

        public DelayedRequest(Request req) {
            // A null observer marks the request for replay through the blocking path.
            this(req, null);
        }

        public DelayedRequest(Request req, HttpObserver obs) {
            request = req;
            observer = obs;
        }
    }

}
