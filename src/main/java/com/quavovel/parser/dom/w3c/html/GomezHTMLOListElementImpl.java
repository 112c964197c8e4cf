/*
 * Maps an ordered list's start, compact and type attributes onto typed accessors. Start and
 * compact are stored as boxed Integer and Boolean values and read back through W3cUtils.toInt and
 * toBool, so an absent or malformed attribute yields whatever those conversions return.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLOListElement;

public class GomezHTMLOListElementImpl extends GomezHTMLElementImpl implements HTMLOListElement {
  public GomezHTMLOListElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public int getStart() {
    return W3cUtils.toInt(getAttribute("start"));
  }
  public boolean getCompact() {
    return W3cUtils.toBool(getAttribute("compact"));
  }
  public void setStart(int start) {
    setAttribute("start", Integer.valueOf(start));
  }
  public void setCompact(boolean compact) {
    setAttribute("compact", Boolean.valueOf(compact));
  }
  public String getType() {
    return getAttribute("type");
  }
  public void setType(String type) {
    setAttribute("type", type);
  }
}
