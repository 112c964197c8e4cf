/*
 * Element type for NOFRAMES tags, with all behaviour inherited from NoContentElement.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;

public class GomezHTMLNoframesElementImpl extends NoContentElement {
  public GomezHTMLNoframesElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
}
