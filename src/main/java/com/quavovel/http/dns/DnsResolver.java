/*
 * Resolves hostnames to addresses, answering literal dotted-quad strings directly and sending
 * other names through a memoizer backed by Resolve. Construction fills two preload caches from a
 * configured host list and the local hosts file. Names containing a dot become A records in a
 * dnsjava Cache, and bare names map to address arrays in a plain map. Both caches and the DNS flag
 * travel to Resolve inside each Query, so init must fill them before the first lookup.
 */
package com.quavovel.http.dns;

import com.quavovel.common.util.FailableMemoizer;
import com.quavovel.common.util.Utils;
import com.quavovel.http.conf.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.TextParseException;

public class DnsResolver {
  protected static final Logger logger = Logger.getLogger(DnsResolver.class.getName());

  private FailableMemoizer<Query, DnsResult> cachedAddresses = new FailableMemoizer<Query, DnsResult>(
      new Resolve());
  protected Configuration configuration;
  private Cache absoluteCache;
  /**
   * Each bare name, such as localhost, maps to every address given for it, in the order read.
   */
  private Map<String, InetAddress[]> relativeCache;
  private boolean useJavaDns;

  public DnsResolver() {
    this.configuration = new Configuration();
    init();
  }

  public DnsResolver(Configuration configuration) {
    this.configuration = configuration;
    init();
  }

  private void init() {
    absoluteCache = new Cache();
    relativeCache = new HashMap<String, InetAddress[]>();

    this.useJavaDns = this.configuration.containsKey("http://www.gomez.com/capabilities/enable_java_dns");

    // The configured list comes first and the hosts file text follows, joined by the same "; "
    // separator so both parse as one list.
    StringBuilder sb = new StringBuilder();
    if (this.configuration.containsKey("http://www.gomez.com/settings/preload_dns_cache")) {
      sb.append(this.configuration.get("http://www.gomez.com/settings/preload_dns_cache"));
    }

    String hostsFile = HostsParser.findHostsFile();
    if (hostsFile != null) {
      String contents = HostsParser.parse(hostsFile);
      if (Utils.safeNotEmpty(contents)) {
        if (sb.length() > 0) {
          sb.append("; ");
        }
        sb.append(contents);
      }
    }

    if (sb.length() > 0) {
      String hosts = sb.toString();
      logger.debug("Generating pre-cached information for <" + hosts + ">");
      generateCacheFromString(hosts);
    }

    // Added only when missing, so a localhost entry from the configuration or the hosts file takes
    // precedence.
    if (!relativeCache.containsKey("localhost")) {
      relativeCache.put("localhost", new InetAddress[] { ipToAddr("127.0.0.1") });
    }
  }

  /**
   * Expects text like "host: ip1, ip2; other: ip3". Each bad entry or address is logged and
   * skipped, never fatal. Only the text before a second colon is used.
   */
  protected void generateCacheFromString(String dnsEntries) {
    String[] entries = dnsEntries.split(";");
    for (String entry : entries) {
      if (entry.length() == 0) {
        logger.warn("Skipping empty entry in PRELOAD_DNS_CACHE setting");
        continue;
      }
      String[] hostips = entry.split(":");
      if (hostips.length < 2) {
        logger.warn("Skipping invalid entry in PRELOAD_DNS_CACHE setting: entry does not have host:ip");
        continue;
      }
      String hostname = hostips[0].trim();
      if (hostname.length() == 0) {
        logger.warn("Skipping invalid entry in PRELOAD_DNS_CACHE setting: entry has empty host field");
        continue;
      }
      boolean isDotted = hostname.contains(".");
      // A trailing dot makes the dnsjava Name absolute, e.g. "example.com" becomes "example.com.";
      // bare names stay relative and go to the map instead.
      if (isDotted && !hostname.endsWith(".")) {
        hostname += '.';
      }

      Name name;
      try {
        name = new Name(hostname);
      } catch (TextParseException e) {
        logger
            .warn("Skipping invalid entry in PRELOAD_DNS_CACHE setting: name field invalid. " + e.getMessage());
        continue;
      }
      String[] ips = hostips[1].split(",");
      if (ips.length == 0) {
        logger.warn("Skipping invalid entry in PRELOAD_DNS_CACHE setting: entry has empty ip field");
        continue;
      }

      for (String ip : ips) {
        ip = ip.trim();
        try {
          // Only literal addresses are accepted here; a hostname throws UnknownHostException and
          // is skipped.
          InetAddress address = Address.getByAddress(ip);
          if (!isDotted) {
            // Relative record;
            if (!relativeCache.containsKey(hostname)) {
              relativeCache.put(hostname, new InetAddress[] { address });
            } else {
              // The array grows by one per address, so repeated entries for the same bare name
              // accumulate, duplicates included.
              InetAddress[] oldArr = relativeCache.get(hostname);
              InetAddress[] newArr = new InetAddress[oldArr.length + 1];
              int i = 0;
              for (i = 0; i < oldArr.length; i++) {
                newArr[i] = oldArr[i];
              }
              newArr[i] = address;
              relativeCache.put(hostname, newArr);
            }
          } else {
            // Absolute record
            ARecord record = new ARecord(name, DClass.IN, Integer.MAX_VALUE, address);
            // credibility level 4
            absoluteCache.addRecord(record, 4, null);
          }
        } catch (UnknownHostException ex) {
          logger.warn("Skipping invalid ip in PRELOAD_DNS_CACHE setting for " + hostname);
        }
      }
    }
  }

  public InetAddress[] getAddresses(String hostname) throws InterruptedException {
    Query q = new Query(hostname, absoluteCache, relativeCache, configuration, useJavaDns);
    return getAddressesInternal(q);
  }

  public static InetAddress ipToAddr(String possibleIP) {
    String parts[] = possibleIP.split("\\.");
    if (parts.length != 4) {
      return null;
    }
    byte bytes[] = new byte[4];
    for (int i = 0; i < 4; i++) {
      try {
        short temp = Short.parseShort(parts[i]);
        if ((temp < 0) || (temp > 255)) {
          return null;
        }
        // Masking stores values 128 to 255 as their unsigned octet, e.g. 200 becomes byte -56.
        bytes[i] = (byte) (temp & 0xFF);
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    InetAddress rv = null;
    try {
      rv = InetAddress.getByAddress(bytes);
    } catch (UnknownHostException ex) {
      // Should not happen for a 4-byte array
      logger.error("ipToAddr generated a non-4-byte address", ex);
    }
    return rv;
  }

  private InetAddress[] getAddressesInternal(Query q) throws InterruptedException {
    // Literal addresses bypass the memoizer and Resolve entirely.
    InetAddress ipaddr = ipToAddr(q.getHostname());
    if (ipaddr != null) {
      return new InetAddress[] { ipaddr };
    }
    DnsResult result = null;
    result = cachedAddresses.compute(q);
    // A failed DnsResult holds a null array, so callers see null for an unresolved name either
    // way.
    return (result == null) ? null : result.getAddrs();
  }
}
