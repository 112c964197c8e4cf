/*
 * Head element whose only own property, profile, is read from and written to the profile
 * attribute; everything else comes from GomezHTMLElementImpl.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLHeadElement;

public class GomezHTMLHeadElementImpl extends GomezHTMLElementImpl implements
		HTMLHeadElement {

	public GomezHTMLHeadElementImpl(Document doc, String tag) {
		super(doc, tag);
	}

	public String getProfile() {
		return getAttribute("profile");
	}

	public void setProfile(String profile) {
		setAttribute("profile", profile);
	}

}
