/*
 * Performs the uncached lookup for one Query and wraps the outcome in a DnsResult, where a null
 * array signals failure. When the query's flag is set, a name found in the relative cache is
 * returned as is. Any other name goes to a dnsjava A-record Lookup that consults the preloaded
 * absolute cache. Otherwise the platform resolver answers and neither preload cache is consulted.
 */
package com.quavovel.http.dns;

import com.quavovel.common.util.Computable;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class Resolve implements Computable<Query, DnsResult> {
  protected static final Logger logger = Logger.getLogger(Resolve.class);

  @Override
  public DnsResult compute(Query arg) throws InterruptedException {
    DnsResult dr;
    if (arg.getUseJavaDns()) {
      logger.trace("Using Java DNS to resolve: " + arg.getHostname());
      try {

        InetAddress[] rv = arg.getRelativeCache().get(arg.getHostname());
        if (rv == null) {
          Lookup l = new Lookup(arg.getHostname(), Type.A);
          if (arg.getAbsoluteCache() != null) {
            l.setCache(arg.getAbsoluteCache());
          }
          // run returns null when the lookup fails or finds nothing, which leaves rv null and
          // marks the result failed.
          Record[] results = l.run();

          if (results != null) {
            rv = new InetAddress[results.length];
            for (int i = 0; i < results.length; i++) {
              assert results[i] instanceof ARecord;
              rv[i] = ((ARecord) results[i]).getAddress();
            }
          }
          dr = new DnsResult(rv);
        } else { // Relative cache result, use it directly
          return new DnsResult(rv);
        }
      } catch (TextParseException ex) {
        dr = new DnsResult(null);
      }
    } else {
      try {
        InetAddress[] rv = InetAddress.getAllByName(arg.getHostname());
        dr = new DnsResult(rv);
      } catch (UnknownHostException ex) {
        dr = new DnsResult(null);
      }
    }
    return dr;
  }
}
