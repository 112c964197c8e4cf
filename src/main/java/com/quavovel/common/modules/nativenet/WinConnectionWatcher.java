/*
 * Binds a Java object to a native connection watcher. The constructor initialises it, start and
 * upSince forward to native queries, and destroy shuts it down and zeroes the three public fields.
 * Those fields are read by the getters, and in Java they are only ever zeroed. The native methods
 * are synchronized, so calls on one instance run one at a time.
 */
package com.quavovel.common.modules.nativenet;

public class WinConnectionWatcher {
    static {
        System.loadLibrary( "WinConnectionWatcher" );
    }

    public long connectStatus = 0;
    public long connectionType = 0;
    public long connectionStarted = 0;

    private synchronized native boolean initConnectionWatcher();
    private synchronized native long canIStart();
    private synchronized native boolean lastUp( long ts );
    private synchronized native void shutDown();

    public WinConnectionWatcher(){
        initConnectionWatcher();
    }

    public long start(){
        long nRet = 0;

        nRet = canIStart();

        return nRet;
    }

    public boolean upSince( long ts ) {
        boolean bRet = true;
        bRet = lastUp( ts );

        return bRet;
    }

    public long getConnectState(){
        return connectStatus;
    }

    public long getConnectType(){
        return connectionType;
    }

    public void destroy() {
        shutDown();
        connectStatus = 0;
        connectionType = 0;
        connectionStarted = 0;
    }
}
