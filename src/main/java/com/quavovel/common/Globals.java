/*
 * Holds process-wide settings as static fields, each with a plain getter and setter: OS name, peer
 * flag, the XML state root, several directories, web server string, server socket, pause time,
 * last order, package path and shutdown flag. Only a few fields get defaults here, so callers must
 * set the rest before reading them; until set, the File, String, Element and ServerSocket fields
 * read as null. No accessor is synchronized and no field is volatile, so Java gives no visibility
 * guarantee when one thread writes a value and another reads it.
 */
package com.quavovel.common;

import java.io.File;
import java.net.ServerSocket;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class Globals {
    static Logger logger = Logger.getLogger(Globals.class.getName());

    /**
     * Candidate values for setOS; nothing here checks that the stored OS string equals one of
     * them.
     */
    public static final String WINDOWS = "Windows";
    public static final String LINUX = "Linux";
    public static final String SOLARIS = "Solaris";

    /**
     * Being a compile-time constant, its value is inlined into any class that reads it, and such
     * classes must be recompiled to see a change.
     */
    public static final boolean RELEASE = false;

    private static String myOS;

    /**
     * Reads false until setInPeer is called.
     */
    private static boolean inPeer = false;

    public static boolean isInPeer() {
        return inPeer;
    }

    public static void setInPeer(boolean peer) {
        Globals.inPeer = peer;
    }

    public static void setOS(String os) {
        myOS = os;
    }
    public static String getOS() {
        return myOS;
    }

    /**
     * Absolute executable locations, the first three Unix-style and the last three Windows-style;
     * final fixes only the array reference, so any caller can still reassign elements.
     */
    public static final String []BROWSER_PATH =
    {
            "/usr/dt/bin/netscape",
            "/usr/bin/netscape",
            "/usr/local/bin/netscape",
            "C:\\Program Files\\Internet Explorer\\IEXPLORE.EXE",
            "C:\\Program Files\\Plus!\\Microsoft Internet\\IEXPLORE.EXE",
            "C:\\I386\\IEXPLORE.EXE"
    };

    // Global state root element
    private static Element stateRootElement;
    public static Element getStateRootElement() {
        return stateRootElement;
    }
    public static void setStateRootElement(Element root) {
        Globals.stateRootElement = root;
    }
    ////////////////////////////////////////////////


    private static boolean needToUpdateUser = true;

    public static boolean getNeedToUpdateUser() {
        return needToUpdateUser;
    }

    public static void setNeedToUpdateUser(boolean need) {
        needToUpdateUser = need;
    }
    /////////////////////////////////////////////////////


    private static File cacheDirectory;

    public static File getCacheDirectory() {
        return cacheDirectory;
    }

    public static void setCacheDirectory(File dir) {
        Globals.cacheDirectory = dir;
    }

    private static File extDirectory;

    public static File getExtDirectory() {
        return extDirectory;
    }

    public static void setExtDirectory(File dir) {
        Globals.extDirectory = dir;
    }

    private static File homeDirectory;

    public static File getHomeDirectory() {
        return homeDirectory;
    }

    public static void setHomeDirectory(File dir) {
        Globals.homeDirectory = dir;
    }

    private static File binDirectory;

    public static File getBinDirectory() {
        return binDirectory;
    }

    public static void setBinDirectory(File dir) {
        Globals.binDirectory = dir;
    }

    private static String webserver;

    public static String getWebServer() {
        return webserver;
    }

    public static void setWebServer(String ws) {
        webserver = ws;
    }

    private static ServerSocket socket;

    /**
     * Returns the stored server socket.
     */
    public static ServerSocket getSocket() {
        return socket;
    }

    /**
     * Stores the server socket.
     */
    public static void setSocket(ServerSocket ss) {
        socket = ss;
    }

    static int pauseTime;

    // Values outside 0..5 fall back to 0
    public static void setPauseTime(int i) {
        // Before any call this reads 0, the int default; setPauseTime(3) stores 3, while
        // setPauseTime(6) or setPauseTime(-1) stores 0.
        pauseTime = (i > -1) && (i < 6) ? i : 0;
    }

    public static int getPauseTime() {
        return pauseTime;
    }

    // The last order seen
    private static long lastOrder = -1;

    /**
     * Reads -1 until the first setLastOrder call.
     */
    public static void setLastOrder(long ord) {
        lastOrder = ord;
    }
    
    public static long getLastOrder() {
        return lastOrder;
    }

    private static String packagePath;

    public static void setPacakagePath(String path) {
        packagePath = path;
    }

    public static String getPackagePath() {
        // An unset or null path yields "lm", so setPacakagePath(null) brings the default back.
        if (packagePath == null) return "lm";
        return packagePath;
    }
    
    /**
     * Reads false until setKernelShutdown(true) is called.
     */
    private static boolean kernelShutdown = false;

    public static boolean isKernelShutdown() {
        return kernelShutdown;
    }

    public static void setKernelShutdown(boolean kernelShutdown) {
        Globals.kernelShutdown = kernelShutdown;
    }
}
