/*
 * A document fragment node. It adds only the name "#document-fragment" and the type
 * DOCUMENT_FRAGMENT_NODE to GomezNodeImpl, which supplies all child handling.
 */
package com.quavovel.parser.dom.w3c;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * A document fragment: inserting it inserts its children instead.
 */
public class GomezDocumentFragmentImpl extends GomezNodeImpl implements DocumentFragment
{
	public GomezDocumentFragmentImpl(Document owner)
	{
		super(owner);
	}

	@Override
	public String getNodeName()
	{
		return "#document-fragment";
	}

	@Override
	public short getNodeType()
	{
		return Node.DOCUMENT_FRAGMENT_NODE;
	}
}
