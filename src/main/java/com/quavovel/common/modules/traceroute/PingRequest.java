package com.quavovel.common.modules.traceroute;

import com.quavovel.common.modules.nativenet.ICMPPacket;
import com.quavovel.common.modules.nativenet.ICMPSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * Class to make an ICMP ping packet.
 * Implement the call method to perform the ICMP request
 */
public class PingRequest implements Callable<ICMPPacket> {

    private InetAddress address;
    private int ttl;

    public PingRequest(InetAddress address, int ttl) {
        this.address = address;
        this.ttl = ttl;
    }

    /**
     * Each call opens its own ICMPSocket and sends one packet limited to this TTL. The packet
     * returned by send is the result, and socket errors surface as IOException.
     */
    @Override
    public ICMPPacket call() throws IOException {
        ICMPSocket socket = new ICMPSocket();
        ICMPPacket request = new ICMPPacket(0, this.ttl);
        socket.connect(address);
        return socket.send(request);
    }
}
