/*
 * Holds one page-level request of a transaction: its scripts, credentials, substitutions, content
 * matches and captures, configuration and limits, read from a PageRequest XML element by populate
 * and written back by toXML. A substitution holds a regex until runSubstitutionsCheckRefresh finds
 * it in a request URL, the page HTML or a refresh header. handleMatch then stores the captured
 * text, rewrites the scripts and adds it to the transaction's substitution cache. The
 * makeSubstitution methods apply a value to this request's URL, body, credentials and scripts. The
 * page also tracks every request made within it, so clearStateForGarbageCollection can drop their
 * window, headers and host references.
 */
package com.quavovel.http;

import com.quavovel.common.StepBootstrap;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Base64;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.OroRegEx;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.auth.UsernamePassword;
import com.quavovel.http.conf.Capabilities;
import com.quavovel.http.conf.Configuration;
import com.quavovel.http.conf.ConfigurationManager;
import com.quavovel.http.conf.Settings;
import com.quavovel.http.data.ContentCapture;
import com.quavovel.http.data.ContentMatch;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.headers.Headers;
import com.quavovel.http.manager.ITransactionRunner;
import com.quavovel.http.manager.TransactionState;
import com.quavovel.parser.dom.w3c.html.Window;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Request within a Transaction
 */
public class PageRequest extends Request
{
    private static final Logger logger = Logger.getLogger(PageRequest.class);
    public static final String ROOT_TAG = "PageRequest";
    public static final String PAUSE = "pause";
    public static final String HTTP_VERSION = "httpVersion";
    public static final String PRE_SCRIPT = "pre_script";
    public static final String POST_SCRIPT = "post_script";
    public static final String FRAME_LOCATION = "frame_location";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DISPLAY_NAME = "displayName";

    /**
     * Kilobytes; populate multiplies it by 1024, giving 2,097,152 bytes, the same as the byteLimit
     * initializer.
     */
    public static final int DEFAULT_KBYTE_LIMIT = 2048;
    /**
     * Stays -1 until setID assigns an identifier.
     */
    protected int id = -1;

    protected String httpVersion = "1.1";
    protected List<Substitution> substitutionsList = new ArrayList<Substitution>();
    protected List<ContentMatch> contentMatchList = new LinkedList<ContentMatch>();
    protected List<ContentCapture> contentCaptureList = new LinkedList<ContentCapture>();
    protected ConfigurationManager confManager = new ConfigurationManager();
    /**
     * Keyed by content URL, each key holding every body added for it in the order added;
     * synchronizedMap makes each single get or put synchronized.
     */
    protected Map<String, List<String>> parseableContentReplies = Collections
            .synchronizedMap(new HashMap<String, List<String>>());

    protected String frameLocation;
    protected String decodedPreScript; // decoded from b64 XML script attribute
    protected String decodedPostScript; // decoded from b64 XML script attribute
    private String displayName;
    protected ReplyHandler replyHandler;
    /**
     * Seconds; -1 means no hard deadline, which getAbsoluteHardDeadline reports as -1.
     */
    protected int hardDeadlineIncrement = -1;
    protected int softDeadline = -1;
    /**
     * Bytes, not kilobytes; setByteLimit records it in the settings in kilobytes.
     */
    protected long byteLimit = 2 * 1024 * 1024;

    protected int pause = 0;
    protected PageSummary pageSummary;

    protected Transaction transaction = null;
    protected ITransactionRunner tRunner = null;

    /**
     * Includes this request itself, added by every constructor, plus any request registered with
     * addRequestWithinPage.
     */
    protected HashSet<Request> requestsWithinPage = new HashSet<Request>();

    public PageRequest()
    {
        super();
        // Each constructor registers the page as the first member of its own set and as its own
        // page request, and gives it fresh empty Headers.
        requestsWithinPage.add(this);
        pageRequest = this;
        headers = new Headers();
    }

    public PageRequest(String s) throws MalformedURLException
    {
        super(s);
        requestsWithinPage.add(this);
        pageRequest = this;
        headers = new Headers();
    }

    public PageRequest(URL u, String method, byte[] content) throws MalformedURLException
    {
        super(u, method, content);
        requestsWithinPage.add(this);
        pageRequest = this;
        headers = new Headers();
    }

    public PageRequest(URL u)
    {
        super(u);
        requestsWithinPage.add(this);
        pageRequest = this;
        headers = new Headers();
    }

    /**
     * Allow override of headers.
     * 
     * @param headers the headers to use
     */
    public void setHeaders(Headers headers)
    {
        this.headers = headers;
    }

    public void populate(Element xml) throws XMLParseException
    {
        // The common request fields are read first by the superclass.
        super.populate(xml);

        // A missing attribute leaves the version at 1.1, matching toXML, which writes it only when
        // it differs.
        httpVersion = XMLUtils.extractString(xml, HTTP_VERSION, "1.1");
        frameLocation = xml.getAttributeValue(FRAME_LOCATION);
        String encPostScript = xml.getAttributeValue(POST_SCRIPT);
        String encPreScript = xml.getAttributeValue(PRE_SCRIPT);

        // Scripts arrive Base64 encoded and are kept decoded; toXML encodes them again.
        if (encPostScript != null)
        {
            decodedPostScript = Base64.decode(encPostScript);
            logger.debug("Got post script for request==" + decodedPostScript);
        }
        if (encPreScript != null)
        {
            decodedPreScript = Base64.decode(encPreScript);
            logger.debug("Got pre script for request==" + decodedPreScript);
        }
        // Legacy headers carrying the QUAVOVEL_ marker are parsed as configuration for the owning
        // transaction.
        if ((legacyHeaders != null) && (legacyHeaders.indexOf("QUAVOVEL_") != -1))
        {
            ConfigurationManager.parseLegacyConfiguration(getTransaction(), legacyHeaders);
        }

        displayName = xml.getAttributeValue(DISPLAY_NAME);

        String username = xml.getAttributeValue(USERNAME);
        String password = xml.getAttributeValue(PASSWORD);
        // Credentials exist only when both attributes are present; one without the other gives
        // null.
        this.usrnamePwd = (username != null && password != null) ? new UsernamePassword(username, password) : null;

        Substitution subst = null;
        List lst = xml.getChildren("Substitution");
        // The list is replaced only when Substitution children exist, so a page without them keeps
        // its current list; addSubstitution drops any whose value equals one already added.
        if (!lst.isEmpty())
        {
            substitutionsList = new ArrayList<Substitution>();
            for (Iterator it = lst.iterator(); it.hasNext();)
            {
                Element elem = (Element) it.next();
                subst = new Substitution();
                subst.populate(elem);
                addSubstitution(subst);
            }
        }

        lst = xml.getChildren("ContentMatch");
        // As with substitutions, the match list is replaced only when ContentMatch children exist.
        if (!lst.isEmpty())
        {
            contentMatchList = new ArrayList<ContentMatch>();
            ContentMatch cm;
            for (Iterator it = lst.iterator(); it.hasNext();)
            {
                Element elem = (Element) it.next();
                cm = new ContentMatch(this);
                cm.populate(elem);
                contentMatchList.add(cm);
            }
        }
        lst = xml.getChildren("Configuration");
        // Configurations are added to the manager without replacing earlier ones; those in the
        // header namespace are also parsed into this request's headers.
        for (Iterator it = lst.iterator(); it.hasNext();)
        {
            Element configEl = (Element) it.next();
            if (configEl != null)
            {
                Configuration c = new Configuration();
                c.populate(configEl);
                confManager.addConfiguration(c);

                if (Headers.isHeaderNamespace(c))
                {
                    headers.parse(c);
                }
            }
        }

        lst = xml.getChildren("ContentCapture");
        if (!lst.isEmpty())
        {
            contentCaptureList = new ArrayList<ContentCapture>();
            ContentCapture ct;
            for (Iterator it = lst.iterator(); it.hasNext();)
            {
                Element elem = (Element) it.next();
                ct = new ContentCapture(this);
                ct.populate(elem);
                contentCaptureList.add(ct);
            }
        }

        // Read only after every Configuration is loaded, since those may carry these settings. The
        // limit setting is in kilobytes, so the default 2048 becomes 2,097,152 bytes; the
        // deadlines default to 180 and 120.
        byteLimit = confManager.getSettings().getIntSetting("http://www.gomez.com/settings/kb_byte_limit", DEFAULT_KBYTE_LIMIT) * 1024;
        hardDeadlineIncrement = confManager.getSettings().getIntSetting("http://www.gomez.com/settings/hard_deadline",
                180);
        softDeadline = confManager.getSettings().getIntSetting("http://www.gomez.com/settings/soft_deadline",
                120);
    }

    @GomezPublicApi
    public Transaction getTransaction()
    {
        return transaction;
    }

    @GomezPublicApi
    public TransactionState getTransactionInterface()
    {
        // Requires a runner set by setTransactionSender; until then tRunner is null.
        return tRunner.getTransactionState();
    }

    public void setTransaction(Transaction t)
    {
        transaction = t;
    }

    @GomezPublicApi
    public ITransactionRunner getTransactionSender()
    {
        return tRunner;
    }

    public void setTransactionSender(ITransactionRunner s)
    {
        // Substitutions already marked matched are pushed into the new runner's cache; unmatched
        // ones reach a cache only later, through handleMatch.
        tRunner = s;

        for (Substitution subst : substitutionsList)
        {
            if (subst.isMatched())
            {
                tRunner.getSubstitutionCache().add(subst);
            }
        }
    }

    public void setPageSummary(PageSummary ps)
    {
        pageSummary = ps;
    }

    public PageSummary getPageSummary()
    {
        return pageSummary;
    }

    @GomezPublicApi
    public ConfigurationManager getConfigurationManager()
    {
        return confManager;
    }

    public Capabilities getCapabilities()
    {
        return confManager.getCapabilities();
    }

    public Settings getSettings()
    {
        return confManager.getSettings();
    }

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public synchronized void addRequestWithinPage(Request req)
    {
        requestsWithinPage.add(req);
    }

    /**
     * Nulls the window, headers and host port of every request in the page, this one included.
     */
    public void clearStateForGarbageCollection()
    {
        for (Request req : requestsWithinPage)
        {
            req.setWindow(null);
            req.setHeaders(null);
            req.setHostPort(null);
        }
    }

    public long getByteLimit()
    {
        return byteLimit;
    }

    public void setByteLimit(int i)
    {
        // Widened to long and handled by the long overload.
        setByteLimit((long) i);
    }

    public void setByteLimit(long i)
    {
        // Stores bytes but records kilobytes by integer division: 1500 bytes is saved as 1, and
        // 2,097,152 as 2048.
        byteLimit = i;
        confManager.setSetting("http://www.gomez.com/settings/kb_byte_limit", Long.toString(byteLimit / 1024));
    }

    public long getAbsoluteHardDeadline()
    {
        // Turns stored seconds into an absolute time in milliseconds: an increment of 180 gives
        // now plus 180,000; -1 stays -1.
        return (hardDeadlineIncrement != -1) ? System.currentTimeMillis() + hardDeadlineIncrement * 1000 : -1;
    }

    public void setHardDeadlineIncrement(int di)
    {
        hardDeadlineIncrement = di;
        // Also recorded in the settings, where populate reads the value from.
        confManager.setSetting("http://www.gomez.com/settings/hard_deadline", Integer.toString(hardDeadlineIncrement));
    }

    public int getHardDeadlineIncrement()
    {
        return hardDeadlineIncrement;
    }

    public void setSoftDeadline(int di)
    {
        softDeadline = di;
        // Recorded in the settings as well, like the hard deadline.
        confManager.setSetting("http://www.gomez.com/settings/soft_deadline", Integer.toString(softDeadline));
    }

    public int getSoftDeadline()
    {
        return softDeadline;
    }

    public String getFrameLocation()
    {
        return frameLocation;
    }

    public void setFrameLocation(String fl)
    {
        frameLocation = fl;
    }

    public String getHttpVersion()
    {
        return httpVersion;
    }

    public void setHttpVersion(String httpVersion)
    {
        this.httpVersion = httpVersion;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String d)
    {
        displayName = d;
    }

    public List<ContentMatch> getContentMatches()
    {
        return contentMatchList;
    }

    public List<ContentCapture> getContentCaptures()
    {
        // Created lazily when null, so the caller always receives a list.
        if (contentCaptureList == null)
        {
            contentCaptureList = new ArrayList<ContentCapture>();
        }

        return contentCaptureList;
    }

    public void setContentCaptures(List<ContentCapture> l)
    {
        contentCaptureList = l;
    }

    public void setContentMatches(List<ContentMatch> l)
    {
        // Null is rejected only when assertions are enabled.
        assert l != null;
        contentMatchList = l;
    }

    public void addContentMatch(ContentMatch cm)
    {
        contentMatchList.add(cm);
    }

    public void addContentCapture(ContentCapture ct)
    {
        contentCaptureList.add(ct);
    }

    public boolean needParseableContent()
    {
        return !contentMatchList.isEmpty(); // if we have content matches then we
        // need to parse the content.
    }

    @GomezPublicApi
    public void addParseableContent(String contentUrl, String content)
    {
        // Appends to the list for this URL, creating it on first use; two calls with one URL leave
        // a list of two bodies in call order. The get and put are separate map calls.
        List<String> replyList = parseableContentReplies.get(contentUrl);
        if (replyList == null)
        {
            replyList = new ArrayList<String>();
        }
        replyList.add(content);
        parseableContentReplies.put(contentUrl, replyList);
    }

    public void addParseableContent(String content)
    {
        // Content with no URL is filed under the fixed key AddedParseableContent, so
        // getParseableContent with that key returns it.
        List<String> replyList = parseableContentReplies.get("AddedParseableContent");
        if (replyList == null)
        {
            replyList = new ArrayList<String>();
        }
        replyList.add(content);
        parseableContentReplies.put("AddedParseableContent", replyList);
    }

    public List<String> getParseableContent(String contentUrl)
    {
        return parseableContentReplies.get(contentUrl);
    }

    public Collection<String> getParseableContentValues()
    {
        // Flattens every list into one new list; order within a URL is kept, but the order across
        // URLs follows the HashMap's iteration.
        LinkedList<String> allContent = new LinkedList<String>();
        Iterator<List<String>> itr = parseableContentReplies.values().iterator();
        while (itr.hasNext())
        {
            List<String> contentList = itr.next();
            Iterator<String> contentItr = contentList.iterator();
            while (contentItr.hasNext())
            {
                allContent.add(contentItr.next());
            }
        }
        return allContent;
    }

    public Collection<String> getParseableContent()
    {
        return getParseableContentValues();
    }

    public String getPreScript()
    {
        return decodedPreScript;
    }

    public void setPreScript(String script)
    {
        decodedPreScript = script;
    }

    public String getPostScript()
    {
        return decodedPostScript;
    }

    public void setPostScript(String script)
    {
        decodedPostScript = script;
    }

    public List<Substitution> getSubstitutions()
    {
        return substitutionsList;
    }

    @GomezPublicApi
    public boolean addSubstitution(Substitution substitution)
    {
        // Duplicates are judged by value alone: a substitution whose value equals one already
        // listed is refused and false is returned.
        if (this.findSubstitutionValue(substitution))
        {
            return false;
        }

        substitutionsList.add(substitution);
        return true;
    }

    public boolean findSubstitutionValue(Substitution substitution)
    {
        for (Substitution sub : substitutionsList)
        {
            if (sub.getValue().equals(substitution.getValue()))
            {
                return true;
            }
        }
        return false;
    }

    public void setSubstitutions(List<Substitution> substitutionsList)
    {
        this.substitutionsList = substitutionsList;
    }

    public void setReplyHandler(ReplyHandler replyHandler)
    {
        this.replyHandler = replyHandler;
    }

    @GomezPublicApi
    public ReplyHandler getReplyHandler()
    {
        return replyHandler;
    }

    public void makeSubstitution(String regex, String replacement, boolean wwwEncode, int selector,
            boolean subInScript)
    {
        if (HttpEngine.DEBUG)
        {
            logger.info("Call makeSubstitution(" + regex + ", " + replacement + ", " + wwwEncode + ", " + selector + ")");
        }
        // Applies one regex replacement to the URL, the body and the credentials in that order,
        // and to the scripts only when subInScript is set; each step catches its own exceptions,
        // so one failing does not stop the rest.
        makeSubstitutionInURL(regex, replacement, selector);
        makeSubstitutionInContent(regex, replacement, wwwEncode, selector);
        makeSubstitutionInUserPass(regex, replacement);
        if (subInScript)
        {
            replaceValueInScripts(regex, replacement);
        }
    }

    public void makeSubstitutionInURL(String regex, String replacement, int selector)
    {
        try
        {
            if (HttpEngine.DEBUG)
            {
                logger.info("Call makeSubstitutionInURL(" + regex + ", " + replacement + ", " + selector + ")");
            }
            OroRegEx re = new OroRegEx(regex);
            // Nothing changes unless the regex matches the current URL string.
            if (re.match(urlString))
            {
                String urlStr = null;
                try
                {
                    urlStr = re.substAllWithSelector(urlString, replacement, selector);
                    // the following line is probably unnecessary if the incoming
                    // value has already been www-encoded.
                    urlStr = OroRegEx.oneSubst("&amp;", urlStr, "&");
                    URL newUrl = new URL(urlStr);

                    logger.info("Substituting URL " + newUrl + " for " + urlString);
                    this.url = newUrl;
                    urlString = url.toString();
                    // Only the host comes from the new URL; port and secure flag are kept from the
                    // old host port, so a change of scheme or port in the URL is not reflected in
                    // hostPort.
                    this.hostPort = new HostPort(newUrl.getHost(), hostPort.getPort(), hostPort.isSecure());

                    logger.info("Created new host port " + hostPort.getHost() + ":" + hostPort.getPort());
                }
                catch (MalformedURLException e)
                {
                    // A result that is not a valid URL is logged, and the request keeps its old
                    // URL and host port.
                    logger.info("Substitution url is bad:" + urlStr, e);
                }
            }
        }
        catch (Exception e)
        {
            String error = "Failed to make URL substitution of " + replacement + " in request " + urlString + " using "
                    + regex + " with selector " + selector;
            logger.info(error);
        }
    }

    public void makeSubstitutionInContent(String regex, String replacement, boolean wwwEncode, int selector)
    {
        try
        {
            if (HttpEngine.DEBUG)
            {
                logger.info("Call makeSubstitutionInContent(" + regex + ", " + replacement + ", " + wwwEncode + ", "
                        + selector + ")");
            }

            OroRegEx re = new OroRegEx(regex);
            String content = getContentString();
            if ((content != null) && (re.match(content)))
            {
                // With wwwEncode the replacement is URL-encoded by NetUtils before the
                // selector-based substitution.
                String newContent = wwwEncode ? re.substAllWithSelector(content, NetUtils.wwwEncode(replacement), selector)
                        : re.substAllWithSelector(content, replacement, selector);
                if (HttpEngine.DEBUG)
                {
                    logger.info("Substituting content " + newContent + " for " + content);
                }

                // String.getBytes encodes with the platform default charset.
                contentBytes = newContent.getBytes();
            }
        }
        catch (Exception e)
        {
            logger.info("Failed to make content substitution of " + replacement + " in request " + urlString + " using "
                    + regex + " with selector " + selector);
        }
    }

    private void makeSubstitutionInUserPass(String regex, String replacement)
    {
        try
        {
            if (HttpEngine.DEBUG)
            {
                logger.info("Call makeSubstitutionInUserPass(" + regex + ", " + replacement + ")");
            }

            OroRegEx re = new OroRegEx(regex);

            // Username and password are rewritten independently with plain subst, not the selector
            // form used for the URL and body; null credentials are skipped.
            if ((usrnamePwd != null) && (re.match(usrnamePwd.getUsername())))
            {
                String newUsername = re.subst(usrnamePwd.getUsername(), replacement);
                usrnamePwd.setUsername(newUsername);
            }

            if ((usrnamePwd != null) && (re.match(usrnamePwd.getPassword())))
            {
                String newPassword = re.subst(usrnamePwd.getPassword(), replacement);
                usrnamePwd.setPassword(newPassword);
            }

        }
        catch (Exception e)
        {
            logger.info("Failed to make user/pass substitution of " + replacement + " using " + regex);
        }
    }

    public void makeSubstitutionInScripts(Substitution sub)
    {
        // Here the token is the pattern and the captured value the replacement, the reverse of
        // runSubstitutionsCheckRefresh, where the value itself is the pattern.
        String replaceWith = sub.getValue();
        String lookFor = sub.getToken();
        replaceValueInScripts(lookFor, replaceWith);
    }

    private void replaceValueInScripts(String lookFor, String replaceWith)
    {
        if (HttpEngine.DEBUG)
        {
            logger.info("Call replaceValueInScripts(" + lookFor + ", " + replaceWith + ")");
        }

        try
        {
            String preScript = this.decodedPreScript;
            String postScript = this.decodedPostScript;
            // With no scripts there is nothing to rewrite, so the regex is not even compiled.
            if (preScript == null && postScript == null)
            {
                return;
            }

            OroRegEx re = new OroRegEx(lookFor);
            if (preScript != null && re.match(preScript))
            {
                String newPreScript = re.subst(preScript, replaceWith);
                this.decodedPreScript = newPreScript;
            }

            if (postScript != null)
            {
                // The post script is split into a bootstrap prefix and user code; only the user
                // code is searched and rewritten, and the bootstrap is put back in front
                // unchanged, or as an empty string when null.
                String[] rv = StepBootstrap.extractBootstrap(postScript);
                String bootstrap = rv[0];
                String userCode = rv[1];
                if (re.match(userCode))
                {
                    String newPostScript = re.subst(userCode, replaceWith);
                    this.decodedPostScript = (bootstrap==null?"":bootstrap) + newPostScript;
                }
            }
        }
        catch (Exception e)
        {
            logger.info("Failed to make substitution of " + lookFor);
        }

    }

    public void runSubstitutionsCheckRefresh(Window win, String htmlString, Request req, TransactionState trState)
    {
        if (HttpEngine.DEBUG)
        {
            logger.debug("Entered runSubstitutions");
        }

        // A refresh header on the reply is resolved against this page's document and handed to win
        // as its meta refresh URL; it is also kept for matching below.
        Reply reply = req.getReply();
        String refreshheader = null;
        if (reply != null && reply.getHeaders() != null)
        {
            if (HttpEngine.DEBUG)
            {
                logger.info("Looking for refresh header");
            }
            Headers h = reply.getHeaders();
            refreshheader = h.getFirstValue("refresh");
            if (refreshheader != null)
            {
                if (HttpEngine.DEBUG)
                {
                    logger.info("Got refresh header: " + refreshheader);
                }

                try
                {
                    // parseMetaRefresh gives null for a bad delay, a delay above 5 seconds, or an
                    // empty or about:blank target, and an empty string when there is no semicolon;
                    // only null skips setting the URL.
                    String refreshUrl = PageRequest.parseMetaRefresh(refreshheader);
                    if (refreshUrl != null)
                    {
                        String url = getWindow().getDocument().calculateUrlString(refreshUrl);
                        win.setMetaRefreshUrl(url);
                    }
                }
                catch (Exception e)
                {
                    logger.error("Failed to parse refresh URL from reply", e);
                }

            }
        }

        List<Substitution> substitutions = getSubstitutions();
        if (HttpEngine.DEBUG)
        {
            logger.debug("Found " + substitutions.size() + " substitutions");
        }

        // Each unmatched substitution's value is tried as a regex against the request URL, then
        // the HTML, then the refresh header; the first hit goes to handleMatch, which marks it
        // matched so later calls skip it.
        for (Substitution subst : substitutions)
        {
            // only look for substitutions which are not already matched
            if (!subst.isMatched())
            {

                try
                {
                    OroRegEx re = new OroRegEx(subst.getValue());
                    if (re.match(req.getUrl()))
                    {
                        handleMatch(re, subst, trState);
                    }
                    else if (re.match(htmlString))
                    {
                        handleMatch(re, subst, trState);
                    }
                    else if (refreshheader != null && re.match(refreshheader))
                    {
                        handleMatch(re, subst, trState);
                    }
                    else
                    {
                        if (HttpEngine.DEBUG)
                        {
                            logger.info("Substitution did not match: " + subst.getValue());
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception is logged only in debug mode, and the loop carries on with the
                    // next substitution.
                    if (HttpEngine.DEBUG)
                    {
                        logger.info("Exception looking for substitution", e);
                    }
                }
            }
        }
    }

    public static String parseMetaRefresh(String content)
    {
        int i;
        String timeStr = null;

        // The delay is the text before the first semicolon, or the whole value when there is none.
        i = content.indexOf(";");
        if (i >= 0)
        {
            timeStr = content.substring(0, i).trim();
        }
        else
        {
            timeStr = content;
        }

        double time;
        try
        {
            time = Double.parseDouble(timeStr);
        }
        catch (NumberFormatException e)
        {
            logger.error("Invalid meta refresh time so ignoring: " + timeStr);
            return null;
        }

        // Delays above 5 seconds are ignored; 5 itself passes, and fractions such as 2.5 parse.
        if (time > 5.0)
        {
            logger.info("Meta Refresh count greater than 5 so ignoring");
            return null;
        }

        // A bare delay such as "3" has no target and yields an empty string, not null.
        if (i < 0)
        {
            return "";
        }

        // Example: for "0;URL='/next'" this gives ";URL='/next'", the text after the first = is
        // "'/next'", and the quote strip leaves "/next".
        String redirectUrlString = content.substring(i).trim();

        int indexOfSeparator = redirectUrlString.indexOf("=");
        redirectUrlString = redirectUrlString.substring(indexOfSeparator + 1);

        // strip out single quotes around the url
        if (redirectUrlString.startsWith("'") && redirectUrlString.endsWith("'"))
        {
            redirectUrlString = redirectUrlString.substring(1, redirectUrlString.length() - 1);
        }

        if (redirectUrlString.equals("") || redirectUrlString.equalsIgnoreCase("about:blank"))
        {
            return null;
        }

        return redirectUrlString;
    }

    public static boolean isContentParsable(String contentType)
    {
        // A missing content type is treated as parsable.
        if (contentType == null)
        {
            return true;
        }

        // Matched case-insensitively by prefix: Text/HTML and application/json pass, image/png
        // fails, and any type containing javascript passes.
        contentType = contentType.toLowerCase();
        return (contentType.startsWith("text")
                || contentType.startsWith("application")
                || contentType.startsWith("content/unknown") || contentType.indexOf("javascript") != -1);

    }

    private void handleMatch(OroRegEx re, Substitution subst, TransactionState trState)
    {
        // The selector picks which parenthesised group supplies the value; the substitution's
        // value, until now the pattern, is overwritten by the captured text.
        String match = re.getParen(subst.getSelector());
        subst.setValue(match);
        subst.setMatched(true);
        if (HttpEngine.DEBUG)
        {
            logger.debug("Found match in URL and substituting " + subst.getToken() + " for " + subst.getValue());
        }
        // Scripts are rewritten before the cache update, with the token replaced by the captured
        // value.
        makeSubstitutionInScripts(subst);

        // now add this substitution to the cache
        trState.getSubstitutionCache().add(subst);
    }

    public Element toXML()
    {
        Element xml = new Element(ROOT_TAG);
        Element parent = super.toXML();
        // Attributes are cloned because a JDOM attribute can belong to only one element.
        for (Iterator it = parent.getAttributes().listIterator(); it.hasNext();)
        {
            Attribute attr = (Attribute) it.next();
            xml.setAttribute((Attribute) attr.clone());
        }

        if (decodedPostScript != null)
        {
            // Scripts are Base64 encoded again, the inverse of populate.
            xml.setAttribute(POST_SCRIPT, Base64.encode(decodedPostScript));
        }
        if (decodedPreScript != null)
        {
            xml.setAttribute(PRE_SCRIPT, Base64.encode(decodedPreScript));
        }

        if (usrnamePwd != null)
        {
            xml.setAttribute(USERNAME, usrnamePwd.getUsername());
            xml.setAttribute(PASSWORD, usrnamePwd.getPassword());
        }
        // 1.1 is the default populate assumes, so it is left out.
        if (!"1.1".equals(this.getHttpVersion()))
        {
            xml.setAttribute(HTTP_VERSION, this.getHttpVersion());
        }
        if (frameLocation != null)
        {
            xml.setAttribute(FRAME_LOCATION, frameLocation);
        }

        confManager.convertToXML(xml);

        // After the configuration, children are written as content matches, then substitutions,
        // then captures; populate reads each kind back by element name.
        if (contentMatchList.size() > 0)
        {
            for (ContentMatch cm : contentMatchList)
            {
                xml.addContent(cm.toXML());
            }
        }

        if (substitutionsList.size() > 0)
        {
            for (Substitution subst : substitutionsList)
            {
                xml.addContent(subst.toXML());
            }
        }

        if (contentCaptureList.size() > 0)
        {
            for (ContentCapture cm : contentCaptureList)
            {
                xml.addContent(cm.toXML());
            }
        }

        if (displayName != null)
        {
            xml.setAttribute(DISPLAY_NAME, displayName);
        }

        return xml;
    }
}
