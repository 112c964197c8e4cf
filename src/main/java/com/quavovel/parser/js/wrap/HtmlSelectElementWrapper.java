/*
 * Select element wrapper that adds access to options. The "options" property, numeric indexes and
 * calls such as select(0) or select("x") all read from the element's options collection. Any other
 * name follows the element rules.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.w3c.html.GomezHTMLSelectElementImpl;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Typeable;
import org.mozilla.javascript.Undefined;

public class HtmlSelectElementWrapper extends HtmlElementWrapper implements Function, Typeable 
{
    private GomezHTMLSelectElementImpl select;

    public HtmlSelectElementWrapper(Scriptable scope, GomezHTMLSelectElementImpl select) 
    {
        super(scope, select);
        this.select = select;
    }

    public Object get(String name, Scriptable start) 
    {
        if ("options".equals(name)) 
        {
            return JSUtils.wrap(this, select.getOptions());
        } 
        else 
        {
            return super.get(name, start);
        }
    }

    public Object get(int index, Scriptable start) 
    {
        Object o = select.getOptions().item(index);
        return JSUtils.wrap(this, o);
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) 
    {
        // Only calls with exactly one argument resolve; others return undefined. An argument that
        // is not a Number is cast to String, so it must be a Java String.
        if (args.length == 1) 
        {
            if (args[0] instanceof Number) 
            {
                return JSUtils.wrap(this, select.getOptions().item(((Number)args[0]).intValue()));
            } 
            else
            {
                return JSUtils.wrap(this, select.getOptions().item((String)args[0]));
            }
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

    /**
     * Reports the type string "object" through Typeable, even though the class implements
     * Function.
     */
    public String getType() 
    {
        return "object";
    }
}
