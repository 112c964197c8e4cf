/*
 * Implements an HTML style element that feeds CSS text to the stylesheet it creates on
 * construction. Text children accumulate in `innerHtml`, and the whole text is re-parsed after
 * each addition. Parser chunks collect separately in `text` and are parsed once by `parseCssText`,
 * which then empties that buffer.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.css.StyleSheet;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLStyleElement;

public class GomezHTMLStyleElementImpl extends GomezHTMLElementImpl implements
    HTMLStyleElement {
  private String innerHtml = null;
  private StyleSheet styleSheet = null;
  private String text = null;

  public GomezHTMLStyleElementImpl(Document doc, String tag) {
    super(doc, tag);
    styleSheet = new StyleSheet(this);
  }

  public String getMedia() {
    return getAttribute("media");
  }

  public String getType() {
    return getAttribute("type");
  }

  public void setMedia(String media) {
    setAttribute("media", media);
  }

  public void setType(String type) {
    setAttribute("type", type);
  }

  @Override
  protected void childAdded(Node node) {
    super.childAdded(node);

    // Each new Text child is appended and the full accumulated CSS is parsed again.
    if (node instanceof Text) {
      if (innerHtml != null) {
        innerHtml += ((Text) node).getData();
      } else {
        innerHtml = ((Text) node).getData();
      }

      styleSheet.setCssText(innerHtml);
    }
  }

  @Override
  public String getInnerHTML() {
    return innerHtml;
  }

  @NOJS
  public synchronized void addTextFromParser(String s) {
    if (s != null && !s.trim().equals("")) {
      if (text == null) {
        text = "";
      }
      text += s;
    }
  }

  @NOJS
  public synchronized void parseCssText() {
    // Passes null when no chunk was collected. The buffer is cleared afterwards so a later batch
    // starts empty.
    styleSheet.setCssText(text);
    text = null;
  }
}
