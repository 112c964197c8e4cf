package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.GomezNamedNodeMapImpl;

/**
 * The attributes of an HTML element: names are case-insensitive.
 */
public class HtmlAttributesList extends GomezNamedNodeMapImpl
{
	public HtmlAttributesList(GomezHTMLElementImpl element)
	{
		super(element);
	}

	@Override
	protected String key(String name)
	{
		return name.toLowerCase();
	}

	/**
	 * Whether the string "null" stored under this name stands for null: true for event handlers
	 * and expando properties, false for the element's own HTML attributes, which keep the string.
	 */
	public boolean useNullString(String name)
	{
		String tag = owner.getNodeName();
		return EventLookupTable.isValidEventFor(tag, name) || !AttributeDefaults.hasAttr(tag, name);
	}
}
