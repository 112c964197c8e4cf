/*
 * Exposes the options of one select element as an array-like collection: a node counts as a member
 * only if it is an option whose parent select is this collection's owner. Adding, removing,
 * resizing and selection calls all pass straight to that owning select.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.GomezDocumentImpl;
import com.quavovel.parser.dom.w3c.W3cUtils;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Node;

public class OptionsArray extends GenericAllArray {
    public OptionsArray(GomezDocumentImpl document, GomezHTMLSelectElementImpl owner) {
    	super(document, owner, "OPTION");
    }

    @Override
    protected boolean isValidNode(Node node) {
		if (node instanceof GomezHTMLOptionElementImpl) {
			// Compares identity, so an option under a different select is rejected even if it sits
			// inside this select's subtree.
			return ((GomezHTMLOptionElementImpl)node).getParentSelect() == getSelect();
		}
		return false;
    }
    
    public void add(GomezHTMLOptionElementImpl opt) {
    	getSelect().add(opt);
    }
    
    public void add(GomezHTMLOptionElementImpl opt, int index) {
    	getSelect().add(opt, index);
    }

    public void remove(int index) {
    	getSelect().remove(index);
    }
    
    public void setLength(int index) {
    	getSelect().setLength(index);
    }
    
    public void setLength(Object index) {
    	// Converts a script-supplied length value to an int first.
    	setLength(W3cUtils.toInt(index));
    }
    
    public int getSelectedIndex() {
    	return getSelect().getSelectedIndex();
    }
    
    public void setSelectedIndex(int idx) {
    	getSelect().setSelectedIndex(idx);
    }
    
    @NOJS
    public GomezHTMLSelectElementImpl getSelect() {
		// The cast holds because the constructor accepts only a select as owner.
		return (GomezHTMLSelectElementImpl)getOwner();
    }
}
