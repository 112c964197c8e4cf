/*
 * Models a browser-style location for a parsed HTML document. It holds one resolved URL, exposes
 * its parts as strings and turns writes to those parts into navigation of the document's parent
 * window. Hrefs are resolved in buildUrl against the active window's base URL, and any failure
 * leaves a null URL. Getters fall back to "about:", "" or "about:blank" when no URL is held.
 * Setters build a new URL with one part replaced and pass it to redirect; the stored url changes
 * only through the constructor or setURL.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.DOMUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;

public class Location {
    private static final Logger logger = Logger.getLogger(Location.class);

    /**
     * Null when the href was null, a javascript href or could not be resolved; isBlank reports
     * exactly this case.
     */
    private URL url;
    private GomezHTMLDocumentImpl document;

    public Location(GomezHTMLDocumentImpl document, String href) {
        this.document = document;
        this.url = buildUrl(href);
    }

    /**
     * Returns null rather than throwing for a null href, a javascript href or a malformed result,
     * which is logged. For example, a base path "/cgi-bin/app/x" gives idx 0, so the base becomes
     * "/" on the same protocol, host and port, and the base's query and fragment are dropped.
     */
    protected URL buildUrl(String href) {
        if (href == null) {
            return null;
        }

        if (NetUtils.isJavascriptHref(href)) {
            return null;
        }

        try {
        	// When the base path contains "/cgi-bin/", trim it to the directory that contains cgi-bin
        	// so relative URLs resolve against that directory.
            URL base = document.getBaseUrlFromActiveWindow();
            
            // idx is assigned inside the condition, and only when a base exists.
            int idx = -1;
            if (base != null && (idx = base.getPath().indexOf("/cgi-bin/")) != -1) {
            	try {
            		base = new URL(base.getProtocol(), base.getHost(), base.getPort(), base.getPath().substring(0, idx + 1));
                    logger.debug("Trimmed cgi-bin base url to: " + base);
            	} catch(MalformedURLException mex) {
            		// On failure the untrimmed base is kept, because base is reassigned only when
            		// the new URL succeeds.
            		logger.fatal("Failed to build stub base URL", mex);
            	}
            }
            
            return NetUtils.calculateUrl(base, href);
        } catch (MalformedURLException mue) {
            logger.error("Malformed Location URL: " + href);
        }

        return null;
    }


    public void assign(String sUrl) {
        setHref(sUrl);
    }

    public String getHref() {
        return toString();
    }

    /**
     * Javascript hrefs go to navigate unchanged, and the others are made absolute first. If
     * resolving fails, nothing navigates, and this Location's own url is never updated here.
     */
    public void setHref(String href) {
        logger.debug("Changing location from: " + url + " to: " + href);
        
        URL newUrl;
        if (!NetUtils.isJavascriptHref(href)) {
            newUrl = buildUrl(href);
            if (newUrl == null) {
                logger.error("Unable to build Location URL: " + href);
                return;
            }
            href = newUrl.toString();
        }

        document.getParentWindow().navigate(href);
    }

    public String getProtocol() {
        if (url == null)
            return "about:";
        return DOMUtils.getStringValue(url.getProtocol()) + ":";
    }

    /**
     * Each part setter keeps every other part of the current URL and navigates only if
     * DOMUtils.composeURL returns non-null.
     */
    public void setProtocol(String protocol) {
        URL tmpURL = DOMUtils.composeURL(protocol, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
        if (tmpURL != null)
            redirect(tmpURL);
    }

    public String getHost() {
        if (url == null)
            return "";
        return DOMUtils.getStringValue(url.getHost());
    }

    public void setHost(String host) {
        URL tmpURL = DOMUtils.composeURL(url.getProtocol(), host, 80,
                url.getPath(), url.getQuery(), url.getRef());
        if (tmpURL != null)
            redirect(tmpURL);
    }

    public String getPathname() {
        if (url == null)
            return "";
        return DOMUtils.getStringValue(url.getPath());
    }

    public void setPathname(String pathname) {
        URL tmpURL = DOMUtils.composeURL(url.getProtocol(), url.getHost(), url.getPort(),
                pathname, url.getQuery(), url.getRef());
        if (tmpURL != null)
            redirect(tmpURL);
    }

    /**
     * The "?" is added only when a query exists, so a query "a=1" gives "?a=1" and no query gives
     * "".
     */
    public String getSearch() {
        String rvalue = "";
        if (url != null && url.getQuery() != null)
            rvalue = "?" + url.getQuery();
        return rvalue;
    }

    public void setSearch(String search) {
        URL tmpURL = DOMUtils.composeURL(url.getProtocol(), url.getHost(), url.getPort(),
                url.getPath(), search, url.getRef());
        if (tmpURL != null)
            redirect(tmpURL);
    }

    public String getHash() {
        if (url == null)
            return "";
        return DOMUtils.getStringValue(url.getRef());
    }

    public void setHash(String hash) {
    }

    public String getHostname() {
        if (url == null)
            return "";
        return DOMUtils.getStringValue(url.getHost());
    }

    public void setHostname(String hostname) {
        URL tmpURL = DOMUtils.composeURL(url.getProtocol(), hostname, url.getPort(), url
                .getPath(), url.getQuery(), url.getRef());
        if (tmpURL != null)
            redirect(tmpURL);
    }

    public String getPort() {
        if (url == null)
            return "";
        int port = url.getPort();
        if (port == -1) {
            if ("http".equalsIgnoreCase(url.getProtocol()))
                return "80";
            if ("https".equalsIgnoreCase(url.getProtocol()))
                return "443";
        }

        return Integer.toString(port);
    }

    public void setPort(String port) {
        try {
            // Text that is not a number is logged and causes no navigation.
            int portNum = Integer.parseInt(port);
            URL tmpURL = DOMUtils.composeURL(url.getProtocol(), url.getHost(),
                    portNum, url.getPath(), url.getQuery(), url.getRef());
            if (tmpURL != null)
                redirect(tmpURL);
        } catch (NumberFormatException ex) {
            logger.error("Input port in location is not a number", ex);
        }
    }

    public void reload() {
        reload(false);
    }

    public void reload(boolean force) {
        // Navigates again to the stored URL.
        redirect(url);
    }

    public void replace(String urlStr) {
        try {
            // Resolves against document.getBaseUrl() rather than the active window's base, so no
            // cgi-bin trimming happens here.
            URL tmpURL = NetUtils.calculateUrl(document.getBaseUrl(), urlStr);
            if (tmpURL != null)
                redirect(tmpURL);
        } catch (MalformedURLException ex) {
            logger.error("Failed to calculate url for: " + urlStr);
        }
    }

    @NOJS
    public URL getURL() {
        return url;
    }

    @NOJS
    public void setURL(URL u) {
        url = u;
    }

    @Override
    public String toString() {
        // A blank location reads as "about:blank", so getHref never returns null.
        return (url!=null?url.toString():"about:blank");
    }

    private void redirect(URL url) {
        document.getParentWindow().navigate(url.toString());
    }
    
    @NOJS
    public boolean matches(String u) {
    	// Both strings pass through NetUtils.removeAnchors before comparing, so URLs that differ
    	// only in what that removes count as equal. A blank location matches nothing.
    	if (this.url == null || u == null) {
    		return false;
    	}
    	return NetUtils.removeAnchors(u).equals(NetUtils.removeAnchors(this.url.toString()));
    }
    
    @NOJS
    public boolean isBlank() {
    	return this.url == null;
    }

}
