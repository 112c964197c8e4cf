/*
 * Holds a header's name and value with a cached text form; the two-argument constructor and
 * setValue rebuild it, while the single-string constructor keeps the given text and splits it.
 */
package com.quavovel.http.headers;

import com.quavovel.common.util.GomezPublicApi;

public class Header {
  private String name;
  private String value;
  private String canonicalForm;

  public Header(String name, String value) {
    this.name = name;
    this.value = value;
    updateCanonicalForm();
  }

  public Header(String header) {
    // Kept exactly as given, so this text may differ from the trimmed name and value.
    this.canonicalForm = header;
    int colon = header.indexOf(":");
    // Splits at the first colon, so "Host: a:b" gives name "Host" and value "a:b"; with no colon,
    // or a leading one, the whole string becomes the name and value stays null.
    if (colon > 0) {
      this.name = header.substring(0, colon).trim();
      this.value = header.substring(colon + 1).trim();
    } else {
      this.name = header;
    }
  }

  public String getName() {
    return this.name;
  }

  @GomezPublicApi
  public String getValue() {
    return this.value;
  }

  private void updateCanonicalForm() {
    // A null value yields just the name.
    if (value != null) {
      canonicalForm = name + ": " + value;
    } else {
      canonicalForm = name;
    }
  }

  public void setValue(String value) {
    this.value = value;
    updateCanonicalForm();
  }

  public String getCanonicalForm() {
    return this.canonicalForm;
  }

  @Override
  public String toString() {
    return this.canonicalForm;
  }
}
