package com.quavovel.parser.js;

import com.quavovel.common.util.NetUtils;
import com.quavovel.parser.dom.w3c.html.GomezHTMLDocumentImpl;
import com.quavovel.parser.dom.w3c.html.GomezHTMLElementImpl;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GomezNativeJavaMethod;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public class JSUtils {
	private static Logger logger = Logger.getLogger(JSUtils.class);
	
	public static String decompile(final Object code) {
		if (code == null) {
			return null;
		}
		if (code instanceof Function) {
			return Context.call(new ContextAction() {
				public Object run(Context cx) {
					return cx.decompileFunction((Function) code, 2);
				}
			}).toString();
		}
		return code.toString();
	}
	
	public static Window getActiveWindow() {
		GomezContext cx = (GomezContext) Context.getCurrentContext();
		if (cx == null) return null;
		return cx.getWindow();
	}

	/**
	 * Creates a javascript function from a Javascript body and a window.
	 * The function does not have any formal parameters.
	 * @param script The Javascript body
	 * @param win The window
	 * @param thisObj the this object for the function
	 * @return a Javascript function created from the script.
	 */
	public static Function createFunction(String script, Window win, Object thisObj) {
		if (script == null) {
			return null;
		}

		boolean nullContext = (Context.getCurrentContext() == null);
		try {
			if (nullContext) {
				Context.enter();
			}
			Scriptable windowScope = WindowWrapper.get(win);
			if (windowScope == null) {
				return null;
			}
			Scriptable objectScope = Context.toObject(thisObj, windowScope);
			script = script.trim();
			
			script = NetUtils.stripJavascriptHref(script);

			if (script.startsWith("return")) {
				script = "function anonymous() {\r\n var returnme = " +
					script.substring(6) + "; return returnme;\r\n}";
			} else {
				script = "function anonymous() {\r\n" +
					script + "\r\n}";
			}

			return new StringFunction(
					Context.getCurrentContext().compileFunction(objectScope, script, script, 0, null), script);
		} finally {
			if (nullContext) {
				Context.exit();
			}
		}
	}

	public static Object getWindowProperty(Window window, String name) {
		boolean nullContext = (Context.getCurrentContext() == null);
		try {
			if (nullContext) {
				Context.enter();
			}
			WindowWrapper ww = WindowWrapper.get(window);
			return ww.get(name, ww);
		} finally {
			if (nullContext) {
				Context.exit();
			}
		}
	}

	public static String convertJavascriptResultToString(Object result) {
		return Context.toString(result);
	}
	
	/**
	 * Returns a GomezNativeJavaMethod from a class, name and parameter types.
	 * Catches any exceptions and logs them.
	 * @param clazz The class to retrieve the method from.
	 * @param name The name of the method.
	 * @param args The parameters of the method.
	 * @return The method found, or null if a method could not be found.
	 */
	public static GomezNativeJavaMethod getJavaMethod(Class<?> clazz, String name, Class<?>[] args) {
		try {
			return new GomezNativeJavaMethod(clazz.getMethod(name, args), name);
		} catch (Exception e) {
			logger.error("Error creating GomezNativeJavaMethod", e);
			return null;
		}
	}

	/**
	 * Wraps an object to be available to Rhino. If the object is a Javascript object it returns the corresponding
	 * Rhino object. If the object is a Java object, it returns a Rhino representation of a Java object.
	 * @param scope The Javascript scope the object is part of.
	 * @param obj The object to be wrapped
	 * @return A wrapped object to be made available to Rhino.
	 */
	public static Object wrap(Scriptable scope, Object obj) {
		Context cx = Context.getCurrentContext();
		return cx.getWrapFactory().wrap(cx, scope, obj, null);
	}

	public static void extend(GomezHTMLElementImpl base, Object extension) {
		boolean nullContext = (Context.getCurrentContext() == null);
		try {
			if (nullContext) {
				Context.enter();
			}
			WindowWrapper ww = WindowWrapper.get(base.getParentWindow());
			Object objScope = wrap(ww, base);
			Object extScope = wrap(ww, extension);
			if ((objScope instanceof Scriptable) && (extScope instanceof Scriptable)) {
				Scriptable s = (Scriptable) objScope;
				while (s.getPrototype() != null) {
					s = s.getPrototype();
				}
				s.setPrototype((Scriptable) extScope);
			}
		} finally {
			if (nullContext) {
				Context.exit();
			}
		}
	}
	
	public static String formatJS(final String script) {
		if (script == null) {
			return null;
		}
		return Context.call(new ContextAction() {
			public Object run(Context cx) {
				Script c = cx.compileString(script, "", 0, null);
				return cx.decompileScript(c, 0);
			}}).toString();
	}
    
    public static Object getDocumentProperty(GomezHTMLDocumentImpl doc, String property) {
        try {
        	Context.enter();
	        Scriptable s = Context.toObject(doc, WindowWrapper.get(doc.getParentWindow()));
	        return s.get(property, s);
        } finally {
        	Context.exit();
        }
    }

}
