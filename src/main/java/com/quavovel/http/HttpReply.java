package com.quavovel.http;

import com.quavovel.http.headers.Headers;

import java.io.Reader;

/**
 * A general HTTP reply.
 */
public interface HttpReply {
    
    /** Return the body of the message as a string. Note that
        if this is called for binary data, strange and magical
        things may happen. Watch out for embedded nulls and such. */
    public String getBodyString();
    public void   setBodyString(String s);
    
    /** Return the body of the message as a byte array */
    public byte[] getBody();
    
    /** Return the body of the message as a stream */
    public Reader getBodyStream();
    
    /** Return the status line of the message */
    public StatusLine getStatusLine();
    
    /**
     * Return the headers of the message.  Note that the object actually
     * returned might not fully implement this interface.  If the returned
     * class also implements {@link com.quavovel.http.headers.CachedHeaders
     * CachedHeaders}, you can use the
     * {@link com.quavovel.http.headers.CachedHeaders#wasCached()} method to
     * determine if the headers were cached (though note that even if they
     * were, super-long-term caching within the HTTP headers may make this
     * meaningless).
     */
    public Headers getHeaders();
    
    /** Return the request that created this reply. Must be non-null. */
    public Request getRequest();
    
    /** Return whether or not this reply is successful */
    public boolean isSuccess();
    
    /**
     * Is the desired object in the cache AND is it prematurely parseable?  Note
     * that both of these conditions must be satisfied.
     */
    public boolean isParseWhileDownload();
}
