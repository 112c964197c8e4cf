package com.quavovel.parser.dom.w3c;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.dom.events.Event;
import com.quavovel.parser.dom.events.EventListener;
import com.quavovel.parser.dom.events.NodeAddedEvent;
import com.quavovel.parser.dom.events.NodeRemovedEvent;

import java.util.ArrayList;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * The live collection of the nodes below an owner (document.all, element.all) in document order.
 * Subclasses narrow it with {@link #isValidNode(Node)}. The document tells every collection about
 * each node added to or removed from its trees, so the collection follows the tree as it grows.
 */
public class AllArray implements DomArrayList, HTMLCollection, EventListener
{
	protected GomezDocumentImpl document;
	protected GomezNodeImpl owner;
	private ArrayList<Node> nodes = new ArrayList<Node>();

	public AllArray(GomezDocumentImpl document, GomezNodeImpl owner, boolean populate)
	{
		this.document = document;
		this.owner = owner;

		if(populate)
		{
			GomezNodeListImpl kids = owner.getChildNodes().copy();
			for(int i = 0; i < kids.getLength(); i++)
				add(getLength(), kids.item(i));
		}
		if(document != null)
			document.addLiveArray(this);
	}

	@NOJS
	public GomezNodeImpl getOwner()
	{
		return owner;
	}

	public synchronized int getLength()
	{
		return nodes.size();
	}

	public synchronized Node item(int index)
	{
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	/**
	 * The item for a name: by index for a number, else the node whose id or name matches,
	 * or a node list when several match; null if none.
	 */
	public Object item(String name)
	{
		if(name == null)
			return null;
		if(Utils.matchesDigit(name))
			return item(Integer.parseInt(name));

		GomezNodeListImpl found = new GomezNodeListImpl();
		synchronized(this)
		{
			for(Node n : nodes)
			{
				if(n instanceof Element && (name.equals(((Element)n).getAttribute("id")) || name.equals(((Element)n).getAttribute("name"))))
					found.addNode(n);
			}
		}
		if(found.getLength() == 0)
			return null;
		return found.getLength() == 1 ? found.item(0) : found;
	}

	public Node namedItem(String name)
	{
		Object o = item(name);
		return (o instanceof GomezNodeListImpl) ? ((GomezNodeListImpl)o).item(0) : (Node)o;
	}

	@NOJS
	public synchronized boolean contains(Node node)
	{
		for(Node n : nodes)
		{
			if(n == node)
				return true;
		}
		return false;
	}

	/** Whether the node belongs in this collection. */
	protected boolean isValidNode(Node node)
	{
		return true;
	}

	/** Whether a subtree whose root is the node was added where this collection looks for nodes. */
	protected boolean isValidInitialNode(Node node)
	{
		return owner.isAncestorOf(node);
	}

	/**
	 * Adds the node (if valid) and its valid descendants from the index on.
	 * @return the index after the last node added, or -1 if the node was refused
	 */
	protected int add(int index, Node node)
	{
		if(isValidNode(node))
		{
			synchronized(this)
			{
				nodes.add(Math.min(index, nodes.size()), node);
			}
			index++;
		}
		GomezNodeListImpl kids = ((GomezNodeImpl)node).getChildNodes().copy();
		for(int i = 0; i < kids.getLength(); i++)
		{
			int next = add(index, kids.item(i));
			if(next >= 0)
				index = next;
		}
		return index;
	}

	/** The position at which a node goes, by document order. */
	private synchronized int insertionIndex(Node node)
	{
		int low = 0, high = nodes.size();
		if(high > 0 && precedes(nodes.get(high - 1), node))
			return high;
		while(low < high)
		{
			int mid = (low + high) >>> 1;
			if(precedes(nodes.get(mid), node))
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	private static boolean precedes(Node a, Node b)
	{
		return (a.compareDocumentPosition(b) & Node.DOCUMENT_POSITION_FOLLOWING) != 0;
	}

	@NOJS
	public void processEvent(Event event)
	{
		if(event instanceof NodeAddedEvent)
		{
			Node node = ((NodeAddedEvent)event).getNode();
			if(isValidInitialNode(node))
				add(insertionIndex(node), node);
		}
		else if(event instanceof NodeRemovedEvent)
		{
			Node root = ((NodeRemovedEvent)event).getNode();
			// a collection moved along with the subtree keeps its nodes
			if(root == owner || (root instanceof GomezNodeImpl && ((GomezNodeImpl)root).isAncestorOf(owner)))
				return;
			synchronized(this)
			{
				for(int i = nodes.size() - 1; i >= 0; i--)
				{
					Node n = nodes.get(i);
					if(n == root || (root instanceof GomezNodeImpl && ((GomezNodeImpl)root).isAncestorOf(n)))
						nodes.remove(i);
				}
			}
		}
	}
}
