package com.quavovel.parser.dom.w3c.html;

/**
 * The window.gomezNative object through which scripts reach the agent. It
 * belongs to one window; nothing in the agent calls a member of it.
 */
public class GomezNative
{
	/**
	 * The window argument is not kept.
	 */
	public GomezNative(Window window)
	{
	}
}
