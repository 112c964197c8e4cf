/*
 * Supplies the helper functions a proxy auto-config script calls, exposed to a Rhino scope as a
 * host object whose jsFunction_ prefixed methods become script functions when the class is defined
 * with ScriptableObject.defineClass. Host-name tests work on strings, network tests go through
 * InetAddress lookups, and the weekday, date and time tests build Calendar values in the local
 * zone or GMT and compare them with the current moment. The static varargs entry points strip a
 * trailing GMT argument and then dispatch on the remaining count to typed overloads.
 * unpackProxyDirective turns the string a script returns into an ordered list of HostPort targets.
 */
package com.quavovel.http.proxy;

import com.quavovel.http.HostPort;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class PacScriptUtils extends ScriptableObject {

  private static final long serialVersionUID = 1L;
  
  /**
   * Shared by the instance and static helpers; it is only used at debug level.
   */
  protected static final Logger logger = Logger.getLogger(PacScriptUtils.class);

  // pseudo host that stands for a DIRECT connection
  public static final String DIRECT_TOKEN = "direct.proxy.example";

  @Override
  public String getClassName() {
    // Rhino uses this as the class name visible to scripts.
    return "PacScriptUtils";
  }

  public boolean jsFunction_isPlainHostName(String host) {
    return (host.indexOf('.') == -1);
  }

  public boolean jsFunction_dnsDomainIs(String host, String domain) {
    // Hosts without any dot are rejected first, so a plain name never matches, even when it ends
    // with the domain text.
    int firstDot = host.indexOf('.');
    if (firstDot == -1) {
      return false;
    }
    String hostTail = host.toLowerCase();
    return hostTail.endsWith(domain.toLowerCase());
  }

  public boolean jsFunction_localHostOrDomainIs(String host, String hostdom) {
    if (host.equalsIgnoreCase(hostdom)) {
      return true;
    }
    else if (host.indexOf('.') != -1) {
      // A dotted host that is not an exact match is never compared by its first label.
      return false;
    }
    else {
      String secondHost = hostdom.substring(0, hostdom.indexOf('.'));
      return host.equalsIgnoreCase(secondHost);
    }
  }

  public boolean jsFunction_isResolvable(String host) {
    try {
      // Any successful lookup counts and the address is discarded; the call may block on DNS.
      InetAddress.getByName(host);
      return true;
    }
    catch (UnknownHostException e) {
      return false;
    }
  }

  public boolean jsFunction_isInNet(String host, String pattern, String mask) {
    try {
      byte[] hostAddr = InetAddress.getByName(host).getAddress();
      byte[] patternAddr = InetAddress.getByName(pattern).getAddress();
      byte[] maskAddr = InetAddress.getByName(mask).getAddress();
      boolean result = true;
      for (int i = 0; i < 4; i++) {
        result = result && ((hostAddr[i] & maskAddr[i]) == (patternAddr[i] & maskAddr[i]));
      }
      return result;
    }
    catch (UnknownHostException e) {
      return false;
    }
  }

  public String jsFunction_dnsResolve(String host) {
    try {
      InetAddress addr = InetAddress.getByName(host);
      return addr.getHostAddress();
    }
    catch (UnknownHostException e) {
      // An unresolvable host yields the zero address string rather than null, so scripts always
      // receive a string.
      return "0.0.0.0";
    }
  }

  public String jsFunction_myIpAddress() {
    try {
      // This is the address of the name the local machine reports for itself; a failed lookup
      // falls back to the zero address, as in dnsResolve.
      return InetAddress.getLocalHost().getHostAddress();
    }
    catch (UnknownHostException e) {
      return "0.0.0.0";
    }
  }

  public int jsFunction_dnsDomainLevels(String host) {
    int numDots = 0;
    int idx = 0;

    while (idx != -1) {
      idx = host.indexOf('.', idx);
      if (idx != -1) {
        numDots++;
        idx++;
      }
    }

    return numDots;
  }

  public boolean jsFunction_shExpMatch(String host, String shexp) {
    GlobCompiler c = new GlobCompiler();
    try {
      Pattern pattern = c.compile(shexp);
      Perl5Matcher m = new Perl5Matcher();
      return m.matches(host, pattern);
    }
    catch (MalformedPatternException e) {
      return false;
    }

  }

  public static Object jsFunction_weekdayRange(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    logger.debug("Entered weekdayRange");
    // Receives the raw script arguments and dispatches on their count, casting each to String; any
    // other count raises a script runtime error.
    switch (args.length) {
      case 1:
        return weekdayRange((String) args[0]);
      case 2:
        return weekdayRange((String) args[0], (String) args[1]);
      case 3:
        return weekdayRange((String) args[0], (String) args[1], (String) args[2]);
      default:
        throw Context.reportRuntimeError("Incompatible call");
    }
  }

  protected static boolean weekdayRange(String wd1) {
    return weekdayRange(wd1, null, Calendar.getInstance().getTimeZone());
  }

  protected static boolean weekdayRange(String wd1, String wd2) {
    // A second argument of GMT (in any case) makes this a single-day test in GMT; otherwise it is
    // the end of a range in the local zone.
    if (wd2.equalsIgnoreCase("GMT"))
      return weekdayRange(wd1, null, TimeZone.getTimeZone("GMT"));
    else
      return weekdayRange(wd1, wd2, Calendar.getInstance().getTimeZone());

  }

  protected static boolean weekdayRange(String wd1, String wd2, String gmt) {
    // The third argument's value is not examined: whenever it is supplied, the range is evaluated
    // in GMT.
    return weekdayRange(wd1, wd2, TimeZone.getTimeZone("GMT"));
  }

  private static boolean weekdayRange(String wd1, String wd2, TimeZone tz) {
    Calendar c = Calendar.getInstance(tz);
    SimpleDateFormat sdf = new SimpleDateFormat("EEE");
    sdf.setTimeZone(tz);
    // today is read before c is reused for parsing, so it reflects the current instant in tz.
    int today = c.get(Calendar.DAY_OF_WEEK);
    // Parsing "EEE" alone gives a date in the epoch's first week, and only its day of week is
    // kept; day names must use the default locale's abbreviations.
    c.setTime(sdf.parse(wd1, new ParsePosition(0)));
    int day1 = c.get(Calendar.DAY_OF_WEEK);
    if (wd2 == null) {
      return (today == day1);
    }
    c.setTime(sdf.parse(wd2, new ParsePosition(0)));
    int day2 = c.get(Calendar.DAY_OF_WEEK);
    // Calendar numbers days from SUNDAY=1 to SATURDAY=7; a start after the end wraps over the
    // week's end, so FRI to MON covers 6..7 or 1..2.
    if (day1 <= day2) {
      return (day1 <= today && today <= day2);
    }
    else {
      return (day1 <= today && today <= Calendar.SATURDAY) || (Calendar.SUNDAY <= today && today <= day2);
    }
  }

  public static Object jsFunction_dateRange(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    logger.debug("Entered dateRange");
    TimeZone tz = null;
    int arglen = args.length;
    SimpleDateFormat sdf = new SimpleDateFormat("MMM");
    // A trailing GMT selects GMT and is dropped from the count, so "1", "JAN", "GMT" is handled as
    // a two-argument call; args must not be empty.
    if ("GMT".equalsIgnoreCase((String) args[arglen - 1])) {
      tz = TimeZone.getTimeZone("GMT");
      arglen--;
    }
    else {
      tz = Calendar.getInstance().getTimeZone();
    }
    logger.debug("Checking arg list");
    switch (arglen) {
      case 1:
        logger.debug("preparing 1 arg version");
        try {
          // A single argument is tried first as a number (a day or a year), then as a month name.
          int i = Integer.parseInt((String) args[0]);
          return dateRange(i, tz);
        }
        catch (NumberFormatException e) {
          return dateRange((String) args[0], tz);
        }
      case 2:
        logger.debug("preparing 2 arg version");
        return dateRange((String) args[0], (String) args[1], tz);
      // Four arguments skip the switch and are parsed after it.
      case 4:
        break;
      case 6:
        try {
          logger.debug("Preparing 6 arg version");
          Calendar c1 = Calendar.getInstance();
          c1.setTime(sdf.parse((String) args[1], new ParsePosition(0)));
          Calendar c2 = Calendar.getInstance();
          c2.setTime(sdf.parse((String) args[4], new ParsePosition(0)));
          int day1 = Integer.parseInt((String) args[0]);
          int month1 = c1.get(Calendar.MONTH);
          int year1 = Integer.parseInt((String) args[2]);
          int day2 = Integer.parseInt((String) args[3]);
          int month2 = c2.get(Calendar.MONTH);
          int year2 = Integer.parseInt((String) args[5]);
          return dateRange(day1, month1, year1, day2, month2, year2, tz);
        }
        catch (NumberFormatException e) {
          // retried below as a 4 arg list
          break;
        }
      default:
        throw Context.reportRuntimeError("Incompatible call");
    }
    // day/month pairs, or month/year pairs
    logger.debug("preparing 4 arg version");
    // Four arguments are first read as day, month, day, month; if the first or third is not a
    // number, they are read as month, year, month, year instead.
    try {
      int day1 = Integer.parseInt((String) args[0]);
      Calendar c1 = Calendar.getInstance();
      c1.setTime(sdf.parse((String) args[1], new ParsePosition(0)));
      Calendar c2 = Calendar.getInstance();
      c2.setTime(sdf.parse((String) args[3], new ParsePosition(0)));
      int month1 = c1.get(Calendar.MONTH);
      int day2 = Integer.parseInt((String) args[2]);
      int month2 = c2.get(Calendar.MONTH);
      // The year comes from the current date in tz and is used for both ends.
      int year = Calendar.getInstance(tz).get(Calendar.YEAR);
      return dateRange(day1, month1, year, day2, month2, year, tz);
    }
    catch (NumberFormatException e) {
      Calendar c1 = Calendar.getInstance();
      c1.setTime(sdf.parse((String) args[0], new ParsePosition(0)));
      Calendar c2 = Calendar.getInstance();
      c2.setTime(sdf.parse((String) args[2], new ParsePosition(0)));

      int month1 = c1.get(Calendar.MONTH);
      int year1 = Integer.parseInt((String) args[1]);
      int month2 = c2.get(Calendar.MONTH);
      int year2 = Integer.parseInt((String) args[3]);
      // The year is set before getActualMaximum so that FEB gets 29 days in leap years; the range
      // then runs from the 1st of month1 to the last day of month2.
      c2.set(Calendar.YEAR, year2);
      int day2 = c2.getActualMaximum(Calendar.DAY_OF_MONTH);
      return dateRange(1, month1, year1, day2, month2, year2, tz);
    }
  }

  protected static boolean dateRange(int value, TimeZone tz) {
    // Values below 1000 are taken as a day of the month and others as a year: 15 checks today's
    // day, while a four-digit value checks the current year.
    if (value < 1000) {
      // assume day
      return (value == Calendar.getInstance(tz).get(Calendar.DAY_OF_MONTH));
    }
    else {
      // assume year
      return (value == Calendar.getInstance(tz).get(Calendar.YEAR));
    }
  }

  protected static boolean dateRange(String mon, TimeZone tz) {
    SimpleDateFormat sdf = new SimpleDateFormat("MMM");
    Calendar c = Calendar.getInstance();
    // Only the month of the parsed name is used, compared with the current month in tz.
    c.setTime(sdf.parse(mon, new ParsePosition(0)));
    int now = Calendar.getInstance(tz).get(Calendar.MONTH);
    return (now == c.get(Calendar.MONTH));
  }

  protected static boolean dateRange(String first, String second, TimeZone tz) {
    Calendar c1 = Calendar.getInstance();
    Calendar c2 = Calendar.getInstance();
    Calendar now = Calendar.getInstance();
    try {
      int dayOrYear = Integer.parseInt(first);
      int calendarField = -1;
      // This uses the same threshold as dateRange(int). Both values are set into calendars holding
      // the current date and compared inclusively on that one field against now.
      if (dayOrYear < 1000) {
        calendarField = Calendar.DAY_OF_MONTH;
      }
      else {
        calendarField = Calendar.YEAR;
      }
      c1.set(calendarField, dayOrYear);
      c2.set(calendarField, Integer.parseInt(second));

      return (c1.get(calendarField) <= now.get(calendarField) && now.get(calendarField) <= c2.get(calendarField));
    }
    catch (NumberFormatException e) {
      // Non-numeric arguments are read as month names and compared inclusively by month index,
      // with JAN as 0.
      SimpleDateFormat sdf = new SimpleDateFormat("MMM");
      c1.setTime(sdf.parse(first, new ParsePosition(0)));
      c2.setTime(sdf.parse(second, new ParsePosition(0)));
      return (c1.get(Calendar.MONTH) <= now.get(Calendar.MONTH) && now.get(Calendar.MONTH) <= c2.get(Calendar.MONTH));
    }
  }

  protected static boolean dateRange(int day1, int month1, int year1, int day2, int month2, int year2, TimeZone tz) {

    // All three calendars start from the same instant, so the time-of-day fields match; on day1 or
    // day2 itself, c1 or c2 equals now and the inclusive test holds.
    Date d = new Date();
    Calendar now = Calendar.getInstance();
    Calendar c1 = Calendar.getInstance(tz);
    Calendar c2 = Calendar.getInstance(tz);
    now.setTime(d);
    c1.setTime(d);
    c2.setTime(d);
    c1.set(Calendar.DAY_OF_MONTH, day1);
    c1.set(Calendar.MONTH, month1);
    c1.set(Calendar.YEAR, year1);
    c2.set(Calendar.DAY_OF_MONTH, day2);
    c2.set(Calendar.MONTH, month2);
    c2.set(Calendar.YEAR, year2);
    return (c1.getTimeInMillis() <= now.getTimeInMillis() && now.getTimeInMillis() <= c2.getTimeInMillis());
  }

  /**
   * timeRange(hour1, min1, sec1, hour2, min2, sec2, [gmt]) <BR>
   * timeRange(hour1, min1, hour2, min2, [gmt]) <BR>
   * timeRange(hour1, hour2, [gmt]) <BR>
   * timeRange(hour1, [gmt])
   * 
   * @param cx context
   * @param thisObj scriptable sys
   * @param args args list
   * @param funObj function sys
   * @return object boolean if valid args, false otherwise
   */
  public static Object jsFunction_timeRange(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    TimeZone tz = null;
    int arglen = args.length;
    // As in dateRange, a trailing GMT is stripped from the count.
    if ("GMT".equalsIgnoreCase((String) args[arglen - 1])) {
      tz = TimeZone.getTimeZone("GMT");
      arglen--;
    }
    else {
      tz = Calendar.getInstance().getTimeZone();
    }

    switch (arglen) {
      case 1:
        int h1 = Integer.parseInt((String) args[0]);
        // A single hour covers that whole hour: 14 gives 14:00:00 to 14:59:59.
        return timeRange(h1, 0, 0, h1, 59, 59, tz);
      case 2:
        h1 = Integer.parseInt((String) args[0]);
        int h2 = Integer.parseInt((String) args[1]);
        // Two hours run from the start of the first to the end of the second: 9 and 17 give
        // 09:00:00 to 17:59:59.
        return timeRange(h1, 0, 0, h2, 59, 59, tz);
      case 4:
        h1 = Integer.parseInt((String) args[0]);
        int m1 = Integer.parseInt((String) args[1]);
        h2 = Integer.parseInt((String) args[2]);
        int m2 = Integer.parseInt((String) args[3]);
        return timeRange(h1, m1, 0, h2, m2, 59, tz);
      case 6:
        h1 = Integer.parseInt((String) args[0]);
        m1 = Integer.parseInt((String) args[1]);
        int s1 = Integer.parseInt((String) args[2]);
        h2 = Integer.parseInt((String) args[3]);
        m2 = Integer.parseInt((String) args[4]);
        int s2 = Integer.parseInt((String) args[5]);
        return timeRange(h1, m1, s1, h2, m2, s2, tz);
      default:
        // Unsupported counts, including three or five, yield false rather than an error.
        return Boolean.FALSE;
    }
  }

  protected static boolean timeRange(int h1, int m1, int s1, int h2, int m2, int s2, TimeZone tz) {
    // Both bounds keep today's date in tz and only their time fields are replaced; milliseconds
    // stay from the current instant, so an end second of 59 still holds throughout that final
    // second.
    Date d = new Date();
    Calendar c1 = Calendar.getInstance(tz);
    Calendar c2 = Calendar.getInstance(tz);
    Calendar now = Calendar.getInstance();
    c1.setTime(d);
    c2.setTime(d);
    now.setTime(d);
    c1.set(Calendar.HOUR_OF_DAY, h1);
    c1.set(Calendar.MINUTE, m1);
    c1.set(Calendar.SECOND, s1);
    c2.set(Calendar.HOUR_OF_DAY, h2);
    c2.set(Calendar.MINUTE, m2);
    c2.set(Calendar.SECOND, s2);
    return (c1.getTimeInMillis() <= now.getTimeInMillis() && now.getTimeInMillis() <= c2.getTimeInMillis());
  }

  /**
   * Parse a function result from a pac script into a list of HostPort objects.
   * 
   * @param line
   *          the output of a call to FindProxyForURL(...)
   * @return a list of HostPort objects
   */
  public static List<HostPort> unpackProxyDirective(String line) {
    List<HostPort> proxies = new LinkedList<HostPort>();
    // Entries are split on semicolons, then trimmed and lower-cased, so host names in the result
    // are lower case.
    String[] entries = line.split(";");
    for (int i = 0; i < entries.length; i++) {
      String entry = entries[i].trim().toLowerCase();
      if (entry.startsWith("proxy")) {
        // Drops the five-character keyword: "PROXY  Host:8080" leaves "host:8080".
        String trimmedEntry = entry.substring(5).trim();
        if (trimmedEntry.length() == 0 || trimmedEntry.startsWith(":")) {
          // bad proxy directive - no host:port section
          logger.debug("Invalid proxy entry (host:port section starts with : or is empty - " + entry);
        }
        else {
          // Exactly one colon gives two parts; a non-numeric port is logged and that entry is
          // skipped.
          String[] host = trimmedEntry.split(":");
          boolean containsColon = trimmedEntry.contains(":");
          if (host.length == 2) {
            try {
              proxies.add(new HostPort(host[0].trim(), Integer.parseInt(host[1].trim())));
            }
            catch (NumberFormatException ex) {
              logger.debug("Invalid port specified: " + host[1].trim());
            }
          }
          else if (host.length == 1 && !containsColon) {
            // A bare host defaults to port 80; "host:" is dropped, because split discards the
            // empty tail and leaves one part while containsColon is true, and so are values with
            // more colons.
            proxies.add(new HostPort(host[0].trim(), 80));
          }
        }
      }
      else if (entry.startsWith("direct")) {
        // Each DIRECT entry adds the pseudo host on port 80, keeping its place in the order.
        proxies.add(new HostPort(PacScriptUtils.DIRECT_TOKEN, 80));
      }
      else {
        // Other entries, including blank ones between semicolons, are skipped, and the whole line
        // is logged.
        logger.debug("Unknown directive in PAC script: " + line);
      }
    }
    // The list keeps the order in which the script gave the entries, and it may be empty.
    return proxies;
  }


}
