/*
 * Keeps an element's attributes in a LinkedHashMap under key(name), so lookup, removal and
 * item(index) all match names the same way and iteration follows the order in which keys were
 * first added. Subclasses change key() to change how names match, and copyFor() clones through
 * Object.clone, so a copy keeps that subclass. The map methods lock this object, and merge()
 * copies the source under its own lock before locking the target.
 */
package com.quavovel.parser.dom.w3c;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The attributes of an element, in the order they were set.
 */
public class GomezNamedNodeMapImpl implements NamedNodeMap, Cloneable
{
	protected GomezElementImpl owner;
	/**
	 * Replacing an attribute under an existing key keeps its place: set a, then b, then a again,
	 * and item(0) is the new a.
	 */
	private LinkedHashMap<String, GomezAttrImpl> attrs = new LinkedHashMap<String, GomezAttrImpl>();

	public GomezNamedNodeMapImpl()
	{
	}

	public GomezNamedNodeMapImpl(GomezElementImpl owner)
	{
		this.owner = owner;
	}

	/** The key an attribute name is kept under. */
	protected String key(String name)
	{
		return name;
	}

	public synchronized Node getNamedItem(String name)
	{
		return name == null ? null : attrs.get(key(name));
	}

	public synchronized Node setNamedItem(Node arg) throws DOMException
	{
		if(!(arg instanceof GomezAttrImpl))
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Only attributes can be set");
		GomezAttrImpl attr = (GomezAttrImpl)arg;
		if(owner != null)
			attr.setOwnerElement(owner);
		// Ties the attribute to the owner element before storing it, and returns the attribute it
		// displaced under the same key, or null if the key was new.
		return attrs.put(key(attr.getName()), attr);
	}

	public synchronized Node removeNamedItem(String name) throws DOMException
	{
		Node removed = attrs.remove(key(name));
		if(removed == null)
			throw new DOMException(DOMException.NOT_FOUND_ERR, "No attribute " + name);
		return removed;
	}

	public synchronized Node item(int index)
	{
		if(index < 0 || index >= attrs.size())
			return null;
		// Copies the values into a new list on each call, so reading all n items by index copies n
		// entries n times.
		return new ArrayList<GomezAttrImpl>(attrs.values()).get(index);
	}

	public synchronized int getLength()
	{
		return attrs.size();
	}

	public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException
	{
		// The namespace URI is ignored here and in the other two NS methods; lookup is by local
		// name alone.
		return getNamedItem(localName);
	}

	public Node setNamedItemNS(Node arg) throws DOMException
	{
		return setNamedItem(arg);
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
	{
		return removeNamedItem(localName);
	}

	/** The names of the attributes, in order. */
	@NOJS
	public synchronized Set<String> getNames()
	{
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for(GomezAttrImpl attr : attrs.values())
			names.add(attr.getName());
		return names;
	}

	@NOJS
	public synchronized boolean contains(String name)
	{
		return attrs.containsKey(key(name));
	}

	/** A copy of this map (same kind) whose attributes belong to the element. */
	@NOJS
	public synchronized GomezNamedNodeMapImpl copyFor(GomezElementImpl element)
	{
		try
		{
			// Object.clone keeps the runtime class, so a subclass copy keeps its key rule. The
			// cloned map field is then replaced by a new map, filled with shallow clones of each
			// attribute, and setNamedItem ties them to the new owner when it is non-null.
			GomezNamedNodeMapImpl copy = (GomezNamedNodeMapImpl)super.clone();
			copy.owner = element;
			copy.attrs = new LinkedHashMap<String, GomezAttrImpl>();
			for(GomezAttrImpl attr : attrs.values())
				copy.setNamedItem(attr.cloneNode(false));
			return copy;
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the attributes of from into to and returns to. An attribute that to already has is
	 * replaced only if overwrite is set.
	 */
	@NOJS
	public static GomezNamedNodeMapImpl merge(GomezNamedNodeMapImpl to, GomezNamedNodeMapImpl from, boolean overwrite)
	{
		if(from == null || from == to)
			return to;
		// The source is copied under its own lock before the target is locked, so the two locks
		// are never held together. The copies already point at the target's element, and to must
		// not be null.
		GomezNamedNodeMapImpl snapshot = from.copyFor(to.owner);
		synchronized(to)
		{
			for(GomezAttrImpl attr : snapshot.attrs.values())
			{
				if(overwrite || !to.contains(attr.getName()))
					to.setNamedItem(attr);
			}
		}
		return to;
	}
}
