/*
 * Runs a process through native methods from the QuavovelProcess library and exposes its standard
 * output as a Java stream. The constructor spawns the process, and getStandardOutput then starts a
 * daemon StdioPumpThread. That thread reads bytes from native code and writes them into a pipe
 * whose reading end is returned. The pump pauses after each line until signalContinueReading wakes
 * it. destroy kills the process, closes both ends of the pipe and interrupts the pump.
 */
package com.quavovel.common.modules.nativeBinary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.log4j.Logger;

public class WindowsQuavovelProcess implements QuavovelProcess {
    static Logger logger = Logger.getLogger(WindowsQuavovelProcess.class.getName());

    private int returnCode = 0;
    private int processStatus = 0;
    private int processHandle = 0;
    private String executableName;

    static {
        // Loads the native library when the class initializes. If the library cannot be found, the
        // class fails to load with UnsatisfiedLinkError.
        System.loadLibrary("QuavovelProcess");
    }

    private native byte getNativeStdoutByte();

    private native int spawnProcess(String processName);

    private native void killProcess();

    private native void updateReturnCode();

    private PipedOutputStream r_out;
    private PipedInputStream r_in = new PipedInputStream();
    private StdioPumpThread pump;

    public WindowsQuavovelProcess(String executable) throws ProcessCreationException {
        r_out = new PipedOutputStream();
        processHandle = 0;
        processStatus = 0;
        executableName = executable;

        // The native result is stored in processStatus, which waitFor polls for -1.
        processStatus = spawnProcess(executable);
    }

    public void destroy() {
        logger.warn("Killing native process");
        killProcess();
        logger.warn("Native process killed");

        if (r_out != null) {
            try {
                logger.warn("Closing output stream");
                r_out.close();
            } catch (IOException e) {
                logger.info("Exception closing output stream");
            }
        }
        if (r_in != null) {
            try {
                logger.warn("Closing input stream");
                r_in.close();
            } catch (IOException e) {
                logger.info("Exception closing input stream");
            }

        }
        // Interrupting the pump makes its wait in calledFromOutside throw, which sets ch to -1 and
        // ends the read loop.
        if (pump != null) {
            if (pump.isAlive()) {
                logger.warn("Interrupting pump");
                pump.interrupt();
                logger.warn("Pump interrupted");
            }
            pump = null;
        }
        System.gc();

    }

    public InputStream getStandardOutput() {

        try {
            pump = new StdioPumpThread();
            pump.setDaemon(true);
            // connect throws IOException when the pipe is already connected, so a second call
            // returns null.
            r_in.connect(r_out);
            pump.start();

        } catch (IOException ioe) {
            return null;
        }

        return r_in;

    }

    public void waitFor(long dummy) throws InterruptedException {
        // No implementation, as we can only wait
    }

    public void waitFor() throws InterruptedException {
        // Spins without sleeping until processStatus equals -1.
        while (processStatus != -1) {
            // we are currently busy-waiting......ugly.
        }
    }

    public int getReturnCode() {
        updateReturnCode();
        return returnCode;
    }

    public void signalContinueReading() {
        // Wakes the pump that paused after a line feed so it reads the next line. pump must
        // already exist, which means getStandardOutput must have been called first; otherwise
        // synchronizing on null throws NullPointerException.
        synchronized (pump) {
            pump.notify();
        }
    }

    public void calledFromOutside() throws IOException {
        byte ch = 0;
        try {
            // Reads one byte per native call until a byte of -1 arrives.
            while (ch != -1) {
                ch = getNativeStdoutByte();

                // Carriage returns (0x0D) are dropped, so CRLF line endings reach the pipe as a
                // bare LF. For example, the bytes 'a', 0x0D, 0x0A are written as 'a', 0x0A.
                if (ch != 0x0D) {
                    r_out.write(ch);
                }
                // After each line feed the pump blocks until it is notified. If it is interrupted
                // instead, ch is forced to -1 so the loop exits.
                if (ch == 0x0A) {
                    try {
                        synchronized (pump) {
                            pump.wait();
                        }
                    } catch (InterruptedException e) {
                        ch = (byte) -1;
                        logger.warn("Stopping thread");
                    }
                    logger.warn("Interrupted, resuming pump with ch=" + (int) ch);
                }
            }

            // Closing the writing end lets readers of r_in reach end of stream once the buffered
            // bytes have been read.
            r_out.close();
        } catch (IOException ioe) {
            throw ioe;
        }

        logger.info("Now leaving the stdiopumpthread");
    }

    public InputStream getStandardError() {
        return null;
    }

    public OutputStream getStandardInput() {
        return null;
    }

    class StdioPumpThread extends Thread {
        private void pumpStdio() {
            try {
                calledFromOutside();
            } catch (IOException ioe) {
                // pump broken, consider process dead at this point.
            }

        }

        public void run() {
            logger.info("StdioPump started");

            pumpStdio();

            logger.info("StdioPump completed");
        }
    } /* class StdioPumpThread */

}
