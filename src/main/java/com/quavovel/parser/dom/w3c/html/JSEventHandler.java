package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.js.JSUtils;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

/**
 * A handler registered for an event of an object (attachEvent, or script for/event).
 * Two handlers are equal if they are for the same event, object and script, so a handler
 * can be deregistered with a new instance.
 */
public class JSEventHandler
{
	private Window window;
	private String event;
	private Object on;
	private Object script;
	private boolean attachEvent;
	private Object function = null;

	public JSEventHandler(Window window, String event, Object on, Object script, boolean attachEvent)
	{
		this.window = window;
		this.event = normalize(event);
		this.on = on;
		this.script = script;
		this.attachEvent = attachEvent;
	}

	public JSEventHandler(Window window, String event, Object on, Object script)
	{
		this(window, event, on, script, false);
	}

	/** "onclick", "onClick()" and "click" all become "onclick". */
	static String normalize(String event)
	{
		if(event == null)
			return null;
		event = event.trim().toLowerCase();
		if(event.endsWith("()"))
			event = event.substring(0, event.length() - 2);
		return event.startsWith("on") ? event : "on" + event;
	}

	public String getEvent()
	{
		return event;
	}

	public Object getOn()
	{
		return on;
	}

	/** Runs the handler; attachEvent handlers get the event object as argument. */
	public Object execute(Window w, JSEvent jsEvent) throws JavascriptExecutionException
	{
		if(function == null)
			function = (script instanceof String) ? JSUtils.createFunction((String)script, window, on) : script;
		return JavascriptExecutor.execute(w, on, function, attachEvent ? new Object[] { jsEvent } : null);
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof JSEventHandler))
			return false;
		JSEventHandler h = (JSEventHandler)o;
		return on == h.on && (event == null ? h.event == null : event.equals(h.event))
				&& (script == null ? h.script == null : script.equals(h.script));
	}

	@Override
	public int hashCode()
	{
		return (event == null ? 0 : event.hashCode()) ^ System.identityHashCode(on);
	}

	@Override
	public String toString()
	{
		return event + " on " + on;
	}
}
