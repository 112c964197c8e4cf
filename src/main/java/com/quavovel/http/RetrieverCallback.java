/*
 * Two callbacks take a URL and reply; the first also takes observer and task.
 */
package com.quavovel.http;

public interface RetrieverCallback {
    void completedRequest(String url, HttpObserver observer, RetrievalTask task, HttpReply reply);

    void cacheRedirect(String url, HttpReply reply);
}
