/*
 * Stand-in for the HTTP proxy of a user's network, which the peer reaches through ProxyManager
 * (-DProxyManager.manual.host/port, or the ProxyInfo of its state file): it tunnels CONNECT requests
 * and forwards plain requests with an absolute URL, to the hosts that the JVM resolves.
 */
package com.quavovel.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class LocalProxyStandIn implements Runnable {
    static Logger logger = Logger.getLogger(LocalProxyStandIn.class.getName());

    private final ServerSocket socket;

    public LocalProxyStandIn(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "standin-proxy");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> tunnel(client), "standin-proxy-connection").start();
            } catch (IOException e) {
                logger.debug("proxy socket: " + e.getMessage());
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String headers = head.toString("ISO-8859-1");
            String[] line = headers.substring(0, headers.indexOf("\r\n")).split(" ");
            logger.info("proxy " + line[0] + " " + line[1]);
            try (Socket server = connect(line)) {
                if (line[0].equals("CONNECT")) {
                    c.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    URL url = new URL(line[1]);
                    // Later requests on this connection are piped on raw to the same host, and the
                    // head is sent unchanged; an HTTP/1.1 proxy parses each request and drops its
                    // Connection header.
                    server.getOutputStream().write((line[0] + " " + url.getFile() + headers.substring(headers.indexOf(" HTTP/")))
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread up = new Thread(() -> pipe(in, server));
                up.start();
                pipe(server.getInputStream(), c);
            }
        } catch (IOException e) {
            logger.warn("proxy: " + e.getMessage());
        }
    }

    private static Socket connect(String[] line) throws IOException {
        if (line[0].equals("CONNECT")) {
            int colon = line[1].lastIndexOf(':');
            return new Socket(line[1].substring(0, colon), Integer.parseInt(line[1].substring(colon + 1)));
        }
        URL url = new URL(line[1]);
        return new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort());
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream os = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = from.read(buf)) > 0;) {
                os.write(buf, 0, n);
                os.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }
}
