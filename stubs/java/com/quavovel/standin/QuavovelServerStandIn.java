/*
 * Stand-in for the Quavovel server, which is not part of this project: the appserver that the peer
 * reaches as glm-ssl-s/glm-ssl-a.quavovel.example (port 2001 with -Dhttp.protocol=http) and the
 * update web server peer-server.example (port 80). It answers the peer's messages with the project's
 * own Request/Response classes, computed from what it receives and from its data folder:
 *   users.properties  the login names it knows, one a line
 *   work/*.xml        UnifiedWork elements, handed out once each in name order, then PauseResponse
 *   www/              the web root: <OS>/version.xml, <OS>/agents/agents.xml, lm/ (the versioned
 *                     files), the test pages; /cgi-bin/echo and /bandwidth/large.bin are generated
 * What it receives (UnifiedPutStatsRequest, SubmitDebugRequest) goes to <outfolder>/received/, and the
 * sysids it gave out to <outfolder>/sysids.properties.
 * Messages that come over WebServiceConnection (through a proxy: TLS and a plain HTTP POST to the same
 * port) are answered too when -Dstandin.keystore names its key; -Dstandin.proxyPort=N also starts
 * LocalProxyStandIn on that port.
 * Usage: QuavovelServerStandIn <datafolder> <outfolder> [messagePort webPort]   (default 2001 80)
 */
package com.quavovel.standin;

import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.ServerErrorResponse;
import com.quavovel.common.include.ServerSuccessResponse;
import com.quavovel.common.state.EarningsInfo;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UpdateUserInfoRequest;
import com.quavovel.common.state.UpdateUserInfoResponse;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.HttpConnConverter2;
import com.quavovel.common.util.SubmitDebugRequest;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.TransportableOutputStream;
import com.quavovel.common.util.Utils;
import com.quavovel.kernel.version.ParityConstants;
import com.quavovel.project.heartbeat.HeartBeatRequest;
import com.quavovel.project.heartbeat.HeartBeatResponse;
import com.quavovel.project.heartbeat.InitEarningsInfoRequest;
import com.quavovel.project.heartbeat.InitEarningsInfoResponse;
import com.quavovel.project.peerreview.PauseResponse;
import com.quavovel.project.peerreview.UnifiedPutStatsRequest;
import com.quavovel.project.peerreview.UnifiedWorkUnitRequest;
import com.quavovel.project.peerreview.UnifiedWorkUnitResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class QuavovelServerStandIn {
    static Logger logger = Logger.getLogger(QuavovelServerStandIn.class.getName());

    /** Seconds of online time credited per heartbeat: the peer sends one every 15 minutes. */
    static final long HEARTBEAT_SECONDS = 15 * 60;
    /** Dollars earned per work unit reported. */
    static final double DOLLARS_PER_WORK = 0.01;
    static final int LARGE_OBJECT_SIZE = 512 * 1024;

    private final File data, out, www;
    private final Properties users = new Properties();
    private final Properties sysids = new Properties();
    /** login -> {heartbeats, work units, work seconds} */
    private final Map<String, long[]> counts = new HashMap<String, long[]>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private int nextWork = 0;
    private long pauseMillis = Long.getLong("standin.pauseMillis", 5 * 60 * 1000);
    private ServerSocket messageSocket;
    private Thread acceptor;
    private HttpServer web;
    /** TLS for the messages that come through a proxy, with the key in -Dstandin.keystore (PKCS12, password "standin") */
    private SSLContext tls;

    public QuavovelServerStandIn(File data, File out) throws IOException {
        this.data = data;
        this.out = out;
        www = new File(data, "www");
        new File(out, "received").mkdirs();
        load(users, new File(data, "users.properties"));
        load(sysids, new File(out, "sysids.properties"));
        String keystore = System.getProperty("standin.keystore");
        if (keystore != null) {
            try (InputStream in = new FileInputStream(keystore)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, "standin".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, "standin".toCharArray());
                tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
            } catch (Exception e) {
                throw new IOException("Cannot load " + keystore, e);
            }
        }
    }

    private static void load(Properties p, File f) throws IOException {
        if (f.exists()) {
            InputStream in = new FileInputStream(f);
            try { p.load(in); } finally { in.close(); }
        }
    }

    public void start(int messagePort, int webPort) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        messageSocket = new ServerSocket(messagePort, 50, lo);
        web = HttpServer.create(new InetSocketAddress(lo, webPort), 50);
        web.createContext("/", this::serve);
        web.start();
        final ServerSocket listening = messageSocket;
        acceptor = new Thread(() -> acceptMessages(listening), "standin-messages");
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("Quavovel server stand-in: messages on " + messagePort + ", web on " + getWebPort());
    }

    public void stop() {
        web.stop(0);
        try { messageSocket.close(); } catch (IOException e) { }
        // an accept that was under way when the socket closed may still take a connection: wait it out
        try { acceptor.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public int getWebPort() {
        return web.getAddress().getPort();
    }

    public List<Request> getReceived() {
        return received;
    }

    // ---------------- message protocol ----------------

    private void acceptMessages(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket s = listening.accept();
                if (listening.isClosed()) {
                    s.close(); // stopped: refuse it as a closed port would
                    continue;
                }
                new Thread(() -> handle(s), "standin-message").start();
            } catch (IOException e) {
                logger.debug("message socket: " + e.getMessage());
            }
        }
    }

    private void handle(Socket s) {
        try {
            int first = s.getInputStream().read();
            if (first == 0x16 && tls != null) {
                // TLS: a request that the peer sent over WebServiceConnection, through a proxy
                webService(tls.getSocketFactory().createSocket(s, new ByteArrayInputStream(new byte[] { 0x16 }), true));
                return;
            }
            HttpConnConverter2 hcc = new HttpConnConverter2();
            byte[] body = hcc.getMsgContentStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] { (byte) first }),
                    s.getInputStream())).readAllBytes();
            hcc.sendReply(reply(body), s.getOutputStream());
        } catch (Exception e) {
            logger.error("Error answering a message", e);
        } finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    /** A message in a plain HTTP POST, answered in a plain HTTP reply. */
    private void webService(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        int length = 0;
        for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        byte[] reply = reply(body);
        OutputStream os = s.getOutputStream();
        os.write(("HTTP/1.1 200 OK\r\nContent-Type: application/quavovel-msg\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        os.write(reply);
        os.flush();
        s.close();
    }

    private byte[] reply(byte[] body) throws IOException {
        Response res;
        try {
            Request req = (Request) new TransportableInputStream(new ByteArrayInputStream(body)).readTransportable();
            received.add(req);
            res = answer(req, body);
        } catch (IOException e) {
            logger.error("Unreadable message: " + e.getMessage());
            res = new ServerErrorResponse("Unreadable message: " + e.getMessage());
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new TransportableOutputStream(baos).writeTransportable(res);
        return baos.toByteArray();
    }

    synchronized Response answer(Request req, byte[] body) throws IOException {
        String name = req.getClass().getSimpleName();
        logger.info("Received " + name);
        if (req instanceof UpdateUserInfoRequest) {
            Element xml = req.toXML();
            return login(new UserInfo(xml.getChild("UserInfo")), new MachineInfo(xml.getChild("MachineInfo")));
        }
        if (req instanceof InitEarningsInfoRequest) {
            UserInfo ui = new UserInfo(req.toXML().getChild("UserInfo"));
            InitEarningsInfoResponse res = new InitEarningsInfoResponse(ui);
            res.getEarningsInfo().putAll(earnings(ui.get("login")));
            return res;
        }
        if (req instanceof HeartBeatRequest) {
            Element xml = req.toXML();
            UserInfo ui = new UserInfo(xml.getChild("UserInfo"));
            MachineInfo mi = new MachineInfo(xml.getChild("MachineInfo"));
            count(ui.get("login"))[0]++;
            String sysid = sysids.getProperty(ui.get("login") + "/" + mi.get("machineName"));
            if (sysid != null) {
                mi.put("sysid", sysid);
            }
            mi.put("token", UUID.randomUUID().toString());
            HeartBeatResponse res = new HeartBeatResponse(ui, mi);
            res.getEarningsInfo().putAll(earnings(ui.get("login")));
            return res;
        }
        if (req instanceof UnifiedWorkUnitRequest) {
            return nextWork();
        }
        if (req instanceof UnifiedPutStatsRequest) {
            UnifiedPutStatsRequest stats = (UnifiedPutStatsRequest) req;
            long[] c = count(stats.getUserInfo().get("login"));
            c[1]++;
            c[2] += stats.getJobInfo().getWorkTime();
            return record(name, body);
        }
        if (req instanceof SubmitDebugRequest) {
            return record(name, body);
        }
        return new ServerErrorResponse("Unsupported request " + name);
    }

    private Response login(UserInfo ui, MachineInfo mi) throws IOException {
        String login = ui.get("login");
        String key = login + "/" + mi.get("machineName");
        String kept = sysids.getProperty(key);
        ui.remove("pwd");
        // as the server's own check (CHECK_USER_LOGIN_NAME): the login name only
        if (login == null || !users.containsKey(login)) {
            logger.warn("Login refused for " + login);
            mi.put("sysid", "-1");
        } else {
            if (kept == null) {
                kept = Integer.toString(1001 + sysids.size());
                sysids.setProperty(key, kept);
                OutputStream os = new FileOutputStream(new File(out, "sysids.properties"));
                try { sysids.store(os, "sysid per login/machineName"); } finally { os.close(); }
            }
            logger.info("Login " + login + " on " + mi.get("machineName") + ": sysid " + kept);
            mi.put("sysid", kept);
        }
        return new UpdateUserInfoResponse(ui, mi);
    }

    private long[] count(String login) {
        long[] c = counts.get(login);
        if (c == null) {
            counts.put(login, c = new long[3]);
        }
        return c;
    }

    /** The earnings of a login, counted from the heartbeats and statistics received for it. */
    private EarningsInfo earnings(String login) {
        long[] c = count(login);
        int rank = 1;
        for (long[] other : counts.values()) {
            if (other[0] > c[0]) rank++;
        }
        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        EarningsInfo ei = new EarningsInfo();
        ei.put("USR_DAILY_AVAIL_SECONDS", Long.toString(c[0] * HEARTBEAT_SECONDS));
        ei.put("USR_DAILY_WORK_SECONDS", Long.toString(c[2]));
        ei.put("USR_DAILY_TOTAL_DOLLARS", Double.toString(c[1] * DOLLARS_PER_WORK));
        ei.put("USR_PAYMENT_STATE", c[1] > 0 ? "Active" : "Inactive");
        ei.put("RANK_AVAIL_SECONDS", Integer.toString(rank));
        ei.put("PPR_END_OF_CYCLE", new SimpleDateFormat(HeartBeatResponse.DATE_FORMAT).format(end.getTime()));
        return ei;
    }

    private Response nextWork() throws IOException {
        File[] files = new File(data, "work").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null || nextWork >= files.length) {
            return new PauseResponse(pauseMillis);
        }
        Arrays.sort(files);
        File f = files[nextWork++];
        logger.info("Handing out work unit " + f.getName());
        // the test pages are on this server: point the work at the port it listens on
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replace("http://localhost/", "http://localhost:" + getWebPort() + "/");
        Element root = new Element(UnifiedWorkUnitResponse.ROOT_TAG)
                .setAttribute(UnifiedWorkUnitResponse.WORK_ORDER_ID_TAG, Integer.toString(nextWork));
        try {
            root.addContent(new SAXBuilder().build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .detachRootElement());
            UnifiedWorkUnitResponse res = new UnifiedWorkUnitResponse();
            res.populate(root);
            return res;
        } catch (Exception e) {
            throw new IOException("Bad work unit " + f + ": " + e.getMessage(), e);
        }
    }

    private Response record(String name, byte[] body) throws IOException {
        File f = new File(out, "received/" + String.format("%04d", received.size()) + "-" + name + ".xml");
        Files.write(f.toPath(), body);
        logger.info("Wrote " + f);
        return new ServerSuccessResponse();
    }

    // ---------------- web server ----------------

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body = null;
        String type = "text/plain";
        if (path.equals("/cgi-bin/echo")) {
            body = ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
        } else if (path.equals("/bandwidth/large.bin")) {
            body = new byte[LARGE_OBJECT_SIZE];
            new java.util.Random(LARGE_OBJECT_SIZE).nextBytes(body);
            type = "application/octet-stream";
        } else {
            File f = new File(www, path);
            if (f.isDirectory()) {
                f = new File(f, "index.html");
            }
            if (f.isFile() && f.getCanonicalPath().startsWith(www.getCanonicalPath())) {
                body = path.endsWith("/version.xml") ? versionFile(f) : Files.readAllBytes(f.toPath());
                type = path.endsWith(".html") ? "text/html" : path.endsWith(".css") ? "text/css"
                        : path.endsWith(".js") ? "application/x-javascript" : path.endsWith(".xml") ? "text/xml"
                        : "application/octet-stream";
            }
        }
        int code = body == null ? 404 : 200;
        logger.info(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        if (body == null) {
            body = "Not Found".getBytes(StandardCharsets.US_ASCII);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (path.equals("/bandwidth/large.bin")) {
            // the bandwidth test reads this object to the end of the stream
            ex.getResponseHeaders().set("Connection", "close");
        }
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** A version.xml with the checksum of each listed file of lm/ filled in where it has none. */
    private byte[] versionFile(File f) throws IOException {
        try {
            Document doc = new SAXBuilder().build(f);
            fillChecksums(doc.getRootElement(), new File(www, "lm"));
            return new XMLOutputter().outputString(doc).getBytes(StandardCharsets.UTF_8);
        } catch (org.jdom.JDOMException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private void fillChecksums(Element el, File dir) {
        String name = el.getAttributeValue("name");
        File f = name == null ? dir : new File(dir, name);
        if (f.isFile() && el.getAttribute("checksum") == null) {
            el.setAttribute("checksum", Utils.getCheckSum(f));
        }
        for (Object child : el.getChildren()) {
            // the part files of a large file are in its cache folder, <name>.dir
            fillChecksums((Element) child, f.isFile() ? new File(f + ParityConstants.CACHE_DIR_SUFFIX) : f);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("Usage: QuavovelServerStandIn <datafolder> <outfolder> [messagePort webPort]");
            System.exit(2);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        Logger.getLogger("com.quavovel.standin").setLevel(Level.INFO);
        QuavovelServerStandIn server = new QuavovelServerStandIn(new File(args[0]), new File(args[1]));
        server.start(args.length == 4 ? Integer.parseInt(args[2]) : 2001,
                args.length == 4 ? Integer.parseInt(args[3]) : 80);
        if (System.getProperty("standin.proxyPort") != null) {
            new LocalProxyStandIn(Integer.getInteger("standin.proxyPort"));
        }
    }
}
