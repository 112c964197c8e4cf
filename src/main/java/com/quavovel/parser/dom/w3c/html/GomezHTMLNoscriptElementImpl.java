/*
 * Element type for NOSCRIPT tags, with all behaviour inherited from NoContentElement.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;

public class GomezHTMLNoscriptElementImpl extends NoContentElement {
  public GomezHTMLNoscriptElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
}
