package com.quavovel.http.auth;

import com.quavovel.http.HttpEngine;

import java.net.URL;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class UsernamePasswordDatabase {
    protected static final Logger logger = Logger.getLogger(UsernamePasswordDatabase.class.getName());
    public static final boolean DEBUG = false;
    private HashMap<String, UsernamePassword> loginTable;

    public UsernamePasswordDatabase() {
        loginTable = new HashMap<String, UsernamePassword>();
    }

    /**
     *
     * @param url url for the reply
     * @return a UsernamePassword object or null if not found
     *
     * This relies on the fact that the URL's in the DB will base match
     * the input URL. Might need to get more advanced.
     */
    public UsernamePassword get (URL url) {
        return get(url.toString());
    }

    /**
     * @param url url as a string so that we don't have to convert
     * @return a UsernamePassword object or null if not found
     *
     * Returns the entry with the longest URL prefix matching the input URL.
     */
    public synchronized UsernamePassword get(String url) {
        String closestURL = null;
        for (String url_in_table : loginTable.keySet()) {

            if (url.startsWith(url_in_table)) {
                if (closestURL == null) {
                    closestURL = url_in_table;
                } else if (url_in_table.length() > closestURL.length()) {
                    closestURL = url_in_table;
                }
            }
        }

        if (closestURL != null) {
            return loginTable.get(closestURL);
        } else {
            return null;
        }
    }

    /**
     *
     * @param in the string to strip the query from
     * @return the string without its query, or the same
     * string passed in if it has none.
     */
    public static String trimQuery(String in)
    {
        // get rid of any query string
        int queryIdx = in.indexOf("?");
        return (queryIdx != -1) ? in.substring(0, queryIdx) : in;
    }

    public static String trimFile(String in)
    {
        int slashIdx = in.lastIndexOf("/");
        // ignore the slashes of the scheme separator
        return (slashIdx != -1 && slashIdx > 7) ? in.substring(0, slashIdx + 1) : in;
    }

    public void add(URL url, UsernamePassword userpass) {
        add(trimFile(trimQuery(url.toString())), userpass);
    }

    /**
     * Adds an entry keyed by a URL string.
     * @param url see add
     * @param userpass see add
     */
    public synchronized void add(String url, UsernamePassword userpass) {
        if (HttpEngine.DEBUG)
            logger.info("Adding url/user pair: " + url + "::" + (userpass == null ? null : userpass.getUsername()));

        loginTable.put(url, userpass);
    }

    public UsernamePassword remove(URL url)
    {
        return remove(url.toString());
    }

    public synchronized UsernamePassword remove(String url)
    {
        return loginTable.remove(url);
    }

    public synchronized void clear() {
        loginTable.clear();
    }

    /**
     *
     * @return the size of the DB
     */
    public synchronized int getSize() {
        return loginTable.size();
    }
}
