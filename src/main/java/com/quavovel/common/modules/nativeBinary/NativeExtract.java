/*
 * Finds a runnable path for a named native executable. On hosts whose os.name starts with "Sun" or
 * "Linux" it first looks in standard system binary directories and returns the first hit it finds.
 * Otherwise, and always on Windows, it copies the binary out of the given jar into toDir unless
 * that file already exists. On non-Windows hosts it then marks the copy executable.
 */
package com.quavovel.common.modules.nativeBinary;

import com.quavovel.common.util.NetUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

public class NativeExtract {
    static Logger logger = Logger.getLogger(NativeExtract.class.getName());

    /**
     * toDir is joined directly to execName, so it must end with a path separator. Any os.name not
     * starting with Windows, Sun or Linux raises an IOException.
     */
    public static String extractNativeExec(String execName, String jarPath, String toDir) throws IOException, InterruptedException {
        String retString = null, systemCmdString = null;
        URL fileToExtract = null;
        String fileName = null;
        String searchPath[] = { "/usr/sbin/", "/usr/bin/", "/sbin/", "/bin/", "/usr/local/sbin/", // If exec is stripped localized here, try to run from system
                "/usr/local/bin/" };
        String windowsSearchPath[] = new String[0];

        try {
            String osName = System.getProperties().getProperty("os.name");

            if (osName.startsWith("Windows")) {
                fileName = "native/Windows/" + execName;
                retString = toDir + execName;
            } else if (osName.startsWith("Sun")) {
                // The loop never breaks, so when several directories hold the file the last match
                // in array order wins, e.g. /usr/local/bin/foo over /usr/bin/foo.
                for (int i = 0; i < searchPath.length; i++) {
                    File testFile = new File(searchPath[i] + execName);
                    if (testFile.exists()) {
                        retString = searchPath[i] + execName;
                    }
                }
                if (retString != null) {
                    return retString;
                }

                retString = toDir + execName;
            } else if (osName.startsWith("Linux")) {
                for (int i = 0; i < searchPath.length; i++) {
                    File testFile = new File(searchPath[i] + execName);
                    if (testFile.exists()) {
                        retString = searchPath[i] + execName;
                    }
                }
                if (retString != null) {
                    return retString;
                }

                retString = toDir + execName;
            } else {
                IOException ioe = new IOException("Unknown OS! [" + osName + "]");
                throw ioe;
            }

            if (!osName.startsWith("Windows")) {
                // The jar entry folder uses the full os.name, so on Linux the entry is
                // native/Linux/foo.
                fileName = "native/" + osName + "/" + execName;
            }
            File file = new File(retString);

            // Don't download a file if it already exists
            if (!file.exists()) {
                // Builds a URL such as jar:file:/opt/app.jar!/native/Linux/foo that addresses one
                // entry inside the jar.
                fileToExtract = new URL("jar:file:" + jarPath + "!/" + fileName);
                NetUtils.downloadURLImmediate(fileToExtract, retString);
            }

            // make the binary in the target directory executable
            if (!osName.startsWith("Windows")) {
                // This runs even when the file already existed and nothing was downloaded.
                systemCmdString = "chmod 755 " + retString;
                Runtime.getRuntime().exec(systemCmdString);
            }
        } catch (IOException ioe) {
            throw ioe;
        }

        return retString;
    }
}
