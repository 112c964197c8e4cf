/*
 * Keeps two sets of allowed strings, one for user names and one for system IDs, each read line by
 * line from a file in the directory named by the configdir system property. The single shared
 * instance is created on the first getInstance call, and its constructor loads both files. Lookups
 * are exact string matches, and load can be called again to replace both sets.
 */
package com.quavovel.project.peerreview;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class WhiteList {
    static Logger logger = Logger.getLogger(WhiteList.class.getName());

    /**
     * The path is fixed when the class initializes, so changing configdir later has no effect on
     * it.
     */
    public static final String userFile = System.getProperty("configdir") + "/whitelist_user";

    public static final String sysidFile = System.getProperty("configdir") + "/whitelist_sysid";

    private static WhiteList whiteList;

    public static WhiteList getInstance() {
        if (whiteList == null)
            whiteList = new WhiteList();

        return whiteList;
    }

    private HashSet<String> userWL = new HashSet<String>();

    private HashSet<String> sysidWL = new HashSet<String>();

    private static void loadWhiteList(HashSet<String> set, String filename) {
        // Clearing first makes a reload replace the old entries. If the file cannot be opened or
        // read, the set keeps only the lines read so far, possibly none, and the error is logged
        // at debug level only.
        set.clear();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));

            String entry = null;
            while ((entry = br.readLine()) != null) {
                // Each whole line becomes an entry, surrounding spaces included. Duplicate lines
                // collapse into one entry, and a blank line adds the empty string.
                set.add(entry);
                logger.debug("Added entry: " + entry);
            }
        } catch (IOException ioe) {
            logger.debug(ioe.toString());
        } finally {
            // br stays null when opening the file failed, so there is nothing to close.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ioe) {
                    logger.debug(ioe.toString());
                }
            }
        }
    }

    private WhiteList() {
        load();
    }

    public synchronized boolean containsUser(String username) {
        return userWL.contains(username);
    }

    public synchronized boolean containsSysID(String sysID) {
        return sysidWL.contains(sysID);
    }

    /**
     * The lookup methods lock the same instance, so a lookup waits until both sets have been
     * reloaded.
     */
    public synchronized void load() {
        logger.debug("Loading user whitelist...");
        loadWhiteList(userWL, userFile);
        logger.debug("Loading sysid whitelist...");
        loadWhiteList(sysidWL, sysidFile);
    }

}
