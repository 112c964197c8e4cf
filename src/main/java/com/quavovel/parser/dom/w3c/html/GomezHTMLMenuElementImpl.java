/*
 * Exposes a menu element's compact flag, reading the attribute through W3cUtils.toBool and storing
 * the boolean given to setCompact as the attribute value.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLMenuElement;

public class GomezHTMLMenuElementImpl extends GomezHTMLElementImpl implements HTMLMenuElement
{

	public GomezHTMLMenuElementImpl(Document doc, String tag)
	{
		super(doc, tag);
	}

	public boolean getCompact()
	{
		return W3cUtils.toBool( getAttribute( "compact"));
	}

	public void setCompact(boolean compact)
	{
		setAttribute( "compact", compact);
	}
}
