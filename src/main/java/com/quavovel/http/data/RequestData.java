/*
 * Records when one fetched object's request was sent, when its reply arrived and when its content
 * finished, plus its response code and byte count. The object's ID, URL and content type live in a
 * Request, and its connection and host IDs come from an HttpConnectionData. toXML clamps the
 * timestamps, then writes absolute start times with durations, the URL split into host, port, page
 * and query, any redirect mapping and the captured headers. populate reads that element back,
 * rebuilding absolute times by adding each duration to its start. Timestamps are epoch
 * milliseconds, with -1 meaning not recorded.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.Request;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class RequestData implements ITransportable, Comparable<RequestData> {

    protected static final Logger logger = Logger.getLogger(RequestData.class.getName());

    public static final String ROOT_TAG = "ObjectSummary";
    public static final String ERROR_CODE = "errorCode";
    public static final String RESPONSE_CODE = "responseCode";
    public static final String OBJ_ID = "objId";
    public static final String CONN_ID = "connectionId";
    public static final String HOST_ID = "hostId";
    public static final String NUM_BYTES = "numBytes";
    public static final String CONTENT_TYPE = "contentType";
    public static final String FIRST_BYTE_START = "firstByteStart";
    public static final String FIRST_BYTE_TIME = "firstByteTime";
    public static final String CONTENT_START = "contentStart";
    public static final String CONTENT_TIME = "contentTime";
    public static final String RESPONSE_TIME = "responseTime";
    public static final String URL = "url";
    public static final String URL_HOST = "urlHost";
    public static final String URL_PORT = "urlPort";
    public static final String URL_PAGE = "urlPage";
    public static final String URL_PARAM = "urlParam";

    /**
     * Reconstructs the state written by toXML. For example, contentStart 1000 and contentTime 250
     * give tmContentReceived 1250.
     */
    public void populate(Element xml) throws XMLParseException {
        this.responseCode = XMLUtils.extractInt(xml, RESPONSE_CODE, 200);
        this.connID = XMLUtils.extractInt(xml, CONN_ID, 0);
        this.contentSize = XMLUtils.extractLong(xml, NUM_BYTES, 0);
        // The current time is the fallback when no start attribute is present.
        this.tmRequestSent = XMLUtils.extractLong(xml, FIRST_BYTE_START, (new Date()).getTime());
        this.tmReplyReceived = XMLUtils.extractLong(xml, FIRST_BYTE_TIME, 0) + tmRequestSent;
        this.tmReplyReceived = XMLUtils.extractLong(xml, CONTENT_START, (new Date()).getTime());
        this.tmContentReceived = XMLUtils.extractLong(xml, CONTENT_TIME, 0) + tmReplyReceived;

        // A mismatch is only logged at debug level and changes no state.
        if (XMLUtils.extractLong(xml, RESPONSE_TIME, 0) != (tmContentReceived - tmRequestSent)) {
            logger.debug("ResponseTime does not match!");
        }

        // An existing Request is reused, so a request set before populate is updated in place.
        if (request == null) {
            request = new Request();
        }

        request.setContentType(XMLUtils.extractString(xml, CONTENT_TYPE, null));
        request.setObjectID(XMLUtils.extractInt(xml, OBJ_ID, 0));
        StringBuilder urlBuf = new StringBuilder();
        try {

            urlBuf.append(XMLUtils.extractString(xml, URL_HOST, "www.gomez.com"));
            String port = XMLUtils.extractString(xml, URL_PORT);
            if (port != null) {
                urlBuf.append(":");
                urlBuf.append(port);
            }
            urlBuf.append(XMLUtils.extractString(xml, URL_PAGE, "/index.html"));
            urlBuf.append(XMLUtils.extractString(xml, URL_PARAM, ""));
            request.setURL(new URL(urlBuf.toString()));
        } catch (MalformedURLException mue) {
            // Substitutes a fixed placeholder URL so the request keeps a URL after a bad address.
            logger.error("Problem with malformed URL [" + urlBuf + "], 'http://malformed.url/' is used by default.", mue);
            try {
                request.setURL(new URL("http://malformed.url/"));
            } catch (Exception noop) {
            }
        }
        if (xml.getChild(RedirectMapping.ROOT_TAG) != null) {
            redir = new RedirectMapping();
            redir.populate(xml.getChild(RedirectMapping.ROOT_TAG));
        }

        // The list is replaced on every call, so headers from an earlier populate are dropped.
        // Request headers are added before response headers.
        capturedHeaderList = new ArrayList<CapturedHeader>();
        Element headerCapture = xml.getChild("RequestHeaders");
        if (headerCapture != null) {
            CapturedHeader capturedHeader = new CapturedHeader();
            capturedHeader.populate(headerCapture);
            capturedHeaderList.add(capturedHeader);
        }
        headerCapture = xml.getChild("ResponseHeaders");
        if (headerCapture != null) {
            CapturedHeader capturedHeader = new CapturedHeader();
            capturedHeader.populate(headerCapture);
            capturedHeaderList.add(capturedHeader);
        }

    }
    /**
     * Copied from the connection's ID in setHttpConnectionData.
     */
    protected int connID = 0;
    // All times expressed in millies
    protected long tmRequestSent = -1;
    /**
     * A value of -1 makes the duration getters return -1.
     */
    protected long tmReplyReceived = -1;
    protected long tmContentReceived = -1;
    /**
     * Initial value held until a real response code is set or read from XML.
     */
    protected int responseCode = 39999;
    protected long contentSize = 0;
    protected Request request;
    protected HttpConnectionData httpConnectionData;
    protected RedirectMapping redir;
    /**
     * Set once checkMetricsForNegatives has run, so clamping happens at most once per instance.
     */
    protected boolean smoothed = false;
    protected List<CapturedHeader> capturedHeaderList;

    public List<CapturedHeader> getCapturedHeaderList() {
        return capturedHeaderList;
    }

    public void setCapturedHeaderList(List<CapturedHeader> capturedHeaderList) {
        this.capturedHeaderList = capturedHeaderList;
    }

    public Request getRequest() {
        return request;
    }

    /**
     * getObjectID reads from the request, so the connection's originating object ID is refreshed
     * whenever the request changes.
     */
    public void setRequest(Request req) {
        request = req;
        if (httpConnectionData != null) {
            httpConnectionData.setOriginatingObjectID(getObjectID());
        }
    }

    public HttpConnectionData getHttpConnectionData() {
        return httpConnectionData;
    }

    /**
     * cd must be non-null because it is dereferenced at once. The connection also takes this
     * object's current ID.
     */
    public void setHttpConnectionData(HttpConnectionData cd) {
        httpConnectionData = cd;
        connID = httpConnectionData.getID();
        httpConnectionData.setOriginatingObjectID(getObjectID());
    }

    /**
     * Returns -1 while no request is attached.
     */
    public int getObjectID() {
        return (request != null) ? request.getObjectID() : -1;
    }

    public int getConnID() {
        return connID;
    }

    /**
     * Returns -1 unless both a connection and its host data are present.
     */
    public int getHostID() {
        return (httpConnectionData != null && httpConnectionData.getHostData() != null) ? httpConnectionData.getHostData().getID() : -1;
    }

    public void setRedirectMapping(RedirectMapping rm) {
        redir = rm;
    }

    public RedirectMapping getRedirectMapping() {
        return redir;
    }

    public long getTimeRequestSent() {
        return tmRequestSent;
    }

    public void setTimeRequestSent(long trs) {
        tmRequestSent = trs;
    }

    public long getTimeReplyReceived() {
        return tmReplyReceived;
    }

    public void setTimeReplyReceived(long trr) {
        tmReplyReceived = trr;
    }

    public long getTimeContentReceived() {
        return tmContentReceived;
    }

    public void setTimeContentReceived(long tcr) {
        tmContentReceived = tcr;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @GomezPublicApi
    public void setResponseCode(int rc) {
        responseCode = rc;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long cs) {
        contentSize = cs;
    }

    public void incrementContentSizeBy(long bytes) {
        contentSize += bytes;
    }

    /**
     * For example, sent 1000 and reply 1120 give 120. It returns -1 if either stamp is unset.
     */
    public long getFirstByteTime() {
        if (tmReplyReceived != -1 && tmRequestSent != -1) {
            return tmReplyReceived - tmRequestSent;
        }
        return -1;
    }

    public long getContentTime() {
        if (tmContentReceived != -1 && tmReplyReceived != -1) {
            return tmContentReceived - tmReplyReceived;
        }
        return -1;
    }

    public long getResponseTime() {
        if (tmRequestSent != -1 && tmContentReceived != -1) {
            return tmContentReceived - tmRequestSent;
        }
        return -1;
    }

    /**
     * Gives the status class, so 404 gives 4 and 302 gives 3. Zero or negative codes are returned
     * unchanged.
     */
    public int getResponseCodeType() {
        if (responseCode > 0) {
            return responseCode / 100;
        } else {
            return responseCode;
        }
    }

    /**
     * Forces the order request ≤ reply ≤ content. For example, sent 1000, reply 900 and content
     * 950 become 1000, 1000 and 1000. Because of the flag, values set through setters after the
     * first call are not clamped again.
     */
    public synchronized void checkMetricsForNegatives() {
        if (!smoothed) {
            if (tmReplyReceived < tmRequestSent) {
                tmReplyReceived = tmRequestSent;
            }
            if (tmContentReceived < tmReplyReceived) {
                // NOTE: May be less than tmRequestSent, but that's OK
                tmContentReceived = tmReplyReceived;
            }
            if (tmContentReceived < tmRequestSent) {
                tmContentReceived = tmRequestSent;
            }
            smoothed = true;
        }
    }

    /**
     * Orders by request-sent time. With assertions enabled, comparing two entries with the same
     * object ID fails.
     */
    @Override
    public int compareTo(RequestData rd) {
        assert (this.getObjectID() != rd.getObjectID());
        long thisStartTime = tmRequestSent;
        long lvalStartTime = rd.getTimeRequestSent();
        return ((thisStartTime < lvalStartTime) ? -1 : 1);
    }

    /**
     * request must be non-null here, or the URL lookup throws.
     */
    public String toString() {
        return "Response code: " + responseCode + " ConnID: " + connID + " URL: " + request.getURL() + " FirstByte: " + getFirstByteTime() + " Content time: " + getContentTime() + " Content size: " + contentSize;
    }

    /**
     * Smoothing runs first, so when it runs here each duration written is either non-negative or
     * -1.
     */
    public Element toXML() {
        Element root = new Element(ROOT_TAG);
        checkMetricsForNegatives();

        root.setAttribute(RESPONSE_CODE, Integer.toString(responseCode));
        if (request.getContentType() != null) {
            root.setAttribute(CONTENT_TYPE, request.getContentType());
        } else if (HttpEngine.DEBUG) {
            logger.info("ContentType null for " + request.getURL());
        }
        root.setAttribute(OBJ_ID, Integer.toString(getObjectID()));
        root.setAttribute(CONN_ID, Integer.toString(getConnID()));
        root.setAttribute(HOST_ID, Integer.toString(getHostID()));
        // Capped at Integer.MAX_VALUE so the attribute fits an int-sized reader.
        root.setAttribute(NUM_BYTES, Long.toString(Math.min(contentSize, Integer.MAX_VALUE)));

        // The absolute request and reply times are written beside the durations, which lets
        // populate rebuild every timestamp.
        root.setAttribute(FIRST_BYTE_START, Long.toString(getTimeRequestSent()));
        root.setAttribute(FIRST_BYTE_TIME, Long.toString(getFirstByteTime()));
        root.setAttribute(CONTENT_START, Long.toString(getTimeReplyReceived()));
        root.setAttribute(CONTENT_TIME, Long.toString(getContentTime()));
        root.setAttribute(RESPONSE_TIME, Long.toString(getResponseTime()));

        URL url = request.getURL();

        //Make sure to access url.getProtocol
        //URLs should always have a protocol so this NPE could be
        //a big problem.
        String proto = "http"; //default
        try {
            proto = url.getProtocol();
        } catch (NullPointerException npe) {
            logger.error("NPE in RequestData.toXML()!", npe);
        }

        // The urlHost attribute carries protocol, user info and host together, so populate can
        // append port, page and query to it directly.
        StringBuilder host = new StringBuilder();
        host.append(proto);
        host.append("://");
        String userinfo = url.getUserInfo();
        if (userinfo != null) {
            host.append(url.getUserInfo());
            host.append("@");
        }
        host.append(url.getHost());

        root.setAttribute(URL_HOST, host.toString());

        int port = url.getPort();
        // URL.getPort returns -1 when the URL has no explicit port. The attribute is then omitted,
        // and populate adds no ":port".
        if (port != -1) {
            XMLUtils.addIntAttribute(root, URL_PORT, port);
        }
        if (request.getURL().getPath() != null) {
            try {

                root.setAttribute(URL_PAGE, request.getURL().getPath());
            } catch (Exception e) {
                // If JDOM rejects the raw path as attribute text, the path is percent-encoded as
                // UTF-8 instead.
                try {
                    root.setAttribute(URL_PAGE, URLEncoder.encode(request.getURL().getPath(), "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    // UTF-8 is always supported
                }
            }
        }
        if (request.getURL().getQuery() != null) {
            // The "?" prefix is kept so populate can append the value as is.
            root.setAttribute(URL_PARAM, "?" + request.getURL().getQuery());
        }

        if (redir != null) {
            root.addContent(redir.toXML());
        }

        // Each captured header becomes a child element, in list order.
        if (capturedHeaderList != null) {
            for (CapturedHeader header : capturedHeaderList) {
                root.addContent(header.toXML());
            }
        }

        return root;
    }
}
