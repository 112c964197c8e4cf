/*
 * Represents a transaction, an ordered list of PageRequest objects with shared configuration,
 * headers, deadlines, byte limit and cache type. populate reads attributes from an XML element. It
 * then loads each Configuration child into the ConfigurationManager and derives the limits from
 * the merged settings. Only after that does it build the page requests. toXML writes the same data
 * back. The byte-limit and deadline setters also write their value into the settings, so a later
 * toXML and populate round trip keeps it.
 */
package com.quavovel.http;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.conf.Capabilities;
import com.quavovel.http.conf.Configuration;
import com.quavovel.http.conf.ConfigurationManager;
import com.quavovel.http.conf.Settings;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.proxy.ProxyManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class Transaction implements ITransportable
{
    private static final Logger logger =  Logger.getLogger(Transaction.class);

    public static final String ROOT_TAG = "Transaction";

    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String DO_OBJ_DOWNLOADS = "doObjectDownloads";
    public static final String DO_PAGE_SUMMARY = "doPageSummary";

    /**
     * Expressed in kilobytes: 10 * 1024 = 10240 KB, so the default byteLimit is 10240 * 1024 =
     * 10,485,760 bytes.
     */
    public static final int DEFAULT_KBYTE_LIMIT = 10 * 1024;

    protected boolean doObjectDownloads = true;
    protected boolean doPageSummary = false;
    protected String name = null;
    protected String id = null;

    /**
     * Both deadlines stay -1 until populate reads them (defaults 720 and 600) or a setter assigns
     * them.
     */
    protected int hardDeadlineIncrement = -1;
    protected int softDeadline = -1;

    protected long byteLimit = DEFAULT_KBYTE_LIMIT * 1024L;
    protected int cacheType;

    protected List<PageRequest> requests = new ArrayList<PageRequest>();
    protected ConfigurationManager confManager = new ConfigurationManager();
    protected Headers headers = new Headers();

    public Transaction() {
    }

    public Transaction(PageRequest req)
    {
        requests.add(req);
    }

    /**
     * The caller's list is stored by reference, so addRequest and populate also append to it.
     */
    public Transaction(ArrayList<PageRequest> requests)
    {
        this.requests = requests;
    }

    /**
     * Nothing is cleared first, so populating twice appends configurations and page requests a
     * second time.
     */
    public void populate(Element xml) throws XMLParseException
    {
        Element configEl;

        logger.trace("Populating transaction from XML representation");

        doObjectDownloads = XMLUtils.extractBoolean(xml, DO_OBJ_DOWNLOADS, true);
        doPageSummary = XMLUtils.extractBoolean(xml, DO_PAGE_SUMMARY, false);
        name = XMLUtils.extractString(xml, NAME, null);
        id = XMLUtils.extractString(xml, ID, null);

        List configList = xml.getChildren("Configuration");
        Iterator it = configList.iterator();
        while (it.hasNext()) {
            configEl = (Element) it.next();
            if (configEl != null) {
                Configuration c = new Configuration();
                c.populate(configEl);
                confManager.addConfiguration(c);
                // A header-namespace configuration is kept in the ConfigurationManager and also
                // parsed into the transaction's Headers.
                if (Headers.isHeaderNamespace(c)) {
                    headers.parse(c);
                }
            }
        }

        // Read only after every Configuration child has been added, so a deadline from any of them
        // applies.
        hardDeadlineIncrement = confManager.getSettings().getIntSetting(
                        "http://www.gomez.com/settings/hard_deadline",
                        720);
        softDeadline = confManager.getSettings().getIntSetting(
                        "http://www.gomez.com/settings/soft_deadline",
                        600);

        // Either child element alone adds the verbose-playback capability as an entry with an
        // empty value.
        if ((xml.getChild("VisualPlaybackManager") != null) ||
            (xml.getChild("TransactionCacheManager") != null))
        {
            Configuration c = new Configuration();
            c.add("http://www.gomez.com/capabilities/enable_verbose_playback", "");
            confManager.addConfiguration(c);
        }

        // Called after the configuration children and the playback capability are in place, so the
        // proxy manager sees the full configuration.
        ProxyManager.getInstance().loadTransactionSettings(confManager);

        PageRequest req;
        Element reqEl;
        it = xml.getChildren("PageRequest").iterator();

        // The setting is in kilobytes and is multiplied in int arithmetic before widening to long,
        // e.g. 2048 KB gives 2,097,152 bytes.
        byteLimit =
            confManager.getSettings().getIntSetting(
                    "http://www.gomez.com/settings/kb_byte_limit",
                    DEFAULT_KBYTE_LIMIT) * 1024;

        // The no-heuristic-caching capability selects cache type 2; its absence selects 1.
        cacheType = confManager.getCapabilities().hasCapability(
                "http://www.gomez.com/capabilities/no_heuristic_caching") ?
            2 :
            1;

        // setTransaction comes before populate, so each request already has this transaction, with
        // its settings and limits from above, while it parses its own element.
        while (it.hasNext()) {
            req = new PageRequest();
            reqEl = (Element) it.next();
            req.setTransaction(this);
            req.populate(reqEl);
            requests.add(req);
        }
    }

    /**
     * Deadlines, byte limit and cache type are not written as attributes; they travel only inside
     * the configuration written by convertToXML.
     */
    public Element toXML()
    {
        Element root = new Element(ROOT_TAG);
        XMLUtils.addStringAttribute(root, NAME, name);
        if (id != null)
            XMLUtils.addStringAttribute(root, ID, id);
        XMLUtils.addBooleanAttribute(root, DO_OBJ_DOWNLOADS, doObjectDownloads);
        XMLUtils.addBooleanAttribute(root, DO_PAGE_SUMMARY, doPageSummary);
        confManager.convertToXML(root);
        XMLUtils.addTransportables(root, requests);
        return root;
    }

    public String getName()
    {
        return name;
    }

    public String getId()
    {
        // Falls back to the name when no id was given, so two unnamed, id-less transactions both
        // return null.
        return id == null ? name : id;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void addRequest(PageRequest req)
    {
        requests.add(req);
    }

    public List<PageRequest> getRequests()
    {
        return requests;
    }

    public Headers getHeaders() {
        return headers;
    }

    public ConfigurationManager getConfigurationManager() {
        return confManager;
    }

    public Capabilities getCapabilities() {
        return confManager.getCapabilities();
    }

    public Settings getSettings() {
        return confManager.getSettings();
    }

    public long getByteLimit() {
        return byteLimit;
    }

    public void setByteLimit(int i) {
        setByteLimit((long)i);
    }

    /**
     * The setting is stored in kilobytes by integer division: 1500 bytes is recorded as "1", so
     * repopulating from XML yields 1024 bytes.
     */
    public void setByteLimit(long i) {
        byteLimit = i;
        confManager.setSetting(
                "http://www.gomez.com/settings/kb_byte_limit",
                Long.toString(byteLimit / 1024));
    }

    public boolean getDoPageSummary() {
		return doPageSummary;
	}

    public void setDoPageSummary(boolean doPageSummary)
	{
		this.doPageSummary = doPageSummary;
	}

	public boolean getDoObjectDownloads() {
        return doObjectDownloads;
    }

    public void setDoObjectDownloads(boolean tf) {
        doObjectDownloads = tf;
    }

    public int getCacheType() {
        return cacheType;
    }

    /**
     * Written through to the settings so that toXML carries the new value.
     */
    public void setHardDeadlineIncrement(int di) {
        hardDeadlineIncrement = di;
        confManager.setSetting(
                "http://www.gomez.com/settings/hard_deadline",
                Integer.toString(hardDeadlineIncrement));
    }

    public int getHardDeadlineIncrement() {
        return hardDeadlineIncrement;
    }

    public void setSoftDeadline(int di) {
        softDeadline = di;
        confManager.setSetting(
                "http://www.gomez.com/settings/soft_deadline",
                Integer.toString(softDeadline));
    }

    public int getSoftDeadline() {
        return softDeadline;
    }

    @Override
    public String toString() {
        return Utils.toString(toXML());
    }

}
