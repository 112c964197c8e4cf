/*
 * A comment node: character data named "#comment" with type COMMENT_NODE. Storage and editing come
 * from GomezCharacterDataImpl.
 */
package com.quavovel.parser.dom.w3c;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A comment node.
 */
public class GomezCommentImpl extends GomezCharacterDataImpl implements Comment
{
	public GomezCommentImpl(Document owner, String data)
	{
		super(owner, data);
	}

	@Override
	public String getNodeName()
	{
		return "#comment";
	}

	@Override
	public short getNodeType()
	{
		return Node.COMMENT_NODE;
	}
}
