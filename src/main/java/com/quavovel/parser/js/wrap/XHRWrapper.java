/*
 * Gives scripts case-insensitive access to an XHR object. The three header methods, written in any
 * case, resolve to callables bound to the Java methods reflected by their exact names. Every other
 * read is lowercased before the base lookup, and results are returned without JSUtils.wrap. A
 * write to onreadystatechange in any case is stored under the lowercase name, and a string value
 * is first compiled into a function for the active window and this XHR.
 */
package com.quavovel.parser.js.wrap;

import com.quavovel.parser.dom.ms.XHR;
import com.quavovel.parser.js.JSUtils;

import org.mozilla.javascript.GomezNativeJavaMethod;
import org.mozilla.javascript.Scriptable;

/**
 * A wrapper for a XHR object allowing the JS to handle XHR specific methods.
 */
public class XHRWrapper extends BaseWrapper {
    private XHR xhr;

    public XHRWrapper(Scriptable scope, XHR xhr) {
        super(scope, xhr);
        this.xhr = xhr;
    }

    public Object get(String name, Scriptable start) {
        Object result;

        if ("getresponseheader".equalsIgnoreCase(name)) {
            try {
                // Reflection uses the Java name, while the callable keeps the name as the script
                // spelled it, such as "GetResponseHeader".
                result = new GomezNativeJavaMethod(xhr.getClass().getMethod("getResponseHeader",
                        new Class[] { String.class }), name);
            } catch (Exception e) {
                result = null;
            }
        } else if ("getallresponseheaders".equalsIgnoreCase(name)) {
            try {
                result = new GomezNativeJavaMethod(xhr.getClass().getMethod("getAllResponseHeaders",
                        new Class[] { }), name);
            } catch (Exception e) {
                result = null;
            }
        } else if ("setrequestheader".equalsIgnoreCase(name)) {
            try {
                result = new GomezNativeJavaMethod(xhr.getClass().getMethod("setRequestHeader",
                        new Class[] { String.class, String.class }), name);
            } catch (Exception e) {
                result = null;
            }
        } else {
            // Because reads are lowercased, xhr.readyState looks up "readystate", so such
            // properties must be stored under lowercase keys.
            result = super.get(name.toLowerCase(), start);
        }

        return result;
    }

    public void put(String name, Scriptable start, Object value) {
        if ("onreadystatechange".equalsIgnoreCase(name)) {
            // Lowercasing here lets a later read in any case find the handler. For example,
            // assigning onReadyStateChange stores it under "onreadystatechange".
            name = name.toLowerCase();

            if (value instanceof String) {
                value = JSUtils.createFunction((String) value, JSUtils.getActiveWindow(), xhr);
            }
        }

        super.put(name, start, value);
    }

}
