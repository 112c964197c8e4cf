/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.quavovel.kernel;

public class BootException extends RuntimeException {

	public BootException(String m) {
		super(m);
	}

}
