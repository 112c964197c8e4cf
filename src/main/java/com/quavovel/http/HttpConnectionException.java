package com.quavovel.http;

/**
 * Thrown when a Request fails, which gets translated into a
 * generic comm error
 */
public class HttpConnectionException extends HttpException {
	private static final long serialVersionUID = 1L;

	public HttpConnectionException(Request request, Throwable t) {
		super(t.getMessage(), request);
	}
}
