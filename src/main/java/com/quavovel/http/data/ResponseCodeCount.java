/*
 * Tallies HTTP response codes: the map holds a count per code string plus success and error
 * totals, while the int fields count codes by class. incrementCount updates a total, a class
 * counter and the per-code entry together. toXML writes each map entry as an attribute named "r"
 * plus its key, and populate reverses that by dropping the first character. The class counters are
 * neither written to nor read from the XML.
 */
package com.quavovel.http.data;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.State;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class ResponseCodeCount extends HashMap<String, Integer> implements State {
  private static final long serialVersionUID = 1L;
  protected static final Logger logger = Logger.getLogger(ResponseCodeCount.class.getName());

  public static final String ROOT_TAG = "ResponseCodeCount";
  public static final String TOTAL_SUCCESSFUL = "totalSuccessful";
  public static final String TOTAL_ERRORS = "totalErrors";

  // numbers of response codes by type (ie. 200, 300, 400, 500, connectivity, or internal errors)
  protected int num200 = 0;
  protected int num300 = 0;
  protected int num400 = 0;
  protected int num500 = 0;
  protected int numNetErr = 0;
  protected int numInternalErr = 0;

  /**
   * Seeds both totals at zero so that toXML emits them even before any code is counted.
   */
  public ResponseCodeCount() {
    super.put(TOTAL_SUCCESSFUL, 0);
    super.put(TOTAL_ERRORS, 0);
  }

  /**
   * Existing keys are overwritten, e.g. attribute r404="3" sets key 404 to 3. A non-integer value
   * makes Integer.valueOf throw NumberFormatException.
   */
  public void populate(Element xml) throws XMLParseException {
    if (xml != null) {
      for (Iterator it = xml.getAttributes().iterator(); it.hasNext();) {
        Attribute att = (Attribute) it.next();
        String name = att.getName().substring(1);
        super.put(name, Integer.valueOf(att.getValue()));
      }
    }
  }

  public int getNum200() {
    return num200;
  }

  public int getNum300() {
    return num300;
  }

  public int getNum400() {
    return num400;
  }

  public int getNum500() {
    return num500;
  }

  public int getNumNet() {
    return numNetErr;
  }

  public int getNumInternal() {
    return numInternalErr;
  }

  public void setNum200(int i) {
    this.num200 = i;
  }

  public void setNum300(int i) {
    this.num300 = i;
  }

  public void setNum400(int i) {
    this.num400 = i;
  }

  public void setNum500(int i) {
    this.num500 = i;
  }

  public void setNumNet(int i) {
    this.numNetErr = i;
  }

  public void setNumInternal(int i) {
    this.numInternalErr = i;
  }

  public int getCount(int responseCode) {
    return getCount(Integer.toString(responseCode));
  }

  /**
   * Missing keys read as zero rather than null.
   */
  public int getCount(String key) {
    return super.containsKey(key) ? super.get(key).intValue() : 0;
  }

  /**
   * Codes 400 and above, including the 10000+ ranges, add to the error total, and lower codes add
   * to the success total. A code in no range below, e.g. 150 or 700, updates a total and its own
   * entry but no class counter. Returns the new per-code count, e.g. the third 404 returns 3.
   */
  public int incrementCount(int responseCode) {
    if (responseCode >= 400)
      incrementCount(TOTAL_ERRORS);
    else
      incrementCount(TOTAL_SUCCESSFUL);

    // number of responses plus connectivity errors
    if ((200 <= responseCode) && (responseCode < 300))
      num200++;
    else if ((300 <= responseCode) && (responseCode < 400))
      num300++;
    else if ((400 <= responseCode) && (responseCode < 500))
      num400++;
    else if ((500 <= responseCode) && (responseCode < 600))
      num500++;
    else if ((10000 <= responseCode) && (responseCode < 20000))
      numNetErr++;
    else if (20000 <= responseCode)
      numInternalErr++;

    return incrementCount(Integer.toString(responseCode));
  }

  private int incrementCount(String key) {
    int newCount = getCount(key) + 1;
    super.put(key, newCount);
    return newCount;
  }

  public Element toXML() {
    Element root = new Element(ROOT_TAG);
    for (Map.Entry<String, Integer> entry : entrySet()) {
      Integer value = entry.getValue();
      // The r prefix keeps attribute names from starting with a digit, which XML forbids.
      if (value != null) {
        root.setAttribute("r" + entry.getKey(), value.toString());
      }
    }
    return root;
  }
}
