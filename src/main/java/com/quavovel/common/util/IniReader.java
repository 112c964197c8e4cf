/*
 * Parses INI-style text into a two-level map of section name to item name to value. Both names are
 * lower-cased, so lookups through get ignore case. create builds an instance and parses the reader
 * at once. Lines that match neither pattern are skipped.
 */
package com.quavovel.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IniReader {

  /**
   * Everything between the first [ and the last ] is the section name, e.g. " [Main] " gives
   * "Main" before lower-casing.
   */
  private static final Pattern SECTION_PATTERN = Pattern.compile("^\\s*\\[(.+)]\\s*$");
  /**
   * The name runs to the first = and is trimmed. The value keeps later = signs and trailing spaces
   * because .* is greedy, e.g. "Key = a=b " gives "Key" and "a=b ".
   */
  private static final Pattern ITEM_PATTERN = Pattern.compile("^\\s*([^=]+?)\\s*=\\s*(.*)\\s*$");

  private HashMap<String, HashMap<String, String>> map  = null;
  
  private IniReader() {
    map = new HashMap<String, HashMap<String, String>>();
  }
  
  public static IniReader create(Reader input) throws IOException {
    IniReader reader = new IniReader();
    reader.parse(input);
    return reader;
  }

  /**
   * Parses sections and items; section and item names are stored in lower case
   */
  void parse(Reader input) throws IOException {
    BufferedReader reader = new BufferedReader(input);
    String line = null;
    // Items that come before any section header are stored under the empty section name.
    String section = "";

    while ((line = reader.readLine()) != null) {
      Matcher sectionMatcher = SECTION_PATTERN.matcher(line);
      Matcher itemMatcher = ITEM_PATTERN.matcher(line);

      if (sectionMatcher.find()) {
        section = sectionMatcher.group(1).toLowerCase();
        continue;
      }

      if (itemMatcher.find()) {
        String item = itemMatcher.group(1).toLowerCase();
        String value = itemMatcher.group(2);
        HashMap<String, String> sectionMap = map.get(section);
        if (sectionMap == null) {
          sectionMap = new HashMap<String, String>();
          map.put(section, sectionMap);
        }
        // A repeated item in the same section overwrites the earlier value.
        sectionMap.put(item.toLowerCase(), value);
      }
    }
  }

  public String get(String section, String item) {
    if (section == null || item == null) return null;
    HashMap<String, String> sectionMap = map.get(section.toLowerCase());
    if (sectionMap == null) {
      return null;
    }
    return sectionMap.get(item.toLowerCase());
  }
  
}
