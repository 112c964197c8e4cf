/*
 * Keeps one process-wide table that maps a binary name to its NativeBinaryInfo. Callers get the
 * table through getInstance and then add or look up entries by name.
 */
package com.quavovel.common.modules.nativeBinary;

import java.util.Hashtable;

public class NativeBinaryCache {
    /* Singleton so only 1 cache is available in a process */
    private static NativeBinaryCache myInstance = null;

    private NativeBinaryCache() {
        myBinaries = new Hashtable<String, NativeBinaryInfo>();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static NativeBinaryCache getInstance() {
        if (myInstance == null)
            myInstance = new NativeBinaryCache();
        return myInstance;
    }

    private Hashtable<String, NativeBinaryInfo> myBinaries = null;

    public void addNativeBinary(String name, NativeBinaryInfo info) {
        // A second put with the same name replaces the earlier entry. Hashtable throws
        // NullPointerException for a null name or info.
        myBinaries.put(name, info);
    }

    public NativeBinaryInfo getNativeBinaryInfo(String name) {
        return myBinaries.get(name);
    }

    public boolean isEmpty() {
        return myBinaries.isEmpty();
    }

}
