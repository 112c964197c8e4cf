/*
 * Builds a script-style path for a window's place in the window tree, such as
 * top.frames["1"].popups["0"], by recursing from the window up to the root. A window with an
 * opener is named as a popup of that opener; any other non-root window is named as a frame of its
 * parent. Indices are positions in the parent's frame or popup list, read while holding that
 * list's lock.
 */
package com.quavovel.http.visual;

import com.quavovel.parser.dom.w3c.html.FrameList;
import com.quavovel.parser.dom.w3c.html.Window;

import java.util.ArrayList;
import java.util.Iterator;

public class VisualPlaybackUtils {

	/**
	 * If the frame is absent from the list, no index is appended, giving .frames[""].
	 */
	public static String getFrameName(Window parent, Window frame) {
		StringBuilder rvalue = new StringBuilder(12);
		rvalue.append(".frames[\"");
		int i = 0;
		FrameList frames = parent.getFrames();
		synchronized (frames) {
			for (Iterator it = frames.iterator(); it.hasNext();) {
				Window childFrame = (Window) it.next();
				if (childFrame == frame) {
					rvalue.append(Integer.toString(i));
					break;
				}
				i++;
			}
		}
		rvalue.append("\"]");
		return rvalue.toString();
	}

	public static String getPopupName(Window parent, Window popup) {
		StringBuilder rvalue = new StringBuilder(12);
		rvalue.append(".popups[\"");
		int i = 0;
		ArrayList<Window> popups = parent.getGomez_popups();
		synchronized (popups) {
			for (Iterator<Window> it = popups.iterator(); it.hasNext();) {
				Window childPopup = it.next();
				if (childPopup == popup) {
					rvalue.append(Integer.toString(i));
					break;
				}
				i++;
			}
		}
		rvalue.append("\"]");
		return rvalue.toString();
	}

	public static String getWindowLocation(Window win) {
		if (win == win.getRootWindow()) {
			return "top";
		}
		Window openerWindow = win.getOpener();
		if (openerWindow != null) {
			return getWindowLocation(openerWindow)
					+ getPopupName(openerWindow, win);
		} else {
			Window parentWindow = win.getParent();
			return getWindowLocation(parentWindow)
					+ getFrameName(parentWindow, win);
		}

	}
}
