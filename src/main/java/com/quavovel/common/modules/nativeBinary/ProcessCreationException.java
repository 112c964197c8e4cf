/*
 * Checked exception raised when a native process cannot be found or started.
 */
package com.quavovel.common.modules.nativeBinary;

public class ProcessCreationException extends Exception {
    public ProcessCreationException(String message) {
        super(message);
    }
}
