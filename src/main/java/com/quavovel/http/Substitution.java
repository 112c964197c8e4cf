package com.quavovel.http;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.common.util.XMLUtils;

import java.util.Objects;

import org.jdom.Element;

/**
 * Represents a single substitution of a token by a value.
 */
public class Substitution implements ITransportable {

  public static final String ROOT_TAG = "Substitution";

  private String             token;               // Token in data e.g. "{access_token}"
  private String             value;               // Value to replace the token with

  private int                selector;            // -1=value for all, >-1=value for repeat#
  private boolean            matched;             // True once this substitution has been matched
  private String             replaceSearch;       // Search used to locate where the value is substituted
  private String             inputName;           // Name of the input to look up
  private String             inputValue;          // Value looked up for the input

  public Substitution() {
  }

  /**
   * This constructor is compatible with prior code, and defaults to selection value 0.
   * @param token the token.
   * @param value the value of the token.
   */
  @GomezPublicApi
  public Substitution(String token, String value) {
    this(token, value, 0);
  }

  /**
   * This constructor allows setting of the selection value.
   * @param token the token.
   * @param value the value of the token.
   * @param selector the selection value:
   *                 -1 = use this value for all occurrences of the token
   *                  0 = use this value for the first occurrence of the token.
   *                 >0 = use this value for the (n+1)th occurrence of the token.
   */
  @GomezPublicApi
  public Substitution(String token, String value, int selector) {

    this.token = token;
    this.value = value;

    this.selector = selector;
  }

  // Get the token, ie the current value in the data
  public String getToken() {
    return token;
  }

  // Set the token, ie the current value in the data
  public void setToken(String token) {
    this.token = token;
  }

  // Get the replacement value
  public String getValue() {
    return value;
  }

  // Sets the replacement value
  public void setValue(String value) {
    this.value = value;
  }

  // Gets the value looked up for the input
  public String getInputValue() {
    return inputValue;
  }

  // Sets the value looked up for the input
  public void setInputValue(String locValue) {
    this.inputValue = locValue;
  }

  // Gets name of the input to look up
  public String getInputName() {
    return inputName;
  }

  // Sets name of the input to look up
  public void setInputName(String locName) {
    this.inputName = locName;
  }


    // Get search to find location for value substitution
  public String getReplaceSearch() {
    return replaceSearch;
  }

  // Set search to find location for value substitution
  public void setReplaceSearch(String replaceSearch) {
    this.replaceSearch = replaceSearch;
  }

  // Gets the value for selection of the occurrence with which this
  // element is associated.  A value of -1 marks the element as willing to be
  // used for all occurrences of the token.  A value >= 0 indicates
  // the value to be used for that specific occurrence (counted from zero) of
  // of the token.
  public int getSelector() {
    return selector;
  }

  // Sets the value for selection of the occurrence with which this
  // element is associated.  A value of -1 marks the element as willing to be
  // used for all occurrences of the token.  A value >= 0 indicates
  // the value to be used for that specific occurrence (counted from zero) of
  // of the token.
  public void setSelector(int selector) {
    this.selector = selector;
  }

  // True if this substitution has been matched
  public boolean isMatched() {
    return matched;
  }

  // Marks whether this substitution has been matched
  @GomezPublicApi
  public void setMatched(boolean matched) {
    this.matched = matched;
  }

  // -- Transportable --------------------------------------------------------------------------------------------------------------------------------

  public Element toXML() {
    Element elem = new Element(ROOT_TAG);
    elem.setAttribute("token", getToken());
    elem.setAttribute("value", getValue());
    elem.setAttribute("selector", (Integer.valueOf(getSelector())).toString());
    return elem;
  }

  public void populate(Element xml) throws XMLParseException {
    setToken(XMLUtils.extractString(xml, "token", ""));
    setValue(XMLUtils.extractString(xml, "value", ""));
    if (!XMLUtils.extractString(xml, "selector", "").equals("")) {
      setSelector(Integer.parseInt(xml.getAttributeValue("selector")));
    }

    if (selector == -1) {
      matched = true;
    }
  }

  /**
   * Converts this object to a String
   * populated with a text description of
   * this object.
   *
   * @return This object's text descripion.
   */
  public String toString() {
    return value;
  } // toString
    /**
     * Returns a hash code for this object.
     * @return the hash code.
     */
     public int hashCode() {
       return ((value != null ? value.hashCode() : 17) ^ (token != null ? token.hashCode() : 31) ^ ~(selector*4027));
     }

    /**
     * Compares two objects for equality.
     *
     * @param other The object to compare with.
     * @return true, iff the two objects are equivalent; false otherwise.
     */
    public boolean equals(Object other) {
      if (other == this) {
        return true;
      }

      if (!(other instanceof Substitution)) {
        return false;
      }

      Substitution otherSub = (Substitution)other;
      return Objects.equals(value, otherSub.value) && Objects.equals(token, otherSub.token) && (selector == otherSub.selector);
    }
}
