/*
 * Fires one event through a path of targets. The path is the source, then, unless the type is in
 * NOT_BUBBLING and only if the source is a DOM Node, each parent node in turn. For each target,
 * the inline on* handler runs first and then each registered handler for that same target and
 * name. The event is held as the current event, and the window's script execution count is raised,
 * for the whole firing. After dispatch, every HTML element on the path gets onJSEventCompleted.
 */
package com.quavovel.parser.dom.w3c.html;

import com.quavovel.parser.dom.w3c.GomezElementImpl;
import com.quavovel.parser.js.JSUtils;
import com.quavovel.parser.js.JavascriptExecutionException;
import com.quavovel.parser.js.JavascriptExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Function;
import org.w3c.dom.Node;

/**
 * Fires events for a window: runs the on* handler and the registered handlers of the source and,
 * for bubbling events, of its ancestors up to the document; then lets the source and its ancestors
 * perform their default action (onJSEventCompleted), e.g. an anchor around a clicked image navigates.
 */
public class JSEventManager
{
	private static final Logger logger = Logger.getLogger(JSEventManager.class);

	/** Events that only concern their source. */
	private static final Set<String> NOT_BUBBLING = new HashSet<String>(Arrays.asList("load", "unload", "beforeunload",
		"focus", "blur", "submit", "reset", "change", "readystatechange", "error", "abort", "scroll", "resize",
		"propertychange", "mouseenter", "mouseleave"));

	private Window window;
	/**
	 * A copy-on-write list lets dispatch iterate a snapshot while a running handler registers or
	 * deregisters handlers.
	 */
	private CopyOnWriteArrayList<JSEventHandler> handlers = new CopyOnWriteArrayList<JSEventHandler>();
	/**
	 * Volatile so window.event read from another thread sees the latest value; fireEvent saves and
	 * restores it around each firing.
	 */
	private volatile JSEvent currentEvent = null;

	public JSEventManager(Window window)
	{
		this.window = window;
	}

	public void register(JSEventHandler handler)
	{
		// A handler equal to one already held is ignored, so it runs at most once per target.
		handlers.addIfAbsent(handler);
	}

	public void deregister(JSEventHandler handler)
	{
		handlers.remove(handler);
	}

	/** window.event: the event being handled, or null. */
	public JSEvent getCurrentEvent()
	{
		return currentEvent;
	}

	public void clear()
	{
		handlers.clear();
		currentEvent = null;
	}

	public void fireEvent(JSEvent event)
	{
		List<Object> path = new ArrayList<Object>();
		path.add(event.getSrcElement());
		// A source that is not a Node, such as a Window, gets a path of itself only, even for
		// bubbling types.
		if(!NOT_BUBBLING.contains(event.getType()) && event.getSrcElement() instanceof Node)
		{
			for(Node n = ((Node)event.getSrcElement()).getParentNode(); n != null; n = n.getParentNode())
				path.add(n);
		}

		// Restoring the previous event in the finally block lets a handler fire a nested event
		// without leaving window.event pointing at the inner one.
		JSEvent previous = currentEvent;
		currentEvent = event;
		window.incrementJSExecutionCount();
		try
		{
			for(Object target : path)
			{
				dispatch(event, target);
				// Checked only after all handlers of a target have run, so cancelling bubble still
				// lets the rest of that target's handlers finish.
				if(event.getCancelBubble())
					break;
			}
			// Default actions run over the whole path even when bubbling stopped early.
			for(Object target : path)
			{
				if(target instanceof GomezHTMLElementImpl)
					((GomezHTMLElementImpl)target).onJSEventCompleted(event);
			}
		}
		finally
		{
			currentEvent = previous;
			window.decrementJSExecutionCount();
		}
	}

	/** Runs the on* handler of the target, then the handlers registered for it. */
	private void dispatch(JSEvent event, Object target)
	{
		// For example, type "click" becomes "onclick", used for both the attribute lookup and the
		// match against registered handlers.
		String name = "on" + event.getType();
		// A handler runs in its target's own window, falling back to this manager's window.
		Window w = windowOf(target);

		Object inline = inlineHandler(target, name);
		if(inline != null)
		{
			try
			{
				result(event, JavascriptExecutor.execute(w, target, inline));
			}
			catch(JavascriptExecutionException e)
			{
				error(w, name, e);
			}
		}

		for(JSEventHandler h : handlers)
		{
			// Targets are matched by identity, not equals.
			if(h.getOn() == target && name.equals(h.getEvent()))
			{
				try
				{
					result(event, h.execute(w, event));
				}
				catch(JavascriptExecutionException e)
				{
					error(w, name, e);
				}
			}
		}
	}

	private Object inlineHandler(Object target, String name)
	{
		try
		{
			if(target instanceof GomezElementImpl)
				return ((GomezElementImpl)target).getAttribute(name, 0);
			if(target instanceof Window)
			{
				Window w = (Window)target;
				// onload is read through getOnload; other names are read as window properties, and
				// only a Function or String counts as a handler.
				Object handler = "onload".equals(name) ? w.getOnload() : JSUtils.getWindowProperty(w, name);
				return (handler instanceof Function || handler instanceof String) ? handler : null;
			}
			if(target instanceof GomezHTMLDocumentImpl)
			{
				Object handler = JSUtils.getDocumentProperty((GomezHTMLDocumentImpl)target, name);
				// On a document, only a Function counts; a string property is ignored.
				return (handler instanceof Function) ? handler : null;
			}
		}
		catch(RuntimeException e)
		{
			// A failed read counts as no handler, so dispatch goes on to the registered handlers.
			logger.warn("Could not read the " + name + " handler of " + target + ": " + e);
		}
		return null;
	}

	private Window windowOf(Object target)
	{
		if(target instanceof Window)
			return (Window)target;
		if(target instanceof GomezHTMLElementImpl)
			return ((GomezHTMLElementImpl)target).getParentWindow();
		if(target instanceof GomezHTMLDocumentImpl)
			return ((GomezHTMLDocumentImpl)target).getParentWindow();
		return window;
	}

	/** A handler returning false cancels the default action. */
	private void result(JSEvent event, Object result)
	{
		// Only a Boolean false sets the return value; a later true or undefined result never
		// resets an earlier false.
		if(Boolean.FALSE.equals(result))
			event.setReturnValue(Boolean.FALSE);
	}

	private void error(Window w, String name, JavascriptExecutionException e)
	{
		logger.warn("Error in " + name + " handler: " + e.getMessage());
		// The error is reported to the window that the handler ran in.
		w.onScriptError(name, e.getMessage());
	}
}
