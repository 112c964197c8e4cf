package com.quavovel.common.modules.nativenet;

/**
 * A special sort of IPacket intended to encapsulate UDP traffic
 *
 */
public class UDPPacket extends Packet {
    public UDPPacket(byte[] data, int ttl) {
        this.data = data;
        this.ttl = ttl;
    }
}
