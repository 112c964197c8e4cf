/*
 * Shows a DomArrayList to scripts as an array-like object that can also be called like a function.
 * A property read checks "length", then normal Java members, then numeric names, then the list's
 * lookup by string. A call such as list(0) or list("x") takes one argument and resolves it by
 * index or by name. Every result goes through JSUtils.wrap before it is returned.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.common.util.Utils;
import com.quavovel.parser.dom.w3c.DomArrayList;
import com.quavovel.parser.js.JSUtils;

import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Typeable;
import org.mozilla.javascript.Undefined;

public class DomArrayListWrapper extends BaseWrapper implements Function, Typeable 
{
    private DomArrayList list;
    /**
     * Matches digits followed by a dot and anything else, such as "3.foo". The leading number is
     * then used as an index.
     */
    private static Pattern splitDigitPattern = Pattern.compile("\\d+\\..*");

    public DomArrayListWrapper(Scriptable scope, DomArrayList l)
    {
        super(scope, l);
        this.list = l;
    }

    public Object get(String name, Scriptable start) 
    {
        Object obj;
        // "length" is answered from the list before member lookup, so a Java member with that name
        // is never reached from scripts.
        if ("length".equals(name)) 
        {
            return list.getLength();
        } 
        else 
        {
            obj = super.get(name, start);
            // The list is used only when no Java member matched. For example, "2" and "2.x" both
            // read item(2), and any other name goes to item(String).
            if (obj == NOT_FOUND)
            {
                obj = getItemByNumber(name, true);
                if (obj == null)
                {
                    obj = list.item(name);
                }
                if (obj == null)
                {
                    // A name that still has no match becomes NOT_FOUND, Rhino's marker for a
                    // missing property, rather than null.
                    obj = NOT_FOUND;
                }
            }
        }
        return JSUtils.wrap(this, obj);
    }

    public Object get(int index, Scriptable start) 
    {
        return JSUtils.wrap(this, list.item(index));
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) 
    {
        // Only calls with exactly one argument resolve; any other count returns undefined. A
        // non-numeric argument is turned into a string and tried by name first, then as plain
        // digits without the dotted form. For example, list("5") tries item("5") and then item(5).
        if (args.length == 1) 
        {
            if (args[0] instanceof Number)
            {
                return JSUtils.wrap(this, list.item(((Number) args[0]).intValue()));
            }
            String name = args[0].toString();
            Object obj = list.item(name);
            if (obj == null)
            {
                obj = getItemByNumber(name, false);
            }
            return JSUtils.wrap(this, obj);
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
    
    /**
     * Returns null when the name is not numeric, which lets the caller try the next kind of
     * lookup. A number too large for an int throws NumberFormatException, and the method then
     * returns Undefined.instance. That value is not null, so the caller's fallback to the string
     * lookup does not run.
     */
    protected Object getItemByNumber(String name, boolean useNumberPrefix)
    {
        try
        {
            if (Utils.matchesDigit(name))
            {
                return list.item(Integer.parseInt(name));
            }
            else if (useNumberPrefix && splitDigitPattern.matcher(name).matches())
            {
                String[] parts = name.split("\\.");
                return list.item(Integer.parseInt(parts[0]));
            }
            else
            {
                return null;
            }
        }
        catch (NumberFormatException e)
        {
            return Undefined.instance;
        }
    }
}
