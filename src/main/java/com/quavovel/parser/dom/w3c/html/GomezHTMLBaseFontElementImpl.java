/*
 * Base-font element that takes its color, face and size accessors unchanged from the font element.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLBaseFontElement;

public class GomezHTMLBaseFontElementImpl extends GomezHTMLFontElementImpl implements HTMLBaseFontElement {

	public GomezHTMLBaseFontElementImpl(Document doc, String tag) {
		super(doc, tag);
	}
}
