/*
 * Column and column-group element whose properties map to attributes. ch and chOff are stored as
 * "char" and "charoff", and span is the one numeric property.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLTableColElement;

public class GomezHTMLTableColElementImpl extends GomezHTMLElementImpl implements HTMLTableColElement {

	public GomezHTMLTableColElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getAlign() {
		return getAttribute("align");
	}

	public String getCh() {
		return getAttribute("char");
	}

	public String getChOff() {
		return getAttribute("charoff");
	}

	public int getSpan() {
		// Without a span attribute the span is 1; otherwise W3cUtils.toInt converts the attribute
		// string.
		return hasAttribute("span") ? W3cUtils.toInt(getAttribute("span")) : 1;
	}

	public String getVAlign() {
		return getAttribute("valign");
	}

	public String getWidth() {
		return getAttribute("width");
	}

	public void setAlign(String align) {
		setAttribute("align", align);
	}

	public void setCh(String ch) {
		setAttribute("char", ch);
	}

	public void setChOff(String chOff) {
		setAttribute("charoff", chOff);
	}

	public void setSpan(int span) {
		// The int goes to setAttribute unconverted, unlike the string setters.
		setAttribute("span", span);
	}

	public void setVAlign(String vAlign) {
		setAttribute("valign", vAlign);
	}

	public void setWidth(String width) {
		setAttribute("width", width);
	}
}
