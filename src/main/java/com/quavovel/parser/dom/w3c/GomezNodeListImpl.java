package com.quavovel.parser.dom.w3c;

import java.util.ArrayList;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of nodes. As the child list of a node it is live; {@link #copy()} gives a snapshot.
 * The list is its own lock, so callers may synchronize on it while they walk it.
 */
public class GomezNodeListImpl implements NodeList
{
	private ArrayList<Node> nodes = new ArrayList<Node>();

	public GomezNodeListImpl()
	{
	}

	public synchronized Node item(int index)
	{
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	public synchronized int getLength()
	{
		return nodes.size();
	}

	@NOJS
	public synchronized void addNode(Node node)
	{
		nodes.add(node);
	}

	@NOJS
	public synchronized void clear()
	{
		nodes.clear();
	}

	@NOJS
	public synchronized GomezNodeListImpl copy()
	{
		GomezNodeListImpl copy = new GomezNodeListImpl();
		copy.nodes.addAll(nodes);
		return copy;
	}

	synchronized void insert(int index, Node node)
	{
		nodes.add(index, node);
	}

	synchronized boolean remove(Node node)
	{
		int idx = indexOf(node);
		if(idx < 0)
			return false;
		nodes.remove(idx);
		return true;
	}

	synchronized int indexOf(Node node)
	{
		for(int i = 0; i < nodes.size(); i++)
		{
			if(nodes.get(i) == node)
				return i;
		}
		return -1;
	}
}
