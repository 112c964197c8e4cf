/*
 * Checked exception that pairs a message with the Throwable that caused it.
 */
package com.quavovel.parser.js;

public class JavascriptExecutionException extends Exception {
	
	public JavascriptExecutionException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
