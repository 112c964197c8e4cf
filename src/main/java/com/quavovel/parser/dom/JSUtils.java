/*
 * Bridges DOM objects to the JavaScript engine. wrapFunction turns handler source text into a
 * callable function, and callFunction runs a Rhino Function with the DOM object as its target. The
 * scope comes from the window that owns that object.
 */
package com.quavovel.parser.dom;

import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class JSUtils {
    
    /**
     * A String is compiled through the js-package JSUtils.createFunction with the window passed
     * for both window arguments; any other value, including an existing Function or null, is
     * returned unchanged.
     */
    public static Object wrapFunction(Window w, Object o, String name) {
        if (o instanceof String) {
           return com.quavovel.parser.js.JSUtils.createFunction((String) o, w, w);
        } 
        return o;
    }
    
    
    // TODO: Figure out context for calling a function
    public static Object callFunction(Window w, Function f, Object on) throws JavascriptExecutionException {
        // An element or document supplies its parent window and a Window is used as itself. If
        // that gives null, or the target is of another type, the given window w is used.
        Window win = null;
        if (on instanceof GomezHTMLElementImpl) {
            win = ((GomezHTMLElementImpl)on).getParentWindow();
        } else if (on instanceof GomezHTMLDocumentImpl) {
            win = ((GomezHTMLDocumentImpl)on).getParentWindow();
        } else if (on instanceof Window) {
            win = (Window)on;
        }
        
        if (win == null) {
            win = w;
        }

        Scriptable scope = WindowWrapper.get(win);
        // Relies on a Rhino Context already entered on this thread, since
        // Context.getCurrentContext supplies it; the target is wrapped with Context.toObject in
        // the chosen window's scope to serve as the function's this.
        return JavascriptExecutor.executeFunction(Context.getCurrentContext(),
                                                  scope,
                                                  Context.toObject(on, scope),
                                                  f);
    }

}
