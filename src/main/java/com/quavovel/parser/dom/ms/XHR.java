/*
 * Emulates the IE XMLHttpRequest for scripts. open resolves the url against the document's base
 * url and enters state 1; send builds a Request and hands it to the window's download manager; the
 * completed reply then walks readyState through 2, 3 and 4. Each state change goes to an attached
 * MSXML document and to the onreadystatechange handler. The request field marks the live transfer,
 * so after abort or a later send the observer of an earlier request drops its reply. The response
 * getters read the volatile reply once and give empty values before state 3.
 */
package com.quavovel.parser.dom.ms;

import com.quavovel.common.util.NetUtils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.headers.Header;
import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.headers.Headers;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * The IE XMLHttpRequest (new ActiveXObject("Microsoft.XMLHTTP")), fetching
 * through the download manager of the window's document. The script-facing
 * getters are named so that the lower-cased names XHRWrapper looks up
 * (readystate, responsetext, ...) are their bean properties.
 */
public class XHR {

    private static final Logger logger = Logger.getLogger(XHR.class);

    /**
     * IE's readyState values. LOADING (1) is entered by open, not by send, and the last three are
     * entered together when the reply completes.
     */
    private static final int UNINITIALIZED = 0;
    private static final int LOADING = 1;
    private static final int LOADED = 2;
    private static final int INTERACTIVE = 3;
    private static final int COMPLETED = 4;

    /**
     * Gives the base url for open, the download manager for send and the scope in which the
     * handler runs.
     */
    private final Window window;
    // an MSXML document loading through this request, told of every state change
    private final MSXMLDocument xmlDocument;

    private String method;
    private URL url;
    private boolean async = true;
    private UsernamePassword credentials;
    private Headers requestHeaders;

    private volatile int readyState = UNINITIALIZED;
    private volatile HttpReply reply;
    private Request request;
    private MSXMLDocument responseXml;
    private Object onreadystatechange;

    public XHR(Window w) {
        this(w, null);
    }

    public XHR(Window w, MSXMLDocument doc) {
        window = w;
        xmlDocument = doc;
    }

    public void open(String method, String url) {
        // an MSXML document decides itself whether it loads asynchronously
        open(method, url, xmlDocument == null || xmlDocument.getAsync());
    }

    public void open(String method, String url, boolean async) {
        open(method, url, async, null, null);
    }

    public void open(String method, String url, boolean async, String user, String password) {
        // Resetting first means a reply still due for an earlier send no longer matches request,
        // so it is ignored.
        abort();
        try {
            this.url = NetUtils.calculateUrl(window.getDocument().getBaseUrl(), url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid XMLHttpRequest url: " + url, e);
        }
        // A null method becomes GET and any other is upper-cased, e.g. "post" becomes "POST".
        this.method = method == null ? Request.GET : method.toUpperCase();
        this.async = async;
        this.credentials = user != null ? new UsernamePassword(user, password) : null;
        requestHeaders = new Headers();
        setState(LOADING);
    }

    public void setRequestHeader(String name, String value) {
        if (requestHeaders == null) {
            throw new IllegalStateException("setRequestHeader before open");
        }
        requestHeaders.replace(name, value);
    }

    public void send() {
        send(null);
    }

    public void send(Object body) {
        // readyState stays LOADING from open until the reply completes. This check refuses send
        // before open and after completion. A second send made before the reply passes the check
        // and replaces request.
        if (url == null || readyState != LOADING) {
            throw new IllegalStateException("send without open");
        }
        byte[] content = null;
        if (body instanceof MSXMLDocument) {
            // Bytes come from the platform default charset, since getBytes is called without one.
            content = ((MSXMLDocument) body).getXml().getBytes();
        } else if (body != null) {
            content = body.toString().getBytes();
        }
        final Request r = new Request(url, method, content);
        r.setHeaders(requestHeaders);
        r.setContentType(requestHeaders.getFirstValue(HeaderFactory.CONTENT_TYPE));
        if (credentials != null) {
            r.setUsernamePassword(credentials);
        }
        request = r;
        HttpObserver observer = new HttpObserver() {
            public void observe(HttpReply reply, Event event) {
                // a reply to a request since aborted or replaced is dropped
                if (request == r) {
                    onReply(reply, event);
                }
            }
        };
        logger.debug("XMLHttpRequest " + method + " " + url + (async ? "" : " (synchronous)"));
        if (async) {
            window.getDownloadManager().sendRequest(r, observer);
        } else {
            // A failed synchronous request is only logged. readyState then stays LOADING and the
            // handler is not called again.
            try {
                window.getDownloadManager().sendBlockingRequest(r, observer, true);
            } catch (Exception e) {
                logger.error("Synchronous XMLHttpRequest failed: " + url, e);
            }
        }
    }

    public void abort() {
        request = null;
        reply = null;
        responseXml = null;
        readyState = UNINITIALIZED;
    }

    private void onReply(HttpReply reply, HttpObserver.Event event) {
        // a queued or refused download is reported without a reply: its answer comes later, or never
        if (reply == null || event != HttpObserver.Event.DownloadComplete) {
            return;
        }
        // Stored before any state change, so the handler can already read the response at state 2.
        this.reply = reply;
        // The three states follow back to back and fire the handler three times, so a handler that
        // tests readyState == 4 does its work once.
        setState(LOADED);
        setState(INTERACTIVE);
        setState(COMPLETED);
    }

    private void setState(int state) {
        // The state is written before anyone is told, so the MSXML document and the handler read
        // the new value.
        readyState = state;
        if (xmlDocument != null) {
            xmlDocument.setReadyState(state);
        }
        if (onreadystatechange != null) {
            try {
                // The handler runs with this object as its target. A script error is logged at
                // debug and does not stop the state change.
                JavascriptExecutor.execute(window, this, onreadystatechange);
            } catch (JavascriptExecutionException e) {
                logger.debug("onreadystatechange failed", e);
            }
        }
    }

    public int getReadystate() {
        return readyState;
    }

    public String getResponsetext() {
        // Read once into a local, since abort can clear the volatile field between the check and
        // the use.
        HttpReply r = reply;
        if (readyState < INTERACTIVE || r == null) {
            return "";
        }
        String text = r.getBodyString();
        return text == null ? "" : text;
    }

    public MSXMLDocument getResponsexml() {
        // For a request built for an MSXML document, the response is that document in any state.
        if (xmlDocument != null) {
            return xmlDocument;
        }
        if (readyState < COMPLETED) {
            return null;
        }
        // Parsed from the response text once, then cached until abort clears it.
        if (responseXml == null) {
            responseXml = new MSXMLDocument(window);
            responseXml.loadXML(getResponsetext());
        }
        return responseXml;
    }

    public int getStatus() {
        HttpReply r = reply;
        // 0 before state 3 or when the reply has no status line; otherwise the HTTP code, e.g.
        // 200.
        return (readyState < INTERACTIVE || r == null || r.getStatusLine() == null) ? 0
                : r.getStatusLine().getResponseCode();
    }

    public String getStatustext() {
        HttpReply r = reply;
        return (readyState < INTERACTIVE || r == null || r.getStatusLine() == null) ? ""
                : r.getStatusLine().getReason();
    }

    public String getResponseHeader(String name) {
        HttpReply r = reply;
        if (readyState < INTERACTIVE || r == null || r.getHeaders() == null) {
            return null;
        }
        return r.getHeaders().getFirstValue(name);
    }

    public String getAllResponseHeaders() {
        HttpReply r = reply;
        StringBuilder sb = new StringBuilder();
        if (readyState >= INTERACTIVE && r != null && r.getHeaders() != null) {
            for (Header h : r.getHeaders().getOrderedHeaders()) {
                // Each header becomes "Name: value" plus CRLF, in reply order, e.g. "Content-Type:
                // text/xml\r\n". Before state 3 the result is an empty string.
                sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        return sb.toString();
    }

    public Object getOnreadystatechange() {
        return onreadystatechange;
    }

    public void setOnreadystatechange(Object handler) {
        onreadystatechange = handler;
    }
}
