/*
 * Models a base element whose href and target are plain string attributes. When the element is
 * placed in a document, setInDocument updates the document base URL, but only if the element has a
 * HEAD ancestor.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLBaseElement;

public class GomezHTMLBaseElementImpl extends GomezHTMLElementImpl implements HTMLBaseElement {
  public GomezHTMLBaseElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public String getHref() {
    return getAttribute("href");
  }

  public String getTarget() {
    return getAttribute("target");
  }

  public void setHref(String href) {
    setAttribute("href", href);
  }

  public void setTarget(String target) {
    setAttribute("target", target);
  }

  public void setInDocument(boolean inDocument) {
    super.setInDocument(inDocument);
    if (isInDocument()) {
      GomezHTMLElementImpl parent = getParentElement();
      // Walks up the ancestors looking for an exact, uppercase "HEAD" tag name; a base element
      // outside the head leaves the base URL unchanged.
      while (parent != null && !"HEAD".equals(parent.getTagName())) {
        parent = parent.getParentElement();
      }
      if (parent == null) {
        return;
      }
      String href = getHref();
      // Carriage returns and line feeds are removed, so an href split across lines in the markup
      // becomes one continuous URL string.
      href = href.replaceAll("\\r", "");
      href = href.replaceAll("\\n", "");
      getDocument().setBaseUrl(href);
    }
  }

}
