/*
 * Font element whose color, face and size properties are plain reads and writes of the attributes
 * of the same name, with no parsing or checking of the strings.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFontElement;

public class GomezHTMLFontElementImpl extends GomezHTMLElementImpl implements HTMLFontElement {

	public GomezHTMLFontElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getColor() {
		return getAttribute("color");
	}

	public String getFace() {
		return getAttribute("face");
	}

	public String getSize() {
		return getAttribute("size");
	}

	public void setColor(String color) {
		setAttribute("color", color);
	}

	public void setFace(String face) {
		setAttribute("face", face);
	}

	public void setSize(String size) {
		setAttribute("size", size);
	}
}
