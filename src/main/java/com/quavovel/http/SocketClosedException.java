/*
 * Declares a SocketException subtype that callers can catch on its own, built with or without a
 * detail message.
 */
package com.quavovel.http;

import java.net.SocketException;

public class SocketClosedException extends SocketException {

    private static final long serialVersionUID = 1L;

    public SocketClosedException() {
        super();
    }

    public SocketClosedException(String message) {
        super(message);
    }
}
