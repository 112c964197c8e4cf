/*
 * Frame element that owns a child window. Inserting it into a document creates the frame window
 * through the parent window and navigates to the resolved src. A later src change while the
 * element is in the document navigates again. Removal deregisters the window and drops it.
 * setLoaded fires onload and asks the enclosing frameset to re-check its load state.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.w3c.W3cUtils;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class FrameElement extends NoContentElement {

	/**
	 * Null until loadFrame creates it; reset to null when the element leaves the document.
	 */
	private Window window;

	private static Logger logger = Logger.getLogger(FrameElement.class);



	public FrameElement(Document doc, String tag) {
		super(doc, tag);
	}

	public String getName() { return getAttribute("name"); }

	public void setSrc(String src) {
		setAttribute("src", src);
	}

	public String getSrc() {
		return getAttribute("src");
	}

	@Override
	@NOJS
	public void setAttribute(String name, Object value, boolean fromParser) throws DOMException {
		super.setAttribute(name, value, fromParser);

		// src changes made before insertion do not load anything; setInDocument loads the frame
		// once the element is inserted.
		if (isInDocument() && "src".equalsIgnoreCase(name))
			loadFrame();
	}

	@Override
	@NOJS
	public void setInDocument(boolean inDocument) {
		super.setInDocument(inDocument);

		if (inDocument) {
			loadFrame();
		} else {
			if (window != null)
				getParentWindow().removeFrame(window);
			window = null;
		}
	}

	protected void loadFrame() {

		// An existing window is reused, so repeated src changes navigate one window instead of
		// creating new frames. createFrame may yield null, which the next check handles.
		if (window == null) {
			window = getParentWindow().createFrame(this, getName());
		}

		if (window != null) {
			String src = getSrcUrl();
			// about:blank and fragment-only sources leave the window unnavigated; a javascript:
			// src passes unresolved to navigate.
			if (src != null && !src.equals("about:blank") && !src.startsWith("#"))
				window.navigate(src);
		}

	}

	protected String getSrcUrl() {
	    String value = getSrc();

	    // A relative value such as page.html is resolved against the owner document's URL.
	    if (value != null && !value.equals("about:blank") && !NetUtils.isJavascriptHref(value) && !value.startsWith("#"))
	        value = getOwnerDocument().calculateUrlString(value);

	    return value;
	}

	@NOJS
	public Document getContentDocument() { return (window == null) ? null : window.getDocument(); }
	public Window getContentWindow() { return window; }

	@NOJS
	public void setLoaded() {
		logger.debug("Frame loaded: " + getSrc());
		fireEvent("onload");
		
		// notify frameset
		GomezHTMLFrameSetElementImpl frameset = (GomezHTMLFrameSetElementImpl)W3cUtils.
				getParent(this, "FRAMESET");

		if (frameset != null)
		    frameset.testLoaded();
	}

	@NOJS
	public boolean isLoaded() {
		// A frame without a window counts as loaded, so it never holds up its frameset.
		return window == null || window.isLoaded();
	}
}
