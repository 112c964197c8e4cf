/*
 * Checked exception that only passes a caller-supplied message to its superclass.
 */
package com.quavovel.http;

public class InvalidHeaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidHeaderException(String msg) {

        super(msg);
    }
}
