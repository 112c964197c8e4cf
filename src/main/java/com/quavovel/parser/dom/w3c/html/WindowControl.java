package com.quavovel.parser.dom.w3c.html;

import com.quavovel.http.HttpReply;
import com.quavovel.http.Request;

/**
 * Control over the windows of a page: registration, navigation, parsing,
 * page completion, alerts and script errors.
 */
public interface WindowControl extends IDebugWindow
{
	boolean addWindow(Window w);

	boolean onNavigationStart(Window w, Request request);

	String onBeforeParse(Window w, HttpReply reply, String src);

	void onPageComplete(Window w);
}
