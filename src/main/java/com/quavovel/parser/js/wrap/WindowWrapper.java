/*
 * Resolves script globals for a browser window. One wrapper is cached per window, and its lookups
 * fall back through a per-window scope to the root window's shared transaction scope. Reads handle
 * a few special names first, then use the base lookup. If that misses, they look the name up in
 * the document's elements and map frame elements to their content windows. Writes to location
 * navigate the window, and a wrapped window assigned to opener is kept as an override. Building a
 * wrapper calls Context.getCurrentContext(), so a Rhino Context must be entered on the calling
 * thread.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.w3c.html.FrameElement;
import com.quavovel.parser.dom.w3c.html.Location;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.ActiveXObjectFactory;
import com.quavovel.parser.js.ImageFactory;
import com.quavovel.parser.js.JSUtils;
import com.quavovel.parser.js.OptionFactory;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.GomezNativeJavaMethod;
import org.mozilla.javascript.GomezNativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A wrapper for a Window object allowing the JS to handle window specific methods. The JavaScript shares a single
 * global object with other objects in the same transaction: the initial scope of the root window's transaction state
 * is used as the parent, and each window gets its own Scriptable on top of it that the underlying page can modify.
 * That way non-window related JS state can be shared.
 */
public class WindowWrapper extends BaseWrapper {
    protected Window window;
    protected WindowWrapper openerOverride;

    private static final Logger logger = Logger.getLogger(WindowWrapper.class);

    protected WindowWrapper(Window window) {
        super(getInitialScope(window), window);
        this.window = window;
        // With no parent scope the wrapper acts as a top-level scope, so unresolved names go down
        // the prototype chain: wrapper, then window scope, then shared initial scope.
        setParentScope(null);
        setPrototype(createWindowScope(window));
    }

    /**
     * Returns the cached WindowWrapper for the given window, creating it if needed.
     */
    public static WindowWrapper get(Window window) {
        WindowWrapper retWindow;

        // Locking the wrappers map makes the lookup and insert atomic, so concurrent callers for
        // the same window share one wrapper. The window object itself is the key.
        synchronized (window.getWrappers()) {
            WindowWrapper existingWrapper = (WindowWrapper) window.getWrappers().get(window);
            if (existingWrapper == null) {
                existingWrapper = new WindowWrapper(window);
                window.getWrappers().put(window, existingWrapper);
            }
            retWindow = existingWrapper;
        }

        return retWindow;
    }

    public Window getWindow() {
        return window;
    }

    public Object get(String name, Scriptable start) {
        Object result = null;

        // Scripts call getWindow, but it is bound to the Java method getNamedWindow(String). If
        // that method cannot be found, the error is logged and the property reads as null.
        if ("getWindow".equals(name)) {
            try {
                result = new GomezNativeJavaMethod(window.getClass().getMethod("getNamedWindow",
                        new Class[] { String.class }), "getNamedWindow");
            } catch (Exception e) {
                logger.error("Error getting the Window.getWindow method", e);
            }
        } else if ("opener".equals(name) && openerOverride != null) {
            // The stored override is returned as is and does not pass through JSUtils.wrap.
            return openerOverride;
        } else if ("Date".equals(name)) {
            // Date is reported as not found here, so neither the base lookup nor the document
            // fallback is tried for it.
            result = Scriptable.NOT_FOUND;
        } else {
            result = super.get(name, start);

            if (result == Scriptable.NOT_FOUND) {
                // Named elements become window properties. For example, if a frame is named
                // "menu", window.menu yields that frame's content window instead of the element.
                result = window.getDocument().getAll().item(name);

                if (result == null) {
                    result = Scriptable.NOT_FOUND;
                } else if (result instanceof FrameElement) {
                    result = ((FrameElement) result).getContentWindow();
                }
            }
        }

        return JSUtils.wrap(this, result);
    }

    public void put(String name, Scriptable start, Object value) {
        // Assigning a string or a wrapped Location navigates the window, and a Location
        // contributes its href. Any other value for location is ignored and never stored.
        if ("location".equals(name)) {
            if (value instanceof String) {
                window.setLocation((String) value);
            } else if (value instanceof GomezNativeJavaObject) {
                Object o = ((GomezNativeJavaObject) value).unwrap();
                if (o instanceof Location) {
                    window.setLocation(((Location) o).getHref());
                }
            }
        } else if ("opener".equals(name) && value instanceof WindowWrapper) {
            logger.info("Set opener to a wrapped window");
            this.openerOverride = (WindowWrapper) value;
        } else {
            super.put(name, start, value);
        }
    }

    protected static Scriptable getInitialScope(Window window) {
        return window.getRootWindow().getTransactionState().getInitialScope();
    }

    protected static Scriptable createWindowScope(Window window) {

        Scriptable initScope = getInitialScope(window);

        // Each window gets its own scope whose prototype is the shared initial scope, so the
        // Option, Image and ActiveXObject constructors below are per-window.
        Scriptable winScope = Context.getCurrentContext().newObject(initScope);
        winScope.setParentScope(null);
        winScope.setPrototype(initScope);

        ScriptableObject.putProperty(winScope, "Option", new OptionFactory());
        ScriptableObject.putProperty(winScope, "Image", new ImageFactory());
        ScriptableObject.putProperty(winScope, "ActiveXObject", new ActiveXObjectFactory());

        return winScope;
    }

    public Object get(int index, Scriptable start) {
        // Indexes become string keys, so window[0] reads property "0". The call goes straight to
        // the base lookup, which skips the special names and the document fallback in get(String).
        return super.get(String.valueOf(index), start);
    }

    public void put(int index, Scriptable start, Object value) {
        super.put(String.valueOf(index), start, value);
    }
}
