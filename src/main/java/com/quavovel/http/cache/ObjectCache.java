/*
 * Stores, per URL string, the request that was sent and the reply later received, and provides
 * static tests for whether a URL or content type is dynamic. A request must be added before its
 * reply, since addReply only fills an existing entry, and only the first request for a URL is
 * kept. Subclasses supply the invalidate, revalidate and conditional-header policy.
 * createReplyFromCache turns a stored reply into a new reply flagged as cached, which addReply
 * then ignores.
 */
package com.quavovel.http.cache;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.headers.Headers;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

public abstract class ObjectCache {

	private static final Logger logger = Logger.getLogger(ObjectCache.class.getName());

	protected HashMap<String, CacheEntry> cacheStore = new HashMap<String, CacheEntry>();
	/**
	 * Extensions treated as dynamic; the empty string makes paths with no dot dynamic.
	 */
	protected static final HashSet<String> extensions = new HashSet<String>();

	static {
		extensions.add("");
		extensions.add("cgi");
		extensions.add("jsp");
		extensions.add("asp");
		extensions.add("psp");
		extensions.add("pl");
		extensions.add("php");
		extensions.add("html");
		extensions.add("htm");
		extensions.add("jhtml");
		extensions.add("xml");
	}
		
	public static boolean isURLDynamic(URL url) {
		return isDynamic(url.getFile());
	}
	
	/**
	 * Strips the query, then takes the text after the last dot, e.g. "/img/Logo.PNG?v=2" gives
	 * "png", not dynamic, while "/index.php" is dynamic. The last dot may sit in a directory name,
	 * e.g. "/a.b/c" gives "b/c".
	 */
	private static boolean isDynamic(String file) {
		int idx = -1;
		if ((idx = file.indexOf("?")) != -1) {
			file = file.substring(0,idx);
		}
		String ext = "";
		int dot = file.lastIndexOf(".");
		if (dot != -1) {
			try {
				 ext = file.substring(dot + 1);	
			}
			catch (IndexOutOfBoundsException iobe) {
				//???Ignore it
			}
		}
		
		return extensions.contains(ext.toLowerCase());		
	}
	
	public static boolean isContentTypeDynamic(String contentType) {
		// An unknown type counts as dynamic.
		if (contentType == null) {
			return true;
		}
		contentType = contentType.toLowerCase();
		return (contentType.startsWith("text")) ||
		   (contentType.startsWith("application")) ||
		   (contentType.startsWith("content/unknown")) ||
		   (contentType.indexOf("javascript") != -1);
	}

	public synchronized void addRequest(String urlString, Request req) {
		// A later request for the same URL does not replace the first.
		if (!this.cacheStore.containsKey(urlString)) {
            if (HttpEngine.DEBUG) {
                ObjectCache.logger.debug("Caching request for " + urlString);
            }
			CacheEntry ce = new CacheEntry();
			ce.req = req;
            this.cacheStore.put(urlString, ce);
		}
	}

    public synchronized void addReply (String urlString, Reply rep) {
        if (rep.cachedReply()) {
            return;
        }
        if (HttpEngine.DEBUG) {
            ObjectCache.logger.debug("Caching reply for " + urlString);
        }
        // Replies for URLs with no request entry are dropped.
        CacheEntry ce = getCacheEntry(urlString);
        if (ce != null) {
            ce.rep = rep;
        }
    }
	
	public synchronized Request getRequest(String urlString) {
		CacheEntry ce = getCacheEntry(urlString);
		if (ce != null) {
			return ce.req;
		}
		return null;
	}
    	
	public synchronized Reply getReply(String urlString) {
		CacheEntry ce = getCacheEntry(urlString);
		if (ce != null) {
			return ce.rep;
		}
		return null;
	}

	
	public synchronized void removeItem(String urlString) {
		this.cacheStore.remove(urlString);
	}
		
	public synchronized boolean hasRequest(String urlString) {
		CacheEntry ce = getCacheEntry(urlString);
		if (ce != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public synchronized boolean hasReply(String urlString) {
		CacheEntry ce = getCacheEntry(urlString);
		if (ce != null) {
			return ce.rep != null;
		}
		else {
			return false;
		}
	}

	@GomezPublicApi
	public synchronized void clear() {
		this.cacheStore.clear();
	}

	
	public abstract void invalidate(URL url);
	public abstract boolean revalidate(URL url);
	public abstract Headers getCacheHeaders(Request req);
	
	/**
	 * Status codes whose replies may be cached.
	 */
	public boolean isCachable(int responseCode) {
		return responseCode == 200 ||
		responseCode == 203 ||
		responseCode == 206 ||
		responseCode == 300 ||
		responseCode == 301 ||
		responseCode == 410;
	}

	static class CacheEntry {
		Request req = null;
		Reply rep = null;

		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			if (this.req != null) {
				buf.append("Request==");
				buf.append(this.req.toString());
			}
			if (this.rep != null) {
				buf.append(" Reply==");
				buf.append(this.rep);
			}
			return buf.toString();
		}
	}

	private CacheEntry getCacheEntry(String urlString) {
		return this.cacheStore.get(urlString);
	}

	public Reply createReplyFromCache(Request request) {
        // Expects a reply already stored under the request's URL; the new reply wraps it, and the
        // original response code is copied into this request's data.
        Reply cachedReply = ObjectCache.this.getReply(request.getUrl());
        Reply newReply = new Reply(request, cachedReply);
        request.getRequestData().setResponseCode(cachedReply.getRequest().getRequestData().getResponseCode());
        newReply.setCachedReply(true);
        return newReply;
    }
}
