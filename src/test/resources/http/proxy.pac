function FindProxyForURL(url, host) {
  if (dnsDomainIs(host, ".intranet.example") || isPlainHostName(host)) return "DIRECT";
  if (shExpMatch(url, "https:*")) return "PROXY secure-proxy.example:8443";
  return "PROXY proxy.example:3128; DIRECT";
}
