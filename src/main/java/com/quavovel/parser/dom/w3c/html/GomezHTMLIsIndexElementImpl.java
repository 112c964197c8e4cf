/*
 * Exposes an isindex element's prompt attribute and finds its form by searching upward through
 * getParentForm on every call.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIsIndexElement;

public class GomezHTMLIsIndexElementImpl extends GomezHTMLElementImpl implements HTMLIsIndexElement
{

	public GomezHTMLIsIndexElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public String getPrompt()
	{
		return getAttribute("prompt");
	}

	public void setPrompt(String prompt)
	{
		setAttribute("prompt", prompt);
	}

	public GomezHTMLFormElementImpl getForm()
	{
		return GomezHTMLFormElementImpl.getParentForm(this);
	}
}
