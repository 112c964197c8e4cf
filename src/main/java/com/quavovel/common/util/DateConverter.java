package com.quavovel.common.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * DateConverter converts date strings into Date objects.
 *
 * Add new patterns to DATE_FORMATS to make it more stubborn.
 */
public class DateConverter {
  protected static final Logger logger = Logger.getLogger(DateConverter.class.getName());
  protected static final boolean DEBUG = false; // General debugging
  protected static final Date TWO_DIGIT_YEAR_BARRIER; // Years are set starting from this date
  static {
    Calendar cal = Calendar.getInstance();
    // Day 0 of January rolls back to 31 December 1979. Two-digit years fall in the 100 years after
    // that, so "85" is 1985 and "05" is 2005.
    cal.set(1980, 0, 0); // Barrier set to 1980
    TWO_DIGIT_YEAR_BARRIER = cal.getTime();
  }

  /**
   * Date patterns, tried in order
   * Append to this list to support new content date headers
   */
  private static final String[] DATE_FORMATS = {"EEEE,dd-MMM-yy HH:mm:ss z", "EEEE,dd-MMM-yyyy HH:mm:ss z",
      "EEE,dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH:mm:ss z", "EEE,dd MMM yyyy HH:mm:ssz",
      "dd-MMM-yyyy HH:mm:ss z", "EEE MMM dd HH:mm:ss z yyyy", "EEE MMM dd yyyy HH:mm:ss z", "EEE MMM dd yyyy HH:mm:ss 'GMT'Z",
      "EEE MMM dd HH:mm:ss yyyy z",};

  private static final SimpleDateFormat[] dateformats = new SimpleDateFormat[DATE_FORMATS.length];

  static {
    for (int i = 0; i < DATE_FORMATS.length; i++) {
      dateformats[i] = new SimpleDateFormat(DATE_FORMATS[i]);
      dateformats[i].set2DigitYearStart(TWO_DIGIT_YEAR_BARRIER);
    }
  }

  /**
   * Removes whitespace not between words
   */
  public static String safeTrim(String input) {
    input = input.trim();
    StringBuilder rvalue = new StringBuilder(input.length());
    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);
      // Non-space characters are always kept. A space is kept only if the next character is
      // neither a comma nor a space and the previous one is not a comma, so "Mon ,  01" becomes
      // "Mon, 01". After trim no space is first or last, so i - 1 and i + 1 stay in range. A null
      // input throws.
      if (!Character.isSpaceChar(c) || (input.charAt(i + 1) != ',' && !Character.isSpaceChar(input.charAt(i + 1)))
          && input.charAt(i - 1) != ',') {
        rvalue.append(c);
      }

    }
    return rvalue.toString();
  }

  /**
   * Synchronized because all callers share the SimpleDateFormat instances, which are not
   * thread-safe. Returns null when no pattern matches.
   */
  public static synchronized Date convertDate(String value) {

    value = safeTrim(value);
    // Search for a date format that works
    for (int i = 0; i < dateformats.length; i++) {
      try {
        return dateformats[i].parse(value);
      }
      catch (Exception pe) {
      }
    }
    return null;
  }

  /**
   * For demonstration purposes only
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 1) {
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));
      Date d;
      String date = null;
      while ((date = br.readLine()) != null) {
        d = convertDate(date);
        if (d == null) {
          System.err.println("Failed to convert " + date);
        }
        else {
          System.out.println("Converted " + d);
        }
      }
    }
    else {
      System.out.println("Usage: get a clue, then try again");
    }
  }
}
