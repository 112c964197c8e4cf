/*
 * Starts native processes and wraps each one in a QuavovelProcess chosen by operating system. The
 * one- and two-argument exec methods use WindowsQuavovelProcess when Globals reports Windows;
 * otherwise they run the command through Runtime.exec inside a UnixQuavovelProcess. The search
 * variant instead looks for the executable in a fixed list of Unix directories and always uses the
 * Unix wrapper. Every failure reaches the caller as ProcessCreationException.
 */
package com.quavovel.common.modules.nativeBinary;

import com.quavovel.common.Globals;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class QuavovelRuntime {
    static Logger logger = Logger.getLogger(QuavovelRuntime.class.getName());

    static public QuavovelProcess exec(String executable, String args, boolean search) throws ProcessCreationException {
        try {
            String searchPathArray[] = { "/usr/sbin/", "/usr/bin/", "/sbin/", "/bin/", "/usr/local/sbin/", // If exec is stripped localized here, try to run from system
                    "/usr/local/bin/" };
            String qualified = null;
            logger.warn("Attempting to spawn " + executable + " " + args + " with searchpath");
            // Directories are tried in array order and the first existing file wins. For example,
            // if ls exists in both /usr/bin/ and /bin/, /usr/bin/ls is used because /usr/bin/
            // comes earlier in the list.
            for (int i = 0; i < searchPathArray.length; i++) {
                File testFile = new File(searchPathArray[i] + executable);
                logger.debug("Looking for executable at " + testFile);
                if (testFile.exists()) {
                    qualified = new String(searchPathArray[i] + executable);
                    break;
                }
            }
            if (qualified == null) {
                throw new ProcessCreationException("Could not find executable");
            }
            logger.warn("Using executable " + qualified);
            // Runtime.exec splits the joined string on whitespace, so an argument that contains
            // spaces becomes several arguments.
            return new UnixQuavovelProcess(Runtime.getRuntime().exec(qualified + " " + args));
        } catch (IOException e) {
            // Only the message is kept, and the IOException's stack trace is not carried over.
            throw new ProcessCreationException(e.getMessage());
        }

    }

    static public QuavovelProcess exec(String executable, String args) throws ProcessCreationException {
        QuavovelProcess pp = null;

        if (Globals.getOS().equals("Windows")) {
            pp = new WindowsQuavovelProcess(executable + " " + args);
        } else {
            try {
                pp = new UnixQuavovelProcess(Runtime.getRuntime().exec(executable + " " + args));
            } catch (IOException e) {
                throw new ProcessCreationException(e.getMessage());
            }
        }

        return pp;
    }

    static public QuavovelProcess exec(String executable) throws ProcessCreationException {
        QuavovelProcess pp = null;

        if (Globals.getOS().equals("Windows")) {
            pp = new WindowsQuavovelProcess(executable);
        } else {
            try {
                pp = new UnixQuavovelProcess(Runtime.getRuntime().exec(executable));
            } catch (IOException e) {
                throw new ProcessCreationException(e.getMessage());
            }
        }

        return pp;
    }

}
