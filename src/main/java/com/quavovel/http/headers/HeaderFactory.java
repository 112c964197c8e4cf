package com.quavovel.http.headers;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.http.Browser;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.manager.ITransactionRunner;
import com.quavovel.parser.dom.w3c.html.Window;

import java.net.URL;

import org.apache.log4j.Logger;

/**
 * this class determines what headers to send on a request It capture client configuration and
 * request configuration and merges the output in the right order
 */
public class HeaderFactory {

  /**
   * Header name constants below are matched case-insensitively by Headers, so their casing only
   * affects what is written out.
   */
  public static final Logger logger = Logger.getLogger(HeaderFactory.class);


  public static final String HOST = "Host";
  public static final String CONNECTION = "Connection";
  public static final String PROXY_CONNECTION = "Proxy-Connection";
  public static final String USER_AGENT = "User-Agent";
  public static final String ACCEPT = "Accept";
  public static final String ACCEPT_LANGUAGE = "Accept-Language";
  public static final String ACCEPT_ENCODING = "Accept-Encoding";
  public static final String IF_NONE_MATCH = "If-None-Match";
  public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
  public static final String REFERER = "Referer";
  public static final String COOKIE = "Cookie";

  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_LENGTH = "Content-Length";

  public static final String EXPIRES = "Expires";
  public static final String CACHE_CONTROL = "Cache-Control";
  public static final String LAST_MODIFIED = "Last-Modified";
  public static final String ETAG = "ETag";
  public static final String PRAGMA = "Pragma";

  public static final String AGE = "Age";
  public static final String DATE = "Date";


  /**
   * The placeholder values are swapped only in getRequestHeaders: the content length only when
   * there is a body and default headers are on, the referer only when a referrer URL was found.
   */
  public static final String MAGIC_CONTENT_LENGTH = "xxgomezcontentlength"; // replaced with the
                                                                            // real content length
  public static final String MAGIC_REFERER = "xxgomezreferer"; // special case for indicating that
                                                               // we should set a referer
  public static final String NO_REFERER = "xxgomeznoreferer"; // special case for indicating that
                                                              // we should not send a referer

  public static final String[] DEFAULT_HEADER_STRINGS = new String[] {
      "Accept: image/gif, image/x-bitmap, image/jpeg, image/pjpeg, */*", "Accept-Language: en-us",
      "Accept-Encoding: gzip, deflate",
      "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; GomezAgent 2.0)"
  };


  public static final Headers DEFAULT_HEADERS = new Headers();
  static {
    // Built once for the class. The constructor copies these in with conditionalAddAll, so they
    // only fill names nothing else has set.
    for (int i = 0; i < DEFAULT_HEADER_STRINGS.length; i++) {
      DEFAULT_HEADERS.add(new Header(DEFAULT_HEADER_STRINGS[i]));
    }
  }

  private boolean sendDefaultHeaders = true;
  private Headers configuredHeaders = new Headers();
  private ITransactionRunner runner;

  /**
   * Precedence is page, then transaction, then legacy, then the no-gzip override, then defaults.
   * Every step after the first adds a name only if it is still absent.
   */
  public HeaderFactory(ITransactionRunner tr, PageRequest pr, String pvsUrl)
  {
    this.runner = tr;
    // if either the browser or the page flag for no default headers
    if (tr.hasCapability("http://www.gomez.com/capabilities/no_default_headers")
        || pr.getCapabilities().hasCapability("http://www.gomez.com/capabilities/no_default_headers")) {
      sendDefaultHeaders = false;
    }

    // page headers first, transaction headers only where not already set
    Headers pageHeaders = pr.getHeaders();
    Headers transactionHeaders = pr.getTransaction().getHeaders();
    // addAll does no collision check, so duplicate names within the page headers are all kept.
    configuredHeaders.addAll(pageHeaders);
    // A transaction header is skipped if the page set any header of that name, ignoring case.
    configuredHeaders.conditionalAddAll(transactionHeaders);


    // parse legacy headers and add those in
    Headers legacyHeaders = new Headers();
    legacyHeaders.parse(pr.getLegacyHeaders());
    for (Header h : legacyHeaders.getOrderedHeaders()) {
      // some hybrid hackery: if this is a user agent and there's not current user agent,
      // stick this one
      // as in use for all transactions owned by the same page
      if (h.getName().equals(USER_AGENT) && !configuredHeaders.contains(USER_AGENT)) {
        logger.info("Found user-agent " + h.getValue() + " in legacy headers");
        transactionHeaders.add(h);
      }
      configuredHeaders.conditionalAdd(h);
    }

    // the browser capability says don't send gzip
    if (tr.hasCapability("http://www.gomez.com/capabilities/no_gzip")) {
      configuredHeaders.conditionalAdd(new Header(ACCEPT_ENCODING, ""));
    }

    // finally add in the default headers
    if (sendDefaultHeaders) {
      // Defaults go last so they never override a configured value.
      configuredHeaders.conditionalAddAll(HeaderFactory.DEFAULT_HEADERS);
    }
  }

  public Headers getConfiguredHeaders() {
    return configuredHeaders;
  }

  public boolean sendDefaultHeaders() {
    return this.sendDefaultHeaders;
  }

  /**
   * A non-empty cookie string from the database wins over an existing Cookie header. Null or empty
   * leaves the header alone. replace appends, so a changed Cookie moves to the end of the order.
   */
  public static void fillInCookies(Headers rvalue, Request request, Browser browser) {

    // if there is no cookie, add one
    String existingCookies = rvalue.getFirstValue(COOKIE);

    String cookies = browser.getCookieDatabase().getCookiesToSend(request.getURL());

    // protect against empty string cookies
    if (Utils.safeNotEmpty(cookies)) {
      if (existingCookies == null) {
        rvalue.add(COOKIE, cookies);
      } else if (!existingCookies.equals(cookies)) {
        rvalue.replace(COOKIE, cookies);
      }
    }
  }


  public Headers getRequestHeaders(URL url, Request request, Browser browser)
  {
    // A fresh list each call, so per-request replacements never alter configuredHeaders.
    Headers rvalue = new Headers();

    // configured headers first; request headers replace any configured header of the same name
    rvalue.addAll(configuredHeaders);

    if (request.getHeaders() != null) {
      // With replace on, each request header removes every header of its name first. For duplicate
      // names in the request, only the last one survives.
      rvalue.merge(request.getHeaders(), true);
    }

    // compute referrer header
    String referrerUrl = null;
    Window window = request.getWindow();
    if (window != null) {
      if (window.getParent() != null) {
        int history = window.getHistory().getLength();
        // A child window with a single history entry is a frame's first load, so the parent's
        // location is the referrer.
        if (history == 1) { // this is a frame request, so use the parent
          window = window.getParent();
        }
      }
    }

    if (window != null && window.getLocation() != null && window.getLocation().getURL() != null) {
      referrerUrl = window.getLocation().getURL().toString();
      referrerUrl = NetUtils.removeAnchors(referrerUrl);
      logger.trace("referrerURL==" + referrerUrl);

      // Loading the same URL again uses the previous history entry instead. That may be null,
      // which sends no referer.
      if (url.toString().equalsIgnoreCase(referrerUrl)) {
        referrerUrl = window.getHistory().getPreviousLocation();
        logger.trace("url matches referer, pulled from history and got " + referrerUrl);
      }
    }
    // fill in the referer, honouring the magic referer values
    if (referrerUrl != null) {

      // if there is no referer, add one
      Header referer = rvalue.getFirstHeader(REFERER);
      // With default headers off, a referer is never invented, only placeholders are resolved.
      if (referer == null && sendDefaultHeaders) {
        rvalue.add(new Header(REFERER, referrerUrl));
      } else if (referer != null && referer.getValue() != null
          && referer.getValue().equals(MAGIC_REFERER)) {
        rvalue.replace(REFERER, referrerUrl);
      }
      // if the headers contain the value NO_REFERER, then strip that out
      else if (referer != null && referer.getValue() != null
          && referer.getValue().equals(NO_REFERER)) {
        rvalue.remove(REFERER);
      }
    }

    // the below only applies if we're doing default headers
    if (sendDefaultHeaders) {
      // if there is no cache header, possibly add one. This will set cache headers if there is an
      // object
      // already in the cache
      Headers cacheHeaders = runner.getObjectCache().getCacheHeaders(request);
      // Cache validators only fill names not already present.
      rvalue.conditionalAddAll(cacheHeaders);


      fillInCookies(rvalue, request, browser);

      UsernamePassword up = null;
      // Explicit request credentials take priority over the per-URL database lookup. Either way,
      // auth headers never override existing ones.
      if (request.getSendAuthHeader()) {
        up = request.getUsernamePassword();
      } else {
        up = runner.getUsernamePasswordDatabase().get(request.getURL());
      }
      // add challenge info
      if (up != null) {
        Headers authHeaders = up.getAuthorizationHeaders();
        rvalue.conditionalAddAll(authHeaders);
      }
    }

    // If this is a post with no content specified, create content
    byte[] content = request.getContent();
    if (content == null && "POST".equalsIgnoreCase(request.getMethod())) {
      // A POST without a body is treated as an empty body so that "Content-Length: 0" is sent.
      content = new byte[] {};
    }
    // fill in required content info
    if (content != null && sendDefaultHeaders) {
      // if there is no content-type, add one
      if (!rvalue.contains(CONTENT_TYPE)) {
        if (request.getContentType() == null) {
          rvalue.add(new Header(CONTENT_TYPE, "application/x-www-form-urlencoded"));
        } else {
          rvalue.add(new Header(CONTENT_TYPE, request.getContentType()));
        }
      }


      // if there is no content-length, add one
      Header contentLength = rvalue.getFirstHeader(CONTENT_LENGTH);
      if (contentLength == null) {
        // For example, a 11-byte body gives "Content-Length: 11".
        rvalue.add(new Header(CONTENT_LENGTH, "" + content.length));
      } else if (contentLength.getValue() != null
          && contentLength.getValue().equals(HeaderFactory.MAGIC_CONTENT_LENGTH)) {
        rvalue.replace(CONTENT_LENGTH, "" + content.length);
      }
    }

    return rvalue;

  }

}
