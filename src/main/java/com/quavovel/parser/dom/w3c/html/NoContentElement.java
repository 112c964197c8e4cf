package com.quavovel.parser.dom.w3c.html;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Element that keeps no child nodes. Text added to it is collected and
 * returned as its inner HTML; all other children are discarded.
 */
public class NoContentElement extends GomezHTMLElementImpl {
    private static Logger logger = Logger.getLogger(NoContentElement.class);
	private StringBuffer inner = new StringBuffer();

	public NoContentElement(Document doc, String tag) {
		super(doc, tag);
	}

	/**
	 * Text is collected as a string, and the child list is cleared after every insertion, whatever
	 * the node type.
	 */
	@Override
	protected void childAdded(Node node) {
		logger.info("NoContentElement " + getTagName() + " being added " + node.getClass().getName());
		if (node.getNodeType() == Node.TEXT_NODE) {
			inner.append(node.getNodeValue());
		}
		
		getChildNodes().clear(); // children are not kept for these elements
	}

	@Override
	public String getInnerHTML() {
		return inner.toString();
	}

	/**
	 * Always empty, although getInnerHTML returns the collected text.
	 */
	@Override
	public String getInnerText() {
		return "";
	}
}
