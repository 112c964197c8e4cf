/*
 * Models a button form control built on FormInput. Its type is limited to button, submit or reset,
 * defaults to button, and can only be set by the parser or before the element has a parent. click
 * fires onclick and then either fires the form's onsubmit or resets the form. toPostData encodes
 * the element's name and inner text according to the form's encoding.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.DOMUtils;
import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.util.HashSet;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLButtonElement;

public class GomezHTMLButtonElementImpl extends FormInput implements HTMLButtonElement {
  private static Logger logger = Logger.getLogger(GomezHTMLButtonElementImpl.class);
  /**
   * Allowed type values, all lowercase, matched after setAttribute lowercases the incoming value.
   */
  private static final HashSet<String> VALID_TYPES = new HashSet<String>();

  static {
    VALID_TYPES.add("button");
    VALID_TYPES.add("submit");
    VALID_TYPES.add("reset");
  }

  public GomezHTMLButtonElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public int getTabIndex() {
    return W3cUtils.toInt(getAttribute("tabindex"));
  }

  public void setTabIndex(int tabIndex) {
    setAttribute("tabindex", Integer.valueOf(tabIndex));
  }

  public String getAccessKey() {
    return getAttribute("accesskey");
  }

  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  public void click() {
    fireEvent("onclick");
    // onclick always fires first; a plain "button" type does nothing more.
    if (getType().equals("submit")) {
      getForm().fireEvent("onsubmit");
    } else if (getType().equals("reset")) {
      getForm().reset();
    }
  }

  public String getType() {
    if (!hasAttribute("type")) {
      // A missing type is stored as "button" with fromParser true, so the parent check in
      // setAttribute does not reject it; the first read persists the default.
      setAttribute("type", "button", true);
    }
    return (getAttribute("type"));
  }

  @NOJS
  public void setAttribute(String name, Object value, boolean fromParser) throws DOMException {
    String lowerName = name.toLowerCase();
    if ("type".equals(lowerName)) {
      // Script changes to type are rejected once the element has a parent; parser writes always
      // pass.
      if ((getParentElement() != null) && (!fromParser)) {
        throw DomException.actionUnsupported();
      }
      // Null or non-String values become "text"; strings are lowercased and unknown ones become
      // "button", so "SUBMIT" becomes "submit" and "foo" becomes "button".
      if ((value == null) || (!(value instanceof String))) {
        value = "text";
      }
      else {
        value = value.toString().toLowerCase();
        if (!VALID_TYPES.contains(value)) {
          value = "button";
        }
      }
    }
    super.setAttribute(name, value, fromParser);
  }

  public void setType(String typeStr) {
    // Always throws; type can change only through setAttribute under the rules above.
    throw DomException.actionUnsupported(); // Readonly
  }

  /**
   * Intentionally empty: form reset leaves a button unchanged.
   */
  public void reset() {

  }

  public byte[] toPostData() {

    String postName = DOMUtils.getStringValue(getName());
    // The posted value is the button's inner text, not a value attribute.
    String postValue = DOMUtils.getStringValue(getInnerText());

    logger.debug("Writing element named " + postName);

    // Multipart forms get a stanza from the form; plain text gives "name=value" plus CRLF;
    // otherwise both parts are www-encoded and followed by "&", so name "b" and text "Go" give
    // "b=Go&".
    if (getForm().isMultiPart()) {
      return (getForm().getMultiPartStanza(postName.getBytes(), postValue.getBytes()));
    } else if (getForm().isPlainText()) {
      StringBuilder sb = new StringBuilder();
      sb.append(postName).append("=").append(postValue).append("\r\n");
      return (sb.toString().getBytes());
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append(NetUtils.wwwEncode(postName)).append("=").append(NetUtils.wwwEncode(postValue)).append("&");
      return (sb.toString().getBytes());
    }
  }

}
