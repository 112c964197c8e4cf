package com.quavovel.http;

import java.net.URL;
import java.util.concurrent.ExecutionException;

/**
 * A general purpose HTTP content retriever.
 */
public interface HttpRetriever {

    /**
     * Retrieve content and deliver it to the given {@link HttpObserver}
     * asynchronously.  Note that you should retain pointers to long-lived
     * observers (the page-level observer, for example) because if the
     * {@link HttpRetriever#cancelAll(HttpObserver)} method is ever called it
     * will remove the observer from its list of observers.
     * @param r The {@link Request} to send.
     * @param observer The {@link HttpObserver} that will receive
     * notification.
     */
    public void sendRequest(Request r, HttpObserver observer);

    /**
     * Retrieve content synchronously.  Note that if the {@link Request}
     * arrives as the response to a {@link RetrievalTask} the
     * {@link RetrievalTask} will be notified of the {@link Request} and you
     * should wait till the request is done from the {@link RetrievalTask}
     * rather than attacking this method.
     * @param r The {@link Request} to send.
     * @return The {@link HttpReply} returned from the server.
     * @throws InterruptedException If the request is interrupted.
     * @throws ExecutionException If the request fails by throwing an
     * exception.
     */
    public HttpReply sendRequest(Request r) throws InterruptedException, ExecutionException;

    /**
     * Cancel all active requests.
     */
    public void cancelAll();

    /**
     * Cancel a request.  Note that you should set this observer to
     * <code>null</code> when done, or you'll leak memory into time.
     * @param notify The {@link HttpObserver} that should no longer receive
     * notification.
     */
    public void cancelAll(HttpObserver notify);

    /**
     * Fetch the current cookie designated for <code>forURL</code>.
     *
     * @param forURL The {@link URL} for which you want to fetch the cookie.
     * @return A cookie string.
     */
    public String getCookie(URL forURL);

    /**
     * Set a cookie from a page header.
     *
     * @param url The URL that set the cookie.
     * @param cookie The cookie being set
     */
    public void setCookie(URL url, String cookie);

    /**
     * Apply an HTML-specified http-equiv header (for things that
     * behave like headers but are nested inside the HTML).
     *
     * @param url The URL that set the tag.
     * @param headerName The name of the HTML meta tag.
     * @param value The value of the HTML meta tag.
     */
    public void setHttpEquiv(URL url, String headerName, String value);
}
