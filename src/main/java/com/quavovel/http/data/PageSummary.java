package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.HttpEngine;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 *  PageSummary is the object which holds the information about all the objects
 * from a single page.  It also handles summarizing those objects.
 */
public class PageSummary implements ITransportable {

    protected static final Logger logger = Logger.getLogger(PageSummary.class.getName());
    public static final String ROOT_TAG = "PageSummary";
    public static final String PAGE_ID = "pageID";
    public static final String PAGE_SUMMARY_MODE = "pageSummaryMode";
    public static final String RESPONSE_TIME = "responseTime";
    public static final String PROCESSING_TIME = "processingTime";
    public static final String NUM_OBJECTS = "numObjects";
    public static final String RC200OBJS = "RC200Objs";
    public static final String RC300OBJS = "RC300Objs";
    public static final String RC400OBJS = "RC400Objs";
    public static final String RC500OBJS = "RC500Objs";
    public static final String RC_NET_ERR_OBJS = "RCNetErrObjs";
    public static final String INTERNAL_ERR_OBJS = "InternalErrObjs";
    public static final String NUM_HOSTS = "numHosts";
    public static final String NUM_CONNECTIONS = "numConnections";
    public static final String NUM_BYTES = "numBytes";
    public static final String CONTENT_MATCH_STATUS = "contentMatchStatus";
    public static final String CONTENT_MATCH_TEXT = "contentMatchText";
    public static final String USER_SCRIPT_STATUS = "userscriptStatus";
    public static final String SOFT_DEADLINE_STATUS = "softDeadlineStatus";
    public static final String HARD_DEADLINE_STATUS = "timeoutStatus";
    public static final String BYTE_LIMIT_EXCEEDED = "byteLimitExceeded";
    public static final String DNS_SUM = "dnsSum";
    public static final String DNS_COUNT = "dnsCount";
    public static final String CONNECT_SUM = "connectSum";
    public static final String CONNECT_COUNT = "connectCount";
    public static final String SSL_SUM = "sslSum";
    public static final String SSL_COUNT = "sslCount";
    public static final String FIRST_BYTE_SUM = "firstByteSum";
    public static final String FIRST_BYTE_COUNT = "firstByteCount";
    public static final String CONTENT_SUM = "contentSum";
    public static final String CONTENT_COUNT = "contentCount";
    public static final String STUB = "stub";
    public static final String USED_CACHE = "usedCache";
    public static final String CACHED_OBJECTS = "numCachedObjects";
    protected long responseTime = 0;
    protected ResponseCodeCount rcc;
    protected long numBytes = 0;
    protected int non302ObjectCount = 0;
    protected long startTime = java.lang.Long.MAX_VALUE;
    protected long endTime = 0;
    protected long processingTime = -1;
    // total metrics
    protected long dnsSum = 0;
    protected int dnsCount = 0;
    protected long connectSum = 0;
    protected int connectCount = 0;
    protected long sslSum = 0;
    protected int sslCount = 0;
    protected long firstByteSum = 0;
    protected int firstByteCount = 0;
    protected long contentSum = 0;
    protected int contentCount = 0;
    // content match info
    protected int contentMatchCode = 0;
    protected String contentMatchString;
    // reasons for not finishing
    protected boolean userScriptFailed = false;
    protected boolean softDeadlineExceeded = false;
    protected boolean hardDeadlineExceeded = false; // aka total timeout
    protected boolean byteLimitExceeded = false;
    protected boolean assertionFailed = false;
    // end reasons for not finishing
    protected boolean closed = false;
    protected boolean stub = false;
    protected boolean usedCache = false;
    protected int numCachedObjects = 0;
    /**
     * The TreeSet keeps RequestData in its natural order, and entries that compare equal are kept
     * once. getObjectSummaryAt and the XML follow this order.
     */
    protected TreeSet<RequestData> requestDatas = new TreeSet<RequestData>();
    protected HashSet<HttpConnectionData> uniqueConnections = new HashSet<HttpConnectionData>();
    protected HashSet<HostData> uniqueHosts = new HashSet<HostData>();
    protected LinkedList<CaptureData> contentCaptures = new LinkedList<CaptureData>();
    protected boolean doPageSummary = false;
    protected int pageID = -1;
    protected PageRequest pageRequest = null;
    protected Element output;
    protected PutStatisticsRequest parent = null;
    // do not include replies which have been already added to this pagerequest
    protected Set<Integer> seenIds = new HashSet<Integer>();

    /**
     *  No arg constructor.
     */
    public PageSummary() {
        rcc = new ResponseCodeCount();
    }

    /**
     *  Constructor that sets the PageRequest that it belongs to.
     */
    public PageSummary(PageRequest pr) {
        pageRequest = pr;
        // Without a transaction doPageSummary stays false, and every object is written to the XML.
        if (pr.getTransaction() != null) {
            //page summary mode
            doPageSummary = pr.getTransaction().getDoPageSummary();
        }
        pageID = pr.getID();
        rcc = new ResponseCodeCount();
    }

    /**
     * Should we add this reply to pagesummary. We do not allow a
     * pagerequest to add the same reply twice, and cached replies are
     * only counted.
     *
     * @param rep
     * @return boolean
     */
    public boolean shouldAddToPageSummary(Reply rep) {
        if (rep == null) return false;
        try {
            // This method only reads seenIds. Ids are recorded in addReply.
            Integer i = rep.getRequest().getObjectID();
            // we have already seen this reply
            if (seenIds.contains(i)) return false;
            // reply did not come from the cache
            if (!rep.cachedReply()) return true;
            // we have not yet seen reply and cache was used
            numCachedObjects += 1;
            return false;
        } catch (Exception e) {
            // Any exception, such as a reply without a request, makes the reply not get added.
            logger.error("Exception while checking if reply should be added to page summary", e);
        }
        return false;
    }

    /**
     *  Integrates all the information from the Reply into the PageSummary.
     */
    public synchronized void addReply(Reply rep) {
        logger.debug("Adding Reply to Page Summary");
        // Once summarized, replies are dropped without logging, so the totals match the generated
        // XML.
        if (!closed) {
            try {
                Integer i = rep.getRequest().getObjectID();
                // remember this reply
                seenIds.add(i);
                RequestData requestData = rep.getRequest().getRequestData();
                assert (requestData != null);
                requestData.checkMetricsForNegatives();
                requestDatas.add(requestData);
                long bytes = requestData.getContentSize();
                //add bytes
                if (bytes > -1) {
                    numBytes += bytes;
                }
                //add time metrics if relevant
                if (requestData.getResponseCode() < 999) {
                    // Codes of 999 and above are left out of both first-byte and content sums and
                    // counts, so averages use only matching pairs.
                    firstByteCount++;
                    firstByteSum += requestData.getFirstByteTime();
                    contentCount++;
                    contentSum += requestData.getContentTime();
                }
                //calculate number of 'real' objects
                if (requestData.getResponseCodeType() != 3) {
                    // Objects whose code type is 3 are not counted. Example: six replies, two of
                    // type 3 and three 200s, give 4 objects and 1 error.
                    non302ObjectCount++;
                }
                rcc.incrementCount(requestData.responseCode);
                HttpConnectionData cd = requestData.getHttpConnectionData();
                assert (cd != null);
                cd.checkMetricsForNegatives();
                long start = Long.MAX_VALUE;
                long end = requestData.getTimeContentReceived();
                // connections opened for this page count from connection start
                if (rep.getRequest().getPageRequest().getID() == cd.getPageID()) {
                    start = cd.getTimeConnectionStart();
                } else {
                    start = requestData.getTimeRequestSent();
                }
                // startTime starts at Long.MAX_VALUE, so the first reply always sets it. A later,
                // earlier start moves it back.
                if (start < startTime) {
                    startTime = start;
                }
                // -1 returned if timed out. We must remember last end time if they
                //have been set. Sometimes we get a reply back after we have timed out.
                if ((end > endTime) && (end > -1)) {
                    endTime = end;
                }
                //add connection info
                HostData hd = cd.getHostData();
                if (!uniqueConnections.contains(cd)) {
                    uniqueConnections.add(cd);
                }
                //add host
                if (hd != null) {
                    if (!uniqueHosts.contains(hd)) {
                        uniqueHosts.add(hd);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to add reply to pagesummary", e);
            }
        }
    }

    /**
     *  Get an iterator over the RequestData objects for the objects of the page
     *
     * @return    The iterator value
     */
    public Iterator<RequestData> getObjects() {
        return requestDatas.iterator();
    }

    /**
     *  Get an individual object.
     *
     * @param  index  The index of the object
     * @return        The objectSummaryAt value
     */
    public RequestData getObjectSummaryAt(int index) {
        if (index < 0 || index >= requestDatas.size()) {
            return null;
        }
        // The set is copied on every call, so each lookup costs a pass over all objects.
        ArrayList<RequestData> arr = new ArrayList<RequestData>(requestDatas);
        return arr.get(index);
    }

    /**
     * Summarize this pagesummary.
     * Generate an XML version of this page summary
     * for future calls to the toXML method
     *
     */
    public synchronized void summarize() {
        logger.debug("Summarizing the results");
        // Closing first makes addReply ignore any reply that arrives during or after summarizing.
        closed = true;
        //get metrics from connections
        for (HttpConnectionData cd : uniqueConnections) {
            HostData hd = cd.getHostData();
            // Connect, SSL and DNS metrics come only from connections this page opened. Reused
            // connections still count in getNumConns but add nothing to these sums.
            if (cd.getPageID() == pageID) {
                connectCount++;
                connectSum += cd.getConnectTime();
                //check if they were SSL
                if (cd.getWasSSL()) {
                    sslCount++;
                    sslSum = sslSum + cd.getSSLTime();
                }
                //check if this connection requested a host we havent counted yet
                if (hd != null) {
                    // setDNSCounted marks the shared HostData, so each host's DNS time lands in
                    // only one summary, the first to summarize with a connection it opened to that
                    // host.
                    if (!hd.isDNSCounted()) {
                        dnsCount++;
                        dnsSum += hd.getDNSTime();
                        hd.setDNSCounted(true);
                        // include DNS time in page summary
                        if (hd.getDNSStart() < startTime) {
                            // The page start is pulled back to the DNS start, so the response time
                            // includes the lookup for hosts first counted here.
                            startTime = hd.getDNSStart();
                            if (HttpEngine.DEBUG) logger.info("Set page start to dns start " + startTime);
                        }
                    }
                }
            }
            if (HttpEngine.DEBUG) {
                logger.info("conn " + cd.getID() + ", sPage=" + cd.getPageID() + ", ePage=" + cd.getEndPageID()
                    + ", sTime=" + Timer.getFormattedTime(cd.getTimeConnectionStart())
                    + ", eTime=" + Timer.getFormattedTime(cd.getTimeConnectionEnd()));
            }
            if (hd != null) {
                if (HttpEngine.DEBUG) logger.info("host == " + hd.getHostName());
            }
        }
        logger.info("Start:\t" + startTime);
        logger.info("End:\t" + endTime);
        responseTime = endTime - startTime;
        // Some sanity checks
        if ((responseTime < 0) || (responseTime > 60 * 60 * 1000)) {
            // The time is negative when no reply moved startTime off Long.MAX_VALUE. Anything over
            // one hour (3,600,000 ms) is also reset to 0.
            responseTime = 0;
        }
        // take care of the soft deadline
        // only if we succeeded and had no byte limit exceeded or hard limit exceeded
        if ((getNumSuccesses() > 0 || usedCache()) && !byteLimitExceeded && !hardDeadlineExceeded) {
            // This check only runs with at least one 200, a stub or cache use, and with neither
            // the byte limit nor the hard deadline hit. Seconds become milliseconds, so 5 gives
            // 5000, and 0 or less turns it off. pageRequest must be set here, which the no-arg
            // constructor does not do.
            int pageSoftDeadline = pageRequest.getSoftDeadline() * 1000;
            if (pageSoftDeadline > 0 && responseTime > pageSoftDeadline) {
                logger.fatal("Soft deadline of " + pageSoftDeadline + " exceeded, total==" + responseTime);
                softDeadlineExceeded = true;
            }
            // check if transaction soft deadline exceeded
            if (pageRequest.getTransaction() != null) {
                int transactionSoftDeadline = pageRequest.getTransaction().getSoftDeadline() * 1000;
                // This sums the response times of the transaction's pages in order, up to and
                // including this one. Each earlier page's summary must already exist. Example: a
                // 10 s deadline gives 10000 ms, and pages of 4000 and 7000 ms reach 11000, so the
                // second page is flagged.
                int totalTransactionTime = 0;
                for (PageRequest pr : pageRequest.getTransaction().getRequests()) {
                    PageSummary ps = pr.getPageSummary();
                    totalTransactionTime += ps.getResponseTime();
                    if (transactionSoftDeadline > 0 && totalTransactionTime >= transactionSoftDeadline) {
                        softDeadlineExceeded = true;
                    }
                    // stop after this page
                    if (pr == pageRequest) break;
                }
            }
        }
        // The XML is built once here from the state at this moment. toXML only adds the status
        // flags, content match and captures to this element, so counters changed after summarize
        // never reach the output.
        output = generateXML();
    }

    /**
     * Did the user script fail? Returns true if the user script failed; false otherwise.
     *
     * @return    The userScriptFailed value
     */
    public boolean getUserScriptFailed() {
        return userScriptFailed;
    }

    /**
     * Set the user script failed property.
     *
     * @param bf  The new userScriptFailed value
     */
    public void setUserScriptFailed(boolean bf) {
        userScriptFailed = bf;
    }

    /**
     * Did the hard deadline expire? Returns true if the hard deadline expired; false otherwise.
     * @return    The hardDeadlineExceeded value
     */
    public boolean getHardDeadlineExceeded() {
        return hardDeadlineExceeded;
    }

    /**
     * Set the hard deadline flag.
     * @param tf  The new hardDeadlineExceeded value
     */
    public void setHardDeadlineExceeded(boolean tf) {
        hardDeadlineExceeded = tf;
    }

    /**
     * Did the soft deadline expire? Returns true if the soft deadline expired; false otherwise.
     *
     * @return The softDeadlineExceeded value
     */
    public boolean getSoftDeadlineExceeded() {
        return softDeadlineExceeded;
    }

    /**
     * Set the soft deadline flag
     *
     * @param softDeadlineExceeded The new softDeadlineExceeded value
     */
    public void setSoftDeadlineExceeded(boolean softDeadlineExceeded) {
        this.softDeadlineExceeded = softDeadlineExceeded;
    }

    /**
     * Did the byte limit expire? Returns true if the byte limit expired; false otherwise.
     * @return    The byteLimitExceeded value
     */
    public boolean getByteLimitExceeded() {
        return byteLimitExceeded;
    }

    /**
     * Set the byte limit flag
     * @param tf  The new byteLimitExceeded value
     */
    public void setByteLimitExceeded(boolean tf) {
        byteLimitExceeded = tf;
    }

    /**
     * Did an assertion fail? Returns true if an assertion failed; false otherwise.
     *
     * @return    The assertionFailed value
     */
    public boolean getAssertionFailed() {
        return assertionFailed;
    }

    /**
     * Set the assertion failed flag.
     *
     * @param tf  The new assertionFailed value
     */
    public void setAssertionFailed(boolean tf) {
        assertionFailed = tf;
    }

    /**
     * Did we fail the content match.
     *
     * @return success/failure
     */
    public boolean getContentMatchFailed() {
        // Any nonzero code counts as a failed match.
        return contentMatchCode != 0;
    }

    /**
     * Set the content match code and text; ignored when text is null.
     *
     * @param code
     * @param text
     */
    public void setContentMatchInfo(int code, String text) {
        // A null text leaves both the previous code and text unchanged.
        if (text != null) {
            contentMatchCode = code;
            contentMatchString = text;
        }
    }

    /**
     * Make this pagesummary a stub.
     *
     */
    public void makeStub() {
        stub = true;
        // The stub XML is built right away, so toXML works without summarize.
        output = generateXML();
    }

    /**
     * Is this page summary a stub?
     * @return The value 'true' if this is a stub
     */
    public boolean isStub() {
        return stub;
    }

    /**
     * Set whether the pagesummary used the cache.
     *
     * @param _uc
     */
    public void setUsedCache(boolean _uc) {
        usedCache = _uc;
    }

    /**
     * Did the pagesummary use the cache?
     *
     * @return true or false
     */
    public boolean usedCache() {
        return usedCache;
    }

    /**
     * Get the total responseTime for this page.
     * @return long The response time
     */
    public long getResponseTime() {
        return responseTime;
    }

    public long getProcessingTime() {
        return processingTime;
    }

    public void setProcessingTime(long pt) {
        processingTime = pt;
    }

    public int getNumObjects() {
        return non302ObjectCount;
    }

    public int getNumErrors() {
        // Every counted object that is not a 200 counts as an error, including 300s that are not
        // of type 3.
        return getNumObjects() - rcc.getNum200();
    }

    public long getNumBytes() {
        return numBytes;
    }

    public int getNumHosts() {
        return uniqueHosts.size();
    }

    public int getNumConns() {
        return uniqueConnections.size();
    }

    public int getNumSuccesses() {
        // A stub reports one success whatever the counts, so it still passes the success test in
        // summarize.
        return stub ? 1 : rcc.getNum200();
    }

    /**
     * Get content match code
     * @return The content match code
     */
    public int getCMCode() {
        return contentMatchCode;
    }

    /**
     * Get content match string
     *
     * @return The content match text
     */
    public String getCMString() {
        return contentMatchString;
    }

    /**
     * Add capture data
     *
     * @param cd
     */
    public void addCaptureData(CaptureData cd) {
        contentCaptures.add(cd);
    }

    public int getNum200() {
        return rcc.getNum200();
    }

    public int getNum300() {
        return rcc.getNum300();
    }

    public int getNum400() {
        return rcc.getNum400();
    }

    public int getNum500() {
        return rcc.getNum500();
    }

    public int getNumNet() {
        return rcc.getNumNet();
    }

    public int getNumInternal() {
        return rcc.getNumInternal();
    }

    public long getDNSSum() {
        return dnsSum;
    }

    public int getDNSCount() {
        return dnsCount;
    }

    public long getConnectSum() {
        return connectSum;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public long getFirstByteSum() {
        return firstByteSum;
    }

    public int getFirstByteCount() {
        return firstByteCount;
    }

    public long getContentSum() {
        return contentSum;
    }

    public int getContentCount() {
        return contentCount;
    }

    public long getSSLSum() {
        return sslSum;
    }

    public int getSSLCount() {
        return sslCount;
    }

// XML PROCESSING CODE

    /**
     *  Populate this object. Useful when reconstructing a summary object from XML.
     *
     * @param  xml                         The XML
     * @exception  XMLParseException       Error parsing the XML
     */
    public void populate(Element xml) throws XMLParseException {
        pageID = XMLUtils.extractInt(xml, PAGE_ID);
        responseTime = XMLUtils.extractLong(xml, RESPONSE_TIME, 0);
        processingTime = XMLUtils.extractLong(xml, PROCESSING_TIME, 0);
        non302ObjectCount = XMLUtils.extractInt(xml, NUM_OBJECTS, 0);
        rcc.setNum200(XMLUtils.extractInt(xml, RC200OBJS, 0));
        rcc.setNum300(XMLUtils.extractInt(xml, RC300OBJS, 0));
        rcc.setNum400(XMLUtils.extractInt(xml, RC400OBJS, 0));
        rcc.setNum500(XMLUtils.extractInt(xml, RC500OBJS, 0));
        rcc.setNumNet(XMLUtils.extractInt(xml, RC_NET_ERR_OBJS, 0));
        rcc.setNumInternal(XMLUtils.extractInt(xml, INTERNAL_ERR_OBJS, 0));
        numBytes = XMLUtils.extractLong(xml, NUM_BYTES, 0);
        // Only the value 1 sets a flag. Any other value, or none, leaves it false.
        hardDeadlineExceeded = XMLUtils.extractInt(xml, HARD_DEADLINE_STATUS, 0) == 1;
        softDeadlineExceeded = XMLUtils.extractInt(xml, SOFT_DEADLINE_STATUS, 0) == 1;
        userScriptFailed = XMLUtils.extractInt(xml, USER_SCRIPT_STATUS, 0) == 1;
        byteLimitExceeded = XMLUtils.extractInt(xml, BYTE_LIMIT_EXCEEDED, 0) == 1;
        // metrics
        dnsCount = XMLUtils.extractInt(xml, DNS_COUNT, 0);
        dnsSum = XMLUtils.extractInt(xml, DNS_SUM, 0);
        connectCount = XMLUtils.extractInt(xml, CONNECT_COUNT, 0);
        connectSum = XMLUtils.extractLong(xml, CONNECT_SUM, 0);
        sslCount = XMLUtils.extractInt(xml, SSL_COUNT, 0);
        sslSum = XMLUtils.extractLong(xml, SSL_SUM, 0);
        firstByteCount = XMLUtils.extractInt(xml, FIRST_BYTE_COUNT, 0);
        firstByteSum = XMLUtils.extractLong(xml, FIRST_BYTE_SUM, 0);
        contentCount = XMLUtils.extractInt(xml, CONTENT_COUNT, 0);
        contentSum = XMLUtils.extractLong(xml, CONTENT_SUM, 0);
        //content match
        contentMatchCode = XMLUtils.extractInt(xml, CONTENT_MATCH_STATUS, 0);
        // The match text is read only for a nonzero code, so a zero code leaves contentMatchString
        // null and toXML writes no match attributes.
        if (contentMatchCode != 0) {
            contentMatchString = XMLUtils.extractString(xml, CONTENT_MATCH_TEXT, "");
        }
        //hosts and connections
        if (uniqueHosts == null) {
            uniqueHosts = new HashSet<HostData>(XMLUtils.extractInt(xml, NUM_HOSTS, 0));
        }
        if (uniqueConnections == null) {
            uniqueConnections = new HashSet<HttpConnectionData>(XMLUtils.extractInt(xml, NUM_CONNECTIONS, 0));
        }
        doPageSummary = XMLUtils.extractBoolean(xml, PAGE_SUMMARY_MODE, false);
        // Now reconstruct each object
        // Get the connection cache so that you know which objects to 
        // associate with which connections
        HashMap<Integer, HttpConnectionData> connections = parent.getConnectionHash();
        // Debug statement to print the cache
        if (HttpEngine.DEBUG) {
            logger.info("connectionCache:\n" + connections);
        }
        // Update each object
        for (Iterator it = xml.getChildren("ObjectSummary").iterator(); it.hasNext();) {
            RequestData rd = new RequestData();
            rd.populate((Element) it.next());
            // Figure out which connection goes with which request
            if (HttpEngine.DEBUG) {
                logger.info("Looking up conn " + rd.getConnID());
            }
            HttpConnectionData connd = connections.get(rd.getConnID());
            // An unknown connection id gets a new connection and host that carry only the ids from
            // the object.
            if (connd == null) {
                connd = new HttpConnectionData();
                connd.setID(rd.getConnID());
                HostData hd = new HostData();
                hd.setID(rd.getHostID());
                connd.setHostData(hd);
                uniqueHosts.add(hd);
            } else {
                uniqueHosts.add(connd.getHostData());
            }
            uniqueConnections.add(connd);
            if (HttpEngine.DEBUG) {
                logger.info("Obj " + rd.getObjectID() + " matches conn " + connd);
            }
            if (HttpEngine.DEBUG) {
                logger.info("Obj " + rd.getObjectID() + " matches host " + connd.getHostData());
            }
            rd.setHttpConnectionData(connd);
            requestDatas.add(rd);
        }
        // stub information
        stub = xml.getAttribute(STUB) == null ? false : "1".equals(xml.getAttribute(STUB).getValue()) || Boolean.valueOf(xml.getAttribute(STUB).getValue()).booleanValue();
        //used cache info
        usedCache = xml.getAttribute(USED_CACHE) == null ? false : Boolean.valueOf(xml.getAttribute(USED_CACHE).getValue()).booleanValue();
        numCachedObjects = XMLUtils.extractInt(xml, CACHED_OBJECTS, 0);
        // The XML is rebuilt from the parsed state, so a parsed stub yields stub-only output.
        output = generateXML();
    }

    /**
     *  Generate an XML representation of this object.
     *
     * @return    The XML Element
     */
    public Element generateXML() {
        Element root = new Element(ROOT_TAG);
        // A stub element carries only the stub attribute. toXML still adds the status flags.
        if (stub) {
            root.setAttribute(STUB, "1");
            return root;
        }
        root.setAttribute(RESPONSE_TIME, Long.toString(responseTime));
        root.setAttribute(NUM_HOSTS, Integer.toString(getNumHosts()));
        root.setAttribute(NUM_CONNECTIONS, Integer.toString(getNumConns()));
        root.setAttribute(NUM_OBJECTS, Integer.toString(getNumObjects()));
        root.setAttribute(RC200OBJS, Integer.toString(rcc.getNum200()));
        root.setAttribute(RC300OBJS, Integer.toString(rcc.getNum300()));
        root.setAttribute(RC400OBJS, Integer.toString(rcc.getNum400()));
        root.setAttribute(RC500OBJS, Integer.toString(rcc.getNum500()));
        root.setAttribute(RC_NET_ERR_OBJS, Integer.toString(rcc.getNumNet()));
        root.setAttribute(INTERNAL_ERR_OBJS, Integer.toString(rcc.getNumInternal()));
        // The byte count is capped at Integer.MAX_VALUE (2147483647) in the XML.
        root.setAttribute(NUM_BYTES, Long.toString(Math.min(numBytes, Integer.MAX_VALUE)));
        // metrics
        root.setAttribute(DNS_COUNT, Integer.toString(dnsCount));
        root.setAttribute(DNS_SUM, Long.toString(dnsSum));
        root.setAttribute(CONNECT_COUNT, Integer.toString(connectCount));
        root.setAttribute(CONNECT_SUM, Long.toString(connectSum));
        root.setAttribute(SSL_COUNT, Integer.toString(sslCount));
        root.setAttribute(SSL_SUM, Long.toString(sslSum));
        root.setAttribute(FIRST_BYTE_COUNT, Integer.toString(firstByteCount));
        root.setAttribute(FIRST_BYTE_SUM, Long.toString(firstByteSum));
        root.setAttribute(CONTENT_COUNT, Integer.toString(contentCount));
        root.setAttribute(CONTENT_SUM, Long.toString(contentSum));
        // The default of -1 and 0 are left out. populate reads an absent value as 0.
        if (processingTime > 0) root.setAttribute(PROCESSING_TIME, Long.toString(processingTime));
        XMLUtils.addIntAttribute(root, PAGE_ID, pageID);
        XMLUtils.addBooleanAttribute(root, PAGE_SUMMARY_MODE, doPageSummary);
        // The cache attributes are written only when the cache was used. populate reads both as
        // absent, false and 0 otherwise.
        if (usedCache == true) {
            XMLUtils.addBooleanAttribute(root, USED_CACHE, true);
            XMLUtils.addIntAttribute(root, CACHED_OBJECTS, numCachedObjects);
        }
        if (doPageSummary) {
            // in page summary mode, include leading redirects up to the first other object
            for (RequestData rd : requestDatas) {
                root.addContent(rd.toXML());
                // The break comes after the add, so the first non-redirect object is included.
                // Example: types 3, 3, 2, 2 write the first three.
                if (rd.getResponseCodeType() != 3) break;
            }
        } else {
            for (RequestData rd : requestDatas) {
                root.addContent(rd.toXML());
            }
        }
        return root;
    }

    /**
     * Get all capture data this page summary contains.
     *
     * @return The list of content captures
     */
    public LinkedList<CaptureData> getContentCaptures() {
        return contentCaptures;
    }

    /**
     * Convert this PageSummary into XML.
     * @return The XML
     */
    public Element toXML() {
        // summarize, makeStub or populate must have run to build output.
        assert (output != null);
        // Only one reason is written as 1, in the order hard deadline, soft deadline, byte limit,
        // user script. Content match and captures are written only when none of them is set.
        if (hardDeadlineExceeded) {
            output.setAttribute(HARD_DEADLINE_STATUS, "1");
            output.setAttribute(BYTE_LIMIT_EXCEEDED, "0");
            output.setAttribute(USER_SCRIPT_STATUS, "0");
            output.setAttribute(SOFT_DEADLINE_STATUS, "0");
        } else if (softDeadlineExceeded) {
            output.setAttribute(HARD_DEADLINE_STATUS, "0");
            output.setAttribute(USER_SCRIPT_STATUS, "0");
            output.setAttribute(BYTE_LIMIT_EXCEEDED, "0");
            output.setAttribute(SOFT_DEADLINE_STATUS, "1");
        } else if (byteLimitExceeded) {
            output.setAttribute(HARD_DEADLINE_STATUS, "0");
            output.setAttribute(USER_SCRIPT_STATUS, "0");
            output.setAttribute(BYTE_LIMIT_EXCEEDED, "1");
            output.setAttribute(SOFT_DEADLINE_STATUS, "0");
        } else if (userScriptFailed) {
            output.setAttribute(HARD_DEADLINE_STATUS, "0");
            output.setAttribute(USER_SCRIPT_STATUS, "1");
            output.setAttribute(BYTE_LIMIT_EXCEEDED, "0");
            output.setAttribute(SOFT_DEADLINE_STATUS, "0");
        } else {
            output.setAttribute(HARD_DEADLINE_STATUS, "0");
            output.setAttribute(USER_SCRIPT_STATUS, "0");
            output.setAttribute(BYTE_LIMIT_EXCEEDED, "0");
            output.setAttribute(SOFT_DEADLINE_STATUS, "0");
            if (contentMatchString != null) {
                output.setAttribute(CONTENT_MATCH_TEXT, contentMatchString);
                XMLUtils.addIntAttribute(output, CONTENT_MATCH_STATUS, contentMatchCode);
            }
            // Captures are added to the kept element each time this branch runs.
            for (CaptureData cd : contentCaptures) {
                output.addContent(cd.toXML());
            }
        }
        return output;
    }

    /**
     * Do the replies in this pagesummary contain errors
     * @return true if any reply had an error, else false
     */
    public boolean hasErrors() {
        // This reads the "totalErrors" entry kept by ResponseCodeCount.
        return rcc.get("totalErrors").intValue() > 0;
    }
}
