/*
 * Exposes a map element's name property as its name attribute.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

public class GomezHTMLMapElementImpl extends GomezHTMLElementImpl implements HTMLMapElement
{
	
	public GomezHTMLMapElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public String getName()
	{
		return getAttribute("name");
	}

	public void setName(String name)
	{
		setAttribute("name", name);
	}

	public HTMLCollection getAreas()
	{
		return null;
	}
}
