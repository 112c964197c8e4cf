/*
 * Heading element whose only own property, align, maps straight to the align attribute; all other
 * behaviour is inherited from GomezHTMLElementImpl.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLHeadingElement;

public class GomezHTMLHeadingElementImpl extends GomezHTMLElementImpl
		implements HTMLHeadingElement {

	public GomezHTMLHeadingElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getAlign() {
		return getAttribute("align");
	}

	public void setAlign(String align) {
		setAttribute("align", align);
	}

}
