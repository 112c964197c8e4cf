package com.quavovel.common.modules.nativenet;

import com.quavovel.common.Globals;

import org.apache.log4j.Logger;

/**
 * The Connection Watcher component class.
 *
 *
 */
public class ConnectionWatcher
{
    static Logger logger = Logger.getLogger(ConnectionWatcher.class.getName());

    private WinConnectionWatcher winwatcher = null;
    private boolean useWin = false;
    public long connectStatus = 0;
    public long connectionType = 0;
    public static final long LANVIAGETCONNECTEDSTATE = 1;
    public static final long LANVIAISNETWORKALIVE     = 2;
    public static final long LANVIASOMETHINGELSE      = 3;
    public static final long MODEMVIAGETCONNECTEDSTATE = 4;
    public static final long MODEMVIAISNETWORKALIVE    = 5;
    public static final long FAKEASIFNETWORKALIVE     = 12;

    public long connectionStarted = 0;

    public ConnectionWatcher() {
        useWin = Globals.getOS().equalsIgnoreCase("Windows");
        if( useWin ) {
            winwatcher = new WinConnectionWatcher();
            logger.info("ConnectionWatcher initialized for Windows");
        } else {
            logger.info("ConnectionWatcher initialized for UNIX");
        }
    }

    /**
     * Returns 1 if the test is allowed to connect, which it should only do when it's allowed
     * to access the internet. */
    public long start() {
        if( useWin ) {
            return winwatcher.start();
        } else {

            return 1; // Always allow to connect in non-windows
        }
    }

    /**
     * Returns true if the primary network connection has been up since the time of input */
    public boolean upSince( long ts ) {
        if( useWin ) {
            return winwatcher.upSince( ts );
        } else {
            return true;
        }
    }

    public long getConnectState(){
        return connectStatus;
    }

    public long getConnectType(){
        return connectionType;
    }

    public void destroy() {
        if( useWin ) {
            winwatcher.destroy();
        }
    }
}
