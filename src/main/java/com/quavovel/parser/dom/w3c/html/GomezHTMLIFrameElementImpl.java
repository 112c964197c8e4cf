/*
 * Inline frame whose properties each map to one lower-case attribute and pass the string through
 * without parsing.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * An IFRAME: a frame element, so attaching it to the document loads its src in a child window.
 */
public class GomezHTMLIFrameElementImpl extends FrameElement implements HTMLIFrameElement {

	public GomezHTMLIFrameElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getAlign() {
		return getAttribute("align");
	}

	/**
	 * The DOM properties frameBorder, longDesc, marginHeight and marginWidth are stored under
	 * all-lower-case attribute names such as "frameborder".
	 */
	public String getFrameBorder() {
		return getAttribute("frameborder");
	}

	public String getHeight() {
		return getAttribute("height");
	}

	public String getLongDesc() {
		return getAttribute("longdesc");
	}

	public String getMarginHeight() {
		return getAttribute("marginheight");
	}

	public String getMarginWidth() {
		return getAttribute("marginwidth");
	}

	public String getScrolling() {
		return getAttribute("scrolling");
	}

	/**
	 * Height and width stay strings, so values like "100" and "50%" are passed on unparsed.
	 */
	public String getWidth() {
		return getAttribute("width");
	}

	public void setAlign(String align) {
		setAttribute("align", align);
	}

	public void setFrameBorder(String frameBorder) {
		setAttribute("frameborder", frameBorder);
	}

	public void setHeight(String height) {
		setAttribute("height", height);
	}

	public void setLongDesc(String longDesc) {
		setAttribute("longdesc", longDesc);
	}

	public void setMarginHeight(String marginHeight) {
		setAttribute("marginheight", marginHeight);
	}

	public void setMarginWidth(String marginWidth) {
		setAttribute("marginwidth", marginWidth);
	}

	public void setName(String name) {
		setAttribute("name", name);
	}

	public void setScrolling(String scrolling) {
		setAttribute("scrolling", scrolling);
	}

	public void setWidth(String width) {
		setAttribute("width", width);
	}
}
