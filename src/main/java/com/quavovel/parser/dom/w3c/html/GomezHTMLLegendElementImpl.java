/*
 * Maps a legend's accessKey and align properties to attributes. The form is a field that only the
 * protected setForm assigns, so getForm returns null until then.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLLegendElement;

public class GomezHTMLLegendElementImpl extends GomezHTMLElementImpl implements HTMLLegendElement
{
	private HTMLFormElement	form;

	public GomezHTMLLegendElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public String getAccessKey()
	{
		return getAttribute("accesskey");
	}

	public String getAlign()
	{
		return getAttribute("align");
	}

	public void setAccessKey(String accessKey)
	{
		setAttribute("accesskey", accessKey);
	}

	public void setAlign(String align)
	{
		setAttribute("align", align);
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
