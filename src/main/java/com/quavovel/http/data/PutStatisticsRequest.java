/*
 * Builds a JDOM statistics element that summarizes per-host and per-page test results, either from
 * in-memory lists passed to the constructor or by parsing a previously produced element in
 * populate. Both paths fill the host tables and the connection cache first and then call
 * generateXML, which computes every total and caches the finished element in output. The getters
 * return the totals computed there, and the visual and browser-type setters write attributes
 * straight onto that cached element. As a result, the constructor with arguments or populate must
 * run before toXML, the setters or most getters.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.Request;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.HttpEngine;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PutStatisticsRequest extends Request {

    public static final Logger logger = Logger.getLogger(PutStatisticsRequest.class);

    public static final String ROOT_TAG = "PutStatisticsRequest";
    public static final String RESPONSE_TIME = "responseTime";
    public static final String NUM_PAGE = "numPages";
    public static final String NUM_PAGES_SUCCESS = "numPagesSuccess";
    public static final String NUM_PAGES_FAIL = "numPagesFailed";
    public static final String NUM_HOSTS = "numHosts";
    public static final String NUM_CONNS = "numConns";
    public static final String BROWSER_TYPE = "browserType";
    public static final String NUM_OBJ_TESTED = "numObjects";
    public static final String NUM_OBJ_SUCCESS = "numObjectsSuccess";
    public static final String NUM_OBJ_FAILED="numObjectsFailed";
    public static final String NUM_BYTES = "numBytes";
    public static final String DO_PAGE_SUMMARY = "doPageSummary";
    public static final String VISUAL_LOCATION = "visualLocation";
    public static final String VISUAL_BLOB = "visualBlob";

    protected long responseTime;
    protected List<PageSummary> pageSummaries;
    protected Hashtable<String, HostData> hostData;
    protected List<HostData> failedHosts;
    /**
     * Ordered set of every connection from every host; because it is a TreeSet, connections that
     * compare as equal are kept only once.
     */
    protected TreeSet<HttpConnectionData> connectionCache;
    protected long totalBytes = 0;
    protected Element output;

    /**
     * These totals are written only by generateXML; populate resets them first so a second
     * generation does not add onto old values.
     */
    protected int totalConns = 0;
    protected int totalHosts = 0;
    protected int totalObjs = 0;
    protected int totalObjErrors = 0;
    protected int totalObjSuccess = 0;

    protected String browserType = "";

    protected int totalPagesTested = 0;
    protected int totalPagesSuccess = 0;
    protected int totalPagesFail = 0;

    /**
     * These flags are set only from the first failing page, because generateXML stops at that
     * page.
     */
    protected boolean hardDeadline = false;
    protected boolean softDeadline = false;
    protected boolean blExceed = false;
    protected boolean usFail = false;
    protected boolean doPageSummary = false;

    /**
     * The connection cache is filled before generateXML so it is complete when the constructor
     * returns; failedHosts and hostData must be non-null because getHostData reads both.
     */
    public PutStatisticsRequest(List<PageSummary> pageSummaries, Hashtable<String, HostData> hostData, List<HostData> failedHosts, boolean doPageSummary) {
        this.doPageSummary = doPageSummary;
        this.pageSummaries = pageSummaries;
        this.hostData = hostData;
        this.failedHosts = failedHosts;

        connectionCache = new TreeSet<HttpConnectionData>();
        for (HostData hd : getHostData()) {
            for (HttpConnectionData cd : hd.getConnections()) {
                connectionCache.add(cd);
            }
        }

        output = generateXML();
    }

    /**
     * Leaves every collection null, so populate has to be called before the instance is used.
     */
    public PutStatisticsRequest() {
    }

    private Element generateXML() {
        Element rvalue = new Element(ROOT_TAG);
        // Host and connection counts are always computed, but host XML is added only when no page
        // summary is requested.
        for (HostData hd : getHostData()) {
            totalHosts++;
            totalConns += hd.getConnections().size();
            if (!doPageSummary)
                rvalue.addContent(hd.toXML());
        }

        // Stubs are counted only up to the first failing page, since the loop breaks there.
        int numStubs = 0;
        for (PageSummary ps : pageSummaries) {
            rvalue.addContent(ps.toXML());
            if (ps.isStub())
                ++numStubs;

            // A page with no successful objects counts as failed unless it was served from cache.
            if (ps.getUserScriptFailed() || ps.getSoftDeadlineExceeded() || ps.getHardDeadlineExceeded() || ps.getByteLimitExceeded() || ps.getContentMatchFailed() || ps.getAssertionFailed() || (ps.getNumSuccesses() == 0 && !ps.usedCache())) {
                // Stop counting at the first failed page
                totalPagesFail++;
                if (ps.getUserScriptFailed()) {
                    usFail = true;
                }
                if (ps.getByteLimitExceeded()) {
                    blExceed = true;
                }
                if (ps.getHardDeadlineExceeded()) {
                    hardDeadline = true;
                }
                if (ps.getSoftDeadlineExceeded()) {
                    softDeadline = true;
                }
                break;
            }
            // Example: with four pages where the third fails, pages one and two add their times,
            // objects and bytes, success is 2 and fail is 1. The fourth page is neither counted
            // nor added to the XML.
            totalPagesSuccess++;

            this.responseTime += ps.getResponseTime();
            totalObjs += ps.getNumObjects();
            totalObjErrors += ps.getNumErrors();
            totalBytes += ps.getNumBytes();
        }

        totalObjSuccess = totalObjs - totalObjErrors;
        // This is the full list size, including pages after the first failure that were never
        // counted.
        totalPagesTested = pageSummaries.size();

        rvalue.setAttribute(BROWSER_TYPE, browserType);
        rvalue.setAttribute(RESPONSE_TIME, Long.toString(responseTime));
        // Stubs are left out of the reported page count; for example, 4 pages with 1 stub gives
        // numPages 3.
        rvalue.setAttribute(NUM_PAGE, Integer.toString(pageSummaries.size() - numStubs));
        rvalue.setAttribute(NUM_PAGES_SUCCESS, Integer.toString(totalPagesSuccess - numStubs));
        rvalue.setAttribute(NUM_PAGES_FAIL, Integer.toString(totalPagesFail));
        rvalue.setAttribute(NUM_HOSTS, Integer.toString(totalHosts));
        rvalue.setAttribute(NUM_CONNS, Integer.toString(totalConns));
        rvalue.setAttribute(NUM_OBJ_TESTED, Integer.toString(totalObjs));
        rvalue.setAttribute(NUM_OBJ_FAILED, Integer.toString(totalObjErrors));
        rvalue.setAttribute(NUM_OBJ_SUCCESS, Integer.toString(totalObjSuccess));
        rvalue.setAttribute(NUM_BYTES, Long.toString(totalBytes));
        // The boxing cast only lets toString produce "true" or "false".
        rvalue.setAttribute(DO_PAGE_SUMMARY, ((Boolean) doPageSummary).toString());

        return rvalue;

    }

    @GomezPublicApi
    public Element toXML() {
        return output;
    }

    public void populate(Element xml) throws XMLParseException {
        this.browserType = xml.getAttributeValue(BROWSER_TYPE);
        this.responseTime = 0;
        totalPagesSuccess = 0;
        totalPagesFail = 0;

        totalHosts = 0;
        totalConns = 0;
        totalObjs = 0;
        totalObjErrors = 0;
        totalObjSuccess = 0;

        totalBytes = 0;

        // Boolean.parseBoolean returns false for a missing attribute, so an absent flag means host
        // XML is written.
        this.doPageSummary = Boolean.parseBoolean(xml.getAttributeValue(DO_PAGE_SUMMARY));

        hostData = new Hashtable<String, HostData>();
        failedHosts = new LinkedList<HostData>();
        connectionCache = new TreeSet<HttpConnectionData>();

        // Hosts are keyed by host name, so a later host with the same name replaces an earlier
        // one, and a Hashtable throws on a null name.
        for (Iterator it = xml.getChildren("Host").iterator(); it.hasNext();) {
            Element hostxml = (Element) it.next();
            HostData hd = new HostData();
            hd.populate(hostxml);
            if (hd.getIP() != null && hd.equals("0.0.0.0")) {
                failedHosts.add(hd);
            } else {
                hostData.put(hd.getHostName(), hd);
            }
            for (HttpConnectionData cd : hd.getConnections()) {
                if (HttpEngine.DEBUG) {
                    logger.info("Caching HttpConnectionData " + cd.getID());
                }
                connectionCache.add(cd);
            }
        }

        for (Iterator it = xml.getChildren("PageSummary").iterator(); it.hasNext();) {
            Element psxml = (Element) it.next();
            PageSummary ps = new PageSummary();
            // The parent link is set before populate runs, so it is already in place while the
            // summary parses.
            ps.parent = this;
            ps.populate(psxml);
            // The list is created only when absent; on an instance that already has summaries,
            // parsed pages are appended to them.
            if (pageSummaries == null) {
                pageSummaries = new LinkedList<PageSummary>();
            }
            pageSummaries.add(ps);
        }
        // The totals are recomputed from the parsed hosts and pages rather than read from the
        // element's attributes; only browser type and doPageSummary are taken from the input.
        output = generateXML();
    }

    public String getBrowserType() {
        return browserType;
    }

    public void setBrowserType(String _browserType) {
        browserType = _browserType;
        // Keeps the cached element consistent with the field once it exists; before that, only the
        // field changes.
        if (output != null) output.setAttribute(BROWSER_TYPE, browserType);
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public int getTotalConns() {
        return totalConns;
    }

    public int getTotalHosts() {
        return totalHosts;
    }

    public int getTotalObjs() {
        return totalObjs;
    }

    public int getTotalObjErrors() {
        return totalObjErrors;
    }

    public int getTotalObjSuccess() {
        return totalObjSuccess;
    }

    public int getTotalPagesTested() {
        return totalPagesTested;
    }

    public int getTotalPageErrors() {
        return totalPagesFail;
    }

    public int getTotalPageSuccess() {
        return totalPagesSuccess;
    }

    public boolean getHardDeadlineExceeded() {
        return hardDeadline;
    }

    public boolean getSoftDeadlineExceeded() {
        return softDeadline;
    }

    public boolean getByteLimitExceeded() {
        return blExceed;
    }

    public boolean getUSFail() {
        return usFail;
    }

    public List<PageSummary> getPageSummaries() {
        return pageSummaries;
    }

    /**
     * A new set is built on every call, so callers can change it without touching the stored
     * tables.
     */
    public TreeSet<HostData> getHostData() {
        TreeSet<HostData> allHosts = new TreeSet<HostData>();
        allHosts.addAll(failedHosts);
        allHosts.addAll(hostData.values());
        return allHosts;
    }

    public HashMap<Integer,HttpConnectionData> getConnectionHash() {
        HashMap<Integer,HttpConnectionData> rvalue = new HashMap<Integer,HttpConnectionData>();
        for (HttpConnectionData cd : getConnectionCache()) {
            Integer id = cd.getID();
            // The assertion runs only when assertions are enabled; otherwise a later connection
            // with the same ID replaces the earlier one.
            assert (!rvalue.containsKey(id));
            rvalue.put(id,cd);
        }
        return rvalue;
    }

    public TreeSet<HttpConnectionData> getConnectionCache() {
        return connectionCache;
    }

    /**
     * Writes directly onto the cached element, so output must already have been generated.
     */
    public void setVisualLocation(String path) {
        output.setAttribute(VISUAL_LOCATION, path);
    }

    public boolean hasVisualLocation() {
        return (output.getAttribute(VISUAL_LOCATION) != null);
    }

    public void setVisualBlob(String blob) {
        output.setAttribute(VISUAL_BLOB, blob);
    }

    public double getMaxBitsPerSecond() {
        double bps = -1L;
        // The starting value is the overall rate, total bits over total response time. Example:
        // 1000 bytes over 100 gives 80.
        bps = getTotalBytes() * 8.0 / (double) getResponseTime();
        for (PageSummary ps : getPageSummaries()) {
            Iterator<RequestData> objects = ps.getObjects();
            while (objects.hasNext()) {
                RequestData obj = objects.next();
                // Objects with no content time are skipped to avoid dividing by zero. Example: 500
                // bytes in 20 gives 200, which beats 80 and becomes the result.
                if (obj.getContentTime() > 0)
                    bps = Math.max(bps, obj.getContentSize() * 8.0 / (double) obj.getContentTime());
            }
        }
        return bps;
    }
}
