/*
 * Exposes a paragraph element's align attribute as a plain string, with no check of the stored
 * value.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLParagraphElement;

public class GomezHTMLParagraphElementImpl extends GomezHTMLElementImpl implements HTMLParagraphElement {
  public GomezHTMLParagraphElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public String getAlign() {
    return getAttribute("align");
  }
  public void setAlign(String align) {
    setAttribute("align", align);
  }
}
