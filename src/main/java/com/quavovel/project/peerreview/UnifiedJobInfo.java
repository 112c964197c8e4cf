/*
 * Holds one job's identifiers, timing, bandwidth figures, POD type and lists of URL ids, and
 * converts them to and from a JDOM element. toXML writes the scalar fields as attributes on a
 * single root element, then appends each BandwidthURL's own element and, only when non-empty,
 * wrapper elements holding the invalid and used URL ids. populate reads the same attributes back,
 * filling in defaults, then appends parsed children onto the lists the instance already holds
 * rather than replacing them, so populating one instance twice accumulates entries. toString
 * renders the XML form.
 */
package com.quavovel.project.peerreview;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.bandwidth.BandwidthURL;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.XMLUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Element;

//
// This class contains the job info included in job responses,
// with conversion to and from its xml form.
//
public class UnifiedJobInfo
{
    /**
     * Shared by the nested PodType enum as well, which logs a warning here whenever a lookup falls
     * back to HTTP.
     */
    static Logger logger = Logger.getLogger(UnifiedJobInfo.class.getName());
    // These are the xml tag and attribute names
    public static final String ROOT_TAG = "UnifiedJobInfo";
    private static final String JOBID_TAG = "JobID";
    private static final String POPID_TAG = "PopID";
    private static final String MONITOR_ID_TAG = "monitor_id";
    private static final String USE_BROWSER_TAG = "browser_id";
    private static final String STARTTIME_TAG = "StartTime";
    private static final String ENDTIME_TAG = "EndTime";
    private static final String PRETESTBANDWIDTH_TAG = "PreTestBandwidth";
    private static final String POSTTESTBANDWIDTH_TAG = "PostTestBandwidth";
    private static final String ACTUALTESTBANDWIDTH_TAG = "ActualTestBandwidth";
    private static final String USED_URLS_TAG = "UsedUrls";
    private static final String USED_URL_TAG = "UsedUrl";
    private static final String BAD_URLS_TAG = "InvalidUrls";
    private static final String BAD_URL_TAG = "InvalidUrl";
    /**
     * The podID field travels under this attribute name, not under a name derived from the field.
     */
    private static final String PODID_TAG = "PODToken";
    private static final String POD_TYPE_TAG = "PODType";

    // default browser agent code
    private static final int USE_UTA = 0;
    /**
     * Written as the browser_id attribute and restored from it, with 0 when the attribute is
     * absent.
     */
    private int browserAgent = USE_UTA;

    public int getBrowserAgent()
    {
        return browserAgent;
    }

    public void setBrowserAgent(int browserAgent)
    {
        this.browserAgent = browserAgent;
    }

    /**
     * Each constant carries an integer id; both lookups fall back to HTTP with a warning instead
     * of throwing, so a bad value is never rejected.
     */
    public enum PodType
    {
        HTTP(0), TRACEROUTE(1), DIG(2), PING(3), NSLOOKUP(4);

        public int id;

        PodType(int id)
        {
            this.id = id;
        }

        /**
         * Linear scan over the constants: fromId(3) returns PING, while fromId(7) matches nothing,
         * logs a warning and returns HTTP.
         */
        public static PodType fromId(int id)
        {
            for (PodType podType : values())
            {
                if (podType.id == id)
                    return podType;
            }
            logger.warn("Cannot recognize this podType id whose value is "
                    + id + ", 'HTTP' type will be returned by default.");
            return HTTP;
        }

        /**
         * Matching ignores case, so "dig" gives DIG; a null name matches nothing because
         * equalsIgnoreCase(null) is false, and HTTP is returned.
         */
        public static PodType fromName(String name)
        {
            for (PodType podType : values())
            {
                if (podType.name().equalsIgnoreCase(name))
                {
                    return podType;
                }
            }
            logger.warn("Cannot recognize this podType name whose value is "
                    + name + ", 'HTTP' type will be returned by default.");
            return HTTP;
        }
    }

    /**
     * Serialized by constant name rather than by id, and parsed back through fromName.
     */
    private PodType podType = PodType.HTTP;

    public PodType getPodType()
    {
        return podType;
    }

    public void setPodType(PodType podType)
    {
        this.podType = podType;
    }

    // Instance variables
    private long jobID = -1;

    public long getJobID()
    {
        return jobID;
    }

    public void setJobID(long jobID)
    {
        this.jobID = jobID;
    }

    /**
     * Like jobID, -1 is both the initial value and the fallback populate passes when the attribute
     * is missing.
     */
    private long popID = -1;

    public long getPopID()
    {
        return popID;
    }

    public void setPopID(long popID)
    {
        this.popID = popID;
    }

    private long monitorID = -1;

    public long getMonitorID()
    {
        return monitorID;
    }

    public void setMonitorID(long m_id)
    {
        this.monitorID = m_id;
    }

    private long podID = -1;

    public long getPodID()
    {
        return podID;
    }

    public void setPodID(long podID)
    {
        this.podID = podID;
    }

    // These are start/end in info
    private Date startTime = new java.util.Date();

    public Date getStartTime()
    {
        return startTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    /**
     * Both times start as the construction instant, so a fresh instance reports a work time of
     * about zero.
     */
    private Date endTime = new java.util.Date();

    public Date getEndTime()
    {
        return endTime;
    }

    public void setEndTime(Date endTime)
    {
        // Logs on every call, including the calls made with null.
        logger.debug("Setting endTime to " + endTime);
        this.endTime = endTime;
    }

    // Bandwidth measurements
    private long preTestBandwidth = -1;

    public long getPreTestBandwidth()
    {
        return preTestBandwidth;
    }

    public void setPreTestBandwidth(long pretestBandwidth)
    {
        this.preTestBandwidth = pretestBandwidth;
    }

    private long postTestBandwidth = -1;

    public long getPostTestBandwidth()
    {
        return postTestBandwidth;
    }

    public void setPostTestBandwidth(long postTestBandwidth)
    {
        this.postTestBandwidth = postTestBandwidth;
    }

    private long actualTestBandwidth = -1;

    public long getActualTestBandwidth()
    {
        return actualTestBandwidth;
    }

    public void setActualTestBandwidth(long actualTestBandwidth)
    {
        this.actualTestBandwidth = actualTestBandwidth;
    }

    /**
     * The getters for this and the two id lists return the live collections, so a caller that
     * modifies them changes what toXML later writes.
     */
    private LinkedList<BandwidthURL> bandwidthURLs = new LinkedList<BandwidthURL>();

    public LinkedList<BandwidthURL> getBandwidthURLs()
    {
        return bandwidthURLs;
    }

    public void setBandwidthURLs(LinkedList<BandwidthURL> bandwidthURLs)
    {
        this.bandwidthURLs = bandwidthURLs;
    }

    private Vector<Long> invalidURLs = new Vector<Long>();

    public Vector<Long> getInvalidURLs()
    {
        return invalidURLs;
    }

    public void setInvalidURLs(Vector<Long> invalidURLs)
    {
        this.invalidURLs = invalidURLs;
    }

    private Vector<Long> usedURLs = new Vector<Long>();

    public Vector<Long> getUsedURLs()
    {
        return usedURLs;
    }

    public void setUsedURLs(Vector<Long> usedURLs)
    {
        this.usedURLs = usedURLs;
    }

    /**
     * Difference of the epoch milliseconds, clamped to zero: start 1000 and end 3500 give 2500,
     * while an end at or before the start gives 0.
     */
    public long getWorkTime_ms()
    {
        return endTime.getTime() > startTime.getTime() ? endTime.getTime()
                - startTime.getTime() : 0;
    }

    /**
     * Same difference in whole seconds, truncated by integer division: 2500 ms gives 2 and 999 ms
     * gives 0.
     */
    public long getWorkTime()
    {
        return endTime.getTime() > startTime.getTime() ? (endTime.getTime()
                - startTime.getTime()) / 1000 : 0;
    }

    // Convert to/from an xml
    public org.jdom.Element toXML()
    {
        // Scalar fields become attributes of this one element; only the URL data becomes child
        // elements.
        org.jdom.Element xml = new org.jdom.Element(ROOT_TAG);
        xml.setAttribute(JOBID_TAG, Long.toString(jobID));
        xml.setAttribute(POPID_TAG, Long.toString(popID));
        xml.setAttribute(PODID_TAG, Long.toString(podID));
        xml.setAttribute(MONITOR_ID_TAG, Long.toString(monitorID));
        xml.setAttribute(USE_BROWSER_TAG, Integer.toString(browserAgent));
        // write-out the time offset (in ms) from calendar time (Jan 1, 1970)
        // so that you don't have to do timezone-conversions
        xml.setAttribute(STARTTIME_TAG, Long.toString(startTime.getTime()));
        // Times are written as raw epoch milliseconds, which populate turns back into Dates.
        xml.setAttribute(ENDTIME_TAG, Long.toString(endTime.getTime()));
        xml.setAttribute(PRETESTBANDWIDTH_TAG, Long
                .toString(preTestBandwidth));
        xml.setAttribute(POSTTESTBANDWIDTH_TAG, Long
                .toString(postTestBandwidth));
        xml.setAttribute(ACTUALTESTBANDWIDTH_TAG, Long
                .toString(actualTestBandwidth));
        // Stored by constant name, for example "TRACEROUTE", so renaming a constant breaks parsing
        // of older XML, which then falls back to HTTP.
        xml.setAttribute(POD_TYPE_TAG, podType.name());

        // Write the bandwidth URLs
        Iterator it = bandwidthURLs.iterator();
        // Each BandwidthURL element is appended directly under the root, with no wrapper around
        // them.
        while (it.hasNext())
        {
            BandwidthURL item = (BandwidthURL) it.next();
            xml.addContent(item.toXML());
        }
        // Write the invalid URL IDs
        if (invalidURLs.size() > 0)
        {
            // Each id becomes one child whose text is its decimal value, so 42 is written as an
            // InvalidUrl element holding "42".
            org.jdom.Element bad = new org.jdom.Element(BAD_URLS_TAG);
            it = invalidURLs.iterator();
            while (it.hasNext())
            {
                Long singleID = (Long) it.next();
                bad.addContent(new org.jdom.Element(BAD_URL_TAG)
                        .addContent(singleID.toString()));
            }
            xml.addContent(bad);
        }
        // Write the used URL IDs
        if (usedURLs.size() > 0)
        {
            // Built the same way as the invalid-id wrapper, under the used-URL tag names.
            org.jdom.Element bad = new org.jdom.Element(USED_URLS_TAG);
            it = usedURLs.iterator();
            while (it.hasNext())
            {
                Long singleID = (Long) it.next();
                bad.addContent(new org.jdom.Element(USED_URL_TAG)
                        .addContent(singleID.toString()));
            }
            xml.addContent(bad);
        }
        // Return the xml
        return xml;
    }

    // Convert to/from an xml
    public void populate(org.jdom.Element xml) throws XMLParseException
    {
        try
        {
            // Missing numeric attributes fall back to the same -1 or 0 values the fields start
            // with.
            jobID = XMLUtils.extractLong(xml, JOBID_TAG, -1);
            popID = XMLUtils.extractLong(xml, POPID_TAG, -1);
            podID = XMLUtils.extractLong(xml, PODID_TAG, -1);
            monitorID = XMLUtils.extractLong(xml, MONITOR_ID_TAG, -1);
            browserAgent = XMLUtils.extractInt(xml, USE_BROWSER_TAG, USE_UTA);
            // A missing start or end time defaults to the moment of parsing, not to the value the
            // field held before.
            startTime = new Date(XMLUtils.extractLong(xml, STARTTIME_TAG, new Date().getTime()));
            endTime = new Date(XMLUtils.extractLong(xml, ENDTIME_TAG, new Date().getTime()));
            preTestBandwidth = XMLUtils.extractLong(xml, PRETESTBANDWIDTH_TAG, -1);
            postTestBandwidth = XMLUtils.extractLong(xml, POSTTESTBANDWIDTH_TAG, -1);
            actualTestBandwidth = XMLUtils.extractLong(xml, ACTUALTESTBANDWIDTH_TAG, -1);
            String type = XMLUtils.extractString(xml, POD_TYPE_TAG);
            // A POD type name that is absent or unrecognized yields HTTP, with a warning.
            podType = PodType.fromName(type);

            // Grab the bandwidth URLs
            List l = xml.getChildren("BandwidthURL");
            // Only children named literally "BandwidthURL" are read, so BandwidthURL.toXML must
            // produce that element name for a round trip to keep these entries.
            if (l != null)
            {
                Iterator it = l.iterator();
                while (it.hasNext())
                {
                    BandwidthURL btu = new BandwidthURL();
                    // Each child fills a new BandwidthURL, which is then appended to the existing
                    // list.
                    btu.populate((Element) it.next());
                    bandwidthURLs.add(btu);
                }
            }

            // Grab the invalid URL IDs
            Element bad = xml.getChild(BAD_URLS_TAG);
            if (bad != null)
            {
                // Every child of the wrapper is read whatever its name, so the InvalidUrl tag
                // itself is never checked.
                l = bad.getChildren();
                if (l != null)
                {
                    Iterator it = l.iterator();
                    while (it.hasNext())
                    {
                        String singleID = ((Element) it.next()).getText();
                        // Non-numeric text makes new Long throw NumberFormatException, which
                        // leaves populate as is, because only NullPointerException is caught
                        // below.
                        invalidURLs.add(new Long(singleID));
                    }
                }
            }

            // Grab the used URL IDs
            bad = xml.getChild(USED_URLS_TAG);
            if (bad != null)
            {
                l = bad.getChildren();
                if (l != null)
                {
                    Iterator it = l.iterator();
                    while (it.hasNext())
                    {
                        String singleID = ((Element) it.next()).getText();
                        // Ids are appended in document order, after any ids the list already held.
                        usedURLs.add(new Long(singleID));
                    }
                }
            }
        }
        catch (NullPointerException npe)
        {
            // Fields assigned before the failure keep their new values; the exception is rethrown
            // without its cause, so its stack trace appears only in this debug log.
            logger.debug("Null pointer in UnifiedJobInfo.populate!", npe);
            throw new XMLParseException("Null pointer!");
        }
    }

    @Override
    public String toString()
    {
        // Rebuilds the whole XML element on every call.
        return Utils.toString(toXML());
    }

}
