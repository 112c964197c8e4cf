/*
 * Shows a DOM NamedNodeMap to scripts. A read checks members first, then getNamedItem and
 * setNamedItem as Java methods, then treats any other name as an item read through getNamedItem. A
 * numeric index reads item(i), and index writes throw a TypeError. Calling the map looks up its
 * first argument by name, so map("x") acts like map.getNamedItem("x").
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapWrapper extends BaseWrapper implements Function 
{
    private NamedNodeMap map;

    public NamedNodeMapWrapper(Scriptable scope, NamedNodeMap map)
    {
        super(scope, map);
        this.map = map;
    }

    public Object get(String name, Scriptable start)
    {
        Object obj = super.get(name, start);
        if (obj == NOT_FOUND)
        {
            // These two methods are fetched from the map's runtime class with exact parameter
            // types, but only when normal member lookup missed them.
            if ("getNamedItem".equals(name)) 
            {
                obj = JSUtils.getJavaMethod(map.getClass(), name, new Class[] {String.class});
            }
            else if ("setNamedItem".equals(name)) 
            {
                obj = JSUtils.getJavaMethod(map.getClass(), name, new Class[] {Node.class});
            } 
            else 
            {
                obj = map.getNamedItem(name);
            }
        }
        return JSUtils.wrap(this, obj);
    }

    public Object get(int index, Scriptable start) 
    {
        return JSUtils.wrap(this, map.item(index));
    }

    public void put(int index, Scriptable start, Object value) 
    {
        // Any assignment by index throws a script TypeError.
        throw ScriptRuntime.typeError("Object doesn't support this property or method");
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Arguments after the first are ignored, and a call with no arguments returns undefined.
        if (args.length >= 1) 
        {
            Object result = map.getNamedItem(args[0].toString());
            return JSUtils.wrap(this, result);
        }
        else 
        {
            return Undefined.instance;
        }
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args) 
    {
        return null;
    }

}
