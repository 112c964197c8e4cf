package com.quavovel.parser.css;

import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class CSSManager {

	private RuleMatcher ruleMatcher = new RuleMatcher();
	private ArrayList<StyleSheet> styleSheets = new ArrayList<StyleSheet>();
	private GomezHTMLDocumentImpl document;
	private AtomicBoolean loaded = new AtomicBoolean(true);

	private static final Logger logger = Logger.getLogger(CSSManager.class);
	public static final boolean DEBUG = logger.isDebugEnabled();
	public static final boolean VERBOSE_DEBUG = logger.isTraceEnabled();
	private Object parseLock = new Object(); // only one style sheet is parsed at a time

	public CSSManager(GomezHTMLDocumentImpl document) {
		this.document = document;
	}

	public List<StyleSheet> getStyleSheets() {
		return styleSheets;
	}

	public void add(StyleSheet s) {
		loaded.set(false);
		synchronized (styleSheets) {
			styleSheets.add(s);
		}
	}

	public void match(GomezHTMLElementImpl el) {
		synchronized (ruleMatcher) {
			ruleMatcher.match(el);
		}
	}

	public void unmatch(GomezHTMLElementImpl el) {
		synchronized (ruleMatcher) {
			ruleMatcher.unmatch(el);
		}
	}

	public void rematch(GomezHTMLElementImpl el) {
		unmatch(el);
		match(el);
	}

	public void addRule(Rule rule) {
		synchronized (ruleMatcher) {
			ruleMatcher.addRule(rule);
		}
	}

	public void matchDocument() {
		logger.debug("Matching CSS rules against the document.");
		synchronized (ruleMatcher) {
			ruleMatcher.matchAll(document);
		}
	}

	public GomezHTMLDocumentImpl getDocument() {
		return document;
	}

	public void complete(StyleSheet sheet) {
		logger.debug("Completing style sheet: " + sheet + ", parent: "
				+ sheet.getParentStyleSheet());
		sheet.setComplete(true);
		// if this sheet is a top level sheet, then parse the next one.
		if (sheet.getParentStyleSheet() == null) {
			StyleSheet next = null;
			synchronized (styleSheets) {
				int index = styleSheets.indexOf(sheet);
				if (index >= 0 && styleSheets.size() > (index + 1)) {
					next = styleSheets.get(index + 1);
				} else {
					logger
							.debug("No other style sheets were found.  index: "
									+ index + ", size: " + styleSheets.size());
				}
			}
			if (next != null) {
				parse(next);
			}
		}
		testIfLoaded();
	}

	protected void parse(StyleSheet sheet) {
		// avoid any sheets which should be loading/parsing/applying on other
		// threads
		if (sheet == null || sheet.isLoading() || sheet.isComplete()) {
			return;
		}

		logger.debug("Attempting to parse and apply style sheet: " + sheet);

		// if this is a top level style sheet, we must check if we should wait
		// for previous style sheets.
		if (sheet.getParentStyleSheet() == null) {
			synchronized (styleSheets) {
				int index = styleSheets.indexOf(sheet);
				if (index < 0) {
					logger
							.error("We are not in the document style sheets, something is wrong.");
					return;
				}

				if (index > 0) {
					StyleSheet prev = styleSheets.get(index - 1);
					if (!prev.isComplete()) {
						logger.debug("The previous style sheet: "
								+ styleSheets.get(index - 1)
								+ " is not complete so we must wait");
						return;
					}
				}
			}
		}

		try {
			synchronized (parseLock) {
				sheet.parse();
			}
			
			// only re-match document after the sheet has been parsed
			if (sheet.getParentStyleSheet() == null){
				matchDocument();
			}
		} catch (Exception e) {
			logger.error("Error applying style sheet: " + sheet, e);
		} finally {
			complete(sheet);
		}
	}

	public boolean isLoaded() {
		logger.debug("CSSManager.isLoaded? = " + loaded.get());
		return loaded.get();
	}

	/**
	 * Check if all style sheets are complete. Once they are, the parent
	 * window is asked to test whether it is loaded as well.
	 */
	public boolean testIfLoaded() {
		logger.debug("Testing if CSS Manager is finished loading");

		// if we're already loaded return true.
		if (isLoaded()) {
			return true;
		}
		synchronized (styleSheets) {
			for (StyleSheet s : styleSheets) {
				if (!s.isComplete()) {
					logger.debug("Style Sheet is not loaded: " + s);
					return false;
				}
			}
		}

		if (!loaded.getAndSet(true)) {
			// we are loaded, do we also test the window?
			if (!document.getParentWindow().isLoaded()) {
				document.getParentWindow().testIfLoaded();
			}
		}

		return true;
	}

	protected boolean exists(URL url) {
		synchronized (styleSheets) {
			for (StyleSheet s : styleSheets) {
				if (s.exists(url)) {
					return true;
				}
			}
			return false;
		}
	}
}
