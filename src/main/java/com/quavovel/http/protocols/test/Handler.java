/*
 * Stream handler for URLs, placed to match the JDK's package-prefix.protocol.Handler lookup for a
 * "test" protocol.
 */
package com.quavovel.http.protocols.test;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

  /**
   * The JDK instantiates handlers it finds by name, so it needs this public no-argument
   * constructor.
   */
  public Handler() {
  }

  protected URLConnection openConnection(URL paramURL) throws IOException {
    return null;
  }

}
