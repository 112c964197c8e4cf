/*
 * A Unix connection watcher whose start returns 0 and whose upSince returns true for any
 * timestamp. Constructing it starts a thread whose run method returns at once.
 */
package com.quavovel.common.modules.nativenet;

public class UnixConnectionWatcher {
    public static final int POLLING_INTERVAL = 60000;
    private WatcherThread wt = new WatcherThread();

    public static class WatcherThread extends Thread {

        @Override
        public void run() {

        }
    }

    public UnixConnectionWatcher() {
        wt.start();
    }

    /**
     * Always returns 0 */
    public long start() {
        return 0;
    }

    /**
     * Always returns true */
    public boolean upSince( long ts ) {
        return true;
    }

    public void destroy() {

    }
}
