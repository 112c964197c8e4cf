package com.quavovel.parser.dom.w3c;

/**
 * A collection that scripts index by number or by name (document.all, frames, ...).
 */
public interface DomArrayList
{
	public int getLength();

	public Object item(int index);

	public Object item(String name);
}
