/*
 * Array of a node's element children, optionally limited to one tag name. It is filled in the
 * constructor by appending each of the owner's direct children in document order.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.AllArray;
import com.quavovel.parser.dom.w3c.GomezDocumentImpl;
import com.quavovel.parser.dom.w3c.GomezNodeImpl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericAllArray extends AllArray {

    /**
     * Upper-cased tag filter, so a tag of div matches node name DIV; null accepts any element.
     */
    private String nodeName;


    public GenericAllArray(GomezDocumentImpl document, GomezNodeImpl owner) {
        this(document, owner, null);
    }

    public GenericAllArray(GomezDocumentImpl document, GomezNodeImpl owner, String tagName) {
        super(document, owner, false);

        if (tagName != null)
            nodeName = tagName.toUpperCase();

        // fill the array from the owner's child nodes
        NodeList kids = owner.getChildNodes();
        // Each child is appended at the current length, which keeps document order.
        for(int i = 0; i < kids.getLength(); i++)
            add(getLength(), kids.item(i));
    }

    protected boolean isValidNode(Node node) {
        if ( !(node instanceof Element) )
            return false;

        return nodeName == null || nodeName.equals(node.getNodeName());
    }

}
