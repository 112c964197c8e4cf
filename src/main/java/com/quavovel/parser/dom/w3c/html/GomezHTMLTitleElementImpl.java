/*
 * Keeps a title's content in its text attribute instead of in child nodes: childAdded copies each
 * added child into that attribute and then empties the child list, and the inner HTML and text
 * getters return the attribute.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLTitleElement;

public class GomezHTMLTitleElementImpl extends GomezHTMLElementImpl implements HTMLTitleElement {
    public GomezHTMLTitleElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    public String getText() {
        return getAttribute("text");
    }

    public void setText(String text) {
        setAttribute("text", text);
    }

    protected void childAdded(Node node) {
        if (node instanceof Text) {
            // A text child replaces the whole title; an element child is appended as its outer
            // HTML.
            setText(((Text) node).getData());
        }
        else {
            setText(getText() + ((GomezHTMLElementImpl) node).getOuterHTML());
        }

        getChildNodes().clear();
    }

    public String getInnerHTML() {
        return getText();
    }

    public String getInnerText() {
        return getText();
    }
}
