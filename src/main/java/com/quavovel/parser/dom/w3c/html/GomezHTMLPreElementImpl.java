/*
 * Gives a PRE element a numeric width: the setter stores a boxed Integer, and the getter converts
 * the attribute back through W3cUtils.toInt.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLPreElement;

public class GomezHTMLPreElementImpl extends GomezHTMLElementImpl implements HTMLPreElement {
  public GomezHTMLPreElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public int getWidth() {
    return W3cUtils.toInt(getAttribute("width"));
  }
  public void setWidth(int width) {
    setAttribute("width", Integer.valueOf(width));
  }
}
