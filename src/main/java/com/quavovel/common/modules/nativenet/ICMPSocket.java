/*
 * Wraps a native ICMP socket. The constructor opens the native socket, and connect records the
 * destination and hands it to the native side. send copies this socket's timeout onto the packet
 * and returns the reply from the native layer, or throws IOException if no packet comes back.
 * Callers construct, connect, send and then close the socket. main is a command-line probe that
 * sends one packet to a host.
 */
package com.quavovel.common.modules.nativenet;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

/**
 * An ICMP socket
 *
 */
public class ICMPSocket {
    static Logger   logger;
    static {
        try {
            // Loaded when the class is initialised, so the native methods are bound before the
            // constructor calls initSocket.
            System.loadLibrary("porivonet");
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger = Logger.getLogger(ICMPSocket.class.getName());
    }

    /**
     * Copied onto each packet by send. The default is 5000, and setTimeOut changes it.
     */
    protected long timeout = 5000;

    protected String destAddr;

    private native void initSocket() throws IOException;

    private native void closeSocket() throws IOException;

    private native void connectNative(String destAddr) throws IOException;

    private native ICMPPacket sendPacket(ICMPPacket outgoingPack) throws IOException;

    public ICMPSocket() throws IOException {
        initSocket();
    }

    /**
     * Connects this socket to an endpoint.
     */
    public void connect(String destAddr) throws IOException {
        // The destination is stored before the native connect, so it is kept even if connectNative
        // throws.
        this.destAddr = destAddr;
        connectNative(destAddr);
    }

    /**
     * Connects this socket to an endpoint.
     */
    public void connect(InetAddress destAddr) throws IOException {
        connect(destAddr.getHostAddress());
    }

    /**
     * Sends a packet over this socket and returns the reply packet.
     */
    public ICMPPacket send(ICMPPacket packet) throws IOException {
        // The timeout is applied when the packet is sent, so a later setTimeOut affects only later
        // sends.
        packet.setTimeout(timeout);
        Object obj = sendPacket(packet);
        logger.debug("Got object " + obj);
        // A missing reply becomes an exception, so callers always get either a packet or an
        // IOException.
        if (obj == null) {
            throw new IOException("Null packet returned");
        }

        if (obj instanceof ICMPPacket) {
            return (ICMPPacket) obj;
        }

        throw new IOException("Return type unknown");
    }

    public void receive(ICMPPacket resultPacket) throws IOException, InterruptedException {

    }

    public long getTimeOut() {
        return timeout;
    }

    public void setTimeOut(long timeout) {
        this.timeout = timeout;
    }

    public void close() throws IOException {
        closeSocket();
    }

    public static void main(String[] args) throws Exception {
        ICMPSocket sock = new ICMPSocket();
        String dest = args[0];
        // Arguments are the destination and then an integer TTL. parseInt throws
        // NumberFormatException on non-numeric input.
        int ttl = Integer.parseInt(args[1]);
        sock.connect(dest);

        ICMPPacket outgoingPacket = new ICMPPacket(ICMPPacket.ECHO_REPLY, ttl);

        Object lvalue = sock.send(outgoingPacket);
        if (lvalue instanceof ICMPPacket) {
            System.out.println(lvalue);
        }
    }
}
