package com.quavovel.parser.dom.w3c.html;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.mozilla.javascript.NOJS;

/**
 * The window.history object: the locations a window has shown, and the
 * current one among them.
 */
public class History
{
	private static final Logger logger = Logger.getLogger(History.class);

	private final Window window;
	private final ArrayList<String> entries = new ArrayList<String>();
	private int current = -1;

	// index the next add() moves to, when a navigation was started by go()
	private int target = -1;

	public History(Window window)
	{
		this.window = window;
	}

	/**
	 * A navigation has started: the url becomes the current entry and any
	 * forward entries are dropped, unless the navigation came from go().
	 */
	@NOJS
	public synchronized void add(String url)
	{
		if (target >= 0 && target < entries.size())
		{
			current = target;
			target = -1;
			entries.set(current, url);
			return;
		}
		target = -1;
		while (entries.size() > current + 1)
		{
			entries.remove(entries.size() - 1);
		}
		entries.add(url);
		current = entries.size() - 1;
	}

	/**
	 * The current entry ended up at another url (a redirect, or a replacing open).
	 */
	@NOJS
	public synchronized void replace(String url)
	{
		if (current < 0)
		{
			add(url);
		}
		else
		{
			entries.set(current, url);
		}
	}

	@NOJS
	public synchronized String getPreviousLocation()
	{
		return current > 0 ? entries.get(current - 1) : null;
	}

	public synchronized int getLength()
	{
		return entries.size();
	}

	public void back()
	{
		go(-1);
	}

	public void forward()
	{
		go(1);
	}

	public void go(int delta)
	{
		String url;
		synchronized (this)
		{
			int index = current + delta;
			if (index < 0 || index >= entries.size())
			{
				logger.debug("history.go(" + delta + ") is out of the history of " + entries.size());
				return;
			}
			target = index;
			url = entries.get(index);
		}
		window.navigate(url);
	}
}
