/*
 * Exposes a quotation element's cite attribute as a plain string getter and setter, with no URL
 * resolution.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLQuoteElement;

public class GomezHTMLQuoteElementImpl extends GomezHTMLElementImpl implements HTMLQuoteElement {
  public GomezHTMLQuoteElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public String getCite() {
    return getAttribute("cite");
  }
  public void setCite(String cite) {
    setAttribute("cite", cite);
  }
}
