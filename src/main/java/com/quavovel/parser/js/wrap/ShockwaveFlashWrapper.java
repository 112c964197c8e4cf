/*
 * Lets scripts work with a ShockwaveFlash object. Reading GetVariable yields a callable built from
 * the object's GetVariable(String) method, and every other name goes to the base wrapper lookup.
 * Each result then passes through JSUtils.wrap.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.ms.ShockwaveFlash;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.GomezNativeJavaMethod;
import org.mozilla.javascript.Scriptable;

/**
 * A wrapper for a ShockwaveFlash object allowing the JS to handle Shockwave specific methods.
 */
public class ShockwaveFlashWrapper extends BaseWrapper {
    private ShockwaveFlash flash;

    public ShockwaveFlashWrapper(Scriptable scope, ShockwaveFlash flashObj) {
        super(scope, flashObj);
        this.flash = flashObj;
    }

    public Object get(String name, Scriptable start) {
        Object result = null;
        if ("GetVariable".equals(name)) {
            try {
                result = new GomezNativeJavaMethod(flash.getClass().getMethod(name, new Class[]{String.class}), name);
            } catch (Exception e) {
                // If reflection cannot find the method, the property reads as null instead of
                // raising an error in the script.
                result = null;
            }
        } else {
            result = super.get(name, start);
        }
        return JSUtils.wrap(this, result);
    }
}
