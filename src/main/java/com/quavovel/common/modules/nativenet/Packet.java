package com.quavovel.common.modules.nativenet;

/**
 * A packet that can be sent over a native socket
 *
 */
public class Packet {
    protected int ttl;
    protected byte[] data;

    public Packet() {
    }
}
