/*
 * Lets scripts read a HashMap's entries as properties. Java members come first, then
 * map.get(name). A numeric index i reads the key String.valueOf(i), so map[0] reads key "0".
 * Values go through JSUtils.wrap.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.js.JSUtils;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class HashMapWrapper extends BaseWrapper 
{
    private HashMap map;

    public HashMapWrapper(Scriptable scope, HashMap map)
    {
        super(scope, map);
        this.map = map;
    }

    public Object get(String name, Scriptable start)
    {
        Object obj = super.get(name, start);
        // A key with the same name as a HashMap member, such as "size", is hidden by that member.
        if (obj == NOT_FOUND)
        {
            obj = map.get(name);
        }
        return JSUtils.wrap(this, obj);
    }

    public Object get(int index, Scriptable start)
    {
        return JSUtils.wrap(this, map.get(String.valueOf(index)));
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args)
    {
        return null;
    }

}
