/*
 * Frame element that maps each HTML frame property to the same-named lowercase attribute, so every
 * getter and setter here goes through getAttribute or setAttribute on the element itself.
 * Construction and any other behaviour come from FrameElement. The noresize flag is the only
 * property converted from text, using W3cUtils.toBool.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFrameElement;

public class GomezHTMLFrameElementImpl extends FrameElement implements
		HTMLFrameElement {
	
	public GomezHTMLFrameElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	/**
	 * Reads noresize as text and converts it with W3cUtils.toBool, while setNoResize stores a
	 * Boolean object rather than text.
	 */
	public boolean getNoResize() {
		return W3cUtils.toBool(getAttribute("noresize"));
	}

	public void setNoResize(boolean noResize) {
		setAttribute("noresize", Boolean.valueOf(noResize));		
	}

	public String getFrameBorder() {
		return getAttribute("frameborder");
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

	public String getSrc() {
		return getAttribute("src");
	}

	public void setFrameBorder(String frameBorder) {
		setAttribute("frameborder", frameBorder);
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

	public void setSrc(String src) {
		setAttribute("src", src);

	}

}
