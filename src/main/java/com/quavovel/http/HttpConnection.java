/*
 * Runs HTTP request/reply exchanges over one connection described by a ConnectionPoolKey, with a
 * TransactionState supplying settings, timers, IDs and event listeners. retrieve reuses the
 * processor chain while it is alive, otherwise connects afresh: connect resolves the host through
 * the Browser, builds the chain with ChainFactory and, for SSL through a proxy, sends CONNECT in
 * openTunnel before adding SSL. sendRequest writes the request; readReply parses status and
 * headers, decides keep-alive, reads the body through readBody and finishes in
 * completeResponseRetrieval. chain and bufferManager are set by connect and cleared by disconnect;
 * failure maps IOExceptions to error codes.
 */
package com.quavovel.http;

import com.quavovel.common.modules.timer.IPausableTimer;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.cache.ObjectCache;
import com.quavovel.http.data.CapturedHeader;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.RedirectMapping;
import com.quavovel.http.data.RequestData;
import com.quavovel.http.events.HttpEventListenerStore;
import com.quavovel.http.headers.Header;
import com.quavovel.http.headers.HeaderFactory;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.manager.TransactionState;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

/**
 * One HTTP/1.x connection to a host (or to a proxy): DNS lookup through the
 * Browser, the processor chain from ChainFactory (SSL included), then one
 * request/reply exchange per call to retrieve, kept alive when the server
 * allows it.
 */
public class HttpConnection {

    private static final Logger logger = Logger.getLogger(HttpConnection.class.getName());

    /**
     * Setting key whose value is a comma-separated list of header names to record for each
     * request; read by captureHeaders.
     */
    public static final String CAPTURE_HEADERS = "http://www.gomez.com/settings/capture_headers";

    /**
     * 16384 bytes: the capacity of each BufferManager buffer and the most readCounted asks for in
     * one read.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    // Error codes reported for network failures (WinSock / WinInet style)
    static final int ERR_CONNECT_TIMEOUT = 10060;
    static final int ERR_CONNECT_REFUSED = 10061;
    static final int ERR_HOST_UNREACHABLE = 10065;
    static final int ERR_CONNECTION_RESET = 10054;
    static final int ERR_CONNECT_FAILED = 12000;
    static final int ERR_TIMEOUT = 12002;
    static final int ERR_NAME_NOT_RESOLVED = 12013;
    static final int ERR_INVALID_RESPONSE = 12152;
    static final int ERR_SECURE_CHANNEL = 12157;
    static final int ERR_BYTE_LIMIT = 14001;

    private ConnectionPoolKey connectionKey;
    private String protocol;
    private boolean useProxy;
    private TransactionState state;

    /**
     * chain and bufferManager are null until connect and again after disconnect; isAlive is the
     * test retrieve uses before trusting them.
     */
    private NetworkProcessor chain;
    private BufferManager bufferManager;
    private HttpConnectionData connData;
    private HostData hostData;
    /**
     * Index into the host's addresses used by the next connect; useNextIP advances it and connect
     * clamps it to the last address.
     */
    private int ipIndex = 0;
    /**
     * Volatile so a thread calling tryingNextIP sees the flag set by useNextIP and cleared once
     * connect succeeds.
     */
    private volatile boolean tryingNextIP = false;
    /**
     * HTTP version written in request lines; readReply lowers it to 1.0 for all later requests on
     * this connection once a server answers HTTP/1.0.
     */
    private String version = "1.1";
    /**
     * Whether the connection may carry another request; readReply sets it from the Connection
     * header, and readBody clears it when the body runs to the end of the connection or arrives
     * short.
     */
    private boolean keepAlive = false;

    public HttpConnection(ConnectionPoolKey key, String protocol, boolean useProxy, TransactionState state) {
        this.connectionKey = key;
        this.protocol = protocol;
        this.useProxy = useProxy;
        this.state = state;
    }

    public ConnectionPoolKey getConnectionKey() {
        return connectionKey;
    }

    public boolean isAlive() {
        // chain is read once into a local, so a concurrent disconnect that nulls the field cannot
        // slip in between the null test and the isAlive call.
        NetworkProcessor c = chain;
        return c != null && c.isAlive();
    }

    /**
     * Close errors are only logged; calling it again after the chain is gone just clears the
     * already null fields.
     */
    public synchronized void disconnect() {
        if (chain != null) {
            try {
                chain.close(null);
            } catch (Exception ex) {
                logger.debug("Exception while closing connection to " + connectionKey, ex);
            }
            chain = null;
        }
        bufferManager = null;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean tryingNextIP() {
        return tryingNextIP;
    }

    /**
     * Moves on to the next address of the host, if it has one left.
     */
    public boolean useNextIP() {
        // Example: with three addresses and ipIndex 2, 2 + 1 >= 3, so there is no next address,
        // the flag is cleared and false is returned.
        InetAddress[] addrs = (hostData != null) ? hostData.getAddrs() : null;
        if (addrs == null || ipIndex + 1 >= addrs.length) {
            tryingNextIP = false;
            return false;
        }
        ipIndex++;
        tryingNextIP = true;
        return true;
    }

    /**
     * Ties the request to this connection: object ID, request data and
     * connection data, the redirect (or authentication) parent and the
     * credentials to authenticate with.
     */
    public void setupRequestData(Request request, Request redirectParent, UsernamePassword authInfo) {
        // An object ID other than -1 is kept, so setting up the same request again does not
        // renumber it.
        if (request.getObjectID() == -1) {
            request.setObjectID(state.getConnectionState().getNewObjID());
        }
        // Created only when none exists; a reused connection therefore shares one
        // HttpConnectionData across its requests, while retrieve makes fresh data for each new
        // connection.
        if (connData == null) {
            newConnectionData();
        }
        request.initTransactionData(state);
        request.getRequestData().setHttpConnectionData(connData);

        if (redirectParent != null) {
            redirectParent.setChildRequest(request);
            // The mapping pairs the child's page ID, -1 when it has no page request, with the
            // child's object ID.
            int pageID = (request.getPageRequest() != null) ? request.getPageRequest().getID() : -1;
            redirectParent.getRequestData().setRedirectMapping(new RedirectMapping(pageID, request.getObjectID()));
        }

        // Credentials are kept on the request, flagged for sending, and their authorization
        // headers merged into the request headers, which are created first if absent.
        if (authInfo != null) {
            request.setUsernamePassword(authInfo);
            request.setSendAuthHeader(true);
            if (request.getHeaders() == null) {
                request.setHeaders(new Headers());
            }
            request.getHeaders().merge(authInfo.getAuthorizationHeaders(), true);
        }
    }

    private void newConnectionData() {
        HttpConnectionData cd = new HttpConnectionData();
        cd.setID(state.getNewConnID());
        cd.setPort(connectionKey.getPhysicalHP().getPort());
        // With a current page request both the start and end page IDs are that page's ID;
        // otherwise they stay unset.
        PageRequest pr = state.getCurrentRequest();
        if (pr != null) {
            cd.setPageID(pr.getID());
            cd.setEndPageID(pr.getID());
        }
        connData = cd;
    }

    private int getTimeout() {
        // The hard_deadline setting in seconds, 180 when unset, in milliseconds; it serves as the
        // connect, write and read timeout alike.
        return state.getIntSetting("http://www.gomez.com/settings/hard_deadline", 180) * 1000;
    }

    /**
     * Sends the request and reads the reply. Failures come back as a
     * ReplyContainer holding the cause; its retry flag is set when a kept-alive
     * connection was closed before the reply started.
     */
    public ReplyContainer retrieve(Request request, Request redirectParent, UsernamePassword authInfo, RetrievalTask task) {
        // A dead chain is closed and given new connection data before the request is set up, so
        // the new connection's timings are not mixed with the old one's.
        boolean reused = isAlive();
        if (!reused) {
            disconnect();
            newConnectionData();
        }
        setupRequestData(request, redirectParent, authInfo);

        // connecting and replyStarted tell failure which phase an IOException came from:
        // connect-phase errors get connect codes, and retry is set only when a reused connection
        // failed before the reply started.
        boolean connecting = !reused;
        boolean replyStarted = false;
        // Raised for the whole exchange and lowered in finally, including the early return of a
        // refused tunnel and a failure reply.
        state.incrementActivityCounter();
        try {
            if (!reused) {
                Reply refused = connect(request);
                if (refused != null) {
                    return new ReplyContainer(refused);
                }
            }
            connecting = false;

            sendRequest(request);
            // Waits for the first reply byte; a chain that died by then is treated as a failure
            // before the reply, which gives a reused connection the retry flag.
            bufferManager.getFirstByte();
            if (!isAlive()) {
                throw new SocketClosedException("Connection closed before the reply started");
            }
            replyStarted = true;
            return new ReplyContainer(readReply(request, task));
        } catch (IOException ex) {
            // Only IOExceptions become failure replies; runtime exceptions reach the caller after
            // finally has lowered the activity counter.
            return failure(request, ex, connecting, reused && !replyStarted);
        } finally {
            state.decrementActivityCounter();
        }
    }

    /**
     * Byte limit, unknown host and SSL errors get their codes in any phase; the rest map by phase.
     * A SocketTimeoutException while connecting gives ERR_CONNECT_TIMEOUT, but after connecting it
     * is an InterruptedIOException and gives ERR_TIMEOUT.
     */
    private ReplyContainer failure(Request request, IOException ex, boolean connecting, boolean retry) {
        int code;
        if (ex instanceof ByteLimitException) {
            code = ERR_BYTE_LIMIT;
        } else if (ex instanceof UnknownHostException) {
            code = ERR_NAME_NOT_RESOLVED;
        } else if (ex instanceof SSLException) {
            code = ERR_SECURE_CHANNEL;
        } else if (connecting) {
            if (ex instanceof SocketTimeoutException) {
                code = ERR_CONNECT_TIMEOUT;
            } else if (ex instanceof ConnectException) {
                code = ERR_CONNECT_REFUSED;
            } else if (ex instanceof NoRouteToHostException) {
                code = ERR_HOST_UNREACHABLE;
            } else {
                code = ERR_CONNECT_FAILED;
            }
        } else if (ex instanceof InterruptedIOException) {
            code = ERR_TIMEOUT;
        } else if (ex instanceof InvalidReplyException) {
            code = ERR_INVALID_RESPONSE;
        } else {
            code = ERR_CONNECTION_RESET;
        }
        logger.warn("Retrieval of " + request.getUrl() + " failed with " + code + ": " + ex);

        // The connection is closed on every failure, so the next retrieve reconnects; the error
        // code is stored as the request's response code.
        disconnect();
        connData.setTimeConnectionEnd(state.getPausableTimer().currentTimeMillis());
        request.getRequestData().setResponseCode(code);

        ReplyContainer rc = new ReplyContainer(new HttpConnectionException(request, ex));
        rc.setRetry(retry);
        return rc;
    }

    /**
     * Looks the host up, opens the processor chain and, for https through a
     * proxy, the tunnel. Returns the proxy's reply if it refused the tunnel.
     */
    private Reply connect(Request request) throws IOException {
        HostPort physical = connectionKey.getPhysicalHP();
        Browser browser = BrowserTable.getBrowser(state);

        // hostData is kept so useNextIP can count its addresses; Math.min keeps ipIndex in range
        // if a lookup returns fewer addresses than before.
        hostData = browser.getHostData(physical.getHost(), connData, state);
        InetAddress[] addrs = hostData.getAddrs();
        InetAddress addr = addrs[Math.min(ipIndex, addrs.length - 1)];
        connData.setPort(physical.getPort());

        chain = ChainFactory.make(state, protocol, useProxy, connData);
        chain.connect(addr, physical.getPort(), getTimeout(), null);
        // A successful connect ends any attempt on the next address.
        tryingNextIP = false;
        bufferManager = new BufferManager(chain, ByteBuffer.allocate(BUFFER_SIZE), getTimeout(), false);
        state.getHttpEventListenerStore().socketConnected(connData);

        // Only https through a proxy needs a tunnel; plain http through a proxy sends absolute
        // URLs instead (see sendRequest).
        if (useProxy && connectionKey.getSSL()) {
            return openTunnel(request, addr, physical.getPort());
        }
        return null;
    }

    private Reply openTunnel(Request request, InetAddress addr, int port) throws IOException {
        HostPort target = connectionKey.getTarget();
        String hostPort = target.getHost() + ":" + target.getPort();
        StringBuilder sb = new StringBuilder();
        // The CONNECT goes out unencrypted on the plain chain, naming the target host and port
        // rather than the proxy.
        sb.append("CONNECT ").append(hostPort).append(" HTTP/").append(version).append("\r\n");
        sb.append(HeaderFactory.HOST).append(": ").append(hostPort).append("\r\n");
        sb.append(HeaderFactory.PROXY_CONNECTION).append(": Keep-Alive\r\n");
        // Proxy credentials already on the request are copied into the CONNECT, since the proxy
        // authenticates the tunnel request.
        String proxyAuth = (request.getHeaders() != null) ? request.getHeaders().getFirstValue("Proxy-Authorization") : null;
        if (proxyAuth != null) {
            sb.append("Proxy-Authorization: ").append(proxyAuth).append("\r\n");
        }
        sb.append("\r\n");
        write(sb.toString().getBytes("ISO-8859-1"));

        StatusLine sl = readStatusLine();
        Headers headers = readHeaders();
        // Any 2xx opens the tunnel: SSL is added to the existing chain, connected to the same
        // address and port, and a new BufferManager reads through the SSL layer.
        if (sl.getResponseCode() / 100 == 2) {
            chain = ChainFactory.addSSLToChain(chain, state, connData);
            chain.connect(addr, port, getTimeout(), null);
            bufferManager = new BufferManager(chain, ByteBuffer.allocate(BUFFER_SIZE), getTimeout(), false);
            return null;
        }

        // The proxy refused the tunnel (e.g. 407): hand its reply back
        RequestData rd = request.getRequestData();
        // The refusal is recorded like a finished reply: send and reply times are the same
        // instant, the body is read in full and the connection is closed before
        // completeResponseRetrieval runs.
        rd.setTimeRequestSent(state.getPausableTimer().currentTimeMillis());
        rd.setTimeReplyReceived(rd.getTimeRequestSent());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        keepAlive = false;
        rd.setContentSize(readBody(request, sl, headers, body));
        rd.setResponseCode(sl.getResponseCode());
        rd.setTimeContentReceived(state.getPausableTimer().currentTimeMillis());
        connData.setTimeConnectionEnd(rd.getTimeContentReceived());
        Reply reply = new Reply(request, sl, headers, body.toByteArray());
        disconnect();
        return completeResponseRetrieval(reply, state);
    }

    private void sendRequest(Request request) throws IOException {
        if (request.getHeaders() == null) {
            request.setHeaders(new Headers());
        }
        Headers headers = request.getHeaders();
        URL url = request.getURL();

        HeaderFactory.fillInCookies(headers, request, BrowserTable.getBrowser(state));
        // Host is added only when absent, with the port shown only when it differs from the scheme
        // default; port 8080 on http gives host:8080, port 80 just host.
        if (!headers.contains(HeaderFactory.HOST)) {
            int defaultPort = request.isSecure() ? 443 : 80;
            boolean showPort = url.getPort() != -1 && url.getPort() != defaultPort;
            headers.add(HeaderFactory.HOST, url.getHost() + (showPort ? ":" + url.getPort() : ""));
        }
        // Plain http through a proxy addresses the proxy, so keep-alive is requested with
        // Proxy-Connection; direct and tunnelled connections use Connection.
        String connHeader = (useProxy && !connectionKey.getSSL()) ? HeaderFactory.PROXY_CONNECTION : HeaderFactory.CONNECTION;
        if (!headers.contains(connHeader)) {
            headers.add(connHeader, "Keep-Alive");
        }

        // listeners may still change the headers
        state.getHttpEventListenerStore().sendingRequest(request);

        // Through a plain proxy the request line carries the absolute URL without its fragment;
        // otherwise only path and query, with an empty path sent as "/".
        String uri;
        if (useProxy && !connectionKey.getSSL()) {
            uri = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()).toString();
        } else {
            uri = url.getFile().length() == 0 ? "/" : url.getFile();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod()).append(' ').append(uri).append(" HTTP/").append(version).append("\r\n");
        for (Header h : headers.getOrderedHeaders()) {
            if (h.getValue() != null) { // skip a request line left in the headers
                sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        sb.append("\r\n");

        // Header text and body are joined into one buffer so write sends them in a single loop;
        // header bytes are encoded as ISO-8859-1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(sb.toString().getBytes("ISO-8859-1"));
        if (request.getContent() != null) {
            out.write(request.getContent());
        }

        if (HttpEngine.DEBUG) {
            logger.debug("Sending request on " + connData.getID() + ":\n" + sb);
        }
        // Two clocks are stamped just before sending: wall time on the request and the pausable
        // timer on the request data.
        request.setTimeSent(System.currentTimeMillis());
        request.getRequestData().setTimeRequestSent(state.getPausableTimer().currentTimeMillis());
        write(out.toByteArray());
    }

    private void write(byte[] bytes) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // chain.write may take only part of the buffer, so it loops until nothing remains; -1
        // means the peer closed.
        while (buf.hasRemaining()) {
            if (chain.write(buf, getTimeout()) == -1) {
                throw new SocketClosedException("Connection closed while sending the request");
            }
        }
    }

    private Reply readReply(Request request, RetrievalTask task) throws IOException {
        IPausableTimer timer = state.getPausableTimer();
        HttpEventListenerStore events = state.getHttpEventListenerStore();
        RequestData rd = request.getRequestData();

        // Taken as soon as readReply starts, which is right after retrieve saw the first byte.
        rd.setTimeReplyReceived(timer.currentTimeMillis());
        events.firstByteReceived(rd);

        StatusLine sl;
        Headers headers;
        do { // skip interim 1xx replies
            sl = readStatusLine();
            headers = readHeaders();
        } while (sl.getResponseCodeType() == 1);

        // The header of the hop that received the request is read first (Proxy-Connection for a
        // plain proxy), falling back to Connection.
        String connValue = headers.getFirstValue(useProxy && !connectionKey.getSSL() ? HeaderFactory.PROXY_CONNECTION : HeaderFactory.CONNECTION);
        if (connValue == null) {
            connValue = headers.getFirstValue(HeaderFactory.CONNECTION);
        }
        // HTTP/1.0 stays open only with an explicit keep-alive and makes later requests use 1.0;
        // other versions stay open unless told close, so HTTP/1.1 with no Connection header is
        // kept alive.
        if ("HTTP/1.0".equalsIgnoreCase(sl.getVersion())) {
            version = "1.0";
            keepAlive = "keep-alive".equalsIgnoreCase(connValue);
        } else {
            keepAlive = !"close".equalsIgnoreCase(connValue);
        }

        rd.setResponseCode(sl.getResponseCode());
        // Cookies are stored as soon as the headers are parsed, before the body is read.
        BrowserTable.getBrowser(state).getCookieDatabase().addCookies(headers, request.getURL());

        Reply reply = new Reply(request, sl, headers);
        reply.setTimeReceived(System.currentTimeMillis());
        events.replyCreated(reply);
        events.headersReceived(reply);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        rd.setContentSize(readBody(request, sl, headers, body));
        rd.setTimeContentReceived(timer.currentTimeMillis());
        connData.setTimeConnectionEnd(rd.getTimeContentReceived());
        captureHeaders(request, reply);

        // Closed only after the whole body is in memory, since readBody may itself have cleared
        // keepAlive.
        if (!keepAlive) {
            disconnect();
        }

        String contentType = headers.getFirstValue(HeaderFactory.CONTENT_TYPE);
        reply.setIsParseable(isParseable(contentType));
        reply.downloadComplete();

        // The parse-while-downloading path returns before completeResponseRetrieval; only
        // successful replies typed as HTML, or untyped, take it.
        if (request.getParseWhileDownloading() && reply.isSuccess()
                && (contentType == null || contentType.toLowerCase().contains("html"))) {
            // the parser reads the body as a stream; the stream completes the retrieval
            reply.setBodyStream(new ByteArrayInputStream(body.toByteArray()));
            task.notifyObserver(reply, HttpObserver.Event.BeginParsingDownload);
            return reply;
        }

        reply.setBodyIncludeEncoding(body.toByteArray());
        return completeResponseRetrieval(reply, state);
    }

    /**
     * A missing Content-Type counts as parseable; otherwise any type containing text, html, xml,
     * javascript or json does, so application/json and text/css both qualify.
     */
    private static boolean isParseable(String contentType) {
        if (contentType == null) {
            return true;
        }
        String ct = contentType.toLowerCase();
        return ct.contains("text") || ct.contains("html") || ct.contains("xml")
                || ct.contains("javascript") || ct.contains("json");
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // readHeaders and the chunk reader stop on an empty result, which is how the blank line
        // ending a header block shows up.
        bufferManager.readToNewline(baos, false);
        return baos.toString("ISO-8859-1");
    }

    private StatusLine readStatusLine() throws IOException {
        String line = readLine();
        try {
            return new StatusLine(line);
        } catch (InvalidHeaderException ex) {
            throw new InvalidReplyException("Invalid status line '" + line + "': " + ex.getMessage());
        }
    }

    private Headers readHeaders() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are collected up to the blank line and parsed in one pass by Headers.parse from a
        // newline-joined string.
        while ((line = readLine()).length() > 0) {
            sb.append(line).append('\n');
        }
        Headers headers = new Headers();
        headers.parse(new BufferedReader(new StringReader(sb.toString())));
        return headers;
    }

    /**
     * Reads the body as the reply delimits it: none, chunked, by
     * Content-Length or up to the end of the connection.
     *
     * @return the number of body bytes read off the connection
     */
    private long readBody(Request request, StatusLine sl, Headers headers, OutputStream out) throws IOException {
        int code = sl.getResponseCode();
        // No body is read for HEAD, 204, 304 or 1xx, whatever length headers are present.
        if ("HEAD".equalsIgnoreCase(request.getMethod()) || code == 204 || code == 304 || code / 100 == 1) {
            return 0;
        }

        String transferEncoding = headers.getFirstValue("Transfer-Encoding");
        // Chunked transfer takes precedence over Content-Length when both are present.
        if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
            long total = 0;
            while (true) {
                // The size is hexadecimal with any ";extension" cut off, so "1a;name=x" gives 26
                // bytes; a size that does not parse makes the reply invalid.
                String sizeLine = readLine().trim();
                int semi = sizeLine.indexOf(';');
                if (semi != -1) {
                    sizeLine = sizeLine.substring(0, semi).trim();
                }
                long size;
                try {
                    size = Long.parseLong(sizeLine, 16);
                } catch (NumberFormatException ex) {
                    throw new InvalidReplyException("Invalid chunk size '" + sizeLine + "'");
                }
                // A zero-size chunk ends the body; the trailer lines are read through the blank
                // line so the next reply starts cleanly.
                if (size == 0) {
                    while (readLine().length() > 0) {
                        // trailer headers are dropped
                    }
                    return total;
                }
                long read = readCounted(request, out, size);
                total += read;
                // A short chunk means the connection ended early and throws, unlike a short
                // Content-Length body.
                if (read < size) {
                    throw new SocketClosedException("Connection closed inside a chunk");
                }
                readLine(); // the CRLF after the chunk data
            }
        }

        String contentLength = headers.getFirstValue(HeaderFactory.CONTENT_LENGTH);
        if (contentLength != null) {
            long length;
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException ex) {
                throw new InvalidReplyException("Invalid Content-Length '" + contentLength + "'");
            }
            long read = readCounted(request, out, length);
            // A short counted body is kept and returned; only the connection is marked as not
            // reusable.
            if (read < length) {
                logger.warn("Connection closed after " + read + " of " + length + " bytes of " + request.getUrl());
                keepAlive = false;
            }
            return read;
        }

        // neither chunked nor counted: the body runs to the end of the connection
        keepAlive = false;
        // Long.MAX_VALUE reads until readCountedBytes reports no more data.
        return readCounted(request, out, Long.MAX_VALUE);
    }

    private long readCounted(Request request, OutputStream out, long count) throws IOException {
        Browser browser = BrowserTable.getBrowser(state);
        long total = 0;
        while (total < count) {
            // At most BUFFER_SIZE per call, each piece reported to the Browser; a read of zero or
            // less ends the loop, so the total may fall short of count.
            long read = bufferManager.readCountedBytes(out, Math.min(count - total, BUFFER_SIZE), false);
            if (read <= 0) {
                break;
            }
            total += read;
            browser.downloadBytes(request, read);
        }
        return total;
    }

    /**
     * Records the request and reply headers named by the capture_headers
     * setting (a comma separated list) in the request data.
     */
    private void captureHeaders(Request request, Reply reply) {
        String names = state.getSetting(CAPTURE_HEADERS);
        if (names == null) {
            return;
        }
        List<CapturedHeader> captured = new ArrayList<CapturedHeader>();
        // Type 0 holds the request headers and type 1 the reply headers, each with only the listed
        // names that are present.
        captured.add(captureHeaders(0, request.getHeaders(), names));
        captured.add(captureHeaders(1, reply.getHeaders(), names));
        request.getRequestData().setCapturedHeaderList(captured);
    }

    private static CapturedHeader captureHeaders(int type, Headers headers, String names) {
        Map<String, String> map = new HashMap<String, String>();
        // Names are trimmed, so "Server, Date" matches both headers; only the first value of a
        // repeated header is recorded.
        for (String name : names.split(",")) {
            String value = headers.getFirstValue(name.trim());
            if (value != null) {
                map.put(name.trim(), value);
            }
        }
        CapturedHeader ch = new CapturedHeader();
        ch.setType(type);
        ch.setHeaderMap(map);
        return ch;
    }

    /**
     * Finishes a reply whose body is complete: the object cache if the request
     * caches its content (a 304 takes the cached body), the page's parseable
     * content and the content events.
     */
    public static Reply completeResponseRetrieval(Reply reply, TransactionState state) {
        Request request = reply.getRequest();
        String url = request.getUrl();
        int code = reply.getStatusLine().getResponseCode();

        ObjectCache cache = state.getObjectCache();
        if (cache != null && request.getCacheContent()) {
            // A 304 takes the body of the cached reply for the same URL and is then stored again
            // like any cachable reply.
            if (code == 304 && cache.hasReply(url)) {
                reply.setBody(cache.getReply(url).getBody());
            }
            if (code == 304 || cache.isCachable(code)) {
                cache.addRequest(url, request);
                cache.addReply(url, reply);
            }
        }

        PageRequest page = state.getCurrentRequest();
        // Parseable bodies are added to the current page's content under their URL.
        if (page != null && reply.getIsParseable() && reply.getBody() != null) {
            page.addParseableContent(url, reply.getBodyString());
        }

        // Content and reply events fire last, after caching and page content are updated.
        state.getHttpEventListenerStore().contentReceived(request.getRequestData());
        state.getHttpEventListenerStore().replyReceived(reply);
        return reply;
    }

    @Override
    public String toString() {
        return "HttpConnection " + (connData != null ? connData.getID() : -1) + " to " + connectionKey;
    }

    /**
     * The server's reply could not be parsed.
     */
    static class InvalidReplyException extends IOException {
        private static final long serialVersionUID = 1L;

        InvalidReplyException(String msg) {
            super(msg);
        }
    }
}
