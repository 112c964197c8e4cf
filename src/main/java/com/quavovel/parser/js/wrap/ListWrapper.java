/*
 * Exposes a Java List to Rhino scripts as an array-like, callable object, where numeric names and
 * one-number calls read elements, "length" gives the size, and "item" gives a native method for
 * the list's get(int).
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.js.JSUtils;

import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GomezNativeJavaMethod;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class ListWrapper extends BaseWrapper implements Function 
{
    private List<?> list;

    public ListWrapper(Scriptable scope, List<?> l)
    {
        super(scope, l);
        this.list = l;
    }

    public Object get(String name, Scriptable start) 
    {
        // Digit-only names become index reads, so list["2"] reads the same element as list[2].
        if (Utils.matchesDigit(name)) 
        {
            return get(Integer.parseInt(name), start);
        } 
        else if ("length".equals(name)) 
        {
            return JSUtils.wrap(this, list.size());
        } 
        else if ("item".equals(name)) 
        {
            try 
            {
                // Reflects get(int) on the runtime list class; on failure the stack trace is
                // printed and the name falls through to the base lookup.
                return new GomezNativeJavaMethod(list.getClass().getMethod("get", new Class[] { Integer.TYPE }), name);
            }
            catch (Exception e) 
            { 
                e.printStackTrace(); 
            }
        }
        return super.get(name, start);
    }

    public Object get(int index, Scriptable start) 
    {
        // Out-of-range indexes yield undefined, as a script array read would, instead of throwing.
        if (index < 0 || index >= list.size())
        {
            return Undefined.instance;
        }
        return JSUtils.wrap(this, list.get(index));
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args) 
    {
        return null;
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) 
    {
        if (args.length == 1) 
        {
            if (args[0] instanceof Number) 
            {
                return get(((Number) args[0]).intValue(), scope);
            }
            // A non-numeric single argument is cast to String, so list("length") returns the size.
            return get((String) args[0], scope);
        } 
        else
        {
            // Zero or several arguments return undefined.
            return Undefined.instance;
        }
    }
}
