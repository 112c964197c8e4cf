/*
 * Starts an HTTP and an HTTPS loopback server once per class. Each has handlers for a plain page,
 * a cookie-setting redirect, a chunked body, Basic, Digest and NTLM challenges, and oddly encoded
 * bodies. Tests drive the engine either through HttpClient.sendRequest or through fetch(), which
 * builds the transaction, executor, state and IE6HttpRetriever by hand. fetch() then sends several
 * URLs through one retriever, so connections and cookies carry over between them. A raw socket
 * server covers connections that close despite keep-alive, and clientPorts is shared between the
 * /plain handler and the tests.
 */
package com.quavovel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.manager.TransactionExecutor;
import com.quavovel.http.manager.TransactionState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The HTTP engine (IE6HttpRetriever down to HttpConnection) against a local server.
 */
public class HttpConnectionTest
{
    /**
     * Started in startServers on a port chosen by the system, and base is built from that port.
     */
    private static HttpServer server;
    private static HttpsServer httpsServer;
    private static String base;
    /**
     * Holds the client source port of each /plain request, so two equal entries show that two
     * requests came over one connection.
     */
    private static final List<Integer> clientPorts = new ArrayList<Integer>();

    @BeforeClass
    public static void startServers() throws Exception
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        addContexts(server);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The server certificate comes from a PKCS12 store in the test resources; the null trust
        // managers and random source make SSLContext use its defaults.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = HttpConnectionTest.class.getResourceAsStream("/http/test.p12");
        ks.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // The HTTPS server gets the same handlers, so /plain can be fetched over TLS as well.
        addContexts(httpsServer);
        httpsServer.start();
    }

    @AfterClass
    public static void stopServers()
    {
        server.stop(0);
        httpsServer.stop(0);
    }

    private static void addContexts(HttpServer s)
    {
        s.createContext("/plain", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Handlers add under the list's monitor, and the keep-alive test reads the list
                // after its requests are done.
                synchronized (clientPorts) {
                    clientPorts.add(ex.getRemoteAddress().getPort());
                }
                send(ex, 200, "Hello plain");
            }
        });
        s.createContext("/login", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The cookie is set on the redirect, and /home echoes the Cookie header it
                // receives, so "home sid=42" proves that the cookie was stored and sent on the
                // followed request.
                ex.getResponseHeaders().add("Set-Cookie", "sid=42; Path=/");
                ex.getResponseHeaders().add("Location", "/home");
                send(ex, 302, "moved");
            }
        });
        s.createContext("/home", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                send(ex, 200, "home " + ex.getRequestHeaders().getFirst("Cookie"));
            }
        });
        s.createContext("/chunked", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                ex.sendResponseHeaders(200, 0); // length 0: chunked
                OutputStream out = ex.getResponseBody();
                // The four parts total 6 + 8 + 4 + 7 = 25 bytes, which is the content size
                // chunkedBody expects.
                for (String part : new String[] { "<html>", "chunked ", "body", "</html>" }) {
                    out.write(part.getBytes("US-ASCII"));
                    out.flush();
                }
                out.close();
            }
        });
        s.createContext("/basic", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Only the exact header for user:secret passes; anything else, including no
                // header, gets a 401 with a Basic challenge.
                String expected = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes("US-ASCII"));
                if (expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    send(ex, 200, "Hello basic");
                } else {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                    send(ex, 401, "denied");
                }
            }
        });
        s.createContext("/digest", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                if (digestValid(ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestMethod())) {
                    send(ex, 200, "Hello digest");
                } else {
                    // The fixed nonce and qop=auth let digestValid recompute the expected response
                    // without keeping any server state.
                    ex.getResponseHeaders().add("WWW-Authenticate",
                            "Digest realm=\"test\", qop=\"auth\", nonce=\"abc123\", opaque=\"xyz\"");
                    send(ex, 401, "denied");
                }
            }
        });
        s.createContext("/encoded", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // a plain body labelled deflate, or with ?gzip a gzip body cut before its trailer
                boolean gzip = "gzip".equals(ex.getRequestURI().getQuery());
                byte[] body = "<html>encoded</html>".getBytes("US-ASCII");
                if (gzip) {
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bytes);
                    out.write(body);
                    out.close();
                    // A gzip stream ends with an 8-byte trailer (CRC-32 and input size), so
                    // dropping it leaves data that inflates fully but fails the end-of-stream
                    // check.
                    body = java.util.Arrays.copyOf(bytes.toByteArray(), bytes.size() - 8);
                }
                // Without ?gzip the body is plain text but labelled deflate, so decoding it fails.
                ex.getResponseHeaders().add("Content-Encoding", gzip ? "gzip" : "deflate");
                ex.getResponseHeaders().add("Content-Type", "text/html");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        s.createContext("/ntlm", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // substring(5) drops the "NTLM " prefix; byte 8 of an NTLMSSP message is its type,
                // right after the 8-byte signature.
                byte[] msg = auth == null ? null : Base64.getDecoder().decode(auth.substring(5));
                // A Type 3 message is answered with the domain and user it carries, so the test
                // sees how the client split the name it was given.
                if (msg != null && msg[8] == 3) {
                    Type3Message type3 = new Type3Message(msg);
                    send(ex, 200, "Hello " + type3.getDomain() + "\\" + type3.getUser());
                    return;
                }
                // With no header the reply is a bare NTLM challenge; after a Type 1 it carries a
                // Type 2 with a fixed 8-byte challenge and target TEST.
                String challenge = "NTLM";
                if (msg != null && msg[8] == 1) {
                    Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "TEST");
                    type2.setTargetInformation(new byte[4]); // an empty AV list
                    challenge += " " + Base64.getEncoder().encodeToString(type2.toByteArray());
                }
                ex.getResponseHeaders().add("WWW-Authenticate", challenge);
                send(ex, 401, "denied");
            }
        });
    }

    /**
     * A fixed content length keeps these replies unchunked, and close ends the exchange.
     */
    private static void send(HttpExchange ex, int code, String body) throws java.io.IOException
    {
        byte[] bytes = body.getBytes("US-ASCII");
        ex.getResponseHeaders().add("Content-Type", "text/html");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Recomputes the qop=auth Digest response: HA1 = MD5(user:realm:password) with realm test, HA2
     * = MD5(method:uri), and response = MD5(HA1:nonce:nc:cnonce:qop:HA2).
     */
    private static boolean digestValid(String auth, String method)
    {
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        java.util.Map<String, String> f = new java.util.HashMap<String, String>();
        // substring(7) skips "Digest "; each value runs up to the next quote or comma, with the
        // quotes optional.
        Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth.substring(7));
        while (m.find()) {
            f.put(m.group(1), m.group(2));
        }
        String ha1 = md5("user:test:secret");
        String ha2 = md5(method + ":" + f.get("uri"));
        String expected = md5(ha1 + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce")
                + ":" + f.get("qop") + ":" + ha2);
        // A missing field is looked up as null and concatenated as the text "null", so the
        // comparison fails and the server denies.
        return expected.equals(f.get("response"));
    }

    private static String md5(String s)
    {
        try {
            // BigInteger drops leading zero bytes, so %032x pads the digest back to 32 hex digits.
            return String.format("%032x", new java.math.BigInteger(1,
                    java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the URLs one after the other in one transaction, the way HttpClient
     * joins the engine, with the page's credentials; returns the replies.
     */
    private static List<HttpReply> fetch(UsernamePassword up, long byteLimit, String... urls) throws Exception
    {
        // The first URL seeds the page request that carries the credentials; every URL then goes
        // through the same retriever and transaction state.
        PageRequest preq = new PageRequest(new URL(urls[0]));
        preq.setUsernamePassword(up);
        Transaction t = new Transaction(preq);
        t.setHardDeadlineIncrement(20);
        TransactionExecutor te = new TransactionExecutor(t);
        preq.setTransactionSender(te);
        TransactionState ts = te.getTransactionState();
        ts.setCurrentRequest(preq);
        // The byte limit is set on the browser for this state; networkErrorsGiveEngineCodes passes
        // 5 here to provoke its error code.
        BrowserTable.getBrowser(ts).setByteLimit(byteLimit);
        IE6HttpRetriever retriever = new IE6HttpRetriever(ts);
        List<HttpReply> replies = new ArrayList<HttpReply>();
        try {
            for (String url : urls) {
                Request req = new Request(new URL(url));
                req.setPageRequest(preq);
                replies.add(retriever.sendRequest(req));
            }
        } finally {
            // Cleanup runs even when a send throws, so the state and its BrowserTable entry do not
            // outlive the call.
            ts.cleanup();
            BrowserTable.cleanup(ts);
        }
        return replies;
    }

    private static HttpReply fetch(String url, UsernamePassword up) throws Exception
    {
        // Integer.MAX_VALUE as the byte limit leaves single fetches effectively uncapped.
        return fetch(up, Integer.MAX_VALUE, url).get(0);
    }

    @Test
    public void httpClientFollowsRedirectWithCookie() throws Exception
    {
        HttpReply reply = HttpClient.sendRequest(new Request(base + "/login"));
        assertEquals(200, reply.getStatusLine().getResponseCode());
        assertEquals("home sid=42", reply.getBodyString());
        assertEquals(base + "/home", reply.getRequest().getUrl());
        Request parent = reply.getRequest().getParentRequest();
        // The parent of the returned request is the 302, and its redirect mapping must point at
        // the object id of the request that followed it.
        assertEquals(302, parent.getRequestData().getResponseCode());
        assertEquals(reply.getRequest().getObjectID(), parent.getRequestData().getRedirectMapping().getTargetObjID());
    }

    @Test
    public void cookiesKeptAcrossRequestsOnOneKeptAliveConnection() throws Exception
    {
        clientPorts.clear();
        // Only the two /plain requests record ports; equal ports and equal connection ids show
        // that the connection was kept alive across all four requests.
        List<HttpReply> replies = fetch(null, Integer.MAX_VALUE, base + "/login", base + "/plain?1", base + "/home?again", base + "/plain?2");
        assertEquals("home sid=42", replies.get(0).getBodyString());
        assertEquals("home sid=42", replies.get(2).getBodyString());
        assertEquals(2, clientPorts.size());
        assertEquals(clientPorts.get(0), clientPorts.get(1));
        assertEquals(replies.get(1).getRequest().getRequestData().getConnID(),
                replies.get(3).getRequest().getRequestData().getConnID());
    }

    @Test
    public void chunkedBody() throws Exception
    {
        HttpReply reply = HttpClient.sendRequest(new Request(base + "/chunked"));
        assertEquals("<html>chunked body</html>", reply.getBodyString());
        // 6 + 8 + 4 + 7 bytes across the four chunks make 25.
        assertEquals(25, reply.getRequest().getRequestData().getContentSize());
    }

    @Test
    public void basicAuthAndWrongPassword() throws Exception
    {
        HttpReply reply = fetch(base + "/basic", new UsernamePassword("user", "secret"));
        assertEquals("Hello basic", reply.getBodyString());
        // The parent here is the 401 that was answered with credentials, and it is recorded with
        // code 399.
        assertEquals(399, reply.getRequest().getParentRequest().getRequestData().getResponseCode());

        // a second denial with the same scheme ends the attempts
        reply = fetch(base + "/basic", new UsernamePassword("user", "wrong"));
        assertEquals(401, reply.getStatusLine().getResponseCode());
    }

    @Test
    public void digestAuth() throws Exception
    {
        HttpReply reply = fetch(base + "/digest", new UsernamePassword("user", "secret"));
        assertEquals(200, reply.getStatusLine().getResponseCode());
        assertEquals("Hello digest", reply.getBodyString());

        // a second denial with the same scheme ends the attempts
        reply = fetch(base + "/digest", new UsernamePassword("user", "wrong"));
        assertEquals(401, reply.getStatusLine().getResponseCode());
    }

    @Test
    public void metaCharsetDecodesTheBody() throws Exception
    {
        // Built without a server; the é is two UTF-8 bytes, so it survives only if the body is
        // decoded as the meta charset says.
        Reply reply = new Reply(new Request("http://www.example.com/"), StatusLine.createOKStatusLine());
        reply.setBody(("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>"
                + "<body>\u00e9</body></html>").getBytes("UTF-8"));
        assertTrue(reply.getBodyString().contains("<body>\u00e9</body>"));
    }

    @Test
    public void aBodyThatDoesNotDecodeIsKeptAsReceived() throws Exception
    {
        // The plain text labelled deflate does not decode, so the body stays as sent.
        assertEquals("<html>encoded</html>", HttpClient.sendRequest(new Request(base + "/encoded")).getBodyString());
        // a gzip body without its trailer keeps what it decoded
        assertEquals("<html>encoded</html>", HttpClient.sendRequest(new Request(base + "/encoded?gzip")).getBodyString());
    }

    @Test
    public void ntlmHandshake() throws Exception
    {
        HttpReply reply = fetch(base + "/ntlm", new UsernamePassword("CORP\\alice", "pw"));
        assertEquals("Hello CORP\\alice", reply.getBodyString());
    }

    @Test
    public void https() throws Exception
    {
        HttpReply reply = HttpClient.sendRequest(new Request("https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/plain"));
        assertEquals("Hello plain", reply.getBodyString());
        // Only a completed TLS handshake with the certificate from test.p12 marks the connection
        // data as SSL.
        assertTrue(reply.getRequest().getRequestData().getHttpConnectionData().getWasSSL());
    }

    /**
     * A server that promises keep-alive but closes each connection after one
     * reply; /eof replies in HTTP/1.0 with the body running to the close.
     */
    private static ServerSocket startClosingServer()  throws Exception
    {
        // Bound to loopback with a backlog of 5; the accept loop serves one request per
        // connection.
        final ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        java.net.Socket c = ss.accept();
                        java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(c.getInputStream(), "US-ASCII"));
                        String requestLine = r.readLine();
                        // Reads and discards the request headers up to the blank line that ends
                        // them.
                        while (r.readLine().length() > 0) {
                        }
                        // The /eof reply is HTTP/1.0 with no Content-Length, so its body ends only
                        // when the socket closes. The others are HTTP/1.1, which implies
                        // keep-alive, yet the socket is closed after each one.
                        String reply = requestLine.contains("/eof")
                            ? "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nuntil the end"
                            : "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nfresh";
                        c.getOutputStream().write(reply.getBytes("US-ASCII"));
                        c.close();
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        // As a daemon, the thread cannot keep the JVM running; closing the socket makes accept
        // throw, which ends the loop.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    public void closedKeepAliveConnectionIsRetriedAndBodyMayRunToClose() throws Exception
    {
        ServerSocket ss = startClosingServer();
        String closing = "http://127.0.0.1:" + ss.getLocalPort();
        try {
            // /b goes out on the connection the server already closed, so the client has to resend
            // it on a new connection, and the connection ids of /a and /b differ.
            List<HttpReply> replies = fetch(null, Integer.MAX_VALUE, closing + "/a", closing + "/b", closing + "/eof");
            assertEquals("fresh", replies.get(1).getBodyString());
            assertTrue(replies.get(0).getRequest().getRequestData().getConnID()
                    != replies.get(1).getRequest().getRequestData().getConnID());
            assertEquals("until the end", replies.get(2).getBodyString());
        } finally {
            ss.close();
        }
    }

    @Test
    public void networkErrorsGiveEngineCodes() throws Exception
    {
        // The .invalid top-level domain is reserved and never resolves, yet host data is still
        // recorded on the connection.
        HttpReply reply = HttpClient.sendRequest(new Request("http://no-such-host.invalid/"));
        assertEquals(12013, reply.getStatusLine().getResponseCode());
        assertNotNull(reply.getRequest().getRequestData().getHttpConnectionData().getHostData());

        // Binding and then closing a socket yields a local port with nothing listening on it.
        ServerSocket ss = new ServerSocket(0);
        int closedPort = ss.getLocalPort();
        ss.close();
        reply = HttpClient.sendRequest(new Request("http://127.0.0.1:" + closedPort + "/"));
        assertEquals(10061, reply.getStatusLine().getResponseCode());

        // "Hello plain" is 11 bytes, more than the limit of 5.
        reply = fetch(null, 5, base + "/plain").get(0);
        assertEquals(14001, reply.getStatusLine().getResponseCode());
    }
}
