/*
 * Models an HTML select element whose selection lives in the selected attribute of its option
 * elements, reached through one lazily built OptionsArray. findSelectedIndex is the central read:
 * it returns the first selected option, otherwise -1, or for a single select it selects option 0
 * as a side effect. invalidSelection records an explicit clear so that default does not come back.
 * Single-select exclusivity is kept by childAdded, childRemoved, optionStatusChanged and reset
 * deselecting other options. toPostData joins the selected options' encodings in the style of the
 * form's encoding.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.DomException;
import com.quavovel.parser.dom.w3c.W3cUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

public class GomezHTMLSelectElementImpl extends FormInput implements
    HTMLSelectElement {
  /**
   * Built on the first getOptions call and reused afterwards.
   */
  private OptionsArray options = null;
  /**
   * True after the selection was cleared through setSelectedIndex, so findSelectedIndex returns -1
   * instead of selecting option 0; cleared whenever a selected option is found or set.
   */
  private boolean invalidSelection = false;
  private static final Logger logger =
      Logger.getLogger(GomezHTMLSelectElementImpl.class);

  public GomezHTMLSelectElementImpl(Document doc, String tag) {
    super(doc, tag);
  }

  protected void callOnChange() {
    fireEvent("onchange");
  }

  @Override
  public int getSelectedIndex() {
    return findSelectedIndex();
  }

  @Override
  public void setSelectedIndex(int idx) {
    // With three options, 5 becomes -1, which clears every option and sets the flag. 1 selects
    // option 1, and for a single select optionStatusChanged deselects the rest. Other negatives
    // such as -2 change no option but still clear the flag.
    invalidSelection = false;
    OptionsArray arr = getOptions();

    // An index beyond the end of the options is treated as -1
    if (idx >= arr.getLength()) {
      idx = -1;
    }

    if (idx == -1) {
      for (int i = 0; i < arr.getLength(); i++) {
        GomezHTMLOptionElementImpl opt =
            (GomezHTMLOptionElementImpl) arr.item(i);
        opt.removeAttribute("selected");
      }
      invalidSelection = true;
    }

    if (idx < 0 || idx >= getOptions().getLength())
      return;

    GomezHTMLOptionElementImpl opt =
        (GomezHTMLOptionElementImpl) getOptions().item(idx);
    opt.setSelected(true);
    optionStatusChanged(idx, true);
    invalidSelection = false;
  }

  public void setSelectedIndex(Object obj) {
    try {
      // Non-numeric input falls back to index 0, e.g. "2" selects 2 but "abc" or "1.5" selects 0.
      setSelectedIndex(Integer.parseInt(obj.toString()));
    } catch (NumberFormatException e) {
      setSelectedIndex(0);
    }
  }

  @Override
  public int getSize() {
    return W3cUtils.toInt(getAttribute("size"));
  }

  @Override
  public int getTabIndex() {
    return W3cUtils.toInt(getAttribute("tabindex"));
  }

  @Override
  public boolean getMultiple() {
    return hasAttribute("multiple");
  }

  @Override
  public void setSize(int size) {
    setAttribute("size", size);
  }

  @Override
  public void setTabIndex(int tabIndex) {
    setAttribute("tabindex", tabIndex);
  }

  @Override
  public void setMultiple(boolean multiple) {
    if (multiple)
      setAttribute("multiple", multiple);
    else
      removeAttribute("multiple");
  }

  @Override
  public String getName() {
    return getAttribute("name");
  }

  @Override
  public String getType() {
    // Mirrors the multiple attribute: "select-multiple" when present, else "select-one".
    return getMultiple() ? "select-multiple" : "select-one";
  }

  @Override
  public String getValue() {
    // Reading the value may select option 0 as a side effect through findSelectedIndex.
    int si = getSelectedIndex();
    if (si == -1) {
      return "";
    }
    return ((GomezHTMLOptionElementImpl) getOptions().item(si)).getValue();
  }

  @Override
  public void setName(String name) {
    setAttribute("name", name);
  }

  @Override
  public void setValue(String value) {
    // The value attribute is stored even when no option matches; only the first option with an
    // equal value is selected, otherwise the selection is unchanged.
    setAttribute("value", value);
    OptionsArray arr = getOptions();
    for (int i = 0; i < arr.getLength(); i++) {
      if (((GomezHTMLOptionElementImpl) arr.item(i)).getValue().equals(value)) {
        setSelectedIndex(i);
        return;
      }
    }
  }

  @Override
  public OptionsArray getOptions() {
    if (options == null) {
      options = new OptionsArray(getOwnerDocument(), this);
    }

    return options;
  }

  @NOJS
  @Override
  public void add(HTMLElement element, HTMLElement before) throws DOMException {

  }

  public void childAdded(Node newChild) throws DOMException {
    super.childAdded(newChild);

    if (newChild instanceof GomezHTMLOptionElementImpl) {
      // Now that the option has been actually added to the document we can
      // finish processing it
      GomezHTMLOptionElementImpl opt = (GomezHTMLOptionElementImpl) newChild;

      // For a single select, an option arriving when nothing is selected becomes selected, and an
      // option that arrives already selected takes the selection from all others.
      if (!getMultiple()) {
        if (getSelectedIndex() == -1) {
          opt.setSelected(true);
        } else if (opt.getSelected()) {
          // Single select can only have one option selected, and it's the
          // last option added if it is selected
          deselectOptions();
          opt.setSelected(true);
        }
      }
    }
  }

  public Node item(int index) {
    return getOptions().item(index);
  }

  public void childRemoved(Node oldChild) throws DOMException {
    if (oldChild instanceof GomezHTMLOptionElementImpl) {
      GomezHTMLOptionElementImpl opt = (GomezHTMLOptionElementImpl) oldChild;
      // Runs before super.childRemoved while the option is still counted, hence the check for more
      // than one option; a removed selected option hands the selection to option 0.
      if (!getMultiple()) {
        // If the selected option is removed, the first option in
        // the select should be reselected
        if ((getOptions().getLength() > 1) && opt.getSelected()) {
          ((GomezHTMLOptionElementImpl) getOptions().item(0))
              .setSelected(true);
        }
      }
    }

    super.childRemoved(oldChild);
  }

  public void add(GomezHTMLOptionElementImpl newChild) {
    OptionsArray arr = getOptions();
    // Options are compared by identity; adding one already in the list throws invalidArgument
    // instead of appending it twice.
    for (int i = 0; i < arr.getLength(); i++) {
      GomezHTMLOptionElementImpl opt =
          (GomezHTMLOptionElementImpl) arr.item(i);
      if (opt == newChild) {
        throw DomException.invalidArgument();
      }
    }

    appendChild(newChild);
  }

  public void add(GomezHTMLOptionElementImpl opt, int index) {
    OptionsArray arr = getOptions();
    // Any index at or past the end appends; otherwise the option is inserted before the one now at
    // that index.
    if (index >= arr.getLength()) {
      // An index past the end of the options appends the option
      add(opt);
    } else {
      GomezHTMLOptionElementImpl oldOpt =
          (GomezHTMLOptionElementImpl) arr.item(index);
      insertBefore(opt, oldOpt);
    }
  }

  public void remove(int index) {
    OptionsArray arr = getOptions();
    if (index >= arr.getLength()) {
      return;
    }

    GomezHTMLOptionElementImpl opt =
        (GomezHTMLOptionElementImpl) arr.item(index);
    // The option is removed from whatever element actually holds it, then the selection is
    // reapplied, which for a single select with nothing selected selects option 0.
    Node optParent = opt.getParentElement();
    optParent.removeChild(opt);
    setSelectedIndex(findSelectedIndex());
  }

  public int getLength() {
    return getOptions().getLength();
  }

  public void setLength(int newSize) {
    if (newSize < 0) {
      throw DomException.invalidArgument();
    }

    OptionsArray arr = getOptions();

    // Growing pads with empty options; shrinking removes from the end, so a length of 5 cut to 2
    // removes indexes 4, 3 and 2 in turn.
    if (newSize >= arr.getLength()) {
      int numToAdd = newSize - arr.getLength();
      padOptionsArray(numToAdd);
    } else {
      // Remove from the end
      while (arr.getLength() > newSize) {
        remove(arr.getLength() - 1);
      }
    }
  }

  public void blur() {}

  public void focus() {}

  @NOJS
  public void reset() {
    // Clears all, then reselects options marked default-selected: a single select keeps only the
    // first match, a multiple select keeps all. With no default, findSelectedIndex falls back to
    // option 0 for a single select unless invalidSelection is set.
    deselectOptions();
    OptionsArray arr = getOptions();
    for (int i = 0; i < arr.getLength(); i++) {
      GomezHTMLOptionElementImpl opt =
          (GomezHTMLOptionElementImpl) arr.item(i);
      if (opt.getDefaultSelected()) {
        opt.setSelected(true);
        if (!getMultiple()) {
          // Select the first option that has default selected if it is
          // a single select - a multi select should select them all
          break;
        }
      }
    }

    if (!getMultiple()) {
      int idx = findSelectedIndex();
      if (idx != -1) {
        deselectOptions(idx);
      }
    }
  }

  @NOJS
  public void padOptionsArray(int num) {
    // Each new option comes from the owner document; zero or a negative count adds none.
    for (int i = 0; i < num; i++) {
      GomezHTMLOptionElementImpl emptyOption =
          (GomezHTMLOptionElementImpl) getOwnerDocument().createElement(
              "OPTION");
      appendChild(emptyOption);
    }
  }

  @NOJS
  public int getOptionIndex(GomezHTMLOptionElementImpl opt) {
    // Identity comparison; returns -1 when the option is not in the list.
    OptionsArray arr = getOptions();
    for (int i = 0; i < arr.getLength(); i++) {
      if (opt == arr.item(i))
        return i;
    }

    return -1;
  }

  protected void deselectOptions() {
    deselectOptions(-1);
  }

  /**
   * -1 excludes no option, so deselectOptions() clears every option.
   */
  protected void deselectOptions(int excludedOption) {
    OptionsArray arr = getOptions();
    for (int i = 0; i < arr.getLength(); i++) {
      if (i != excludedOption) {
        GomezHTMLOptionElementImpl opt =
            (GomezHTMLOptionElementImpl) arr.item(i);
        opt.removeAttribute("selected");
      }
    }
  }

  protected int findSelectedIndex() {
    OptionsArray arr = getOptions();
    // For a single select with three options, none selected and the flag clear, option 0 is
    // selected and 0 returned; with the flag set the result is -1.
    for (int i = 0; i < arr.getLength(); i++) {
      GomezHTMLOptionElementImpl opt =
          (GomezHTMLOptionElementImpl) arr.item(i);
      if ((opt).getSelected()) {
        invalidSelection = false;
        return i;
      }
    }

    if (arr.getLength() < 1) {
      // No options - no selection
      return -1;
    } else if (invalidSelection) {
      return -1;
    } else if (getMultiple()) {
      // For multiple selects, selection defaults to no selection
      return -1;
    } else {
      // For single selects, the first option is selected by default
      GomezHTMLOptionElementImpl opt =
          (GomezHTMLOptionElementImpl) arr.item(0);
      opt.setSelected(true);

      return 0;
    }
  }

  @NOJS
  public void optionStatusChanged(GomezHTMLOptionElementImpl changedOption,
      boolean selected) {
    optionStatusChanged(getOptionIndex(changedOption), selected);
  }

  @NOJS
  public void optionStatusChanged(int optionIndex, boolean selected) {
    // Only a newly selected option in a single select clears the others; an index of -1 clears
    // every option.
    if (selected && !getMultiple()) {
      deselectOptions(optionIndex);
    }
  }

  @NOJS
  public byte[] toPostData() {
    logger.debug("Processing select element: " + getName());
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      HTMLCollection coll = getOptions();
      for (int i = 0; i < coll.getLength(); i++) {
        GomezHTMLOptionElementImpl opt =
            (GomezHTMLOptionElementImpl) coll.item(i);
        // Each selected option adds its own bytes: raw for multipart, followed by CRLF for plain
        // text, otherwise followed by "&", so two selected options give "a&b&" with a trailing
        // separator.
        if (opt.getSelected()) {
          if (getForm().isMultiPart()) {
            output.write(opt.toPostData());
          } else if (getForm().isPlainText()) {
            output.write(opt.toPostData());
            output.write("\r\n".getBytes());
          } else {
            // Plain old query string - url encoded
            output.write(opt.toPostData());
            output.write("&".getBytes());
          }
        }
      }
      return output.toByteArray();
    } catch (IOException ioe) {
      // The stream write can only declare IOException, so it is rethrown as an AssertionError that
      // carries the original stack trace.
      AssertionError ae =
          new AssertionError("Failed to create array from inputs");
      ae.setStackTrace(ioe.getStackTrace());
      throw ae;
    }
  }
}
