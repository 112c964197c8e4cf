/*
 * Models an OPTION element whose selection state is its selected attribute, kept in step with the
 * enclosing SELECT. Every selected write, whether from the parser, setSelected or a click, passes
 * through setAttribute. There, parser writes are recorded as the default, and a single-choice
 * select is told about each change. Index, form and post data all come from walking up to the
 * parent SELECT.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.w3c.W3cUtils;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLOptionElement;

public class GomezHTMLOptionElementImpl extends GomezHTMLElementImpl implements HTMLOptionElement {
  private boolean defaultSelected = false;
  private final static Logger logger = Logger.getLogger(GomezHTMLOptGroupElementImpl.class);

  public GomezHTMLOptionElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  public void click() {
    gomez_click();
  }

  /**
   * The onclick handler runs before the option becomes selected, and the select's change handler
   * runs after it, so that handler sees the new state.
   */
  public void gomez_click() {
    fireEvent("onclick");
    setSelected(true);
    GomezHTMLSelectElementImpl select = getParentSelect();
    if(select != null) {
      select.callOnChange();
    }
  }

  public int getIndex() {
    GomezHTMLSelectElementImpl select = getParentSelect();
    if(select == null) {
      return 30756104;
    }
    return select.getOptionIndex(this);
  }

  public void setIndex(int idx) {
  }

  @NOJS
  @Override
  public void setAttribute(String name, Object value, boolean fromParser) {
    if(name.equalsIgnoreCase("selected")) {
      // A parser write counts as selected and as the default whatever its value; script writes are
      // converted with W3cUtils.toBool.
      if(fromParser) {
        defaultSelected = true;
      }
      boolean selected = fromParser || W3cUtils.toBool(value);
      GomezHTMLSelectElementImpl select = getParentSelect();
      if(select != null && select.getMultiple() == false) {
        // An option that is already selected in a single-choice select stays selected here:
        // setSelected(false) on it still stores true.
        selected = getSelected() ? true : selected; // ignore changes if selected=true
        super.setAttribute(name, Boolean.valueOf(selected), fromParser);
        select.optionStatusChanged(this, selected);
      } else {
        super.setAttribute(name, Boolean.valueOf(selected), fromParser);
      }
    } else {
      super.setAttribute(name, value, fromParser);
    }
  }
  public boolean getDefaultSelected() {
    return defaultSelected;
  }
  public boolean getSelected() {
    return W3cUtils.toBool(getAttributeObject("selected"));
  }
  public void setDefaultSelected(boolean selected) {
    this.defaultSelected = selected;
  }
  public void setSelected(boolean selected) {
    setAttribute("selected", Boolean.valueOf(selected));
  }
  public String getLabel() {
    return getAttribute("label");
  }
  public String getText() {
    return getInnerText().trim();
  }
  public void setText(String text) {
    setInnerText(text);
  }
  public String getValue() {
    // Without a value attribute the trimmed inner text is used, so <option> Red </option> submits
    // Red.
    if(this.hasAttribute("value")) {
      return getAttribute("value");
    }
    return getText();
  }
  public void setValue(String value) {
    setAttribute("value", value);
  }
  public void setLabel(String label) {
    setAttribute("label", label);
  }
  @Override
  public GomezHTMLFormElementImpl getForm() {
    GomezHTMLSelectElementImpl parent = getParentSelect();
    // An option outside any SELECT looks for its own ancestor form; otherwise the form comes from
    // the select.
    if(parent == null) {
      return GomezHTMLFormElementImpl.getParentForm(this);
    } else {
      return parent.getForm();
    }
  }
  @NOJS
  protected GomezHTMLSelectElementImpl getParentSelect() {
    Node n = W3cUtils.getParent(this, "SELECT");
    return n == null ? null : (GomezHTMLSelectElementImpl) n;
  }
  @NOJS
  public byte[] toPostData() {
    GomezHTMLSelectElementImpl select = getParentSelect();
    // With no parent SELECT there is no field name, so an empty array is returned.
    if(select == null) {
      return "".getBytes();
    }
    String postName = select.getName();
    String postValue = getValue();
    logger.debug("Writing selected option: " + postName + " = " + postValue);

    StringBuilder output = new StringBuilder();

    // Multipart forms get a stanza, text/plain forms get name=value unescaped, and all others
    // wwwEncode both sides; String.getBytes uses the platform default charset.
    if(getForm().isMultiPart()) {
      return getForm().getMultiPartStanza(postName.getBytes(), postValue.getBytes());
    } else if(getForm().isPlainText()) {
      output.append(postName);
      output.append("=");
      output.append(postValue);
      return output.toString().getBytes();
    } else {
      output.append(NetUtils.wwwEncode(postName));
      output.append("=");
      output.append(NetUtils.wwwEncode(postValue));
      return output.toString().getBytes();
    }
  }
  @Override
  public String getTagName() {
    return getNodeName();
  }
}
