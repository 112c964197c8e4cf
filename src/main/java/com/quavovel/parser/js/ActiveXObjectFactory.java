/*
 * Acts as the JavaScript ActiveXObject constructor, choosing which emulated object to build from
 * the single string argument. It takes the window from the top-level scope, matches the name
 * against known identifiers, and returns the new object wrapped for the script; names it does not
 * recognise raise a TypeError.
 */
package com.quavovel.parser.js;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.ms.Dictionary;
import com.quavovel.parser.dom.ms.MSXMLDocument;
import com.quavovel.parser.dom.ms.ShockwaveFlash;
import com.quavovel.parser.dom.ms.XHR;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ActiveXObjectFactory extends BaseFunction {

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The casts assume the top-level scope is a WindowWrapper, since XHR and MSXMLDocument
        // need the owning window.
        WindowWrapper ww = (WindowWrapper) ScriptableObject.getTopLevelScope(scope);
        Window w = (Window) ww.unwrap();

        //create the object from the arguments
        Object result = null;
        if ((args.length == 1) && (args[0] instanceof String)) {
            String name = (String) args[0];
            // This is a case-insensitive substring test, so "Msxml2.XMLHTTP.6.0" matches here.
            if (name.toLowerCase().indexOf("xmlhttp") != -1) { // we can create an XHR
                result = new XHR(w);
            } else if (name.equals("Microsoft.XMLDOM")
                    || name.equalsIgnoreCase("MSXML2.DOMDocument.3.0")
                    || name.equalsIgnoreCase("MSXML2.DOMDocument")
                    || name.equalsIgnoreCase("MSXML.DOMDocument")) {
                result = new MSXMLDocument(w);
            } else if (name.equals("Scripting.Dictionary")) {
                result = new Dictionary();
            } else if (name.startsWith("ShockwaveFlash.ShockwaveFlash")) {
                String endDigit = NetUtils.stripFinalExtension(name);
                if (endDigit == null || endDigit.equalsIgnoreCase("ShockwaveFlash")) {
                    return JSUtils.wrap(scope, new ShockwaveFlash());
                }
                // A suffix that is not numeric makes parseInt throw NumberFormatException rather
                // than a TypeError.
                int version = Integer.parseInt(endDigit);
                // Only versions 1 to 9 are accepted; for example, suffix 9 creates the object and
                // 10 throws.
                if (version > 0 && version < 10) {
                    result = new ShockwaveFlash();
                } else {
                    throw ScriptRuntime.typeError("Automation server can't create object");
                }
            } else { // can't create
                throw ScriptRuntime.typeError("Automation server can't create object");
            }
        }
        // If the arguments are not exactly one String, result stays null and that wrapped null is
        // returned.
        return JSUtils.wrap(scope, result);
    }
}
