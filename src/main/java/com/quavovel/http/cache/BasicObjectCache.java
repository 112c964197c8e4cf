/*
 * Decides revalidation from the URL and content type alone, on top of the per-URL request/reply
 * store in ObjectCache. revalidate says yes when no request is recorded for the URL, when the
 * URL's extension marks it dynamic, or when the cached reply's Content-Type is dynamic. No
 * conditional headers are produced, and invalidate simply drops the stored entry.
 */
package com.quavovel.http.cache;

import com.quavovel.http.HttpEngine;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.headers.Headers;

import java.net.URL;

import org.apache.log4j.Logger;

public class BasicObjectCache extends ObjectCache {
    private static final Logger logger = Logger.getLogger(BasicObjectCache.class.getName());

    @Override
	public synchronized boolean revalidate(URL url) {
        if (HttpEngine.DEBUG) {
		    logger.debug("Revalidate check");
        }
		String urlString = url.toString();
		if (!hasRequest(urlString)) {
	        if (HttpEngine.DEBUG) {
	            logger.debug("Revalidate: downloading has not started yet");
	        }
			return true;
		}
		if (ObjectCache.isURLDynamic(url)) {
	        if (HttpEngine.DEBUG) {
	            logger.debug("Revalidate: URI is dynamic");
	        }
			return true;
		}
		Reply rep = getReply(urlString);
		// With no reply stored yet, the content-type check is skipped and the result falls through
		// to false.
		if (rep != null) {
			String contentType = rep.getHeaders().getFirstValue("Content-Type");
			if (ObjectCache.isContentTypeDynamic(contentType)) {
				if (HttpEngine.DEBUG) {
                    logger.info("Revalidate: Cached content-type is dynamic");
				}
				return true;
			}
		}
        logger.debug("Do not revalidate: neither URI nor content-type is dynamic");
		return false;
	}

	@Override
	public Headers getCacheHeaders(Request req) {
		return new Headers();
	}

	@Override
	public synchronized void invalidate(URL url) {
		removeItem(url.toString());
	}

}
