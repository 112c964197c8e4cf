/*
 * Keeps a static registry of QuavovelLargeFile versioning jobs by key and starts or stops
 * versioning through it. startVersioning resumes a registered job on the calling thread. When no
 * job is registered, it runs a full UpdateHandler refresh on a new thread with a time limit.
 * stopVersioning forwards to a registered job and otherwise only logs. The map is a plain HashMap
 * that all callers share, and these methods do not synchronize access to it.
 */
package com.quavovel.kernel.version;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * This controller is for controlling versioning life cycle. 
 *
 */
public class VersioningController {

    private static Logger logger = Logger.getLogger(VersioningController.class);
    /**
     * Shared by every static method; register replaces any job already stored under the same key.
     */
    private static Map<String, QuavovelLargeFile> largeFileMap = new HashMap<String, QuavovelLargeFile>();

    public static void register(String key, QuavovelLargeFile versionThread) {
        logger.info("Register a versioning thread:" + versionThread + "-" + key);
        largeFileMap.put(key, versionThread);
        logger.trace("LargeFileThread Map is like:" + largeFileMap);
    }

    /**
     * Removing an unknown key has no effect beyond the log line.
     */
    public static void unRegister(String key) {
        logger.info("Unregister a versioning thread for '" + key + "'");
        QuavovelLargeFile versionFile = largeFileMap.remove(key);
        versionFile = null;
    }

    public static QuavovelLargeFile get(String key) {
        return largeFileMap.get(key);
    }

    /**
     * Test if the versioning thread exists according to key
     */
    public static boolean contains(String key) {
        return largeFileMap.containsKey(key);
    }

    /**
     * launch whole versioning logic or resume versioning for existing versioning thread 
     */
    public static void startVersioning(String key) {
        QuavovelLargeFile versionFile = largeFileMap.get(key);
        if (versionFile != null) {
            // The calling thread is renamed and keeps that name after the job returns.
            Thread.currentThread().setName(String.format("Resume-versioning-%s Thread", key));
            versionFile.startVersioning();
        } else {
            logger.info("Cannot find pending versioning thread for '" + key + "', and try to launch whole PEER versioning...");
            Thread t = new Thread("Manual Versioning thread-"+key) {
                public void run() {
                    logger.info("Checking for updates...");
                    UpdateHandler.getInstance().refresh();
                    logger.info("versioning done.");
                }
            };
            t.start();
            try {
                // Waits at most 1000*60*15 = 900000 ms, which is fifteen minutes. An interrupt of
                // the waiting thread is ignored and falls through to the liveness check.
                t.join(1000*60*15);
            } catch (InterruptedException e) {
            }
            if (t.isAlive()) {
                logger.error("Version thread was still running, interrupting.");
                // The refresh thread is only interrupted, not awaited, so it may still be running
                // when this method returns.
                t.interrupt();
            }
        }
    }

    /**
     * Stop the pending versioning thread registered under the given key, if any.
     */
    public static void stopVersioning(String key) {
        QuavovelLargeFile versionFile = largeFileMap.get(key);
        if (versionFile != null) {
            logger.info("Stop versioning for '" + key + "' is requested...");
            versionFile.stopVersioning();
        } else {
            logger.info("Doesn't need to stop versioning for '" + key + "' since it is no pending versioning thread yet.");
        }
    }

}
