package com.quavovel.parser.js;

import com.quavovel.common.GomezProperties;
import com.quavovel.common.util.Utils;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.wrap.WindowWrapper;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JavascriptExecutor {
	private static Logger logger = Logger.getLogger(JavascriptExecutor.class);
	
	private static String breakpoint = GomezProperties.get("gomez.rhino.breakpoint");
	
	public static Object execute(Window window, Object on, Object script) throws JavascriptExecutionException {
		return execute(window, on, script, null);
	}
	
	/**
	 * Executes a string or function on the supplied object.
	 * @param window The window.
	 * @param on The object the function will be executed on.
	 * @param script A String or Function to execute.
	 * @param args The arguments passed when script is a Function.
	 * @return The result of the script, or null if it is undefined.
	 * @throws JavascriptExecutionException 
	 */
	public static Object execute(Window window, Object on, Object script, Object[] args) throws JavascriptExecutionException {
		if(script == null) {
			return null;
		}
		boolean nullContext = (Context.getCurrentContext() == null);
		try {
			if (nullContext) {
				Context.enter();
			}
			((GomezContext)Context.getCurrentContext()).setWindow(window);
			Scriptable windowScope = WindowWrapper.get(window);
			Scriptable objectScope = Context.toObject(on, windowScope);

			if (script instanceof String) {
				return executeString(Context.getCurrentContext(), objectScope, (String)script);
			} else if (script instanceof Function) {
				Function f = (Function) script;
				return executeFunction(Context.getCurrentContext(), windowScope, objectScope, f, args);
			} else {
				String msg = "Attempt to execute javascript on object of type: " + script.getClass();
				logger.error(msg);
				return null;
			}
		} catch (Exception ex) {
			String msg = "Javascript Execution Exception In document: " + window.getLocation() + 
				" - Error executing javascript: " + Utils.truncate(script.toString(), 500);
			throw wrapException(msg, ex);
		} catch (StackOverflowError ex) {
			String msg = "Javascript Stack Overflow in document: " + window.getLocation() + 
				" - Error executing javascript: " + Utils.truncate(script.toString(), 500);
			throw wrapException(msg, ex);
		} finally {
			logger.debug("Total instructions executed: " + ((GomezContext) Context.getCurrentContext()).getTotalInstructionCount());
			if (nullContext) {
				Context.exit();
			}
		}
	}

	/**
	 * Executes a string in a given context.
	 * @param context The Context.
	 * @param scope The scope for the Javascript
	 * @param script The javascript string to execute
	 * @return The result of the javascript statement.
	 * @throws JavascriptExecutionException
	 */
	public static Object executeString(Context context, Scriptable scope, String script) throws JavascriptExecutionException {
		if (script == null || script.trim().isEmpty()) {
			return null;
		}
		
		if (breakpoint != null && script.contains(breakpoint)) {
			((GomezContextFactory) context.getFactory()).breakpoint();
		}
		
		try {
			if (logger.isDebugEnabled()) {
				script = JSUtils.formatJS(script);
				logger.debug("Executing javascript string: " + 
						(logger.isTraceEnabled() ? script : Utils.truncate(script, 500)));
			}
			Object result = context.evaluateString(scope, script, Utils.truncate(script, 50), 1, null);
			if (result instanceof Undefined) {
				return null;
			}
			return result;
		} catch (Exception ex) {
			// report to the window any errors in parsing/script identified by rhino
			try {
				Window w = ((GomezContext)context).getWindow();
				w.onScriptError(script, ex.getMessage());
			} catch (Exception e) {
				logger.error(e);
			}
			throw wrapException("Error executing javascript string: " + script, ex);
		}
	}
	
	public static Object executeFunction(Context context, Scriptable scope, Scriptable thisObj, Function func) throws JavascriptExecutionException {
		return executeFunction(context, scope, thisObj, func, null);
	}

	/**
	 * Executes a Javascript function on an object.
	 * @param context The Javascript context to use for the execution.
	 * @param scope The scope for the Javascript.
	 * @param thisObj The object to execute the function on.
	 * @param func The function to execute.
	 * @param args The arguments for the function, or null for none.
	 * @return The result of the function.
	 * @throws JavascriptExecutionException
	 */
	public static Object executeFunction(Context context, Scriptable scope, Scriptable thisObj, Function func, Object[] args) throws JavascriptExecutionException {
		if (logger.isDebugEnabled() || breakpoint != null) {
			String script = JSUtils.decompile(func);
			logger.debug("Executing JS Function: " + script);
			if (breakpoint != null && script.contains(breakpoint)) {
				((GomezContextFactory) context.getFactory()).breakpoint();
			}
		}
		
		try {
			if (args == null) {
				args = new Object[0];
			}
			Object result = func.call(context, scope, thisObj, args);
			if (result instanceof Undefined) {
				return null;
			}
			return result;
		} catch (Exception ex) {
			throw wrapException("Error executing javascript function: \n" + JSUtils.decompile(func), ex);
		}
	}
	
	private static JavascriptExecutionException wrapException(String msg, Throwable ex) {
		if (ex instanceof JavascriptExecutionException) {
			logger.error(msg);
			return (JavascriptExecutionException) ex;
		} else {
			logger.error(msg, ex);
			return new JavascriptExecutionException(msg, ex);
		}
	}
	
}
