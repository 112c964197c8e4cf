/*
 * Models a div element whose align property is read and written as the raw align attribute string,
 * without validation.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLDivElement;

public class GomezHTMLDivElementImpl extends GomezHTMLElementImpl implements HTMLDivElement {
  public GomezHTMLDivElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public String getAlign() {
    return getAttribute("align");
  }

  public void setAlign(String align) {
    setAttribute("align", align);
  }
}
