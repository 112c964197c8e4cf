package com.quavovel.common.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A class in which you can view your stack.  Using this class, you can view
 * all or part of your stack.
 */
public class StackView {
    private static Logger logger = Logger.getLogger(StackView.class.getName());

    //no instantiation
    private StackView() {
    }//end constructor

    /**
     * Returns a string of the stack trace at the time this method is called.
     * Remeber to filter out the calls to getStackTrace() and
     * this class when using the result.
     *
     * @return String   containing the current stack
     */
    public static final String getStackTrace() {
        CharArrayWriter stream = new CharArrayWriter();
        Throwable throwable = new Throwable();
        throwable.printStackTrace(new PrintWriter(stream));

        return stream.toString();
    }//end getStackTrace

    /**
     * Returns the stack line of a caller, without its leading "at".  Values
     * less than one return "Debugger"; if the stack is not deep enough,
     * "unknown" is returned.
     *
     * @param callerNumber The number of callers back you wish to view.
     * @return The stack line of the requested caller.
     */
    public static final String getCaller(int callerNumber) {
        if (callerNumber < 1) {
            return "Debugger";
        }//endif

        // first lines detail the exception and the calls within this class
        // so skip them.
        int lineNum = callerNumber + 2;

        StringTokenizer stackTrace = new StringTokenizer(getStackTrace(), "\n");
        String line = "";

        try {
            for (int i = 0; i < lineNum; i++) {
                line = stackTrace.nextToken();
            }//endfor
        } catch (NoSuchElementException ignored) {
            return "unknown";
        }//endtry

        return line.substring(4);
    }//end getCaller

    /**
     * A default method to return the calling methods method name and it's
     * calling method.
     *
     * @return String of the calling methods information.
     */
    public static final String getCaller() {
        return getCaller(4);
    }//end getCaller - default

    //
    // All dummy methods are designed to let us view our stack to test
    //
    public static final String dummy1() {
        return dummy2();
    }//end dummy1

    public static final String dummy2() {
        return dummy3();
    }//end dummy2

    public static final String dummy3() {
        return dummy4();
    }//end dummy3

    public static final String dummy4() {
        return dummy5();
    }//end dummy4

    public static final String dummy5() {
        return getCaller();
    }//end dummy5

    //runs smoke test of this class
    public static final void main(String[] args) {
        //set up the logger
        BasicConfigurator.configure();

        //print the stack
        logger.debug("Stack trace is: " + getStackTrace());

        //print the caller 
        logger.debug("Caller is: " + dummy5());
    }//end main
}//end class
