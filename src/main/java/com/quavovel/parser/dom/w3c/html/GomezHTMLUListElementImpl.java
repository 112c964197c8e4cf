/*
 * Exposes an unordered list's compact flag and type attribute through the HTMLUListElement getters
 * and setters, storing both as plain attributes.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLUListElement;

public class GomezHTMLUListElementImpl extends GomezHTMLElementImpl implements HTMLUListElement {
    public GomezHTMLUListElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    /**
     * The flag is derived from the stored attribute by W3cUtils.toBool.
     */
    public boolean getCompact() {
        return W3cUtils.toBool(getAttribute("compact"));
    }

    public void setCompact(boolean compact) {
        setAttribute("compact", compact);
    }

    public String getType() {
        return getAttribute("type");
    }

    public void setType(String type) {
        setAttribute("type", type);
    }
}
