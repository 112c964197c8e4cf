/*
 * Models a definition-list element. Its compact flag is stored as a Boolean attribute value and
 * read back by converting the attribute string through W3cUtils.toBool.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLDListElement;

public class GomezHTMLDListElementImpl extends GomezHTMLElementImpl implements HTMLDListElement {
  public GomezHTMLDListElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public boolean getCompact() {
    return W3cUtils.toBool(getAttribute("compact"));
  }

  public void setCompact(boolean compact) {
    setAttribute("compact", Boolean.valueOf(compact));
  }
}
