/*
 * Handles the requests of one window. New requests go to the window's download manager together
 * with a Recorder observer, which files each accepted reply into both the page summary and the
 * request's connection data. A lazily created set of pending requests keeps the download manager
 * ignoring completion while any remain. Page completion is forwarded to the window.
 */
package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.data.PageSummary;
import com.quavovel.parser.dom.w3c.html.Window;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This class handles the replies for requests sent from a window
 */
public class ReplyHandler {

    private static final Logger logger = Logger.getLogger(ReplyHandler.class);
    private Window parentWin;
    private HashSet<Request> pendingRequests;

    public ReplyHandler(Window parentWindow) {
        this.parentWin = parentWindow;
    }

    @GomezPublicApi
    public synchronized boolean addNewRequest(Request newreq) {
        // Each request gets its own Recorder, so its replies reach that request's page summary.
        Recorder recorder = new Recorder(newreq);
        return this.parentWin.getDownloadManager().sendRequest(newreq, recorder);
    }

    @GomezPublicApi
    public synchronized void addPendingRequest(Request req)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Adding pending request: " + req);
        }

        if (pendingRequests == null)
        {
            pendingRequests = new HashSet<Request>();
        }

        // Runs on every add, not only the first, so completion stays suppressed while the set is
        // non-empty.
        this.parentWin.getDownloadManager().ignoreComplete(true);

        pendingRequests.add(req);
    }

    @GomezPublicApi
    public synchronized void removePendingRequest(Request req)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Removing pending request: " + req);
        }

        if (pendingRequests != null)
        {
            pendingRequests.remove(req);
        }

        // Uses the download manager of the request's own window, not parentWin's, and re-enables
        // completion whenever the set ends empty, even if req was never in it.
        if (pendingRequests == null || pendingRequests.size() == 0)
        {
            req.getWindow().getDownloadManager().ignoreComplete(false);
        }
    }

    @GomezPublicApi
    public void pageCompleted()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Page completed");
        }

        this.parentWin.onPageComplete();
    }

    /**
     * Does nothing.
     *
     * @param req
     */
    @GomezPublicApi
    public void handleCachedReply(Request req)
    {
    }

    /**
     * Does nothing.
     */
    @GomezPublicApi
    public synchronized void sendNewRequests()
    {
    }

    /**
     * Receives notifications when the response event occurs. We then save
     * the information for later.
     */
    static class Recorder implements HttpObserver {

        private Request request;
        public Recorder(Request request)
        {
            this.request = request;
        }

        @Override
        public void observe(HttpReply reply, HttpObserver.Event type) {
            PageSummary ps = request.getPageRequest().getPageSummary();
            // Locking the shared page summary makes the check and both adds one step for observers
            // of the same page.
            synchronized (ps)
            {
                // The casts assume every observed reply is a Reply, otherwise they throw
                // ClassCastException.
                if (ps.shouldAddToPageSummary((Reply) reply))
                {
                    request.getRequestData().getHttpConnectionData().addReply((Reply) reply);
                    ps.addReply((Reply)reply);
                }
            }

        }
    }
}
