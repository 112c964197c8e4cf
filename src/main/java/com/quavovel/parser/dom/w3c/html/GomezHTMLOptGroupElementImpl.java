/*
 * Models an OPTGROUP element that keeps a single-choice SELECT from having no selection as options
 * are added through the group. getParentSelect finds the nearest SELECT ancestor through
 * W3cUtils.getParent. appendChild marks a new option selected only while that select allows a
 * single choice and reports no selected index, so the first option appended becomes the default.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.W3cUtils;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLOptGroupElement;

public class GomezHTMLOptGroupElementImpl extends GomezHTMLElementImpl implements HTMLOptGroupElement {
  public GomezHTMLOptGroupElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  @NOJS
  public GomezHTMLSelectElementImpl getParentSelect() {
    Node n = W3cUtils.getParent(this, "SELECT");
    return n == null ? null : (GomezHTMLSelectElementImpl) n;
  }
  public String getLabel() {
    return getAttribute("label");
  }
  public void setLabel(String label) {
    setAttribute("label", label);
  }
  public boolean getDisabled() {
    return hasAttribute("disabled");
  }
  public void setDisabled(boolean dis) {
    setAttribute("disabled", Boolean.toString(dis));
  }
  @Override
  public Node appendChild(Node newChild) throws DOMException {
    // In a group that is not yet inside a SELECT, select is null, and appended options get no
    // default selection.
    GomezHTMLSelectElementImpl select = getParentSelect();
    if(select != null && newChild instanceof GomezHTMLOptionElementImpl) {
      GomezHTMLOptionElementImpl opt = (GomezHTMLOptionElementImpl) newChild;
      if(select.getMultiple() == false && select.getSelectedIndex() == -1) {
        opt.setAttribute("selected", "true");
      }
    }
    return super.appendChild(newChild);
  }
}
