/*
 * Horizontal rule element whose properties read and write same-named lowercase attributes; noshade
 * is the only one handled as a boolean.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLHRElement;

public class GomezHTMLHRElementImpl extends GomezHTMLElementImpl implements
		HTMLHRElement {	

	public GomezHTMLHRElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	/**
	 * Converts the stored noshade text with W3cUtils.toBool, while setNoShade stores a Boolean
	 * object rather than text.
	 */
	public boolean getNoShade() {
		return W3cUtils.toBool(getAttribute("noshade"));
	}

	public void setNoShade(boolean noShade) {
		setAttribute("noshade", Boolean.valueOf(noShade));
	}

	public String getAlign() {
		return getAttribute("align");
	}

	public String getSize() {
		return getAttribute("size");
	}

	public String getWidth() {
		return getAttribute("width");
	}

	public void setAlign(String align) {
		setAttribute("align", align);
	}

	public void setSize(String size) {
		setAttribute("size", size);

	}

	public void setWidth(String width) {
		setAttribute("width", width);
	}

}
