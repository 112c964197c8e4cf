/*
 * Models an image-map area element with string attributes, plus tabindex and nohref converted
 * through W3cUtils. The href attribute is always returned resolved against the owning document.
 * click fires onclick, and when that script event completes, onJSEventCompleted runs the default
 * action: a javascript: href is executed in the parent window, while any other href opens a new
 * window or navigates the current one, depending on target.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.w3c.W3cUtils;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLAreaElement;

public class GomezHTMLAreaElementImpl extends GomezHTMLElementImpl implements HTMLAreaElement {
  public GomezHTMLAreaElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public int getTabIndex() {
    return W3cUtils.toInt(getAttribute("tabindex"));
  }

  public boolean getNoHref() {
    return W3cUtils.toBool(getAttribute("nohref"));
  }

  public void setTabIndex(int tabIndex) {
    // tabindex is stored as an Integer object and converted back by W3cUtils.toInt in getTabIndex.
    setAttribute("tabindex", Integer.valueOf(tabIndex));
  }

  public void setNoHref(boolean noHref) {
    setAttribute("nohref", Boolean.valueOf(noHref));
  }

  public String getAccessKey() {
    return getAttribute("accesskey");
  }

  public String getAlt() {
    return getAttribute("alt");
  }

  public String getCoords() {
    return getAttribute("coords");
  }

  public String getHref() {
    return getAttribute("href");
  }

  public String getShape() {
    return getAttribute("shape");
  }

  public String getTarget() {
    return getAttribute("target");
  }

  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  public void setCoords(String coords) {
    setAttribute("coords", coords);
  }

  public void setHref(String href) {
    setAttribute("href", href);
  }

  public void setShape(String shape) {
    setAttribute("shape", shape);
  }

  public void setTarget(String target) {
    setAttribute("target", target);
  }

  public void click() {
    fireEvent("onclick");
  }

  /**
   * Only href is passed through calculateUrlString, so getHref and every other reader of href get
   * the resolved URL, while all other attributes come back as stored.
   */
  public String getAttribute(String name) {
    String value = super.getAttribute(name);
    if ("href".equals(name))
      value = getOwnerDocument().calculateUrlString(value);
    return value;
  }

  @NOJS
  public void onJSEventCompleted(JSEvent event) {
    // The default action runs only for a click that was not prevented and only when an href
    // attribute exists.
    if ("click".equals(event.getType()) && event.shouldExecuteDefaultAction() && hasAttribute("href")) {
      String href = getHref();
      if (NetUtils.isJavascriptHref(href)) {
        try {
          // Script errors are swallowed, so a failing javascript: href ends the click quietly
          // instead of propagating.
          JavascriptExecutor.execute(this.getParentWindow(), this, NetUtils.stripJavascriptHref(href));
        } catch (JavascriptExecutionException je) {
        }// Do nothing
      } else {
        Window window = getDocument().getParentWindow();
        // Only the exact target "_blank" opens a new window; any other target, including named
        // frames, navigates the current window.
        if ("_blank".equals(getTarget()))
          window.open(getHref());
        else
          window.navigate(getHref());
      }
    }
  }
}
