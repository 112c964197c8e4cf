/*
 * Holds one hostname lookup request: the name, a configuration, a dnsjava Cache, a map from names
 * to resolved address arrays, and a flag choosing Java's own resolver. All fields are set once in
 * the constructor and read back through getters.
 */
package com.quavovel.http.dns;

import com.quavovel.http.conf.Configuration;

import java.net.InetAddress;
import java.util.Map;
import java.util.Objects;

import org.xbill.DNS.Cache;

public class Query {
  private final String hostname;
  private final Configuration configuration;
  private final Cache absoluteCache;
  private final Map<String, InetAddress[]> relativeCache;
  private final boolean useJavaDns;

  /**
   * Arguments are stored exactly as passed, with no null checks or copies.
   */
  public Query(String hostname, Cache cache, Map<String, InetAddress[]> relativeCache, Configuration configuration,
      boolean useJavaDns) {
    super();
    this.hostname = hostname;
    this.absoluteCache = cache;
    this.configuration = configuration;
    this.relativeCache = relativeCache;
    this.useJavaDns = useJavaDns;
  }

  public boolean getUseJavaDns() {
    return useJavaDns;
  }

  public String getHostname() {
    return hostname;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public Cache getAbsoluteCache() {
    return absoluteCache;
  }

  public Map<String, InetAddress[]> getRelativeCache() {
    return relativeCache;
  }

  /**
   * The hostname and configuration are compared by value, null-safely. Both caches are compared by
   * reference, so queries holding distinct but equal caches are unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Query)) {
      return false;
    }
    Query other = (Query) o;
    return useJavaDns == other.useJavaDns
        && Objects.equals(hostname, other.hostname)
        && Objects.equals(configuration, other.configuration)
        && absoluteCache == other.absoluteCache
        && relativeCache == other.relativeCache;
  }

  /**
   * Only the hostname and flag are hashed, a subset of what equals checks, so equal queries always
   * share a hash. Queries differing only in configuration or caches collide.
   */
  @Override
  public int hashCode() {
    return Objects.hash(hostname, useJavaDns);
  }
}
