/*
 * Records timing, byte, object and error counts for one HTTP connection and converts them to and
 * from a JDOM element. populate reads durations stored relative to their start times and turns
 * them back into absolute times. toXML does the reverse, after checkMetricsForNegatives clamps any
 * end time that comes before its start. While a connection is live, addReply accumulates
 * per-object results and counts each request object ID once. Missing times are held as -1, and a
 * derived duration is -1 when either of its endpoints is -1.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.Reply;
import com.quavovel.http.StatusLine;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class HttpConnectionData implements ITransportable, Comparable<HttpConnectionData> {
  protected static final Logger logger = Logger.getLogger(HttpConnectionData.class.getName());

  public static final String ROOT_TAG = "Connection";

  public static final String ID = "id";
  public static final String PORT = "port";
  public static final String PAGE_ID = "pageId";
  public static final String END_PAGE_ID = "endPageId";
  public static final String CONN_START = "connectStart";
  public static final String CONN_TIME = "connectTime";
  public static final String SSL_START = "sslStart";
  public static final String SSL_TIME = "sslTime";
  public static final String RESPONSE_TIME = "responseTime";
  public static final String NUM_ERRORS = "numErrors";
  public static final String NUM_BYTES = "numBytes";
  public static final String NUM_OBJECTS = "numObjects";
  public static final String ORIG_OBJECT = "originatingObjectId";

  public HttpConnectionData() {
  }

  /**
   * Registers the new instance with the source's host data and then shares that same HostData
   * reference; no other field is copied. The source must already have host data, since
   * getHostData() is dereferenced.
   */
  public HttpConnectionData(HttpConnectionData hcd) {
    hcd.getHostData().addConnection(this);
    hostData = hcd.hostData;
  }

  /**
   * Missing attributes default to 0 for the IDs, 80 for the port and the current clock time for
   * the connection start. Relative times are rebased on that start: connectStart=1000 and
   * connectTime=50 give tmConnected=1050.
   */
  public void populate(Element xml) throws XMLParseException {
    id = XMLUtils.extractInt(xml, ID, 0);
    port = XMLUtils.extractInt(xml, PORT, 80);
    pageId = XMLUtils.extractInt(xml, PAGE_ID, 0);
    endPageId = XMLUtils.extractInt(xml, END_PAGE_ID, 0);

    tmConnectionStart = XMLUtils.extractLong(xml, CONN_START,
        new Date().getTime());

    // An absent or -1 connectTime keeps tmConnected at -1, so it is not rebased to start minus
    // one.
    if (XMLUtils.extractLong(xml, CONN_TIME, -1) == -1) {
      tmConnected = -1;
    } else {
      tmConnected = XMLUtils.extractLong(xml, CONN_TIME, -1) + tmConnectionStart;
    }

    // SSL fields are read only when sslStart is present. sslStart is absolute and sslTime is
    // relative to it: 1020 and 30 give tmSSLEnd=1050. Reading them also marks the connection as
    // SSL.
    if (XMLUtils.extractLong(xml, SSL_START, -1) == -1) {
      tmSSLStart = -1;
      tmSSLEnd = -1;
    } else {
      tmSSLStart = XMLUtils.extractLong(xml, SSL_START, -1);
      tmSSLEnd = XMLUtils.extractLong(xml, SSL_TIME, 0) + tmSSLStart;
      flagWasSSL();
    }

    // A missing responseTime sets the end equal to the start, giving a duration of 0 rather than
    // -1.
    tmConnectionEnd = XMLUtils.extractLong(xml, RESPONSE_TIME, 0)
        + tmConnectionStart;

    numErrors = XMLUtils.extractInt(xml, NUM_ERRORS, 0);
    numObjects = XMLUtils.extractInt(xml, NUM_OBJECTS, 0);
    numBytes = XMLUtils.extractLong(xml, NUM_BYTES, 0);
    originatingObjectId = XMLUtils.extractInt(xml, ORIG_OBJECT, -1);

    if (HttpEngine.DEBUG) {
      logger.info( "Deserialized conndata " + this);
    }
  }

  /**
   * Makes checkMetricsForNegatives run at most once per instance.
   */
  protected boolean smoothed = false;

  protected int id = 0;
  protected int pageId = 0;
  protected int endPageId = 0;

  protected int numObjects = 0;
  protected int numErrors;
  protected long numBytes = 0;

  protected long tmConnectionStart = -1;
  protected long tmConnectionEnd = -1;
  protected long tmSSLStart = -1;
  protected long tmSSLEnd = -1;
  protected long tmConnected = -1;
  protected HostData hostData = null;
  protected int port;
  protected int numObjectSummaries = 0;
  protected boolean dnsWasCached = false;
  protected boolean wasSSL = false;
  /**
   * Object IDs already counted by addReply, so that a repeated reply for the same object adds
   * nothing.
   */
  protected Set<Integer> seenIds = new HashSet<Integer>();
  protected int originatingObjectId = -1;

  public int getID() {
    return id;
  }

  public void setID(int id) {
    this.id = id;
  }

  public int getPageID() {
    return pageId;
  }

  public void setPageID(int pid) {
    pageId = pid;
  }

  public int getEndPageID() {
    return endPageId;
  }

  public void setEndPageID(int pid) {
    endPageId = pid;
  }

  public HostData getHostData() {
    return hostData;
  }

  public void setHostData(HostData hd) {
    hostData = hd;
  }

  public void flagWasSSL() {
    wasSSL = true;
  }

  public boolean getWasSSL() {
    return wasSSL;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int p) {
    port = p;
  }

  public int getOriginatingObjectID() {
    return originatingObjectId;
  }

  /**
   * Only the first value other than -1 sticks; later calls are ignored.
   */
  public void setOriginatingObjectID(int objId) {
    if (originatingObjectId == -1) {
      originatingObjectId = objId;
    }
  }

  public long getTimeConnectionStart() {
    return tmConnectionStart;
  }

  public void setTimeConnectionStart(long tcs) {
    tmConnectionStart = tcs;
  }

  public long getTimeSSLStart() {
    return tmSSLStart;
  }

  public void setTimeSSLStart(long sss) {
    tmSSLStart = sss;
  }

  public long getTimeSSLEnd() {
    return tmSSLEnd;
  }

  public void setTimeSSLEnd(long sse) {
    tmSSLEnd = sse;
  }

  /**
   * Computes the end from the current tmSSLStart, so the start must be set first.
   */
  public void setTimeSSL(long time) {
    tmSSLEnd = tmSSLStart + time;
  }

  public long getTimeConnected() {
    return tmConnected;
  }

  public void setTimeConnected(long tc) {
    tmConnected = tc;
  }

  public long getTimeConnectionEnd() {
    return tmConnectionEnd;
  }

  public void setTimeConnectionEnd(long tce) {
    tmConnectionEnd = tce;
  }

  public long getSSLTime() {
    if (tmSSLStart != -1 && tmSSLEnd != -1) {
      return tmSSLEnd - tmSSLStart;
    }
    return -1;
  }

  public long getResponseTime() {
    if (tmConnectionStart != -1 && tmConnectionEnd != -1) {
      return tmConnectionEnd - tmConnectionStart;
    }
    return -1;
  }

  public long getConnectTime() {
    if (tmConnected != -1 && tmConnectionStart != -1) {
      return tmConnected - tmConnectionStart;
    }
    return -1;
  }

  public int getNumObjects() {
    return numObjects;
  }

  public long getNumBytes() {
    return numBytes;
  }

  public int getNumErrors() {
    return numErrors;
  }

  /**
   * A failed reply counts as both an object and an error.
   */
  private void addError() {
    if (HttpEngine.DEBUG) {
      logger.error( "Reply or status line are null, aborting reply process");
    }
    numErrors++;
    numObjects++;
  }

  public void addReply(Reply rep) {
    if ((rep == null) || (rep.getRequest() == null)) {
      addError();
      return;
    }

    // Records the ID before checking the status line, so a duplicate reply without a status line
    // is not counted as a second error.
    Integer i = rep.getRequest().getObjectID();

    // each object is only counted once
    if (seenIds.contains(i)) {
      return;
    }
    seenIds.add(i);

    if (rep.getStatusLine() == null) {
      addError();
      return;
    }

    StatusLine sl = rep.getStatusLine();

    // The code treats type 3 as the 3xx class; those replies add bytes but not objects.
    int responseCodeType = sl.getResponseCodeType();
    if (responseCodeType != 3) {// If it's a 3xx, it's not really a hit
      numObjects++;
    }

    long contentSize = rep.getRequest().getRequestData().getContentSize();
    numBytes += contentSize;

    // Each accepted reply overwrites the end time and end page, so the last reply processed sets
    // them even if an earlier one finished later.
    tmConnectionEnd = rep.getRequest().getRequestData()
        .getTimeContentReceived();

    endPageId = rep.getRequest().getPageRequest().getID();

    // Types above 3 count as both an object and an error.
    if (responseCodeType > 3) {
      numErrors++;
    }
  }

  /**
   * Raises any end time that is below its start up to that start. For example, start 1000 and end
   * 990 become 1000 and 1000, giving a response time of 0. A -1 tmConnected with start 1000 also
   * becomes 1000, so the connect time reads 0. Changes made after the first call are not clamped
   * again.
   */
  public synchronized void checkMetricsForNegatives() {
    if (smoothed == true) {
      return;
    }

    if (tmConnected < tmConnectionStart) {
      tmConnected = tmConnectionStart;
    }
    if (tmConnectionEnd < tmConnectionStart) {
      tmConnectionEnd = tmConnectionStart;
    }
    if (tmSSLEnd < tmSSLStart) {
      tmSSLEnd = tmSSLStart;
    }
    smoothed = true;
  }

  @Override
  public int compareTo(HttpConnectionData cd) {
    assert (getID() != cd.getID());
    return getID() < cd.getID() ? -1 : 1;
  }

  @Override
  public String toString() {
    // Dereferences hostData, so a host must be set before this is called.
    return "ID: " + getID() + " Host: " + hostData.getHostName() + " IP: "
        + hostData.getIP() + " Port: " + getPort() + " DNS Time: "
        + hostData.getDNSTime() + (dnsWasCached ? "(cached)" : "")
        + " Connection time: " + getResponseTime() + " Connect time: "
        + getConnectTime();
  }

  public Element toXML() {
    // Clamping first keeps inverted times from being written as negative durations.
    checkMetricsForNegatives();

    Element conn = new Element(ROOT_TAG);
    conn.setAttribute(ID, Integer.toString(id));
    conn.setAttribute(PAGE_ID, Integer.toString(pageId));
    conn.setAttribute(END_PAGE_ID, Integer.toString(endPageId));
    conn.setAttribute(PORT, Integer.toString(port));
    conn.setAttribute(CONN_START, Long.toString(getTimeConnectionStart()));
    // Writes a duration, not an absolute time, which matches the rebasing done in populate.
    conn.setAttribute(CONN_TIME, Long.toString(getConnectTime()));
    // SSL attributes are written only when SSL started, which matches the presence check in
    // populate.
    if (getTimeSSLStart() != -1) {
      conn.setAttribute(SSL_START, Long.toString(getTimeSSLStart()));
      conn.setAttribute(SSL_TIME, Long.toString(getSSLTime()));
    }
    conn.setAttribute(RESPONSE_TIME, Long.toString(getResponseTime()));
    conn.setAttribute(NUM_ERRORS, Integer.toString(numErrors));
    conn.setAttribute(NUM_OBJECTS, Integer.toString(numObjects));
    conn.setAttribute(NUM_BYTES, Long.toString(numBytes));
    conn.setAttribute(ORIG_OBJECT, Integer.toString(originatingObjectId));
    return conn;
  }
}
