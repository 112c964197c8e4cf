/*
 * Wraps the JSWindow class itself, not an instance. getCurrentWindow and setCurrentWindow(Window)
 * are found as Java methods on that class. Every other name falls to default member lookup on the
 * wrapped Class object.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.JSWindow;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.Scriptable;

public class JSWindowWrapper extends BaseWrapper
{

    public JSWindowWrapper(Scriptable scope)
    {
        super(scope, JSWindow.class);
    }
    
    public Object get(String name, Scriptable start)
    {
        Object result = null;
        if ("getCurrentWindow".equals(name))
        {
            result = JSUtils.getJavaMethod(JSWindow.class, name, new Class[0]);
        }
        else if ("setCurrentWindow".equals(name))
        {
            result = JSUtils.getJavaMethod(JSWindow.class, name, new Class[] {Window.class});
        }
        else
        {
            result = super.get(name, start);
        }
        return JSUtils.wrap(this, result);
    }
}
