package com.quavovel.http.cache;

import com.quavovel.common.util.DateConverter;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.headers.Header;
import com.quavovel.http.headers.Headers;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HeuristicObjectCache extends ObjectCache {

	private final static boolean DEBUG = false;

	/**
	 * Freshness data for one URL; expireTime is an absolute clock time in ms, and 0 means
	 * revalidate every time.
	 */
	static class ObjectRecord {
		long expireTime;            //ms
		String eTag;
		String lastModified;
        long lastAccessTime;
		/**
		 * Set from meetsImageHeuristic when the reply is recorded; lets revalidate skip
		 * revalidating a stale image that was read recently.
		 */
		boolean canUseImageHeuristic = false;

		public ObjectRecord (long expireTime, String eTag, String lastModified, long lastAccessTime) {
			this.expireTime = expireTime;
			this.eTag = eTag;
			this.lastModified = lastModified;
			this.lastAccessTime = lastAccessTime;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("expireTime==");
			sb.append(new Date(this.expireTime));
			sb.append(", ETag==");
			sb.append(this.eTag);
			sb.append(", lastModified==");
			sb.append(this.lastModified);
            sb.append(", lastAccess==");
            sb.append(this.lastAccessTime);
			return sb.toString();
		}
	}

	private static final Logger logger = Logger.getLogger(HeuristicObjectCache.class.getName());
	/**
	 * Keyed by the same URL string as cacheStore; invalidate and clear keep the two maps in step.
	 */
	protected HashMap<String, ObjectRecord> cacheMetrics = new HashMap<String, ObjectRecord>();
	
	private final Clock clock;

	public HeuristicObjectCache() {
		this.clock = new SystemClock();
	}
	
	public HeuristicObjectCache(Clock c) {
		this.clock = c;
	}

	@Override
	public synchronized void addReply(String urlString, Reply reply) {
        // Taken before any work, so the new record's access time is the moment the reply was
        // recorded.
        final long now = this.clock.getCurrentTimeMillis();
        // Replies built from the cache are not recorded again, so serving from cache does not
        // reset freshness.
        if (reply.cachedReply()) {
			return;
		}

		// A 304 is not stored, so the previously stored reply is kept; the record below is still
		// rebuilt from the 304's own headers.
		if (reply.getStatusLine() != null && reply.getStatusLine().getResponseCode() != 304) {
			super.addReply(urlString, reply);
		}
		Headers headers = reply.getHeaders();
		String lastModified = headers.getFirstValue("Last-Modified");
		String etag = headers.getFirstValue("ETag");
		boolean alwaysRevalidate = false;
		String maxAgeStr = null;

		String expiresHeader = headers.getFirstValue("Expires");
		if ("0".equalsIgnoreCase(expiresHeader)) {
			alwaysRevalidate = true;
		}
		else if ("-1".equalsIgnoreCase(expiresHeader)) {
			alwaysRevalidate = true;
		}
		else if ("no-cache".equalsIgnoreCase(headers.getFirstValue("Pragma"))) {
			alwaysRevalidate = true;
		}
		else {
			List<String> cacheControlHeaders = headers.getAllValues("Cache-Control");
			// The break leaves only the current header's tokens; later Cache-Control headers are
			// still scanned. For max-age the last one seen wins, e.g. "public, max-age=300" sets
			// maxAgeStr to "300".
			for (String ccHeader : cacheControlHeaders) {
				StringTokenizer tokenizer = new StringTokenizer(ccHeader, ",");
				while (tokenizer.hasMoreTokens()) {
					String ccToken = tokenizer.nextToken().trim();
					if (ccToken.equals("no-cache")) {
						alwaysRevalidate = true;
						break;
					}
					else if (ccToken.equals("no-store")) {
						alwaysRevalidate = true;
						break;
					}
					else if (ccToken.equals("must-revalidate")) {
						alwaysRevalidate = true;
						break;
					}
					else if (ccToken.indexOf("max-age=") != -1) {
						maxAgeStr = ccToken.substring(ccToken.indexOf("max-age=") + 8);
					}
				}
			}
		}

		// Stays 0 when revalidation is forced, which revalidate always treats as stale.
		long expirationTime = 0;

		if (alwaysRevalidate == false) {
			long maxAge = getMaxAge(maxAgeStr);
			long age = getAge(headers.getFirstValue("Age"));
			long date = convertDateString(headers.getFirstValue("Date"));
			long freshnessLifeTime = calculateFreshnessLifetime(headers, lastModified, maxAge, date);
			long currentAge = calculateAge(reply, date, age);
		
			// Expiry is the send time plus whatever freshness remains after the current age, e.g.
			// max-age=60 and Age: 10 with a matching Date give timeSent + 60000 - 10000 = timeSent
			// + 50000.
			expirationTime = freshnessLifeTime + reply.getRequest().getTimeSent() - currentAge;
			// A reply already older than its lifetime clamps to 0 rather than a negative time.
			if (expirationTime < 0) {
				expirationTime = 0;
			}		
		}

		ObjectRecord or = new ObjectRecord(expirationTime, etag, lastModified, now);
		// One record per URL; a new reply replaces any earlier record.
		or.canUseImageHeuristic = meetsImageHeuristic(urlString, headers, lastModified);
		this.cacheMetrics.put(urlString, or);
	}

	/*
	 * The current age of a response calculation as explained in the HTTP1.1 specification. This is 
	 * the current_age calculation of the HTTP1.1 specification.
	 */
	private long calculateAge(Reply rep, long date, long age) {
		// Apparent age is receipt time minus Date, floored at 0 and taken as 0 when Date is
		// absent; the larger of that and the Age header wins, e.g. received 2 s after Date with
		// Age: 5 gives 5000 ms.
		long apparentAge = Math.max(0, date == -1 ? 0 : rep.getTimeReceived() - date);
		return Math.max(apparentAge, age);
	}

	/*
	 * The freshness lifetime of a response as explained in the HTTP1.1 specification
	 */
	private long calculateFreshnessLifetime(Headers headers, String lastModified, long maxAge, long date) {

		// Returns 0, meaning already stale, when no source applies. Priority: max-age, then
		// Expires minus Date, then a tenth of the time between Last-Modified and Date.
		long freshnessLifeTime = 0;
		//<>--maxAge was specified; let's use that.
		if (maxAge != -1) {
			freshnessLifeTime = maxAge;
		}
		//<>--If there is no date then this is a bogus header; don't cache it.
		else {
			if (date != -1) {
				long expires = convertDateString(headers.getFirstValue("Expires"));
				if (expires != -1) {
					freshnessLifeTime = expires - date;
				}
				else {
					//<>--No expires field; this is heuristic number 3 according to the HTTP specification
					logger.debug("No expires header found: moving to heuristic 3");
					long lastMod = convertDateString(lastModified);
					//Use the heuristic and base it on the last modified time
					if (lastMod != -1) {
						// Example: a resource modified 10 days before Date gets a lifetime of one
						// day.
						freshnessLifeTime = (date - lastMod) / 10;
					}
					else {
						logger.debug("Unable to determine freshness lifetime - all 3 heuristics failed");
					}
				}
			}
		}
		return freshnessLifeTime;
	}

	/**
	 * True only for image/ content with neither Expires nor Cache-Control and no query string in
	 * the URL.
	 */
	private boolean meetsImageHeuristic(String urlString, Headers headers, String lastModified) {
		if (headers.getFirstValue("Expires") == null && headers.getFirstValue("Cache-Control") == null) {
			String contentType = headers.getFirstValue("Content-Type");
			if (contentType != null && contentType.startsWith("image/")) {
				if (urlString.indexOf("?") != -1) {
					return false;
				}
				else {
					return true;
				}
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Age header in seconds converted to ms; missing or unparsable values count as 0.
	 */
	protected long getAge(String ageStr)
	{
		long rvalue = 0L;
		if (ageStr != null)
		{
			try
			{
				rvalue = Long.parseLong(ageStr.trim()) * 1000L;
			}
			catch (NumberFormatException err)
			{	
				logger.error("Malformed age header " + ageStr);
			}
		}
		return rvalue;
	}

	/**
	 * max-age in seconds converted to ms; -1 means absent or unparsable, which
	 * calculateFreshnessLifetime treats as not given.
	 */
	protected long getMaxAge (String maxAgeStr) {
		if (maxAgeStr != null) {
			try {
				return Long.parseLong(maxAgeStr) * 1000;
			}
			catch (NumberFormatException err) {
				logger.error("Failed to parse maxAge " + maxAgeStr, err);
				return -1;
			}
		}
		else {
			return -1;
		}
	}

	/**
	 * Returns epoch ms, or -1 for a null, unparsable or unconvertible date; each caller checks for
	 * -1.
	 */
	protected long convertDateString (String dateStr) {
		long rvalue = -1;
		try {
			if (dateStr != null) {
				Date date = DateConverter.convertDate(dateStr);
				if (date != null) {
					rvalue = date.getTime();
				}
			}	
		} 
		catch (Exception ex) {
			logger.debug("Error converting date string: (" + dateStr + ") " + ex.getMessage());
		}

		return rvalue;
	}

	@Override
	public synchronized void invalidate(URL url) {
		String urlString = url.toString();
		ObjectRecord or = this.cacheMetrics.get(urlString);
		// URLs with no freshness record are left untouched, even if cacheStore holds an entry for
		// them.
		if (or == null) {
			return;
		}
		logger.debug("Invalidating cached object for: " + urlString);
		this.cacheMetrics.remove(urlString);
		removeItem(urlString);

	}

	@Override
	@GomezPublicApi
	public synchronized void clear() {
		// Both maps are emptied under the same lock.
		super.clear();
		this.cacheMetrics.clear();
	}

	@Override
	public synchronized boolean revalidate(URL url) {
		String urlString = url.toString();

		ObjectRecord or = this.cacheMetrics.get(urlString);
		// A URL that was never recorded must be fetched or checked.
		if (or == null) {
			return true;
		}

        final long currentTime = this.clock.getCurrentTimeMillis();
        boolean valid = currentTime < or.expireTime;
        if (valid) {
            return false;
        }
        else {
            //OK, this looks like it's stale. If we can use the image heuristic, we'll
            //revalidate only if the image has been referenced in the last quarter of its age
            if (or.canUseImageHeuristic) {
                // super.getReply keeps the recorded last access time untouched
                final long timeReceived = super.getReply(urlString).getTimeReceived();
                // Example: a reply received 100000 ms ago gives a window of 25000 ms, so a read
                // within the last 25000 ms avoids revalidation.
                final long age = currentTime - timeReceived;
                final long window = age / 4L;
                final long accessedBy = currentTime - window;
                if (or.lastAccessTime >= accessedBy) {
                    return false; // do not revalidate
                }
            }
            return true; //Cached content is stale; needs to be validated
        }
	}

	@Override
	public synchronized Headers getCacheHeaders(Request req) {

		Headers headers = new Headers();
		Headers requestHeaders = req.getHeaders();
		String urlStr = req.getUrl();

		ObjectRecord or;
		// Validators from the last recorded reply become conditional headers; a validator the
		// record lacks is removed from the request's own headers instead.
		if  ((or = this.cacheMetrics.get(urlStr)) != null) {
			if (or.eTag != null) {
				headers.add(new Header("If-None-Match", or.eTag));
            }
            else if (requestHeaders != null) {
				requestHeaders.remove("If-None-Match");
            }
			if (or.lastModified != null) {
				headers.add(new Header("If-Modified-Since", or.lastModified));
            }
            else if (requestHeaders != null) {
				requestHeaders.remove("If-Modified-Since");
            }
		}
		else if (requestHeaders != null) {
			requestHeaders.remove("If-None-Match");
			requestHeaders.remove("If-Modified-Since");
		}
		return headers;
	}

    @Override
    public synchronized Reply getReply(String urlString) {
		final long now = this.clock.getCurrentTimeMillis();
    	Reply r = super.getReply(urlString);
    	if (r != null) {
    		ObjectRecord or = this.cacheMetrics.get(urlString);
    		if (or != null) {
				// This timestamp feeds the image rule in revalidate; reads through the base class
				// do not update it.
				or.lastAccessTime = now;
			}
		}
    	return r;
    }

	
}
