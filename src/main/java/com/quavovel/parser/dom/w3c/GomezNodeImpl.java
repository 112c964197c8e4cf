/*
 * Base of the node tree: each node owns a live child list, a parent link and an in-document flag.
 * insertBefore and removeChild change parent links, and after each change they report the child to
 * the owning document through nodeAdded or nodeRemoved. They also push the in-document flag down
 * the subtree through setInDocument. Most walks over children iterate a copy of the list, so
 * removals or inserts made during the walk do not disturb the loop. compareDocumentPosition orders
 * nodes by comparing their root-to-node paths.
 */
package com.quavovel.parser.dom.w3c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * Base of every node of the browser DOM. Keeps the live list of child nodes, the parent and
 * whether the node is attached to its document. Attaching or detaching a subtree tells every node
 * of it (setInDocument) and tells the document's live collections (AllArray).
 */
public abstract class GomezNodeImpl implements Node, Cloneable
{
	private Document ownerDocument;
	private GomezNodeImpl parentNode = null;
	private GomezNodeListImpl childNodes = new GomezNodeListImpl();
	private volatile boolean inDocument = false;
	private HashMap<String, Object> userData = null;

	public GomezNodeImpl(Document owner)
	{
		ownerDocument = owner;
	}

	public Document getOwnerDocument()
	{
		return ownerDocument;
	}

	/** The document the node belongs to; for a document, itself. */
	@NOJS
	protected GomezDocumentImpl getDocumentNode()
	{
		// A document has no owner document of its own, so it answers itself.
		return (GomezDocumentImpl)(this instanceof GomezDocumentImpl ? this : ownerDocument);
	}

	public abstract String getNodeName();

	public abstract short getNodeType();

	public String getNodeValue() throws DOMException
	{
		return null;
	}

	public void setNodeValue(String value) throws DOMException
	{
		// no value for this kind of node
	}

	public GomezNodeImpl getParentNode()
	{
		return parentNode;
	}

	public GomezNodeListImpl getChildNodes()
	{
		return childNodes;
	}

	public Node getFirstChild()
	{
		return childNodes.item(0);
	}

	public Node getLastChild()
	{
		synchronized(childNodes)
		{
			// Locked so the length read and the lookup see the same list while another thread
			// edits it.
			return childNodes.item(childNodes.getLength() - 1);
		}
	}

	public Node getPreviousSibling()
	{
		return sibling(-1);
	}

	public Node getNextSibling()
	{
		return sibling(1);
	}

	private Node sibling(int offset)
	{
		// Read once into a local so a concurrent removal that clears parentNode cannot turn it
		// null between the check and the lock.
		GomezNodeImpl parent = parentNode;
		if(parent == null)
			return null;
		synchronized(parent.childNodes)
		{
			int idx = parent.childNodes.indexOf(this);
			// An offset of -1 gives the previous sibling and +1 the next; a node missing from its
			// parent's list has no siblings.
			return idx < 0 ? null : parent.childNodes.item(idx + offset);
		}
	}

	public NamedNodeMap getAttributes()
	{
		return null;
	}

	public boolean hasAttributes()
	{
		return false;
	}

	public boolean hasChildNodes()
	{
		return childNodes.getLength() > 0;
	}

	public Node appendChild(Node newChild) throws DOMException
	{
		return insertBefore(newChild, null);
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException
	{
		// A fragment is never inserted itself: its children move in order before the same
		// reference node, read from a copy because each insert takes the child out of the
		// fragment's live list.
		if(newChild instanceof DocumentFragment)
		{
			GomezNodeListImpl kids = ((GomezNodeImpl)newChild).getChildNodes().copy();
			for(int i = 0; i < kids.getLength(); i++)
				insertBefore(kids.item(i), refChild);
			return newChild;
		}
		if(!(newChild instanceof GomezNodeImpl))
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Node was not created by this document");

		GomezNodeImpl child = (GomezNodeImpl)newChild;
		// Walks from this node up to the root; meeting the child on the way means the insert would
		// create a cycle.
		for(GomezNodeImpl n = this; n != null; n = n.parentNode)
		{
			if(n == child)
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A node cannot be inserted below itself");
		}

		if(refChild != null)
		{
			if(childNodes.indexOf(refChild) < 0)
				throw new DOMException(DOMException.NOT_FOUND_ERR, "Reference node is not a child of this node");
			// Inserting a node before itself: its next sibling becomes the reference, because the
			// node is removed from this list just below and would no longer be found.
			if(refChild == child)
				refChild = child.getNextSibling();
		}

		// Detaching first lets the old parent, the document and its collections drop the node
		// before it reappears here.
		if(child.parentNode != null)
			child.parentNode.removeChild(child);

		synchronized(childNodes)
		{
			int idx = childNodes.getLength();
			if(refChild != null)
			{
				// Looked up again under the lock, since the removal above may have shifted the
				// indexes.
				idx = childNodes.indexOf(refChild);
				if(idx < 0)
					throw new DOMException(DOMException.NOT_FOUND_ERR, "Reference node is not a child of this node");
			}
			childNodes.insert(idx, child);
			child.parentNode = this;
		}

		// The document hears of the insert first, then the subtree takes on the attachment state
		// of its new parent, then the subclass hook runs.
		GomezDocumentImpl doc = getDocumentNode();
		if(doc != null)
			doc.nodeAdded(child);
		if(isInDocument())
			child.setInDocument(true);
		childAdded(child);

		// an element that keeps no children (NoContentElement) drops the child from its list
		if(child.parentNode == this && childNodes.indexOf(child) < 0)
		{
			// Undoes the attach in the same order removeChild uses, so the document's collections
			// drop a node this list does not hold.
			child.parentNode = null;
			if(doc != null)
				doc.nodeRemoved(child);
			if(child.isInDocument())
				child.setInDocument(false);
		}
		return newChild;
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException
	{
		// Without this check, the insert below would leave the node in place and the remove would
		// then take it out.
		if(newChild == oldChild)
			return oldChild;
		// The new node is placed before the old one so it takes its position; then the old one is
		// removed and returned.
		insertBefore(newChild, oldChild);
		return removeChild(oldChild);
	}

	public Node removeChild(Node oldChild) throws DOMException
	{
		GomezNodeImpl child = (GomezNodeImpl)oldChild;
		synchronized(childNodes)
		{
			// Both the parent link and the list must agree, or the node is refused.
			if(child == null || child.parentNode != this || !childNodes.remove(child))
				throw new DOMException(DOMException.NOT_FOUND_ERR, "Node is not a child of this node");
			child.parentNode = null;
		}

		GomezDocumentImpl doc = getDocumentNode();
		if(doc != null)
			doc.nodeRemoved(child);
		if(child.isInDocument())
			child.setInDocument(false);
		childRemoved(child);
		return oldChild;
	}

	/** Drops all children of this node (document.open). */
	public void clearChildNodes()
	{
		GomezNodeListImpl kids = childNodes.copy();
		// Iterates a copy, last child first, because each removeChild edits the live list.
		for(int i = kids.getLength() - 1; i >= 0; i--)
			removeChild(kids.item(i));
	}

	/** Called once a child has been added to this node. */
	protected void childAdded(Node child)
	{
	}

	/** Called once a child has been removed from this node. */
	protected void childRemoved(Node child)
	{
	}

	@NOJS
	public boolean isInDocument()
	{
		return inDocument;
	}

	/** Marks this node and its whole subtree as attached to (or detached from) the document. */
	@NOJS
	public void setInDocument(boolean value)
	{
		// Sets this node before recursing, so the whole subtree ends with the same value.
		inDocument = value;
		GomezNodeListImpl kids = childNodes.copy();
		for(int i = 0; i < kids.getLength(); i++)
			((GomezNodeImpl)kids.item(i)).setInDocument(value);
	}

	/** True if this node is an ancestor of the node. */
	@NOJS
	public boolean isAncestorOf(Node node)
	{
		// Starts at the node's parent, so a node is not its own ancestor.
		for(Node n = node.getParentNode(); n != null; n = n.getParentNode())
		{
			if(n == this)
				return true;
		}
		return false;
	}

	public Node cloneNode(boolean deep)
	{
		GomezNodeImpl copy;
		try
		{
			// Object.clone copies every field, so the links that must not be shared are reset
			// next: the copy starts with no parent, detached, with no children and no user data,
			// but keeps its owner document.
			copy = (GomezNodeImpl)super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, e.getMessage());
		}
		copy.parentNode = null;
		copy.inDocument = false;
		copy.childNodes = new GomezNodeListImpl();
		copy.userData = null;
		if(deep)
		{
			GomezNodeListImpl kids = childNodes.copy();
			for(int i = 0; i < kids.getLength(); i++)
				copy.appendChild(kids.item(i).cloneNode(true));
		}
		return copy;
	}

	public void normalize()
	{
		GomezNodeListImpl kids = childNodes.copy();
		GomezTextImpl previous = null;
		for(int i = 0; i < kids.getLength(); i++)
		{
			Node n = kids.item(i);
			if(n instanceof GomezTextImpl)
			{
				GomezTextImpl text = (GomezTextImpl)n;
				// Empty text nodes are removed, a text node after another is merged into it and
				// removed, and any other child ends the run and is normalized itself. For example,
				// texts "a", "" and "b" become one text "ab".
				if(text.getLength() == 0)
					removeChild(text);
				else if(previous != null)
				{
					previous.appendData(text.getData());
					removeChild(text);
				}
				else
					previous = text;
			}
			else
			{
				previous = null;
				n.normalize();
			}
		}
	}

	public boolean isSupported(String feature, String version)
	{
		return getDocumentNode() != null && getDocumentNode().getImplementation().hasFeature(feature, version);
	}

	public String getNamespaceURI()
	{
		return null;
	}

	public String getPrefix()
	{
		return null;
	}

	public void setPrefix(String prefix) throws DOMException
	{
		throw new DOMException(DOMException.NAMESPACE_ERR, "Namespaces are not supported");
	}

	public String getLocalName()
	{
		return null;
	}

	// DOM level 3

	public String getBaseURI()
	{
		return null;
	}

	public short compareDocumentPosition(Node other) throws DOMException
	{
		if(other == this)
			return 0;
		// Example: siblings x and y under p have paths [r,p,x] and [r,p,y], which first differ at
		// index 2, so their order in p's child list decides.
		List<Node> mine = path(this);
		List<Node> theirs = path(other);
		// Different roots mean the nodes are disconnected; identity hash codes then give an
		// arbitrary order.
		if(mine.get(0) != theirs.get(0))
			return (short)(DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
				| (System.identityHashCode(this) < System.identityHashCode(other) ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
		int i = 0;
		while(i < mine.size() && i < theirs.size() && mine.get(i) == theirs.get(i))
			i++;
		// This node's path is a prefix of the other's, so the other is a descendant: it is
		// contained and follows.
		if(i == mine.size())
			return (short)(DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);
		// The other's path is a prefix of this one, so it is an ancestor: it contains this node
		// and precedes it.
		if(i == theirs.size())
			return (short)(DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);
		GomezNodeListImpl kids = ((GomezNodeImpl)mine.get(i - 1)).getChildNodes();
		synchronized(kids)
		{
			return kids.indexOf(mine.get(i)) < kids.indexOf(theirs.get(i)) ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
		}
	}

	/** The nodes from the root of the tree down to the node. */
	private static List<Node> path(Node node)
	{
		ArrayList<Node> path = new ArrayList<Node>();
		// Prepending each parent builds the list root first.
		for(Node n = node; n != null; n = n.getParentNode())
			path.add(0, n);
		return path;
	}

	/** The concatenated text of the subtree; null for a node without children or text. */
	public String getTextContent() throws DOMException
	{
		// A node without children yields null; comments are skipped, and children that yield null
		// add nothing, so the result may be an empty string.
		GomezNodeListImpl kids = childNodes.copy();
		if(kids.getLength() == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < kids.getLength(); i++)
		{
			Node n = kids.item(i);
			if(n.getNodeType() != COMMENT_NODE)
			{
				String s = n.getTextContent();
				if(s != null)
					sb.append(s);
			}
		}
		return sb.toString();
	}

	public void setTextContent(String textContent) throws DOMException
	{
		// All children are removed first, so a null or empty string leaves the node empty.
		clearChildNodes();
		if(textContent != null && textContent.length() > 0)
			appendChild(getDocumentNode().createTextNode(textContent));
	}

	public boolean isSameNode(Node other)
	{
		return this == other;
	}

	public String lookupPrefix(String namespaceURI)
	{
		return null;
	}

	public boolean isDefaultNamespace(String namespaceURI)
	{
		return namespaceURI == null;
	}

	public String lookupNamespaceURI(String prefix)
	{
		return null;
	}

	public boolean isEqualNode(Node arg)
	{
		if(arg == this)
			return true;
		if(arg == null || arg.getNodeType() != getNodeType() || !eq(getNodeName(), arg.getNodeName())
				|| !eq(getNodeValue(), arg.getNodeValue()))
			return false;
		NamedNodeMap a = getAttributes(), b = arg.getAttributes();
		// Both attribute maps must be absent or the same size; then each attribute is looked up by
		// name in the other map and its value compared.
		if((a == null) != (b == null) || (a != null && a.getLength() != b.getLength()))
			return false;
		for(int i = 0; a != null && i < a.getLength(); i++)
		{
			Node other = b.getNamedItem(a.item(i).getNodeName());
			if(other == null || !eq(a.item(i).getNodeValue(), other.getNodeValue()))
				return false;
		}
		GomezNodeListImpl kids = childNodes.copy();
		// Children must match one for one and in order, each compared recursively.
		if(kids.getLength() != arg.getChildNodes().getLength())
			return false;
		for(int i = 0; i < kids.getLength(); i++)
		{
			if(!kids.item(i).isEqualNode(arg.getChildNodes().item(i)))
				return false;
		}
		return true;
	}

	private static boolean eq(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public Object getFeature(String feature, String version)
	{
		return isSupported(feature, version) ? this : null;
	}

	public synchronized Object setUserData(String key, Object data, UserDataHandler handler)
	{
		// The map is created on first use; storing null removes the key, the previous value is
		// returned either way, and the handler is not kept.
		if(userData == null)
			userData = new HashMap<String, Object>();
		return data == null ? userData.remove(key) : userData.put(key, data);
	}

	public synchronized Object getUserData(String key)
	{
		return userData == null ? null : userData.get(key);
	}
}
