/*
 * Keeps the form this fieldset belongs to; getForm returns null until setForm assigns it.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLFieldSetElement;
import org.w3c.dom.html.HTMLFormElement;

public class GomezHTMLFieldSetElementImpl extends GomezHTMLElementImpl implements HTMLFieldSetElement
{	
	private HTMLFormElement form = null;
	
	public GomezHTMLFieldSetElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	@Override
	public HTMLFormElement getForm()
	{
		return form;
	}
	
	/**
	 * Protected, so only this package or subclasses can attach the owning form.
	 */
	protected void setForm(HTMLFormElement form)
	{
		this.form = form;
	}
	
	

}
