/*
 * Checks a page's parseable content against a pattern, keeps the matched text and reports whether
 * a match was found and whether that counts as an error. Settings come from a constructor, the
 * setters or populate, and toXML writes them back as attributes of a ContentCapture element.
 * process reads the content of the PageRequest given to the one-argument constructor and builds a
 * regex, converting a simple pattern first unless isRegexp is set. It captures groups from the
 * first content entry that matches, trims them to iMaxMatches and sets isMatch and isError for
 * getMatchStatus and getTestStatus.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.OroRegEx;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.PageRequest;

import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class ContentCapture implements ITransportable {

    protected static final Logger logger = Logger.getLogger(ContentCapture.class.getName());

    public static final String ROOT_TAG = "ContentCapture";

    public static final String INDEX = "index";
    public static final String IS_REGEXP = "isRegExp";
    public static final String MAX_MATCHES = "maxMatches";
    public static final String ERR_WHEN_FOUND = "errWhenFound";
    public static final String SELECTOR = "selector";
    public static final String CAPTURE = "capture";
    public static final String MATCH_TEXT = "matchText";

    protected int ctIndex = 0;
    protected boolean isRegexp = false;
    /**
     * Upper bound on how many captured entries are kept after a match; extra entries are dropped
     * from the end.
     */
    protected int iMaxMatches = 1;
    /**
     * 0 treats no match or empty content as an error, 1 treats a match as an error, and 2 never
     * reports an error.
     */
    protected int errWhenFound = 0;
    protected int selector = 0;
    protected boolean capture = true;
    protected String matchString = null;
    protected boolean isError = false;
    protected boolean isMatch = false;

    protected List<String> capturedContent;
    protected PageRequest currentPage = null;

    /**
     * Constructor for the population route through the XML/SAX parse
     */

    public ContentCapture() {
    }

    /**
     * Constructor for the use by the runtime.
     * @param ctIndex
     * @param isRegexp
     * @param iMaxMatches
     * @param errWhenFound
     * @param selector
     * @param capture
     * @param matchString
     */
    public ContentCapture(int ctIndex, boolean isRegexp, int iMaxMatches, int errWhenFound, int selector, boolean capture, String matchString) {
        this.ctIndex = ctIndex;
        this.isRegexp = isRegexp;
        this.iMaxMatches = iMaxMatches;
        this.errWhenFound = errWhenFound;
        this.selector = selector;
        this.capture = capture;
        this.matchString = matchString;
    }

    /**
     * process reads currentPage, which only this constructor sets.
     */
    public ContentCapture(PageRequest pr) {
        this.currentPage = pr;
    }

    public boolean getMatchStatus() {
        return isMatch;
    }
    public boolean getTestStatus() {
        return isError;
    }

    /**
     * Method for the SAX parser
     * @param xml
     * @throws XMLParseException
     */
    public void populate(Element xml) throws XMLParseException {
        // These defaults mirror the field initialisers, so absent attributes give the same state
        // as a default-constructed object.
        ctIndex = XMLUtils.extractInt(xml, INDEX, 0);
        isRegexp = XMLUtils.extractBoolean(xml, IS_REGEXP, false);
        iMaxMatches = XMLUtils.extractInt(xml, MAX_MATCHES, 1);
        errWhenFound = XMLUtils.extractInt(xml, ERR_WHEN_FOUND, 0);
        selector = XMLUtils.extractInt(xml, SELECTOR, 0);
        capture = XMLUtils.extractBoolean(xml, CAPTURE, true);
        matchString = XMLUtils.extractString(xml, MATCH_TEXT, null);
    }

    /**
     * For report generation use
     * @return
     */
    public Element toXML() {
        Element el = new Element(ROOT_TAG);
        XMLUtils.addIntAttribute(el, INDEX, ctIndex);
        XMLUtils.addBooleanAttribute(el, IS_REGEXP, isRegexp);
        XMLUtils.addIntAttribute(el, MAX_MATCHES, iMaxMatches);
        XMLUtils.addIntAttribute(el, ERR_WHEN_FOUND, errWhenFound);
        XMLUtils.addIntAttribute(el, SELECTOR, selector);
        XMLUtils.addBooleanAttribute(el, CAPTURE, capture);
        XMLUtils.addStringAttribute(el, MATCH_TEXT, matchString);
        return el;
    }


    public void setCtIndex(int cidx) {
        this.ctIndex = cidx;
    }

    public void setIsRegexp(boolean b) {
        this.isRegexp = b;
    }

    public void setIMaxMatches(int m) {
        this.iMaxMatches = m;
    }

    public void setErrWhenFound(int b) {
        this.errWhenFound = b;
    }

    public void setSelector(int s) {
        this.selector = s;
    }

    public void setCapture(boolean b) {
        this.capture = b;
    }

    public void setMatchString(String s) {
        this.matchString = s;
    }

    public String getRootTag() { return ROOT_TAG; }

    public boolean isError() {
        return isError;
    }

    public String getMatchString() {
        return matchString;
    }

    public int isErrWhenFound() {
        return errWhenFound;
    }

    public String isRegEx() {
        return boolToString(isRegexp);
    }

    public String isCapture() {
        return boolToString(capture);
    }

    public boolean isMatch() {
        return isMatch;
    }

    public int getCapturedCount(){
        return capturedContent.size();
    }

    public List<String> getCapturedContent(){
        return capturedContent;
    }

    public int getIndex() {
        return ctIndex;
    }

    public int getMaxMatches() {
        return iMaxMatches;
    }

    public int getSelector() {
        return selector;
    }

    public String boolToString(boolean b) {
        return b ? "True":"False";
    }

    public void process(PageSummary pageSummary) {
        boolean breakOut = false;

        // With no content to search, the "error unless found" mode fails at once; the other modes
        // fall through, the loop below never runs, isMatch ends false and isError keeps its
        // previous value.
        if (errWhenFound == 0 && currentPage.getParseableContent().isEmpty()) {
            isError = true;
            return;
        }

        OroRegEx re = null;
        try {
            if (!isRegexp) {
                // Replaces matchString itself with the converted expression, so toXML and
                // getMatchString report the converted form afterwards.
                matchString = OroRegEx.simplePatternToFullRegularExpression(matchString);
            }
            re = new OroRegEx(matchString);
        } catch (Exception e) {
            // A bad pattern leaves re null, so the loop finds no match and the error state follows
            // the no-match case.
            logger.debug(e.toString());
            e.printStackTrace();
        }

        isMatch=false;
        for (String html : currentPage.getParseableContent()) {
            // Searches only until the first entry that yields at least one group; later entries
            // keep that result.
            if (!isMatch && matchString != null && re != null && html!= null) {
                capturedContent = re.getAllGroups(html, selector);
                if (capturedContent != null && capturedContent.size() >= 1) {
                    isMatch = true;
                }
                else isMatch = false;
            }
            if (isMatch) { // select correct number of matches
                // Example: with iMaxMatches 2 and five captured groups, three are removed from the
                // end and the loop stops after this entry.
                while (capturedContent.size() > iMaxMatches) {
                    capturedContent.remove(capturedContent.size()-1);
                    breakOut = true;    // we don't have to search further
                }
            }
            // errWhenFound: 1 = fail on match, 2 = no effect on match
            isError = !(isMatch ^ (errWhenFound == 1));
            if (errWhenFound == 2) isError = false;
            if (breakOut) break;
        }
    }


}
