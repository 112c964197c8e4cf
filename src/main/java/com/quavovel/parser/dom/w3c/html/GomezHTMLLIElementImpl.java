/*
 * Maps a list item's value and type properties to attributes; value is read back as an int through
 * W3cUtils.toInt and stored from an int.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLLIElement;

public class GomezHTMLLIElementImpl extends GomezHTMLElementImpl implements HTMLLIElement
{
	public GomezHTMLLIElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public int getValue()
	{
		return W3cUtils.toInt( getAttribute( "value"));
	}

	public void setValue(int value)
	{
		setAttribute( "value", value);
	}

	public String getType()
	{
		return getAttribute( "type");
	}

	public void setType(String type)
	{
		setAttribute( "type", type);
	}
}
