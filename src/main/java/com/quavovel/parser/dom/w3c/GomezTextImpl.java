/*
 * Text node whose splitting and whole-text operations are built on getData/setData and on the
 * parent and sibling links of the node.
 */
package com.quavovel.parser.dom.w3c;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A text node.
 */
public class GomezTextImpl extends GomezCharacterDataImpl implements Text
{
	public GomezTextImpl(Document owner, String data)
	{
		super(owner, data);
	}

	@Override
	public String getNodeName()
	{
		return "#text";
	}

	@Override
	public short getNodeType()
	{
		return Node.TEXT_NODE;
	}

	public Text splitText(int offset) throws DOMException
	{
		String data = getData();
		// The offset may equal the length. Splitting "hello" at 2 leaves "he" and returns "llo";
		// splitting at 5 leaves "hello" and returns an empty tail.
		if(offset < 0 || offset > data.length())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset " + offset + " out of range");
		GomezTextImpl tail = new GomezTextImpl(getOwnerDocument(), data.substring(offset));
		setData(data.substring(0, offset));
		// A node with no parent still splits, but its tail is left unattached.
		if(getParentNode() != null)
			getParentNode().insertBefore(tail, getNextSibling());
		return tail;
	}

	// DOM level 3

	public boolean isElementContentWhitespace()
	{
		return getData().trim().length() == 0;
	}

	public String getWholeText()
	{
		StringBuilder sb = new StringBuilder(getData());
		// Collects adjacent Text siblings in both directions; the first non-Text sibling stops
		// each walk.
		for(Node n = getPreviousSibling(); n instanceof Text; n = n.getPreviousSibling())
			sb.insert(0, ((Text)n).getData());
		for(Node n = getNextSibling(); n instanceof Text; n = n.getNextSibling())
			sb.append(((Text)n).getData());
		return sb.toString();
	}

	public Text replaceWholeText(String content) throws DOMException
	{
		Node parent = getParentNode();
		if(parent != null)
		{
			// Each step reads the sibling again, since removing one brings the next into its
			// place.
			for(Node n = getPreviousSibling(); n instanceof Text; n = getPreviousSibling())
				parent.removeChild(n);
			for(Node n = getNextSibling(); n instanceof Text; n = getNextSibling())
				parent.removeChild(n);
		}
		if(content == null || content.length() == 0)
		{
			if(parent != null)
				parent.removeChild(this);
			return null;
		}
		setData(content);
		return this;
	}
}
