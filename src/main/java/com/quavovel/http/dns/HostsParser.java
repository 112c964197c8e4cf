/*
 * Locates the system hosts file and turns it into the "host: ip; host: ip" text that DnsResolver
 * preloads. parse strips # comments from each line and hands the rest to processLine, which fills
 * a sorted host-to-IP map. The map is then joined in hostname order. Only the first IPv4 address
 * seen for a hostname is kept.
 */
package com.quavovel.http.dns;

import com.quavovel.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class HostsParser {
  private static final Logger logger = Logger.getLogger(HostsParser.class);

  /**
   * On Windows a path is returned only if the file exists, trying system32\drivers\etc under
   * SystemRoot and then SystemRoot itself. Other systems always get /etc/hosts without a check;
   * parse logs a missing file and returns null.
   */
  public static String findHostsFile() {
    String osName = System.getProperty("os.name");
    if (osName == null) {
      // Just in case we somehow get a null name
      return null;
    }
    if (osName.startsWith("Windows")) {
      String systemRoot = System.getenv("SystemRoot");
      if ((systemRoot == null) || (systemRoot.length() == 0)) {
        // Hardcoded name
        systemRoot = "C:\\windows";
      }
      File f = new File(systemRoot + "\\system32\\drivers\\etc\\hosts");
      if (f.exists()) {
        try {
          return f.getCanonicalPath();
        } catch (IOException ex) {
          logger.error("Unable to get canonical path for hosts file: " + f.getPath());
          return f.getPath();
        }
      }
      // Backup filename location.
      f = new File(systemRoot + "\\hosts");
      if (f.exists()) {
        try {
          return f.getCanonicalPath();
        } catch (IOException ex) {
          logger.error("Unable to get canonical path for hosts file: " + f.getPath());
          return f.getPath();
        }
      }
      return null;
    }

    // All non-Windows OS store this at the same place.
    return "/etc/hosts";
  }

  /**
   * Returns null for a null or empty name, an unreadable file, or a file with no valid lines.
   */
  public static String parse(String filename) {
    String rv = null;
    BufferedReader br = null;
    if ((filename == null) || (filename.length() == 0)) {
      return null;
    }

    // Sorting by hostname makes the same file always yield the same string.
    Map<String, String> hostToIpTable = new TreeMap<String, String>();

    try {
      br = new BufferedReader(new FileReader(filename));
      String line;
      while ((line = br.readLine()) != null) {
        int commentStart = line.indexOf('#');
        if (commentStart != -1) {
          line = line.substring(0, commentStart);
        }
        processLine(line, hostToIpTable);
      }
      if (hostToIpTable.size() > 0) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : hostToIpTable.entrySet()) {
          if (sb.length() > 0) {
            sb.append("; ");
          }
          sb.append(entry.getKey());
          sb.append(": ");
          sb.append(entry.getValue());
        }
        rv = sb.toString();
      }
    } catch (IOException ex) {
      logger.error("Error reading hosts file " + filename + ": " + ex.getMessage());
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (IOException ex) {
          logger.error("Unable to close file " + filename);
        }
      }
    }
    return rv;
  }

  static void processLine(String line, Map<String, String> hosttable) {
    if (line == null) {
      return;
    }
    line = line.trim();
    if (line.length() == 0) {
      return;
    }
    StringTokenizer st = new StringTokenizer(line); // whitespace default
    // If this isn't true, then we have an empty line
    if (st.hasMoreTokens()) {
      String ip = st.nextToken().trim();
      if (DnsResolver.ipToAddr(ip) == null) {
        // Invalid ip. Skip line
        return;
      }
      while (st.hasMoreTokens()) {
        String hostname = st.nextToken().trim();
        if (Utils.safeNotEmpty(hostname)) {
          // First mapping wins, so a hostname on a later line keeps its earlier address.
          if (!hosttable.containsKey(hostname)) {
            hosttable.put(hostname, ip);
          }
        }
      }
    }
  }
}
