/*
 * Models a line-break element whose clear property is read and written as the raw clear attribute
 * string.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLBRElement;

public class GomezHTMLBRElementImpl extends GomezHTMLElementImpl implements HTMLBRElement {
  public GomezHTMLBRElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public String getClear() {
    return getAttribute("clear");
  }

  public void setClear(String clear) {
    setAttribute("clear", clear);
  }
}
