/*
 * Exposes the cite and datetime attributes of an edit-marking element (the HTMLModElement
 * interface for INS and DEL) as plain strings, with neither value parsed.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLModElement;

public class GomezHTMLModElementImpl extends GomezHTMLElementImpl implements HTMLModElement {
  public GomezHTMLModElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public String getCite() {
    return getAttribute("cite");
  }
  public String getDateTime() {
    return getAttribute("datetime");
  }
  public void setCite(String cite) {
    setAttribute("cite", cite);
  }
  public void setDateTime(String dateTime) {
    setAttribute("datetime", dateTime);
  }
}
