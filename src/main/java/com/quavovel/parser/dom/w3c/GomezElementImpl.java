/*
 * An element node with a tag name and a map of attribute nodes whose values may be any object.
 * Every setter, including setAttributeNode and the namespace forms, ends in the four-argument
 * setAttribute. That method updates an existing attribute node in place, or adds a new one, while
 * holding the map's lock. Namespace URIs and IE's flag arguments are ignored.
 */
package com.quavovel.parser.dom.w3c;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * An element. Attribute values may be any object; every way of setting an attribute ends in
 * {@link #setAttribute(String, Object, boolean)}, which subclasses override for their side effects.
 */
public class GomezElementImpl extends GomezNodeImpl implements Element
{
	/**
	 * A shared TypeInfo with no name or namespace, derived from nothing. Attributes return it as
	 * well.
	 */
	static final TypeInfo NO_TYPE = new TypeInfo()
	{
		public String getTypeName()
		{
			return null;
		}

		public String getTypeNamespace()
		{
			return null;
		}

		public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod)
		{
			return false;
		}
	};

	private String tagName;
	/**
	 * Protected so subclasses can reach the map; cloneNode replaces it with a copy bound to the
	 * clone.
	 */
	protected GomezNamedNodeMapImpl attributes;
	/**
	 * False until setCreatedByParser is called; nothing here reads it.
	 */
	private boolean createdByParser = false;

	public GomezElementImpl(Document doc, String tag)
	{
		super(doc);
		tagName = tag;
		attributes = new GomezNamedNodeMapImpl(this);
	}

	@Override
	public String getNodeName()
	{
		return tagName;
	}

	@Override
	public String getLocalName()
	{
		return tagName;
	}

	@Override
	public short getNodeType()
	{
		return Node.ELEMENT_NODE;
	}

	public String getTagName()
	{
		return tagName;
	}

	@Override
	public GomezNamedNodeMapImpl getAttributes()
	{
		return attributes;
	}

	@Override
	public boolean hasAttributes()
	{
		return attributes.getLength() > 0;
	}

	@NOJS
	public boolean isCreatedByParser()
	{
		return createdByParser;
	}

	@NOJS
	public void setCreatedByParser(boolean createdByParser)
	{
		this.createdByParser = createdByParser;
	}

	public String getAttribute(String name)
	{
		Node attr = attributes.getNamedItem(name);
		// The stored object comes back as its toString; an absent name gives null.
		return attr == null ? null : attr.getNodeValue();
	}

	/** The attribute's value as it was set (IE's getAttribute(name, flags)); null if absent. */
	public Object getAttribute(String name, int flags)
	{
		GomezAttrImpl attr = (GomezAttrImpl)attributes.getNamedItem(name);
		// flags is ignored. The raw object comes back, e.g. a Function set as a handler.
		return attr == null ? null : attr.getValueObject();
	}

	public void setAttribute(String name, String value) throws DOMException
	{
		setAttribute(name, (Object)value, false);
	}

	public void setAttribute(String name, Object value)
	{
		setAttribute(name, value, false);
	}

	/** IE's setAttribute(name, value, iFlags). */
	public void setAttribute(String name, String value, int caseSensitive)
	{
		// caseSensitive is ignored, so names match as the map matches them.
		setAttribute(name, (Object)value, false);
	}

	/** Sets the attribute; fromParser tells whether the markup (rather than a script) set it. */
	public void setAttribute(String name, Object value, boolean fromParser) throws DOMException
	{
		// Holding the map's lock makes the lookup and the add one step, so two setters of a new
		// name cannot both add a node. Updating in place means any Attr a script holds shows the
		// new value. fromParser is not used here.
		synchronized(attributes)
		{
			GomezAttrImpl attr = (GomezAttrImpl)attributes.getNamedItem(name);
			if(attr != null)
				attr.setValueObject(value);
			else
				attributes.setNamedItem(new GomezAttrImpl(getOwnerDocument(), name, value));
		}
	}

	public void removeAttribute(String name) throws DOMException
	{
		synchronized(attributes)
		{
			// An absent name is ignored rather than raising an error.
			if(attributes.contains(name))
				attributes.removeNamedItem(name);
		}
	}

	public boolean hasAttribute(String name)
	{
		return attributes.contains(name);
	}

	public Attr getAttributeNode(String name)
	{
		return (Attr)attributes.getNamedItem(name);
	}

	public Attr setAttributeNode(Attr newAttr) throws DOMException
	{
		Attr old = getAttributeNode(newAttr.getName());
		Object value = newAttr instanceof GomezAttrImpl ? ((GomezAttrImpl)newAttr).getValueObject() : newAttr.getValue();
		// The old node is cloned before the update, since the update changes that node in place;
		// the clone keeps the old value. newAttr itself is not inserted: only its value is copied.
		if(old != null)
			old = (Attr)old.cloneNode(false);
		setAttribute(newAttr.getName(), value, false);
		return old;
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException
	{
		// Matched by name only, so the element's attribute with that name is removed even if it is
		// a different node.
		if(getAttributeNode(oldAttr.getName()) == null)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + oldAttr.getName());
		return (Attr)attributes.removeNamedItem(oldAttr.getName());
	}

	public NodeList getElementsByTagName(String name)
	{
		return W3cUtils.getElementsByTagName(this, name);
	}

	public String getAttributeNS(String namespaceURI, String localName) throws DOMException
	{
		return getAttribute(localName);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException
	{
		setAttribute(qualifiedName, value);
	}

	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException
	{
		removeAttribute(localName);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException
	{
		return getAttributeNode(localName);
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException
	{
		return setAttributeNode(newAttr);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException
	{
		return getElementsByTagName(localName);
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException
	{
		return hasAttribute(localName);
	}

	/** The runtime style; plain elements have none. */
	public Object getRuntimeStyle()
	{
		return null;
	}

	@Override
	public Node cloneNode(boolean deep)
	{
		GomezElementImpl copy = (GomezElementImpl)super.cloneNode(deep);
		// Gives the clone its own attribute map through copyFor, bound to the clone.
		copy.attributes = attributes.copyFor(copy);
		return copy;
	}

	// DOM level 3

	public TypeInfo getSchemaTypeInfo()
	{
		return NO_TYPE;
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException
	{
		// Only presence is checked and isId changes nothing, because GomezAttrImpl.isId decides by
		// the name "id".
		if(!hasAttribute(name))
			throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + name);
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException
	{
		setIdAttribute(localName, isId);
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException
	{
		setIdAttribute(idAttr.getName(), isId);
	}

	@Override
	public String toString()
	{
		// e.g. "<div id=main>", or "<div>" when there is no id.
		return "<" + tagName + (hasAttribute("id") ? " id=" + getAttribute("id") : "") + ">";
	}
}
