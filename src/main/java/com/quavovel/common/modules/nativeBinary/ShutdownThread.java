/*
 * Thread whose run kills the wrapped WindowsQuavovelProcess and closes its streams through
 * destroy.
 */
package com.quavovel.common.modules.nativeBinary;

class ShutdownThread extends Thread {
    private WindowsQuavovelProcess wpp;

    ShutdownThread(WindowsQuavovelProcess in_wpp) {
        super();
        wpp = in_wpp;
    }

    public void run() {
        wpp.destroy();
    }
}
