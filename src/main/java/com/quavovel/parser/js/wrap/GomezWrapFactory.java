/*
 * A Rhino wrap factory that decides which script object stands for a Java value. Lists and
 * HashMaps get their own wrappers, and classes outside the com.quavovel packages use Rhino's
 * default wrapping. Everything else goes through getOrCreateWrapper, which picks a wrapper by DOM
 * type and caches it per Window, so a cached object keeps one script identity. wrap always moves
 * to the top-level scope before any of this.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.JSWindow;
import com.quavovel.parser.dom.ms.ShockwaveFlash;
import com.quavovel.parser.dom.ms.XHR;
import com.quavovel.parser.dom.w3c.DomArrayList;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLFormElementImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLSelectElementImpl;
import com.quavovel.parser.dom.w3c.html.OptionsArray;
import com.quavovel.parser.dom.w3c.html.Window;

import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.html.HTMLDocument;

public class GomezWrapFactory extends WrapFactory
{
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class staticType) 
    {
        // The List and HashMap checks come before the package test, so JDK collections also get
        // these wrappers. These wrappers are built anew on each call and never cached.
        if (javaObject instanceof List<?>) 
        {
            return new ListWrapper(scope, (List) javaObject);
        } 
        else if (javaObject instanceof HashMap<?,?>) 
        {
            return new HashMapWrapper(scope, (HashMap) javaObject);
        } 
        else if (!BaseWrapper.isQuavovelClass(javaObject.getClass()))
        {
            return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
        }
        else 
        {
            return getOrCreateWrapper(cx, scope, javaObject);
        }
    }

    public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType) 
    {
        // Wrappers are always built against the top-level scope, whatever nested scope the call
        // came from.
        scope = ScriptableObject.getTopLevelScope(scope);
        // A null with static type String becomes "". So a Java method that returns a String and
        // gives null reads as an empty string in scripts.
        if (obj == null && staticType == String.class)
        {
            obj = "";
        }
        // NOT_FOUND passes through unchanged, so a missing property is still reported as missing
        // after wrapping.
        if (obj == Scriptable.NOT_FOUND)
        {
            return obj;
        }
        return super.wrap(cx, scope, obj, staticType);
    }

    public static Scriptable getOrCreateWrapper(Context cx, Scriptable scope, Object javaObject) 
    {
        // Without a Window there is no cache to use, so a new BaseWrapper is returned on every
        // call.
        Window window = getWindowFromObjectOrScope(scope, javaObject);
        if (window != null) 
        {
            HashMap<Object, Scriptable> wrappers = window.getWrappers();
            // The window's wrapper map is shared. Holding its lock makes the look-up-then-store
            // step atomic, so one Java object cannot end up with two wrappers.
            synchronized (wrappers) 
            {
                Scriptable wrapper = wrappers.get(javaObject);
                if (wrapper != null)
                {
                    return wrapper;
                }
                else if (javaObject instanceof Window)
                {
                    // A Window is wrapped through WindowWrapper.get instead of this map.
                    return WindowWrapper.get((Window) javaObject);
                }
                // New wrappers take the window's own wrapper as their scope, not the caller's
                // scope.
                scope = WindowWrapper.get(window);
                // The order of these tests matters, because the more specific types come first.
                // OptionsArray must be checked before DomArrayList, and form and select elements
                // before the general element case. Otherwise they would get the less specific
                // wrapper.
                if (javaObject instanceof OptionsArray) 
                {
                    wrapper = new OptionsArrayWrapper(scope, (OptionsArray) javaObject);
                }
                else if (javaObject instanceof ShockwaveFlash)
                {
                    wrapper = new ShockwaveFlashWrapper(scope, (ShockwaveFlash) javaObject);
                }
                else if (javaObject instanceof XHR)
                {
                    wrapper = new XHRWrapper(scope, (XHR) javaObject);
                }
                else if (javaObject instanceof DomArrayList) 
                {
                    wrapper = new DomArrayListWrapper(scope, (DomArrayList) javaObject);
                }
                else if (javaObject instanceof NamedNodeMap) 
                {
                    wrapper = new NamedNodeMapWrapper(scope, (NamedNodeMap) javaObject);
                }
                else if (javaObject instanceof GomezHTMLFormElementImpl)
                {
                    wrapper = new FormWrapper(scope, (GomezHTMLFormElementImpl) javaObject);
                }
                else if (javaObject instanceof GomezHTMLSelectElementImpl)
                {
                    wrapper = new HtmlSelectElementWrapper(scope, (GomezHTMLSelectElementImpl) javaObject);
                }
                else if (javaObject instanceof HTMLDocument) 
                {
                    wrapper = new HtmlDocumentWrapper(scope, (GomezHTMLDocumentImpl) javaObject);
                }
                else if (javaObject instanceof GomezHTMLElementImpl) 
                {
                    wrapper = new HtmlElementWrapper(scope, (GomezHTMLElementImpl) javaObject);
                }
                else if (javaObject instanceof JSWindow)
                {
                    // This wrapper does not use javaObject; it always wraps the JSWindow class.
                    wrapper = new JSWindowWrapper(scope);
                }
                else 
                {
                    wrapper = new BaseWrapper(scope, javaObject);
                }
                // Only objects from the parser package tree are stored. Other project objects get
                // a new wrapper each time.
                if (BaseWrapper.isParserClass(javaObject.getClass()))
                {
                    wrappers.put(javaObject, wrapper);
                }
                return wrapper;
            }
        }
        else 
        {
            return new BaseWrapper(scope, javaObject);
        }
    }

    /**
     * Elements and documents report the window they belong to. For any other object the scope
     * decides, and only a WindowWrapper scope gives a window.
     */
    private static Window getWindowFromObjectOrScope(Scriptable scope, Object obj) 
    {
        if (obj instanceof Window)
        {
            return ((Window) obj);
        }
        else if (obj instanceof GomezHTMLElementImpl) 
        {
            return ((GomezHTMLElementImpl)obj).getParentWindow();
        }
        else if (obj instanceof GomezHTMLDocumentImpl) 
        {
            return ((GomezHTMLDocumentImpl) obj).getParentWindow();
        }
        else if (scope instanceof WindowWrapper) 
        {
            return ((WindowWrapper) scope).getWindow();
        }
        else
        {
            return null;
        }
    }
}
