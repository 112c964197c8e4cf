/*
 * HTML root element whose version property reads and writes the version attribute as a string.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLHtmlElement;

public class GomezHTMLHtmlElementImpl extends GomezHTMLElementImpl implements HTMLHtmlElement {

	public GomezHTMLHtmlElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getVersion() {
		return getAttribute("version");
	}

	public void setVersion(String version) {
		setAttribute("version", version);
	}
}
