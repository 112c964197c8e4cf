package com.quavovel.http;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.State;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.NetUtils;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.data.RequestData;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.manager.TransactionState;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JSUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Class to define an HTTP request.
 */
public class Request implements State {
    protected static final Logger logger = Logger.getLogger(Request.class.getName());

    public static final String ROOT_TAG = "Request";
    public static final String URL = "url";
    public static final String METHOD = "method";
    public static final String CONTENT = "content";
    public static final String HEADER = "header";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String HEAD = "HEAD";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String TRACE = "TRACE";
    public static final String CONNECT = "CONNECT";

    // core request data
    protected URL url;
    protected int objID = -1;
    protected String method = GET;
    protected byte contentBytes[];
    protected String contentType;
    protected HostPort hostPort;
    protected boolean cacheContent = true;
    protected boolean forceDownload = false;

    // these are the headers in the interim state - as a String
    protected String legacyHeaders;
    // these are the headers converted to a map-like structure
    protected Headers headers = null;

    // transaction-specific data
    protected Reply reply;
    protected RequestData requestData = new RequestData();
    protected Request parentRequest = null;
    protected Request childRequest = null;
    protected boolean sendAuthHeader = false;
    protected UsernamePassword usrnamePwd;
    protected long timeSent = 0;

    protected String urlString;
    protected Window window;
    protected PageRequest pageRequest = null;
    private boolean parseWhileDownloading = false;

    public Request() {
    }

    /**
     * Copy Constructor.
     * 
     * @param copyReq
     */
    public Request(Request copyReq) {
        url = copyReq.getURL();
        urlString = copyReq.getUrl();
        method = copyReq.getMethod();
        contentBytes = copyReq.getContent();
        contentType = copyReq.getContentType();
        hostPort = copyReq.getHostPort();
        cacheContent = copyReq.getCacheContent();
        forceDownload = copyReq.forceDownload();
        legacyHeaders = copyReq.getLegacyHeaders();
        try {
            Headers headers = copyReq.getHeaders();
            if (headers != null) {
                // TODO: evaluate need for this.
                this.headers = (Headers) copyReq.getHeaders().clone();
                // headers are cloned above, but we need to remove the uri line
                // too, in case it was included in the browser redirect request
                // by accident. (but not just for HTTP 1.1 - just remove it!)
                // (do we need to remove the host entry too?)
                this.headers.removeUriLine();
                this.headers.remove("Cookie");
            }
        } catch (CloneNotSupportedException ex) {
            logger.error("Clone attempt on Headers object failed.");
        }
        this.sendAuthHeader = copyReq.getSendAuthHeader(); // set default val
        this.usrnamePwd = copyReq.getUsernamePassword(); // set default val
        pageRequest = copyReq.getPageRequest();
        timeSent = 0;
        if (copyReq.getReply() != null) {
            getHeaders().replace("Referer", copyReq.getUrl());
        }
    }

    /**
     * Called to populate this object with data read from a file.
     */
    public void populate(Element _xml) throws XMLParseException {
        try {
            if (_xml != null) {
                URL xURL = new URL(_xml.getAttributeValue(URL));
                String xMethod = _xml.getAttributeValue(METHOD);
                String xHeaders = _xml.getAttributeValue(HEADER);
                String xContent = _xml.getAttributeValue(CONTENT);
                init(xURL, xMethod, xHeaders, (xContent != null) ? xContent.getBytes() : null);
            }
        } catch (MalformedURLException _e) {
            throw new XMLParseException("MalformedURL: " + _e.getMessage());
        }
    }

    // ///////////// state methods
    /**
     * Main constructor.
     * 
     * @param urlString
     * 
     * @throws MalformedURLException
     */
    @GomezPublicApi
    public Request(String urlString) throws MalformedURLException {
        this(new URL(urlString));
    }

    public Request(URL initURL) {
        this(initURL, GET, null, (byte[]) null);
    }

    public Request(URL initURL, String initMethod, byte[] initContent) {
        this(initURL, initMethod, null, (initContent != null) ? initContent : null);
    }

    public Request(URL initURL, String initMethod, String initHeaders, byte[] initContent) {
        init(initURL, initMethod, initHeaders, initContent);
    }

    protected void init(URL initURL, String initMethod, String initHeaders, byte[] initContent) {
        if (initURL == null) {
            throw new IllegalArgumentException("Request requires a URL.  Received null.");
        }

        String protocol = initURL.getProtocol();

        if ("javascript".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("The HTTP engine does not handle javascript: protocol requests");
        }

        // init method
        if (initMethod == null) {
            initMethod = GET;
        }

        // init URL
        url = NetUtils.cleanUrlHost(initURL);
        urlString = url.toString();

        method = initMethod;
        contentBytes = initContent;
        legacyHeaders = initHeaders;

        int portNum = url.getPort();
        boolean secure = url.getProtocol().equalsIgnoreCase("https");
        if (portNum == -1) {
            portNum = (secure ? 443 : 80);
        }
        hostPort = new HostPort(url.getHost(), portNum, secure);
    }

    public void initTransactionData(TransactionState txnState) {
        if (requestData == null) {
            requestData = new RequestData();
        }
        requestData.setRequest(this);
    }

    /**
     * This is part of the state interface.
     */
    public int getObjectID() {
        return objID;
    }

    @GomezPublicApi
    public void setObjectID(int id) {
        objID = id;
    }

    public String getHost() {
        return hostPort.getHost();
    }

    public int getPort() {
        return hostPort.getPort();
    }

    public boolean isSecure() {
        return hostPort.isSecure();
    }

    public boolean isPost() {
        return POST.equalsIgnoreCase(getMethod());
    }

    @GomezPublicApi
    public PageRequest getPageRequest() {
        return pageRequest;
    }

    @GomezPublicApi
    public void setPageRequest(PageRequest pr) {
        pageRequest = pr;
        pageRequest.addRequestWithinPage(this);
    }

    // ///////////// state methods

    // ///////// transaction methods
    @GomezPublicApi
    public UsernamePassword getUsernamePassword() {
        return usrnamePwd;
    }

    public void setUsernamePassword(UsernamePassword up) {
        usrnamePwd = up;
    }

    public void setSendAuthHeader(boolean b) {
        sendAuthHeader = b;
    }

    public boolean getSendAuthHeader() {
        return sendAuthHeader;
    }

    // ///////// transaction methods

    public HostPort getHostPort() {
        return hostPort;
    }

    @GomezPublicApi
    public void setHostPort(HostPort hp) {
        hostPort = hp;
    }

    @GomezPublicApi
    public String getMethod() {
        return method;
    }

    @GomezPublicApi
    public void setMethod(String meth) {
        method = meth;
    }

    @GomezPublicApi
    public String getURI() {
        return url.getFile();
    }

    @GomezPublicApi
    public URL getURL() {
        return url;
    }

    @GomezPublicApi
    public void setURL(URL url) {
        this.url = url;
        this.urlString = url.toString();
        int portNum = url.getPort();
        boolean secure = url.getProtocol().equalsIgnoreCase("https");
        if (portNum == -1) {
            portNum = (secure ? 443 : 80);
        }
        hostPort = new HostPort(url.getHost(), portNum, secure);
    }

    public String getUrl() {
        if (urlString == null) {
            urlString = url.toString();
        }
        return urlString;
    }

    /**
     * This method is for final requests. It should NOT be used to check if
     * something is an interim or developer use only request, like a logon
     * request.
     * 
     */
    @GomezPublicApi
    public String getContentString() {
        if (contentBytes != null) {
            return new String(contentBytes);
        } else {
            return null;
        }
    }

    /**
     * This method is for final requests. It should NOT be used to check if
     * something is an interim or developer use only request, like a logon
     * request.
     * 
     */
    public byte[] getContent() {
        return contentBytes;
    }

    @GomezPublicApi
    public void setContent(byte[] content) {
        this.contentBytes = content;
    }

    public String getLegacyHeaders() {
        return legacyHeaders;
    }

    public void setLegacyHeaders(String _lh) {
        legacyHeaders = _lh;
    }

    @GomezPublicApi
    public Headers getHeaders() {
        return headers;
    }

    public void setHeaders(Headers _h) {
        headers = _h;
    }

    public boolean getCacheContent() {
        return cacheContent;
    }

    public void setCacheContent(boolean b) {
        cacheContent = b;
    }

    public boolean forceDownload() {
        return forceDownload;
    }

    public void setForceDownload(boolean b) {
        forceDownload = b;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String ct) {
        contentType = ct;
    }

    public Request getParentRequest() {
        return parentRequest;
    }

    public void setChildRequest(Request r) {
        childRequest = r;
        r.parentRequest = this;
    }

    public Request getChildRequest() {
        return childRequest;
    }

    /**
     * Returns the element associated with this request; always null here.
     */
    @GomezPublicApi
    public Object getElement() {
        // No element class for this Request
        return null;
    }

    /**
     * Set the default element. Do nothing - here as a placeholder
     */
    @GomezPublicApi
    public void setElement(Object _o) {
    }

    // //////////// object methods

    /**
     * Return the hash code, used to store this object in a Hashtable.
     */
    @Override
    public int hashCode() {
        return objID;
    }

    /**
     * Equality comparation, used to match this object in a Hashtable.
     */
    @Override
    public boolean equals(Object _obj) {
        if (_obj == this) {
            return true;
        } else if (_obj instanceof Request) {
            Request other = (Request) _obj;
            return (this.objID == other.getObjectID());
        } else {
            return false;
        }
    }

    public Reply getReply() {
        return reply;
    }

    public void setReply(Reply _r) {
        reply = _r;
    }

    /**
     * Does nothing for a plain request.
     */
    @GomezPublicApi
    public void setRetries(int i) {
    }

    @GomezPublicApi
    public RequestData getRequestData() {
        return requestData;
    }

    public void setRequestData(RequestData reqData) {
        requestData = reqData;
    }

    /**
     * Return the window associated with this object or, if none exists, simply
     * return the active window, which will be the last window created.
     */
    @GomezPublicApi
    public Window getWindow() {
        if (window == null) {
            return JSUtils.getActiveWindow();
        } else {
            return window;
        }
    }

    /**
     * Called to set the window for this object
     */
    @GomezPublicApi
    public void setWindow(Window win) {
        window = win;
        if (getPageRequest() == null) {
            setPageRequest(win.getTransactionState().getCurrentRequest());
        }
    }

    // ////////////object methods

    public void merge(Request r) {
        if (r.getURL() != null) {
            setURL(r.getURL());
        }
        if (getHeaders() == null) {
            setHeaders(r.getHeaders());
        } else if (r.getHeaders() != null) {
            getHeaders().merge(r.getHeaders(), true);
        }
        if (r.getContent() != null) {
            setContent(r.getContent());
        }
        if (r.getContentType() != null) {
            setContentType(r.getContentType());
        }
        if ((r.getMethod() != null) && !r.getMethod().equals(GET)) {
            setMethod(r.getMethod());
        }
    }

    // setter and getter for time that the request is sent
    public void setTimeSent(long timeSent) {
        this.timeSent = timeSent;
    }

    public long getTimeSent() {
        return timeSent;
    }

    public Element toXML() {
        Element xml = new Element(ROOT_TAG);
        if (url != null) {
            xml.setAttribute(URL, urlString);
        }
        if (method != null) {
            xml.setAttribute(METHOD, method.toString());
        }
        if (contentBytes != null) {
            xml.setAttribute(CONTENT, new String(contentBytes));
        }
        if (legacyHeaders != null) {
            xml.setAttribute(HEADER, legacyHeaders);
        }
        return xml;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request: ");
        sb.append(method);
        sb.append(" ");
        sb.append(urlString);
        if (contentBytes != null) {
            sb.append(" content==");
            sb.append(contentBytes.length);
            sb.append(" bytes");
        }
        return sb.toString();
    }

    public boolean getParseWhileDownloading() {
        return parseWhileDownloading;
    }

    public void setParseWhileDownloading(boolean b) {
        parseWhileDownloading = b;
    }

}
