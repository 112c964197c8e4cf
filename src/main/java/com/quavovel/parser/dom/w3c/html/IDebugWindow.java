package com.quavovel.parser.dom.w3c.html;

/**
 * Listener for the alerts and script errors raised in the windows of a transaction.
 */
public interface IDebugWindow
{
	void onAlert(Window w, String alert);

	void onScriptError(Window w, String script, String error);
}
