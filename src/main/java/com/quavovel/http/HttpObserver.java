package com.quavovel.http;

/**
 * Classes that implement this method can be registered with the
 * {@link HttpRetriever#sendRequest(Request, HttpObserver)} method to receive
 * notification of a {@link HttpReply}.
 */
public interface HttpObserver {
    
    public enum Event {   // DO NOT CHANGE THE ORDERING OF THIS LIST
                                 DownloadComplete, //     Download is complete
                                 BeginParsingDownload, // Not used
                           }
    
    public void observe(HttpReply reply, Event event);
}
