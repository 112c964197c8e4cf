/*
 * Collects the form-control elements that belong to one form, building on the generic all-array
 * that fills itself from the owner's children through add. An initial node is accepted only if it
 * is an element that is, or contains, a valid form element, and if its parent form chain reaches
 * this form. add rejects nodes already present. It also rejects nodes the window is still parsing
 * while the form is explicitly closed. Name lookup falls back to the elements of the topmost form
 * when this array has no match.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.GomezDocumentImpl;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class FormAllArray extends GenericAllArray {

    /**
     * Same object as the owner passed to the constructor, held with its form type so form-specific
     * calls need no cast.
     */
    GomezHTMLFormElementImpl form;

    public FormAllArray(GomezDocumentImpl document, GomezHTMLFormElementImpl owner) {
        super(document, owner, null);

        form = owner;
    }


    @Override
    protected boolean isValidInitialNode(Node node) {

        if ( !(node instanceof Element) )
            return false;

        if (!containsValidNode(node))
            return false;

        // Walks up from the node's parent form through parent elements, so a control inside a form
        // nested in this one still counts for this form.
        GomezHTMLElementImpl parent = GomezHTMLFormElementImpl.getParentForm((GomezHTMLElementImpl) node);

        while (parent != null) {
            if (parent == form)
                return true;

            parent = parent.getParentElement();
        }

        return false;
    }

    /**
     * Depth-first search that stops at the first valid form element found in the node or any
     * descendant.
     */
    private boolean containsValidNode(Node node) {
        if (isValidNode(node))
            return true;


        if (!node.hasChildNodes())
            return false;

        NodeList kids = node.getChildNodes();

        int len = kids.getLength();
        for (int i = 0; i < len; i++)
            if (containsValidNode(kids.item(i)))
                return true;

        return false;
    }

    @Override
    protected boolean isValidNode(Node node) {
        if ( !(node instanceof Element) )
            return false;

        return GomezHTMLFormElementImpl.isValidFormElement(node);
    }


    @Override
    protected int add(int index, Node node) {

        if (form.isExplicitilyClosed()
                && document instanceof GomezHTMLDocumentImpl
                && ((GomezHTMLDocumentImpl) document).getParentWindow().isParsing(node)) {
            return -1;
        }

        if (contains(node))
            return -1;

        return super.add(index, node);
    }

    @Override
    public Node namedItem(String name) {
        // Only when this form has no match is the topmost enclosing form's elements collection
        // searched by the same name.
        Node n = super.namedItem(name);

        if (n == null) {
            GomezHTMLFormElementImpl  parent = GomezHTMLFormElementImpl.getTopmostForm(form);
            if (parent != null)
                n = (Node) parent.getElements().item(name);
        }
        return n;

    }

}
