/*
 * Implements a table caption element whose only property, `align`, reads and writes the element's
 * attribute of that name.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLTableCaptionElement;

public class GomezHTMLTableCaptionElementImpl extends GomezHTMLElementImpl
        implements HTMLTableCaptionElement {

    public GomezHTMLTableCaptionElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    @Override
    public String getAlign() {
        return getAttribute("align");
    }

    @Override
    public void setAlign(String align) {
        setAttribute("align", align);
    }
}
