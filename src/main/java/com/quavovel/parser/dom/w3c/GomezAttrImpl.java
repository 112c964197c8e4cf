/*
 * An attribute node whose value may be any object. The DOM reads it through toString, and a null
 * value stays null. getValueObject and setValueObject reach the object form; getValue,
 * getNodeValue and getTextContent give the string form.
 */
package com.quavovel.parser.dom.w3c;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An attribute. Its value may be any object (an event handler is kept as a Function), and reads as
 * a string through the DOM. Setting the value here changes only the attribute, not the element's state.
 */
public class GomezAttrImpl extends GomezNodeImpl implements Attr
{
	private String name;
	private Object value;
	private GomezElementImpl ownerElement;

	public GomezAttrImpl(Document owner, String name, Object value)
	{
		super(owner);
		this.name = name;
		this.value = value;
	}

	@Override
	public String getNodeName()
	{
		return name;
	}

	@Override
	public String getLocalName()
	{
		return name;
	}

	@Override
	public short getNodeType()
	{
		return Node.ATTRIBUTE_NODE;
	}

	public String getName()
	{
		return name;
	}

	public boolean getSpecified()
	{
		return true;
	}

	public String getValue()
	{
		return value == null ? null : value.toString();
	}

	public void setValue(String value) throws DOMException
	{
		// A string written through the DOM replaces any object held before, such as a handler
		// Function.
		this.value = value;
	}

	@NOJS
	public Object getValueObject()
	{
		return value;
	}

	@NOJS
	public void setValueObject(Object value)
	{
		this.value = value;
	}

	@Override
	public String getNodeValue() throws DOMException
	{
		return getValue();
	}

	@Override
	public void setNodeValue(String value) throws DOMException
	{
		setValue(value);
	}

	@Override
	public String getTextContent() throws DOMException
	{
		return getValue();
	}

	@Override
	public void setTextContent(String textContent) throws DOMException
	{
		setValue(textContent);
	}

	public Element getOwnerElement()
	{
		return ownerElement;
	}

	void setOwnerElement(GomezElementImpl element)
	{
		ownerElement = element;
	}

	@Override
	public Node cloneNode(boolean deep)
	{
		// The copy is detached from any element. deep is ignored, since the superclass is always
		// called with false.
		GomezAttrImpl copy = (GomezAttrImpl)super.cloneNode(false);
		copy.ownerElement = null;
		return copy;
	}

	// DOM level 3

	public TypeInfo getSchemaTypeInfo()
	{
		return GomezElementImpl.NO_TYPE;
	}

	public boolean isId()
	{
		// Matched by name in any case, so "ID" counts too.
		return "id".equalsIgnoreCase(name);
	}

	@Override
	public String toString()
	{
		// e.g. "id=main"; a null value prints as "id=null".
		return name + "=" + getValue();
	}
}
