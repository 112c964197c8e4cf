/*
 * Adapts a java.lang.Process to QuavovelProcess by forwarding each call. The Process output stream
 * serves as standard input, and its input stream serves as standard output.
 */
package com.quavovel.common.modules.nativeBinary;

import java.io.InputStream;
import java.io.OutputStream;

public class UnixQuavovelProcess implements QuavovelProcess {
    Process myNativeProcess;

    public UnixQuavovelProcess(Process proc) {
        myNativeProcess = proc;
    }

    public OutputStream getStandardInput() {
        return myNativeProcess.getOutputStream();
    }

    public void destroy() {
        myNativeProcess.destroy();
    }

    public InputStream getStandardOutput() {
        return myNativeProcess.getInputStream();
    }

    /**
     * Ignores its argument and blocks until the process ends, the same as waitFor().
     */
    public void waitFor(long dummy) throws InterruptedException {
        myNativeProcess.waitFor();
    }

    public InputStream getStandardError() {
        return myNativeProcess.getErrorStream();
    }

    public void waitFor() throws InterruptedException {
        myNativeProcess.waitFor();
    }

    public int getReturnCode() {
        // exitValue throws IllegalThreadStateException while the process is still running, so call
        // waitFor first.
        return myNativeProcess.exitValue();
    }

}
