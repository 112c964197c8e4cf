/*
 * Collects per-hostname DNS timing and the connections made to that host, then rolls their byte,
 * object and error counts into totals for reports. Live use goes through the constructors and
 * addConnection until summarize closes the host and sums its connections. populate and toXML move
 * the same figures and the nested Connection elements to and from a Host element. compareTo orders
 * hosts by ID.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.XMLUtils;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Summary statistics for a single hostname in xml suitable for report generation
 */
public class HostData implements ITransportable, Comparable<HostData> {
	public static final String ROOT_TAG = "Host";
	public static final String HOST = "host";
	public static final String IP = "ip";
	public static final String ID = "id";
	public static final String PAGE_ID = "pageId";
	public static final String DNS_START = "DNSStart";
	public static final String DNS_TIME = "DNSTime";
	public static final String NUM_CONNS = "numConnections";
	public static final String NUM_ERRORS = "numErrors";
	public static final String NUM_OBJECTS = "numObjects";
	public static final String NUM_BYTES = "numBytes";

	private InetAddress myAddr = null;
	private InetAddress[] allAddrs = null;
	private String myHostName = null;
	private String myIpAddress = null;
	/**
	 * -1 marks the ID, page ID and DNS fields as not yet set; populate defaults them to 0 instead.
	 */
	private int myId = -1;
	private int myPageId = -1;
	private long myDNSStart = -1;
	private long myDNSTime = -1;
	private long myNumBytes = 0;
	private int myNumObjects = 0;
	private int myNumErrors = 0;
	private LinkedList<HttpConnectionData> myConnections = new LinkedList<HttpConnectionData>();
	/**
	 * Set by summarize; once true, addConnection ignores new connections.
	 */
	private boolean closed = false;
	/**
	 * This flag is only stored here and read back through its accessors.
	 */
	private boolean isDNSCounted = false;

	/* For the SAX parser
	 * 
	 */
	public HostData() {
	}

	public HostData(String hostname, int id, int pageId, long dnsStart, long dnsEnd) {
		init(null, hostname, "0.0.0.0", id, pageId, dnsStart, dnsEnd);
	}

	/**
	 * Takes the first address as the primary one, so addrs must hold at least one element.
	 */
	public HostData(String hostname, InetAddress[] addrs, int id, int pageId, long dnsStart, long dnsEnd) {
		init(addrs, hostname, addrs[0].getHostAddress(), id, pageId, dnsStart, dnsEnd);
	}

	private void init(InetAddress[] addrs, String hostname, String ip, int id, int pageId, long dnsStart, long dnsEnd) {
		if (addrs != null) {
			this.myAddr = addrs[0];
		}
		this.allAddrs = addrs;
		this.myHostName = hostname;
		this.myIpAddress = ip;
		this.myId = id;
		this.myPageId = pageId;
		this.myDNSStart = dnsStart;
		// An end of -1 leaves the DNS time unset at -1. Example: start 1000 and end 1250 give 250,
		// while an end of 900 would give -100 and is clamped to 0.
		if (dnsEnd != -1) {
			this.myDNSTime = dnsEnd - this.myDNSStart;
			if (this.myDNSTime < 0) this.myDNSTime = 0;
		}
	}

	public String getHostName() {
		// The name is resolved lazily from the primary address, and only when no name was given.
		if (this.myHostName == null && this.myAddr != null) {
			this.myHostName = this.myAddr.getHostName();
		}
		return this.myHostName;
	}

	public String getIP() {
		if (this.myIpAddress == null && this.myAddr != null) {
			this.myIpAddress = this.myAddr.getHostName();
		}
		return this.myIpAddress;
	}
	
	public InetAddress getAddr() {
		return this.myAddr;
	}

	public InetAddress[] getAddrs() {
		return this.allAddrs;
	}

	public int getID() {
		return this.myId;
	}

	public void setID(int id) {
		this.myId = id;
	}

	public int getPageID() {
		return this.myPageId;
	}

	public void setPageID(int pid) {
		this.myPageId = pid;
	}

	public long getNumBytes() {
		return this.myNumBytes;
	}

	public int getNumObjects() {
		return this.myNumObjects;
	}

	public int getNumErrors() {
		return this.myNumErrors;
	}

	public List<HttpConnectionData> getConnections() {
		return this.myConnections;
	}
	
	public long getDNSStart() {
		return this.myDNSStart;
	}

	public void setDNSStart(long ds) {
		this.myDNSStart = ds;
	}

	public void setDNSEnd(long de) {
		// Uses the current DNS start, so setDNSStart must be called first; a negative span is
		// clamped to 0.
		this.myDNSTime = de - this.myDNSStart;
		if (this.myDNSTime < 0) myDNSTime = 0;
	}

	public long getDNSTime() {
		return this.myDNSTime;
	}

	public synchronized void addConnection(HttpConnectionData c) {
		if (closed) return;
		assert (c !=null);
		myConnections.add(c);
	}

	/**
	 * Once the host has finished being used, it may be summarized for report generation.
	 */
	public synchronized void summarize() {
		closed = true;	// no modifications once we have been summarized
		// Adds to the existing totals rather than resetting them.
		for (HttpConnectionData cd : myConnections) {
			this.myNumBytes += cd.getNumBytes();
			this.myNumObjects += cd.getNumObjects();
			this.myNumErrors += cd.getNumErrors();
		}
	}

	public void populate(Element xml) throws XMLParseException {
		this.myNumErrors = XMLUtils.extractInt(xml, NUM_ERRORS, 0);
		this.myNumObjects = XMLUtils.extractInt(xml, NUM_OBJECTS, 0);
		this.myNumBytes = XMLUtils.extractLong(xml, NUM_BYTES, 0);		

		this.myDNSTime = XMLUtils.extractLong(xml, DNS_TIME, 0);
		this.myDNSStart = XMLUtils.extractLong(xml, DNS_START, 0);
		this.myPageId = XMLUtils.extractInt(xml, PAGE_ID, 0);
		this.myId = XMLUtils.extractInt(xml, ID, 0);
		// A missing host or IP falls back to localhost and 127.0.0.1.
		this.myIpAddress = XMLUtils.extractString(xml, IP, "127.0.0.1");
		this.myHostName = XMLUtils.extractString(xml, HOST, "localhost");
		
		for (Iterator it = xml.getChildren("Connection").iterator();it.hasNext();) {
			Element connEl = (Element)it.next();
			HttpConnectionData cd = new HttpConnectionData();			
			// Links each parsed connection back to this host before it populates itself; the
			// totals are read from attributes, not recomputed from these children.
			cd.hostData = this;
			cd.populate(connEl);
			myConnections.add(cd);
		}
	}

	@SuppressWarnings("static-access")
	public Element toXML() {
		Element rvalue = new Element(this.ROOT_TAG);		
		rvalue.setAttribute(HOST, this.myHostName);
		rvalue.setAttribute(IP, this.myIpAddress);
		rvalue.setAttribute(ID, Integer.toString(myId));
		rvalue.setAttribute(PAGE_ID, Integer.toString(myPageId));
		rvalue.setAttribute(DNS_START, Long.toString(myDNSStart));
		rvalue.setAttribute(DNS_TIME, Long.toString(myDNSTime));
		// The connection count comes from the list size, so it matches the nested Connection
		// children written below.
		rvalue.setAttribute(NUM_CONNS, Integer.toString(myConnections.size()));
		for (HttpConnectionData cd : this.myConnections) {
			rvalue.addContent(cd.toXML());
		}
		rvalue.setAttribute(NUM_BYTES, Long.toString(myNumBytes));
		rvalue.setAttribute(NUM_OBJECTS, Integer.toString(myNumObjects));
		rvalue.setAttribute(NUM_ERRORS, Integer.toString(myNumErrors));
		return rvalue;
	}

    public int compareTo(HostData hd) {
        assert (this.getID() != hd.getID());
		// Never returns 0; the assertion states that IDs are expected to be distinct, and equal
		// IDs would rank this host after the other.
		return (this.getID() < hd.getID()) ? -1 : 1;
    }

	public boolean isDNSCounted() {
		return isDNSCounted;
	}

	public void setDNSCounted(boolean isDNSCounted) {
		this.isDNSCounted = isDNSCounted;
	}

}
