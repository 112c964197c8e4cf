/*
 * Scriptable object whose GetVariable answers only "$version", with a fixed string. Any other name
 * throws a DomException with an empty message. allowScriptAccess is a stored string that starts
 * empty.
 */
package com.quavovel.parser.dom.ms;

import com.quavovel.parser.dom.DomException;

public class ShockwaveFlash {

    private static final String CURRENT_VERSION = "WIN 9,0,28,0";
    
    private String allowScriptAccess = "";
    
    public String getAllowScriptAccess() {
        return allowScriptAccess;
    }
    
    public void setAllowScriptAccess(String asa) {
        this.allowScriptAccess = asa;
    }
    
    public String GetVariable(String name) {
        if (name.equals("$version")) return CURRENT_VERSION;
        throw new DomException("");
    }
}
