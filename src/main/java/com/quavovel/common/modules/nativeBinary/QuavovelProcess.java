/*
 * Common handle for a started native process that gives access to its standard streams, its exit
 * code, waiting and termination, whichever platform started it.
 */
package com.quavovel.common.modules.nativeBinary;

import java.io.InputStream;
import java.io.OutputStream;

public interface QuavovelProcess {
    public void destroy();

    public void waitFor() throws InterruptedException;

    public void waitFor(long dummy) throws InterruptedException;

    public int getReturnCode();

    public OutputStream getStandardInput();

    public InputStream getStandardOutput();

    public InputStream getStandardError();
}
