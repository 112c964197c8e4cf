/*
 * Body element whose color and background properties read and write the attributes of the same
 * name. Its three-argument setAttribute also hands an onload value on to the parent window.
 */
package com.quavovel.parser.dom.w3c.html;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLBodyElement;

public class GomezHTMLBodyElementImpl extends GomezHTMLElementImpl implements HTMLBodyElement {

	public GomezHTMLBodyElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	/** As in IE, the body's onload is the window's onload. */
	@Override
	@NOJS
	public void setAttribute(String name, Object value, boolean fromParser) throws DOMException {
		// The attribute is stored first, so the onload value read back below is the one just set.
		// The name check ignores case, so "ONLOAD" also reaches the window.
		super.setAttribute(name, value, fromParser);

		if ("onload".equalsIgnoreCase(name))
			getParentWindow().setOnload(getAttribute(name, 0));
	}

	public String getALink() {
		return getAttribute("alink");
	}

	public String getBackground() {
		return getAttribute("background");
	}

	public String getBgColor() {
		return getAttribute("bgcolor");
	}

	public String getLink() {
		return getAttribute("link");
	}

	public String getText() {
		return getAttribute("text");
	}

	public String getVLink() {
		return getAttribute("vlink");
	}

	public void setALink(String aLink) {
		setAttribute("alink", aLink);
	}

	public void setBackground(String background) {
		setAttribute("background", background);
	}

	public void setBgColor(String bgColor) {
		setAttribute("bgcolor", bgColor);
	}

	public void setLink(String link) {
		setAttribute("link", link);
	}

	public void setText(String text) {
		setAttribute("text", text);
	}

	public void setVLink(String vLink) {
		setAttribute("vlink", vLink);
	}
}
