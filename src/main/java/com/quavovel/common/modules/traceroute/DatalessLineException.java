package com.quavovel.common.modules.traceroute;

/**
 * This is thrown when either the guts of a traceroute line are null.
 * This is used by the parseLine method when it encounters a line with nothing on it.
 * This is different than setting the return pointer to null because this is an expected
 * situation, while a null as output from parseLine indicates a parse failure of some kind.
 * 
 * This exception is used by the UnixTraceroute class only at this point
 */
public class DatalessLineException extends Exception {
    DatalessLineException(String msg) {
        super(msg);
    }
}
