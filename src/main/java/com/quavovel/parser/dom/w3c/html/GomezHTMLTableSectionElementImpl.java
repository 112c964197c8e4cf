/*
 * Exposes a table section's align, ch, choff and valign attributes as the HTMLTableSectionElement
 * getters and setters, each reading or writing the attribute of the same lower-case name; all
 * other section behaviour is inherited from TableSection.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLTableSectionElement;

public class GomezHTMLTableSectionElementImpl extends TableSection implements HTMLTableSectionElement {

    public GomezHTMLTableSectionElementImpl(Document doc, String tag) {
        super(doc, tag);
    }

    /**
     * Values come back as stored; no default alignment is substituted here when the attribute is
     * absent.
     */
    public String getAlign() {
        return getAttribute("align");
    }

    public String getCh() {
        return getAttribute("ch");
    }

    public String getChOff() {
        return getAttribute("choff");
    }

    public String getVAlign() {
        return getAttribute("valign");
    }

    public void setAlign(String align) {
        setAttribute("align", align);
    }

    public void setCh(String ch) {
        setAttribute("ch", ch);
    }

    public void setChOff(String choff) {
        setAttribute("choff", choff);
    }

    public void setVAlign(String valign) {
        setAttribute("valign", valign);
    }
}
