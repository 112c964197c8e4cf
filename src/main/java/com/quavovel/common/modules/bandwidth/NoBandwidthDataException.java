/*
 * Checked exception signalling that no bandwidth data is available, with an optional message.
 */
package com.quavovel.common.modules.bandwidth;

public class NoBandwidthDataException extends Exception {
    public NoBandwidthDataException(String msg) {
	super(msg);
    }

    public NoBandwidthDataException() {
	super();
    }
}
