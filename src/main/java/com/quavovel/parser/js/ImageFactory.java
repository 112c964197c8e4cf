/*
 * Script-callable function that creates an img element in the document of the calling window and
 * returns it wrapped for scripts.
 */
package com.quavovel.parser.js;

import com.quavovel.parser.dom.w3c.html.GomezHTMLImageElementImpl;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ImageFactory extends BaseFunction {

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // The call's top-level scope must be a WindowWrapper; any other scope throws
        // ClassCastException. Arguments and thisObj are ignored.
        WindowWrapper ww = (WindowWrapper) ScriptableObject.getTopLevelScope(scope);
        Window w = (Window) ww.unwrap();
        
        GomezHTMLImageElementImpl img = (GomezHTMLImageElementImpl) w.getDocument().createElement("img");
        return JSUtils.wrap(scope, img);
    }
}
