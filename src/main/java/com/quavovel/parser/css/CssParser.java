/*
 * Turns a style sheet's raw CSS text into Rule objects stored on that sheet. parse runs the text
 * through preparseCSS, which strips comments, applies regex rewrites and then cleans it line by
 * line, before handing it to the CSSOMParser. If the whole sheet fails to parse, the text is split
 * on "}" and each piece is parsed alone, so the readable rules are still kept.
 * addCssRulesToStyleSheet walks the parsed rules: style rules become one Rule per comma-separated
 * selector, imports create and load a child StyleSheet, and media rules are entered only when they
 * target the screen.
 */
package com.quavovel.parser.css;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.OroRegEx;
import com.steadystate.css.parser.CSSOMParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.stylesheets.MediaList;

public class CssParser {

	private CSSOMParser parser = new CSSOMParser();
	private static final Logger logger = Logger.getLogger(CssParser.class);

	public void parse(StyleSheet styleSheet) {
		String parsed = preparseCSS(styleSheet.getCssText());
		if (CSSManager.DEBUG) {
			logger.trace("Preparsed sheet:\n" + parsed);
		}
		CSSRuleList rules = parseCssRules(parsed);
		// A null result means the parser threw on the whole text, and it is the only signal that
		// triggers the per-block fallback.
		if (rules == null) {
			// try parsing each rule individually
			logger
					.warn("CSS Parse failed, falling back to trying them individually");
			// Each token loses its closing brace to the tokenizer, so the brace is appended back
			// before that token is parsed.
			StringTokenizer tok = new StringTokenizer(parsed, "}");
			while (tok.hasMoreTokens()) {
				// A block that still fails yields null, which addCssRulesToStyleSheet ignores, so
				// the loop simply moves on to the next block.
				rules = parseCssRules(tok.nextToken() + "}\n");
				// add rules one by one in this case, to ensure we get as many
				// rules
				// as we can.
				addCssRulesToStyleSheet(styleSheet, rules);
			}
		} else {
			addCssRulesToStyleSheet(styleSheet, rules);
		}
	}

	protected CSSRuleList parseCssRules(String s) {
		s = s.trim();
		// The five removed characters are exactly the length of "//-->".
		if (s.endsWith("//-->")) {
			s = s.substring(0, s.length() - 5);
			if (CSSManager.DEBUG)
				logger.trace("Trimmed stylesheet to:\n" + s);
		}
		if (CSSManager.DEBUG) {
			logger.trace("Adding sheet block:\n" + s);
		}

		// Both Error and Exception are caught and logged, and either one makes this method return
		// null instead of propagating.
		try {
			return parser.parseStyleSheet(new InputSource(new StringReader(s)), null, null)
					.getCssRules();
		} catch (Error e) {
			logger.error("Error parsing CSS:\n" + s, e);
		} catch (Exception e) {
			logger.error("Exception parsing CSS", e);
		}

		return null;
	}

	protected void addCssRulesToStyleSheet(StyleSheet styleSheet,
			CSSRuleList cssRules) {
		if (cssRules == null) {
			return;
		}
		for (int i = 0; i < cssRules.getLength(); i++) {
			CSSRule cssRule = cssRules.item(i);
			try {
				if (cssRule.getType() == CSSRule.STYLE_RULE) {
					// Applicability is checked for each style rule, so a sheet that is not
					// applicable drops its style rules but still follows its imports and media
					// rules.
					if (styleSheet.isApplicable()) {
						List<Rule> rules = convertCssRuleToRules(
								(CSSStyleRule) cssRule, styleSheet.getUrl());
						for (Rule r : rules) {
							styleSheet.addRule(r);
						}
					} else {
						logger.debug("Skipping style sheet: " + styleSheet
								+ " due to non-screen media type or hidden link type");
					}
				} else if (cssRule.getType() == CSSRule.IMPORT_RULE) {
					String importUrl = ((CSSImportRule) cssRule).getHref();
					if (importUrl == null || importUrl.equals("")) {
						continue;
					} // necessary null check.. sometimes they are actually null
					try {
						URL url = NetUtils.calculateUrl(
								styleSheet.getUrl(), importUrl);
						// The child sheet is built with the importing sheet as its parent, and its
						// URL is resolved relative to the importing sheet's URL.
						StyleSheet s = new StyleSheet(styleSheet);
						styleSheet.addImport(s);
						s.load(url);
					} catch (MalformedURLException e) {
						logger.error("Malformed Style Sheet import url: "
								+ importUrl, e);
					}
				} else if (cssRule.getType() == CSSRule.MEDIA_RULE) {
					if (CSSManager.DEBUG) {
						logger.trace("Walking media rule");
					}
					// Matching media rules are walked recursively into the same sheet, so their
					// rules are added exactly like top-level ones.
					if (isScreenMedia(((CSSMediaRule) cssRule).getMedia())) {
						addCssRulesToStyleSheet(styleSheet, ((CSSMediaRule) cssRule).getCssRules());
					} else {
						logger.debug("Skipping media rule due to non-screen media type");
					}
				}
			} catch (Exception e) {
				logger.fatal("Failed to read rule: " + cssRule, e);
			}
		}
	}

	/**
	 * A null or empty media list counts as screen. For example, "only screen and
	 * (max-width:600px)" drops "only ", starts with "screen" and returns true, while "print"
	 * returns false.
	 */
	private boolean isScreenMedia(MediaList media) {
		if (media == null || media.getLength() == 0) {
			return true;
		}
		for (int i = 0; i < media.getLength(); i++) {
			String m = media.item(i);
			if (m == null) {
				continue;
			}
			m = m.trim().toLowerCase();
			if (m.startsWith("only ")) {
				m = m.substring(5).trim();
			}
			if (m.startsWith("screen") || m.startsWith("all")) {
				return true;
			}
		}
		return false;
	}

	protected List<Rule> convertCssRuleToRules(CSSStyleRule cssRule, URL base) {
		ArrayList<Rule> rules = new ArrayList<Rule>();
		String rawSelector = cssRule.getSelectorText();
		// For example, "h1, div .x" yields two Rules, "h1" and "div .x", both built from the same
		// declarations.
		StringTokenizer st = new StringTokenizer(rawSelector, ",");
		while (st.hasMoreTokens()) {
			String selText = st.nextToken().trim();
			rules.add(new Rule(selText, cssRule, base));
		}
		return rules;
	}

	protected String removeComments(String raw) {
		String rvalue = raw;
		try {
			StringBuilder buf = new StringBuilder();
			boolean inComment = false;
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (!inComment && c == '/' && i < (raw.length() - 1)
						&& raw.charAt(i + 1) == '*')
					inComment = true;
				if (!inComment)
					buf.append(c);
				if (inComment && c == '/' && i > 0 && raw.charAt(i - 1) == '*')
					inComment = false;
			}
			rvalue = buf.toString();
		} catch (Exception e) {
			logger.trace("Failed to remove comments from CSS", e);
		}
		return rvalue;
	}

	protected String preparseCSS(String raw) {
		StringBuilder rvalue = new StringBuilder(raw.length() + 20);
		raw = removeComments(raw);
		// Each substitution puts declarations, braces and comment ends on their own lines, which
		// the line loop below depends on.
		String cleaned = OroRegEx.oneSubst("};", raw, "}");
		cleaned = OroRegEx.oneSubst(";[\\s]*", cleaned, ";\r\n");
		cleaned = OroRegEx.oneSubst("}[\\s]*", cleaned, "\r\n}\r\n");
		cleaned = OroRegEx.oneSubst("{[\\s]*", cleaned, "{\r\n");
		cleaned = OroRegEx.oneSubst(",[\\s]*{", cleaned, " {");
		cleaned = OroRegEx.oneSubst("\\*/[\\s]*", cleaned, "*/\r\n");
		// A selector that starts with "." gets a "*" prefix.
		cleaned = OroRegEx.oneSubst("^[[:space:]]*\\.", cleaned, "*.");
		cleaned = OroRegEx.oneSubst("behavior:url \\(", cleaned,
				"behavior:url(");

		// look for bad data
		BufferedReader br = new BufferedReader(new StringReader(cleaned));
		String line = null;
		try {
			OroRegEx ore = new OroRegEx("background\\s?:");
			OroRegEx invalidStart = new OroRegEx("^[[:space:]]*\\.");
			OroRegEx urlOre = new OroRegEx("url\\([^\\)]*\\)");
			while ((line = br.readLine()) != null) {
				// Lines containing "style>" are dropped, but a line break is still appended for
				// every line read, including dropped ones.
				if (invalidStart.match(line)) {
					rvalue.append(invalidStart.subst(line, "*."));
				} else if (ore.match(line)) {
					if (urlOre.match(line)) {
						// A background line that holds a url(...) is rewritten to just
						// "background: " and that url text, so any other values on the line are
						// discarded.
						String urlRule = urlOre.getParen(0);
						if (CSSManager.DEBUG) {
							logger.trace("Preparsing background url " + urlRule);
						}
						rvalue.append("background: ");
						rvalue.append(urlRule);
					} else {
						rvalue.append(line);
					}
				} else if (line.indexOf("style>") == -1) {
					rvalue.append(line);
				}
				rvalue.append("\r\n");
			}
		} catch (Exception e) {
			logger.fatal("Failed to create background or url regex", e);
		}
		return rvalue.toString();
	}
}
