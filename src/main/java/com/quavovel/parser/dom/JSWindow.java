/*
 * Public-API static accessor that returns the active script window as reported by the js-package
 * JSUtils.getActiveWindow.
 */
package com.quavovel.parser.dom;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.parser.dom.w3c.html.Window;

public class JSWindow {
    
    @GomezPublicApi
    public static Object getCurrentWindow() {
        return com.quavovel.parser.js.JSUtils.getActiveWindow(); 
    }
    
    // TODO should set the current window
    @GomezPublicApi
    public static void setCurrentWindow(Window win) {
        
    }

}
