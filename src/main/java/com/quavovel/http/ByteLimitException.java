package com.quavovel.http;

/**
 * Exception thrown when the configured byte download limit for the connection
 * has been exceeded, thus requesting the discontinuation of this connection.
 *
 */
public class ByteLimitException extends HttpConnectionException {

  private static final long serialVersionUID = 1L;

  public ByteLimitException(Request request, Throwable t) {
    super(request,t);
  }

}
