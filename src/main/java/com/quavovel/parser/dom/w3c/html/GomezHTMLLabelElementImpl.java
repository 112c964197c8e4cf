/*
 * Maps a label's accessKey and htmlFor properties to attributes, with htmlFor using an attribute
 * named htmlfor. The form is a field set only through the protected setForm and is null until that
 * is called.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLLabelElement;

public class GomezHTMLLabelElementImpl extends GomezHTMLElementImpl implements HTMLLabelElement
{
	private HTMLFormElement	form;

	public GomezHTMLLabelElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public String getAccessKey()
	{
		return getAttribute("accesskey");
	}

	public String getHtmlFor()
	{
		return getAttribute("htmlfor");
	}

	public void setAccessKey(String accessKey)
	{
		setAttribute("accesskey", accessKey);
	}

	public void setHtmlFor(String htmlFor)
	{
		setAttribute("htmlfor", htmlFor);
	}

	public HTMLFormElement getForm()
	{
		return form;
	}

	protected void setForm(HTMLFormElement form)
	{
		this.form = form;
	}
}
