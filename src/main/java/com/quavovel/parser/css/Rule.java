package com.quavovel.parser.css;

import com.quavovel.common.util.ChainedStore;
import com.quavovel.common.util.NetUtils;
import com.quavovel.http.HttpObserver;
import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.css.CSSStyleRule;

/**
 * Represents a CSS rule, which is made up of a selector and a style
 */
public class Rule implements HttpObserver {
	/**
	 * Logger
	 */
	protected static final Logger logger = Logger.getLogger(Rule.class);
	/**
	 * Text of the selector
	 */
	private String selectorText;
	/**
	 * List of urls referenced by the rule
	 */
	private List<String> urls = null;

	private List<String> lazyCreateUrls() {
		if (urls == null) {
			urls = new LinkedList<String>();
		}
		return urls;
	}

	/**
	 * List of behaviors referenced by the rule
	 */
	private List<String> behaviors = null;

	private List<String> lazyCreateBehaviors() {
		if (behaviors == null) {
			behaviors = new LinkedList<String>();
		}
		return behaviors;
	}

	/**
	 * Map of fully qualified url to a raw url string found within a css
	 * property
	 */
	private HashMap<String, String> relativeUrlMap = null;

	private HashMap<String, String> lazyCreateRelativeUrlMap() {
		if (relativeUrlMap == null) {
			relativeUrlMap = new HashMap<String, String>();
		}
		return relativeUrlMap;
	}

	/**
	 * Map of property to one or more urls
	 */
	private ChainedStore<String, String> propertyUrlMap = null;

	private ChainedStore<String, String> lazyCreatePropertyUrlMap() {
		if (propertyUrlMap == null) {
			propertyUrlMap = new ChainedStore<String, String>();
		}
		return propertyUrlMap;
	}

	private Map<String, String> stylePairs = new LinkedHashMap<String, String>();
	private Style style = null;
	private URL base = null;

	private GomezHTMLElementImpl lastMatch = null;

	/**
	 * Captures up to a quote or ")", so "url( 'a.png' )" and "url(a.png)" both yield "a.png".
	 */
	private static final Pattern urlPattern = Pattern
			.compile("url\\s*\\(\\s*['\"]?([^'\")]*)");

	/**
	 * Unsigned only: "12.5px" gives 12.5, while "-3px", ".5em" and "auto" do not match.
	 */
	private static final Pattern CSS_NUMERIC = Pattern
			.compile("(\\d+(\\.\\d+)?)(.*)");

	/**
	 * List of css properties which will contain one or more urls we need to
	 * download
	 */
	public static final HashSet<String> URL_PROPERTIES = new HashSet<String>();
	static {
		URL_PROPERTIES.add("background");
		URL_PROPERTIES.add("background-image");
		URL_PROPERTIES.add("cursor");
		URL_PROPERTIES.add("content");
		URL_PROPERTIES.add("list-style-image");
		URL_PROPERTIES.add("list-style");

	}

	/**
	 * Basic constructor, empty
	 */
	public Rule() {
	}

	/**
	 * Construct a rule based on the css rule and url
	 * 
	 * @param selector
	 *            selector text for this rule
	 * @param rule
	 *            parsed style rule containing styles
	 * @param base
	 *            base url
	 */
	public Rule(String selector, CSSStyleRule rule, URL base) {
		// Names are stored lowercased, so later lookups must use lowercase keys.
		for (int i = 0; i < rule.getStyle().getLength(); i++) {
			String name = rule.getStyle().item(i);
			stylePairs.put(name.toLowerCase(), rule.getStyle().getPropertyValue(
					name));
		}
		selectorText = selector;
		this.base = base;
		style = new Style(this);
		findUrls();
	}

	// builds a rule around an existing style
	public Rule(URL base, Style style) {
		if (CSSManager.DEBUG) {
			logger.trace("Building rule with base==" + base);
		}
		this.base = base;
		this.style = style;
		findUrls();
	}

	public String getSelectorText() {
		return selectorText;
	}

	@NOJS
	public Selector createSelector() {
		return new Selector(selectorText, this);
	}

	@NOJS
	public boolean isEmpty() {
		return stylePairs.size() == 0;
	}

	public boolean getReadOnly() {
		return true;
	}

	public Style getStyle() {
		return style;
	}

	/**
	 * cleans up unneeded objects to minimize memory footprint
	 */
	@NOJS
	public void clean() {
		// stylePairs is emptied, so afterwards isEmpty() is true and isVisible() returns true.
		// lastMatch and style are kept.
		urls = null;
		behaviors = null;
		relativeUrlMap = null;
		propertyUrlMap = null;
		stylePairs.clear();
	}

	@NOJS
	public void setMatchingElement(GomezHTMLElementImpl el) {
		lastMatch = el;
	}

	/**
	 * signal rule was modified.. create urls, apply if we have previously been
	 * applied.
	 */
	@NOJS
	public void signalRuleModified() {
		findUrls();
		// Re-applies only after an earlier apply() and only when URLs exist; behaviors alone do
		// not trigger it.
		if (lastMatch != null && urls != null) {
			apply(lastMatch);
		}
	}

	protected void findUrls() {
		if (CSSManager.VERBOSE_DEBUG) {
			logger.trace("Looking for urls in: " + selectorText);
		}
		// Entries are appended to the existing lists, and nothing here clears them.
		for (String styleName : stylePairs.keySet()) {
			if (URL_PROPERTIES.contains(styleName)) {
				parseUrls(styleName, stylePairs.get(styleName), base,
						lazyCreateUrls());
			}
		}

		if (stylePairs.containsKey("behavior")) {
			parseUrls("behavior", stylePairs.get("behavior"), base,
					lazyCreateBehaviors());
		}
	}

	/**
	 * Fetches all args to url() within a string
	 * 
	 * @param urlProp
	 * @return
	 */
	public static List<String> getUrlMatches(String urlProp) {
		ArrayList<String> rvalue = new ArrayList<String>();

		// collect every url() occurrence
		Matcher matcher = urlPattern.matcher(urlProp);
		while (matcher.find()) {
			rvalue.add(matcher.group(1));
		}
		return rvalue;
	}

	/**
	 * Parses a urlProp string for one or more urls The urls will be added to the
	 * urls list, the relativeUrlMap, and the propertyUrlMap
	 * 
	 * @param propertyName
	 *            property name
	 * @param urlProp
	 *            property string
	 * @param base
	 *            base URL for relative referencing
	 */
	protected void parseUrls(String propertyName, String urlProp, URL base,
			List<String> lst) {
		if (urlProp == null || urlProp.equals("")) {
			return;
		}
		logger.debug("Looking for url in " + urlProp);

		List<String> newurls = getUrlMatches(urlProp);
		for (String url : newurls) {
			try {
				if (!url.startsWith("#")) {
					URL fqurl = NetUtils.calculateUrl(base, url);
					logger.debug("Found url " + fqurl);
					lst.add(fqurl.toString());
					// An identity check tells the URL list from the behavior list.
					// lazyCreateUrls() has already assigned the field by the time this runs.
					if (lst == urls) {
						lazyCreatePropertyUrlMap().addToChain(propertyName,
								fqurl.toString());
						lazyCreateRelativeUrlMap().put(fqurl.toString(), url);
					} else {
						if (CSSManager.DEBUG) {
							logger
									.trace("List is not url list, not adding to relative url map");
						}
					}
				} else if (lst != urls) {
					if (CSSManager.DEBUG)
						logger.trace("Found behavior " + url);
					lazyCreatePropertyUrlMap().addToChain(propertyName, url);
					lst.add(url);
				}
			} catch (MalformedURLException e) {
				logger.fatal("Failed to calculate css url", e);
			}
		}
	}

	/**
	 * Called by CSS Manager when the child is to be applied to the given
	 * element. This call will cause URLs to referenced to be downloaded.
	 * 
	 * @param el
	 *            element to apply css rule upon
	 */
	@NOJS
	public void apply(GomezHTMLElementImpl el) {
		lastMatch = el;
		GomezHTMLDocumentImpl doc = el.getOwnerDocument();
		if (urls != null) {
			for (String urlStr : urls) {
				try {
					URL url = new URL(urlStr);
					logger.debug("Found url " + urlStr + " for " + el
							+ " in css manager");
					// The document-wide image set stops the same URL from being requested twice by
					// different rules or elements.
					if (!doc.containsImage(urlStr)) {
						doc.addImageUrl(urlStr);
						doc.getParentWindow().getDownloadManager().sendRequest(
								new Request(url), this);
					} else if (logger.isDebugEnabled()) {
						logger.debug("CSS Image Exists: " + urlStr
								+ ".. aborting.");
					}
				} catch (MalformedURLException mue) {
					// Entries come from URL.toString() or from another rule's property map, so
					// reparsing is expected to succeed.
					throw new AssertionError("Invalid URL in urls array");
				}
			}
		}
		if (behaviors != null && !behaviors.isEmpty()) {
			for (String b : behaviors) {
				el.addBehavior(b);
			}
		}
	}

	@NOJS
	public void merge(Rule newRule) {
		// Both lists are rebuilt from the combined property map. Each property's URLs come from a
		// set, so duplicates collapse and order is not kept.
		if (newRule.getURLProperties() != null) {
			if (urls != null) {
				urls.clear();
			}
			if (behaviors != null) {
				behaviors.clear();
			}
			lazyCreatePropertyUrlMap().addAllChains(newRule.getURLProperties());
			for (String propertyName : propertyUrlMap.getKeys()) {
				boolean ohBehave = propertyName.equals("behavior");
				List<String> store = ohBehave ? lazyCreateBehaviors()
						: lazyCreateUrls();
				HashSet<String> propUrls = propertyUrlMap
						.getChain(propertyName);
				for (String str : propUrls) {
					if (ohBehave) {
						store.add(str);
					} else {
						store.add(str);
						// The raw text is not known here, so each URL maps to itself.
						lazyCreateRelativeUrlMap().put(str, str);
					}
				}
			}
		}
		if (CSSManager.DEBUG)
			logger.trace("property urls now looks like:\n" + propertyUrlMap);
	}

	@NOJS
	public ChainedStore<String, String> getURLProperties() {
		return propertyUrlMap;
	}

	@NOJS
	public Map<String, String> getStyles() {
		return stylePairs;
	}

	@NOJS
	public Map<String, String> getRelativeUrlMap() {
		return relativeUrlMap;
	}

	@NOJS
	public List<String> getURLs() {
		return urls;
	}

	@NOJS
	public boolean hasDownloadableContent() {
		return (urls != null && !urls.isEmpty())
				|| (behaviors != null && !behaviors.isEmpty());
	}

	/**
	 * Returns the string CSS representation of this rule
	 * 
	 * @return
	 */
	@NOJS
	public String toCSSString() {
		StringBuilder rvalue = new StringBuilder();
		rvalue.append(selectorText);
		rvalue.append(" {\n");
		rvalue.append(toStyleString());
		rvalue.append("}\n");
		return rvalue.toString();
	}

	@NOJS
	public String toStyleString() {
		return toStyleString(true);
	}

	@NOJS
	public String toStyleString(boolean newlines) {
		StringBuilder rvalue = new StringBuilder();
		for (String name : stylePairs.keySet()) {
			String val = stylePairs.get(name);
			if (val == null) {
				logger.fatal("Style " + name + " maps to null");
				logger.fatal("Pairs:\n" + stylePairs);
			} else {
				rvalue.append(name);
				rvalue.append(" : ");
				rvalue.append(val);
				// Each pair is written as "color : red; ", followed by a newline when requested.
				rvalue.append("; ");
				if (newlines)
					rvalue.append("\n");
			}
		}
		return rvalue.toString();
	}

	@NOJS
	public String toString() {
		StringBuilder rvalue = new StringBuilder();
		if (urls != null && !urls.isEmpty()) {
			rvalue.append(" URLs: ");
			for (String urlStr : urls) {
				rvalue.append(urlStr);
			}
		}
		if (behaviors != null && !behaviors.isEmpty()) {
			rvalue.append(" Behaviors: ");
			for (String bhv : behaviors) {
				rvalue.append(bhv);
			}
		}
		return rvalue.toString();
	}

	@NOJS
	public void observe(HttpReply reply, Event type) {
		if (reply != null && reply.getRequest() != null) {
			logger.debug("Received reply for CSS Rule: "
					+ reply.getRequest().getUrl());
		}
	}

	/**
	 * Returns this rule's overall relevancy (visible)
	 * 
	 * @return
	 */
	@NOJS
	public boolean isVisible() {
		if ("none".equalsIgnoreCase(stylePairs.get("display")))
			return false;
		if ("hidden".equalsIgnoreCase(stylePairs.get("visibility")))
			return false;
		String height = stylePairs.get("height");
		if (height != null) {
			Float h = parseNumber(height);
			// Only zero can reach this test, since negative values do not parse. "0px" and "0%"
			// hide the rule; "auto" leaves it visible.
			if (h != null && h <= 0) {
				return false;
			}
		}
		String width = stylePairs.get("width");
		if (width != null) {
			Float w = parseNumber(width);
			if (w != null && w <= 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Return numeric portion of value
	 * 
	 * @param s
	 * @return
	 */
	public static Float parseNumber(String s) {
		if (s == null) {
			return null;
		}
		try {
			Matcher m = CSS_NUMERIC.matcher(s);
			if (!m.matches()) {
				return null;
			}
			return Float.parseFloat(m.group(1));
		} catch (Exception e) {
			logger.error("Error parsing css number from: " + s, e);
			return null;
		}
	}
}
