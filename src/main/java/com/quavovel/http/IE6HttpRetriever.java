/*
 * Retrieves HTTP content for one transaction. For each request it decides whether to answer from a
 * per-page reply cache, from the transaction's object cache, or from the network. Network work is
 * handed to the connection manager as a RetrievalTask, and the retriever passes itself to each
 * task. Two concurrent maps track unfinished work: tasks per observer, used for cancellation, and
 * tasks per URL, which lets one queued download per URL run while later requests for it wait.
 * Synchronous calls take the same path with the shared blockingObserver and read the reply from
 * the task.
 */
package com.quavovel.http;

import com.quavovel.http.cache.ObjectCache;
import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.manager.TransactionState;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class IE6HttpRetriever
    implements HttpRetriever, RetrieverCallback {

    protected static final Logger logger =
        Logger.getLogger(IE6HttpRetriever.class.getName());

    // TODO:  This should be on a per-transaction (or per-browser?) basis
    // Takes O(n) time for removing tasks with an unknown observers
    private ConcurrentHashMap<HttpObserver, ConcurrentLinkedQueue<RetrievalTask>>
            pendingTasksByObserver;
    
    private TransactionState state;
    /**
     * Per-URL queues whose first entry is the task downloading that URL. Tasks queued behind it
     * are handled in completedRequest. A queue that becomes empty there is removed.
     */
    private ConcurrentHashMap<String, ConcurrentLinkedQueue<RetrievalTask>>
            pendingTasksByUrl;
    private Browser browser;
    /**
     * Replies kept for the lifetime of this retriever, keyed by URL string. It is a plain HashMap,
     * so every access synchronizes on the map itself. Values are cast to Reply when read.
     */
    private Map<String, HttpReply> perPageCache;
    /**
     * Shared marker observer for synchronous requests. The constructor creates its queue, and no
     * removal path in this class deletes it. That is why doOperation can fetch the queue without a
     * null check.
     */
    public static final HttpObserver blockingObserver = new DummyHttpObserver();

    public IE6HttpRetriever(TransactionState state) {

        this.browser = BrowserTable.getBrowser(state);
        pendingTasksByObserver = new ConcurrentHashMap<HttpObserver, ConcurrentLinkedQueue<RetrievalTask>>();

        ConcurrentLinkedQueue<RetrievalTask> tasks = new ConcurrentLinkedQueue<RetrievalTask>();
        pendingTasksByObserver.put(blockingObserver, tasks);

        pendingTasksByUrl = new ConcurrentHashMap<String, ConcurrentLinkedQueue<RetrievalTask>>();
        perPageCache = new HashMap<String, HttpReply>();
        this.state = state;
    }

    /**
     * Pairs an observer with its queue, so cancelAll can collect them under the map lock and
     * cancel the tasks after releasing it.
     */
    static class CancelHolder {
        private HttpObserver observer;
        private ConcurrentLinkedQueue<RetrievalTask> tasks;

        public CancelHolder(HttpObserver observer,
                ConcurrentLinkedQueue<RetrievalTask> tasks) {
            this.observer = observer;
            this.tasks = tasks;
        }

        public HttpObserver getObserver() {
            return observer;
        }

        public ConcurrentLinkedQueue<RetrievalTask> getTasks() {
            return tasks;
        }
    }

    public synchronized void cancelAll() {
        logger.info("Cancelling all outstanding requests");

        try {
            ArrayList<CancelHolder> temp = new ArrayList<CancelHolder>();
            synchronized (pendingTasksByObserver) {
                // Non-blocking observers are unregistered while the map is locked. The blocking
                // observer keeps its queue, which cancelQueue then empties. Only tasks queued in
                // beginOperation are found here; force-submitted and cache-fulfilled tasks never
                // entered these queues.
                for (HttpObserver observer : pendingTasksByObserver.keySet()) {
                    temp.add(new CancelHolder(observer,
                        pendingTasksByObserver.get(observer)));
                    if (observer != blockingObserver) {
                        pendingTasksByObserver.remove(observer);
                    }
                }
            }
            // Tasks are cancelled outside the pendingTasksByObserver lock, so task.cancel never
            // runs while holding it.
            for (CancelHolder cancelled : temp) {
                cancelQueue(cancelled.getObserver(), cancelled.getTasks());
            }
            synchronized (pendingTasksByUrl) {
                pendingTasksByUrl.clear();
            }
        }
        catch (NullPointerException npe) {
            return; // Already destroyed, just exit
        }
    }

    public synchronized void cancelAll(HttpObserver observer) {
        try {
            // ConcurrentHashMap rejects a null key. A null observer therefore throws here, and the
            // method returns quietly through the catch below.
            ConcurrentLinkedQueue<RetrievalTask> tasksForObserver = pendingTasksByObserver.get(observer);
            if (observer != blockingObserver) {
                pendingTasksByObserver.remove(observer);
            }
            if (tasksForObserver != null) {
                cancelQueue(observer, tasksForObserver);
            }
            else {
                logger.debug("Never heard of this Observer (" + observer.hashCode() + "), so nothing to cancel");
            }
        }
        catch (NullPointerException npe) {
            return; // Already destroyed, just exit
        }
    }

    /**
     * Drains the queue under its own monitor, then cancels from a private copy. As a result
     * task.cancel runs without holding that monitor, and tasks added afterwards are left for the
     * next cancel. The queue object itself stays registered.
     */
    private void cancelQueue(HttpObserver observer, ConcurrentLinkedQueue<RetrievalTask> tasksForObserver) {
        logger.debug("Found " + tasksForObserver.size() + " tasks to cancel");

        // Drain the queue first, then cancel the drained tasks
        ConcurrentLinkedQueue<RetrievalTask> tempQueue = new ConcurrentLinkedQueue<RetrievalTask>();
        synchronized (tasksForObserver) {
            Iterator<RetrievalTask> itr = tasksForObserver.iterator();
            while (itr.hasNext()) {
                RetrievalTask task = itr.next();
                itr.remove();
                tempQueue.add(task);
            }
        }
        for (RetrievalTask task : tempQueue) {
            task.cancel();
        }
    }

    public String getCookie(URL url) {

        try {
            return browser.getCookieDatabase().getCookiesToSend(url);
        }
        catch (NullPointerException ex) {
            return null;
        }
    }

    /**
     * Builds request headers from the transaction's header factory for this URL and this
     * transaction's browser, then sets them on the request. Both sendRequest variants call it
     * first.
     */
    public static void populateHeaders(TransactionState state, Request request) {

        HeaderFactory hf = state.getHeaderFactory();
        Headers headers = hf.getRequestHeaders(request.getURL(), request, BrowserTable.getBrowser(state));
        request.setHeaders(headers);
    }

    @Override
    public void sendRequest(Request request, HttpObserver observer) {

        try {
            populateHeaders(this.state, request);
            beginOperation(request, observer);
        }
        catch (NullPointerException npe) {
            // A null dereference while preparing or starting the request still ends the observer's
            // wait, because it then receives DownloadComplete with a null reply. The
            // IllegalStateException that beginOperation throws after shutdown is not caught here.
            logger.error("Error sending request", npe);

            // Force the observer to move into an error state where it must handle end of content
            ObserverTask.submit(observer, null, HttpObserver.Event.DownloadComplete, state);
        }
    }

    @Override
    public HttpReply sendRequest(Request request) throws InterruptedException, ExecutionException {
        HttpReply result;

        try {
            populateHeaders(this.state, request);
            result = doOperation(request);
        }
        catch (NullPointerException npe) {
            // In the synchronous variant the same failure yields a null reply instead of an
            // exception.
            logger.error("Error sending request", npe);

            result = null;
        }

        return result;
    }

    private RetrievalTask beginOperation(Request request, HttpObserver observer) {

        // A request after shutdown fails before any queue or cache is touched.
        if (state.isShutdown()) {
            throw new IllegalStateException("Request made after transaction state was cleaned up");
        }

        String url = request.getUrl();
        // The check includes the per-page cache. Any URL already answered for this page therefore
        // counts as cached, even when the object cache would ask for revalidation.
        boolean hasCachedReply = isCachedReplyAvailable(request, true);

        // A POST, a forced download, or a synchronous request with no cached reply goes straight
        // to the network. Such a request bypasses both pending maps and the one-download-per-URL
        // rule. Because this test comes first, a POST is submitted even when a cached reply
        // exists.
        boolean forceSubmit =
            (request.getMethod() != null && "POST".equals(request.getMethod())) ||
            request.forceDownload() ||
            (observer == blockingObserver && !hasCachedReply);

        RetrievalTask task = new RetrievalTask(request, state, this, observer);

        if (forceSubmit) {
            logger.debug("Submitting task (" + task.toString() + ")");
            submitTask(task);
        }
        else if (hasCachedReply) {
            // A cached reply finishes the task at once. A synchronous caller reads the reply from
            // the task instead of being notified.
            logger.debug("Fulfilling request from cache");
            HttpReply cachedReply = getCachedReply(request, true);
            task.setReply(cachedReply);
            // Mark the task as fulfilled from the cache
            task.setTaskState(4);
            if (observer != blockingObserver) {
                ObserverTask.submit(observer, cachedReply, HttpObserver.Event.DownloadComplete, state);
            }
        }
        else {
            // Otherwise the task is registered under its observer for cancellation, then queued by
            // URL.
            synchronized (pendingTasksByObserver) {
                ConcurrentLinkedQueue<RetrievalTask> observerQueue = pendingTasksByObserver.get(observer);
                if (observerQueue == null) {
                    observerQueue = new ConcurrentLinkedQueue<RetrievalTask>();
                    pendingTasksByObserver.put(observer, observerQueue);
                }
                observerQueue.offer(task);
            }
            synchronized (pendingTasksByUrl) {
                ConcurrentLinkedQueue<RetrievalTask> urlQueue = pendingTasksByUrl.get(url);
                if (urlQueue == null) {
                    urlQueue = new ConcurrentLinkedQueue<RetrievalTask>();
                    pendingTasksByUrl.put(url, urlQueue);
                }
                urlQueue.offer(task);
                // Only the first task queued for a URL starts a download. Example: two observers
                // ask for the same uncached GET URL. The first makes the queue size 1 and is
                // submitted. The second makes it 2 and waits until completedRequest handles the
                // first.
                if (urlQueue.size() == 1) {
                    logger.debug("Submitting task (" + task.toString() + ")");
                    submitTask(task);
                }
                else {
                    logger.debug("Waiting to submit task (" + task.toString() +
                            ") until current download for that URL is complete.");
                }
            }
        }

        return task;
    }

    public HttpReply doOperation(Request request) throws InterruptedException, ExecutionException {

        if (state.isShutdown()) {
            throw new IllegalStateException("Request made after transaction state was cleaned up");
        }

        RetrievalTask task = null;
        try {
            task = beginOperation(request, blockingObserver);
            // The reply is taken from the task, for both a cache-fulfilled and a submitted
            // request.
            return task.getReply();
        }
        finally {
            synchronized (this) {
                if (task != null) {
                    // Removing from the blocking queue is harmless when the task was never queued
                    // there, as with force-submitted or cache-fulfilled tasks; remove then just
                    // returns false.
                    pendingTasksByObserver.get(blockingObserver).remove(task);
                }
            }
        }
    }

    private void submitTask(RetrievalTask task) {
        logger.debug("Submitting task " + task.toString());
        // The connection is requested for the request's host and port, with the task wrapped in an
        // AssignTaskToPool.
        state.getConnectionManager().requestConnection(task.getRequest().getHostPort(), new AssignTaskToPool(task));
    }

    private boolean addToPerPageCache(String url, HttpReply reply,
            boolean wasCancelled, boolean checkCachability) {

        synchronized (perPageCache) {
            // Stores the reply only if its task was not cancelled, the reply is non-null, and
            // either cachability is not checked or the object cache reports the status code as not
            // cachable. Returns whether it stored. A later reply for the same URL replaces the
            // earlier one.
            if (!wasCancelled && reply != null &&
                    (!checkCachability || !state.getObjectCache().isCachable(reply.getStatusLine().getResponseCode()))) {
                perPageCache.put(url, reply);
                return true;
            }
            else {
                return false;
            }
        }
    }

    public void cacheRedirect(String redirectUrl, HttpReply reply) {
        // Caches the reply under the redirect target as well, skipping the cachability test.
        addToPerPageCache(redirectUrl, reply, false, false);
    }

    public void completedRequest(String url, HttpObserver observer,
            RetrievalTask task, HttpReply reply) {

        // The per-page cache is updated before the URL queue is released. A new request for this
        // URL arriving after this point can then be served from it in beginOperation.
        addToPerPageCache(url, reply, task.wasCancelled(), false);

        logger.debug("Completed task (" + task.toString() + ")");

        removeObserverFromQueue(observer, task);

        // Waiting tasks that can be answered from cache are collected here and notified only after
        // the pendingTasksByUrl lock is released.
        HashMap<RetrievalTask, HttpReply> tasksToObserve = new HashMap<RetrievalTask, HttpReply>();

        synchronized (pendingTasksByUrl) {

            // Remove this task from the URL queue
            ConcurrentLinkedQueue<RetrievalTask> pendingQueue = pendingTasksByUrl.get(url);
            if (pendingQueue != null) {
                pendingQueue.remove(task);
                // Check to see if any other tasks are waiting for this URL (task state 1)
                RetrievalTask nextTask = pendingQueue.peek();
                // Walks the waiting tasks from the head of the queue. Each task the object cache
                // can answer is removed and kept for notification. The first task it cannot answer
                // is polled off and submitted, which ends the walk. Per-page entries are not
                // consulted here.
                while (nextTask != null && nextTask.getTaskState() == 1) {
                    nextTask = pendingQueue.poll();
                    // We have a second request for this URL, check the cache
                    boolean cachedReplyAvailable = isCachedReplyAvailable(nextTask.getRequest(), false);
                    if (cachedReplyAvailable) {
                        removeObserverFromQueue(nextTask.getObserver(), nextTask);
                        tasksToObserve.put(nextTask, null);
                        nextTask = pendingQueue.peek();
                    }
                    else {
                        // We have a second request for this URL and our cache does NOT contain the reply, fetch it
                        submitTask(nextTask);
                        nextTask = null;
                    }
                }
                // An empty queue is dropped, so the next request for this URL starts a download
                // immediately.
                if (pendingQueue.size() == 0) {
                    pendingTasksByUrl.remove(url);
                }
            }
        }
        for (RetrievalTask nextTask : tasksToObserve.keySet()) {
            HttpReply cachedReply = tasksToObserve.get(nextTask);
            // Every stored value is null, so each reply is fetched from the object cache here,
            // outside the URL lock.
            if (cachedReply == null) {
                cachedReply = getCachedReply(nextTask.getRequest(), false);
            }
            ObserverTask.submit(nextTask.getObserver(), cachedReply, HttpObserver.Event.DownloadComplete, state);
        }
    }

    /**
     * Keeps the blocking observer's queue even when it is empty. Any other observer is
     * unregistered once its last task goes.
     */
    private void removeObserverFromQueue(HttpObserver observer, RetrievalTask task) {
        synchronized (pendingTasksByObserver) {
            ConcurrentLinkedQueue<RetrievalTask> observerQueue = pendingTasksByObserver.get(observer);
            if (observerQueue != null) {
                observerQueue.remove(task);
                if (observer != blockingObserver && observerQueue.size() == 0) {
                    pendingTasksByObserver.remove(observer);
                }
            }
        }
    }

    public void setCookie(URL url, String cookie) {
        try {
            // The cookie is scoped to the URL's host and path.
            Cookie newCookie = new Cookie(url.getHost(), url.getPath(), cookie);
            browser.getCookieDatabase().addCookie(newCookie);
        }
        catch (NullPointerException ex) {
            return; // Already destroyed, exit
        }
    }

    /**
     * With checkPerPage, any per-page entry for the URL answers yes, whatever the method.
     * Otherwise a reply counts as available only for a non-null, non-POST method with no forced
     * download, and only when the object cache does not ask to revalidate the URL.
     */
    private boolean isCachedReplyAvailable(Request request, boolean checkPerPage) {

        if (checkPerPage) {
            synchronized (perPageCache) {
                if (perPageCache.containsKey(request.getUrl())) {
                    return true;
                }
            }
        }
        return !request.forceDownload() && request.getMethod() != null &&
            !request.getMethod().equals("POST") && !state.getObjectCache().revalidate(request.getURL());
    }

    /**
     * Returns null when neither cache holds the URL.
     */
    private HttpReply getCachedReply(Request request, boolean checkPerPageCache) {
        if (checkPerPageCache) {
            synchronized (perPageCache) {
                if (perPageCache.containsKey(request.getUrl())) {
                    logger.trace("PerPageCache contains reply for " + request.toString());
                    // Transaction data is initialized first, because the original response code is
                    // copied into it a few lines below.
                    request.initTransactionData(state);

                    Reply cachedReply = (Reply) perPageCache.get(request.getUrl());
                    
                    // A per-page hit is wrapped in a new Reply built for this request, so the
                    // reply is tied to this request rather than to the one that first fetched it.
                    Reply newReply = new Reply(request, cachedReply);

                    // Carry over the response code of the originally cached request
                    request.getRequestData().setResponseCode(cachedReply.getRequest().getRequestData().getResponseCode());
                    newReply.setCachedReply(true);
                    return newReply;
                }
            }
        }

        ObjectCache cache = state.getObjectCache();

        if (cache.hasReply(request.getURL().toString())) {
            logger.info("HTTP cache contains reply for " + request.toString());
            // An object-cache hit sets the transaction's used-cache flag before the reply is
            // built.
            this.state.setUsedCache(true);
            request.initTransactionData(state);
            Reply reply = cache.createReplyFromCache(request);
            // A parseable body is registered with the transaction's current request under this
            // URL.
            if (reply.getIsParseable()) {
                state.getCurrentRequest().addParseableContent(request.getUrl(), reply.getBodyString());
            }
            return reply;
        }
        return null;
    }

    /**
     * Expires a cache entry based on an HTML http-equiv tag.
     */
    public void setHttpEquiv(URL url, String name, String value) {

        if (name == null || value == null) {
            return;
        }

        // Matching ignores case and surrounding spaces, but values must match exactly. For
        // example, Cache-Control with " No-Cache " invalidates the entry, while "no-cache,
        // no-store" does not.
        name = name.trim().toLowerCase();
        value = value.trim().toLowerCase();

        try {
            // Invalidation affects only the object cache entry for the URL; the per-page cache is
            // not touched.
            if ("expires".equals(name) &&
                    ("0".equals(value) || "-1".equals(value))) {
                state.getObjectCache().invalidate(url);
            }
            else if ("pragma".equals(name) && "no-cache".equals(value)) {
                state.getObjectCache().invalidate(url);
            }
            else if ("cache-control".equals(name) && "no-cache".equals(value)) {
                state.getObjectCache().invalidate(url);
            }
        }
        catch (NullPointerException ex) {
            return; // Already destroyed, exit
        }
    }
}
