/*
 * Wraps one Java object for scripts, using Rhino's native Java object support. Each wrapper gets
 * its own empty prototype object whose parent is the scope it was given. The static package checks
 * let the wrap factory and the subclasses choose how to treat an object. They match the text that
 * Package.toString returns, which starts with "package " followed by the package name.
 */
package com.quavovel.parser.js.wrap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.GomezNativeJavaObject;
import org.mozilla.javascript.Scriptable;

public class BaseWrapper extends GomezNativeJavaObject
{
    public BaseWrapper(Scriptable scope, Object javaObject)
    {
        // The third argument is true only for classes in the parser package tree. It is worked out
        // from javaObject.getClass() before the super constructor runs, so javaObject must not be
        // null.
        super(scope, javaObject, isParserClass(javaObject.getClass()));
        Scriptable objScope = createObjectScope(scope);
        // The wrapper's prototype is replaced with its own object, so lookups through the
        // prototype chain stop there instead of reaching a shared prototype.
        this.setPrototype(objScope);
    }
    
    static boolean isParserClass(Class<?> type) 
    {
        // A null type, or a class whose getPackage returns null, counts as outside every package
        // these checks test.
        if (type == null || type.getPackage() == null) 
        {
            return false;
        }
        return type.getPackage().toString().startsWith("package com.quavovel.parser");
    }

    static boolean isQuavovelClass(Class<?> type)
    {
        if (type == null || type.getPackage() == null) 
        {
            return false;
        }
        return type.getPackage().toString().startsWith("package com.quavovel");
    }
    
    static boolean isJavaClass(Class<?> type)
    {
        if (type == null || type.getPackage() == null)
        {
            return false;
        }
        // Classes under "package sun" count as Java classes as well as those under "package java".
        return (type.getPackage().toString().startsWith("package java") || type.getPackage().toString().startsWith("package sun"));
    }

    private Scriptable createObjectScope(Scriptable scope)
    {
        // newObject builds a plain object linked to the scope. Clearing its prototype right after
        // leaves an empty object whose only link is its parent scope.
        Scriptable objScope = Context.getCurrentContext().newObject(scope);
        objScope.setParentScope(scope);
        objScope.setPrototype(null);
        return objScope;
    }
}
