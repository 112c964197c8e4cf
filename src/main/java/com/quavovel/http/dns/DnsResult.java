/*
 * Holds the address array from one lookup; failed is true exactly when that array is null.
 */
package com.quavovel.http.dns;

import com.quavovel.common.util.Failable;

import java.net.InetAddress;

public class DnsResult implements Failable {
  private InetAddress[] addrs;

  public DnsResult(InetAddress[] addrs) {
    this.addrs = addrs;
  }

  public InetAddress[] getAddrs() {
    return addrs;
  }

  public boolean failed() {
    return (addrs == null);
  }
}
