package com.quavovel.http.dns;

import com.quavovel.http.conf.Configuration;

import java.net.InetAddress;
import java.util.Map;

import org.xbill.DNS.Cache;

public class Query {
  private final String hostname;
  private final Configuration configuration;
  private final Cache absoluteCache;
  private final Map<String, InetAddress[]> relativeCache;
  private final boolean useJavaDns;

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
}
