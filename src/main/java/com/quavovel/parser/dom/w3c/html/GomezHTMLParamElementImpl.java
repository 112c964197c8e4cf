/*
 * Holds a PARAM element's name, type, value and valuetype attributes as plain strings. An
 * enclosing object element reads name and value when this element is appended, and requests the
 * value as a URL when the name is movie.
 */
package com.quavovel.parser.dom.w3c.html;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLParamElement;

public class GomezHTMLParamElementImpl extends GomezHTMLElementImpl implements HTMLParamElement {
  public GomezHTMLParamElementImpl(Document doc, String tag) {
    super(doc, tag);
  }
  public String getName() {
    return getAttribute("name");
  }
  public String getType() {
    return getAttribute("type");
  }
  public String getValue() {
    return getAttribute("value");
  }
  public String getValueType() {
    return getAttribute("valuetype");
  }
  public void setName(String name) {
    setAttribute("name", name);
  }
  public void setType(String type) {
    setAttribute("type", type);
  }
  public void setValue(String value) {
    setAttribute("value", value);
  }
  public void setValueType(String valueType) {
    setAttribute("valuetype", valueType);
  }
}
