package com.quavovel.common.modules.nativenet;

/**
 * A packet that can be sent over ICMP
 *
 */
public class ICMPPacket extends Packet {
    /**
	 * The echo reply flag
	 */
    public static final int ECHO_REPLY = 0;

    public static final int NETWORK_UNREACHABLE = 0;

    // The address we've gotten a reply from
    protected String srcAddr;
    protected long timeout;

    protected int type;
    protected int headerCode;
    protected long responseTime;

    public ICMPPacket(int type) {
        this.type = type;
    }

    public ICMPPacket(int type, int ttl) {
        this.type = type;
        this.ttl = ttl;
    }

    public void setSourceAddress(String addr) {
        this.srcAddr = addr;
    }

    /**
	 * @return Returns the srcAddr.
	 */
    public String getSourceAddress() {
        return srcAddr;
    }

    /**
	 * @return Returns the type.
	 */
    public int getType() {
        return type;
    }

    /**
	 * @param type
	 *            The type to set.
	 */
    public void setType(int type) {
        this.type = type;
    }

    /**
	 * @return Returns the headerCode.
	 */
    public int getHeaderCode() {
        return headerCode;
    }

    /**
	 * @param headerCode
	 *            The headerCode to set.
	 */
    public void setHeaderCode(int headerCode) {
        this.headerCode = headerCode;
    }

    /**
	 * @return Returns the responseTime.
	 */
    public long getResponseTime() {
        return responseTime;
    }

    /**
	 * @param responseTime
	 *            The responseTime to set.
	 */
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    @Override
	public String toString() {
        return srcAddr + ":" + responseTime;
    }
}
