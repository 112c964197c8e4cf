/*
 * Tests whether a page's parseable content matches a pattern and records the outcome as an error
 * flag. The pattern and its two options come from the three-argument constructor or populate and
 * are written back by toXML. process needs the PageRequest constructor, the only one that sets
 * currentPage. equals and hashCode compare the pattern text and both options.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.OroRegEx;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.PageRequest;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.jdom.Element;

public class ContentMatch implements ITransportable 
{

	protected static final Logger logger = Logger.getLogger(ContentMatch.class.getName());

	public static final String ROOT_TAG = "ContentMatch";
	
	public static final String IS_REGEXP = "isRegExp";
	public static final String IS_INCLUSIVE = "isInclusive";
	public static final String MATCH_TEXT = "matchText";
	
	private static final String sep = "::";

	protected boolean isRegexp = false;
	protected boolean isInclusive = false;
	protected String matchString = null;
    protected boolean isError = false;

	protected PageRequest currentPage = null;

	public ContentMatch(PageRequest pr) {
		this.currentPage = pr;
	}
	
	public ContentMatch(String value, boolean bInclusive, boolean bRegEx) {
		this.isRegexp = bRegEx;
		this.isInclusive = bInclusive;
		this.matchString = value;
	}
	
	public void populate(Element xml) throws XMLParseException {
		this.isRegexp = XMLUtils.extractBoolean(xml, IS_REGEXP, false);
		this.isInclusive = XMLUtils.extractBoolean(xml, IS_INCLUSIVE, false);
		this.matchString = XMLUtils.extractString(xml, MATCH_TEXT, null); 
	}

	public Element toXML() {
		Element el = new Element(ROOT_TAG);
		XMLUtils.addBooleanAttribute(el, IS_INCLUSIVE, this.isInclusive);
		XMLUtils.addBooleanAttribute(el, IS_REGEXP, this.isRegexp);
        XMLUtils.addStringAttribute(el, MATCH_TEXT, this.matchString);
        return el;
	}

	public String getRootTag() { return ROOT_TAG; }

    public boolean isError() {
        return isError;
    }

    public String getMatchString() {
		return matchString;
	}

	public void process(PageSummary pageSummary) {
		// An inclusive check on empty content fails straight away, without building the pattern.
		if (isInclusive && currentPage.getParseableContent().isEmpty()) {
			isError = true;
			return;
		}
		
		OroRegEx re = null;
		try {
			if (!isRegexp) {
				matchString = OroRegEx.simplePatternToFullRegularExpression(matchString);
			}
			re = new OroRegEx(matchString);
		} catch (MalformedPatternException e) {
			logger.error("Bad ContentMatch pattern", e);
		}

		boolean matched = false;
		for (String html : currentPage.getParseableContent()) {
			// Stops searching once any entry matches; matched then stays true for the remaining
			// entries.
			if (!matched && matchString!=null && re!=null && html!=null) {
				matched = re.match(html);
				logger.debug("RegExp match for \""+matchString+"\" "+(matched? "matched":"failed to match"));
			}
			// isError is true exactly when matched equals isInclusive: inclusive and matched gives
			// !(true ^ true) = true, while not inclusive and matched gives false.
			isError = !(matched ^ isInclusive);
		}

	}

    public String isInclusive() {
        return boolToString(isInclusive);
    }

    public String isRegEx() {
        return boolToString(isRegexp);
    }

    public String boolToString(boolean b) {
        return b ? "True":"False";
    }
	public int hashCode() {
		// Mixes the pattern's hash with a distinct constant for each option value so it agrees
		// with equals; a null pattern contributes 0x11.
		return (matchString != null ? matchString.hashCode() : 0x11) ^ (isRegexp ? 0x1F : 0x35) ^ (isInclusive ? 0x2B : 0x47);
	}
	
	public boolean equals(Object otherOne) {
		if (otherOne == this) return true;
		if (!(otherOne instanceof ContentMatch)) return false;
		ContentMatch other = (ContentMatch)otherOne;
		return ((this.matchString == null ? other.getMatchString() == null : this.matchString.equals(other.getMatchString())) && this.isRegexp == other.isRegexp && this.isInclusive == other.isInclusive);
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(getMatchString());
		// Joins the pattern, the error flag and the inclusive text with "::", for example
		// abc::false::True.
		sb.append(sep).append(isError()).append(sep).append(isInclusive());
		return sb.toString();
	}

}
