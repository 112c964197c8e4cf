/*
 * Wraps a Rhino Function together with its source text. toString returns that text, and call logs
 * it at debug level before delegating. Every other Function and Scriptable method forwards
 * unchanged to the wrapped function.
 */
package com.quavovel.parser.js;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A function that remembers what string it was created from.
 *
 */
public class StringFunction implements Function {
	/**
	 * Receives every call except toString; it is never replaced after construction.
	 */
	private Function function;
	/**
	 * Returned as-is by toString, so it may differ from the wrapped function's own string form.
	 */
	private String originalSource;
	private static final Logger logger = Logger.getLogger(StringFunction.class);
	
	public StringFunction(Function f, String source) {
		function = f;
		originalSource = source;
	}
	
	@Override
	public String toString() {
		return originalSource;
	}

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// The level check avoids building the concatenated message when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Executing: " + originalSource);
		}
		return function.call(cx, scope, thisObj, args);
	}

	@Override
	public Scriptable construct(Context cx, Scriptable scope, Object[] args) {
		// Unlike call, construct does not log the source.
		return function.construct(cx, scope, args);
	}

	@Override
	public void delete(String name) {
		function.delete(name);
	}

	@Override
	public void delete(int index) {
		function.delete(index);
	}

	@Override
	public Object get(String name, Scriptable start) {
		// The start object is passed through unchanged, so lookups behave as if made directly on
		// the wrapped function.
		return function.get(name, start);
	}

	@Override
	public Object get(int index, Scriptable start) {
		return function.get(index, start);
	}

	@Override
	public String getClassName() {
		return function.getClassName();
	}

	@Override
	public Object getDefaultValue(Class hint) {
		// Script-side string conversion goes through here, so it yields the wrapped function's
		// value, not originalSource.
		return function.getDefaultValue(hint);
	}

	@Override
	public Object[] getIds() {
		return function.getIds();
	}

	@Override
	public Scriptable getParentScope() {
		return function.getParentScope();
	}

	@Override
	public Scriptable getPrototype() {
		return function.getPrototype();
	}

	@Override
	public boolean has(String name, Scriptable start) {
		return function.has(name, start);
	}

	@Override
	public boolean has(int index, Scriptable start) {
		return function.has(index, start);
	}

	@Override
	public boolean hasInstance(Scriptable instance) {
		return function.hasInstance(instance);
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		function.put(name, start, value);
	}

	@Override
	public void put(int index, Scriptable start, Object value) {
		function.put(index, start, value);
	}

	@Override
	public void setParentScope(Scriptable parent) {
		function.setParentScope(parent);
	}

	@Override
	public void setPrototype(Scriptable prototype) {
		function.setPrototype(prototype);
	}
	
}
