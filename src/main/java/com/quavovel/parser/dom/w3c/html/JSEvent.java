/*
 * Mutable holder for one event's state: the normalized type, source, return value and bubbling
 * flag, the key, mouse and modifier fields, and the navigation flag that feeds
 * shouldExecuteDefaultAction. Every field starts at null, false or zero until a setter changes it.
 */
package com.quavovel.parser.dom.w3c.html;

import org.mozilla.javascript.NOJS;

/**
 * IE's event object (window.event) for one event being handled.
 */
public class JSEvent
{
	private String type = null;
	private Object srcElement = null;
	private Object returnValue = null;
	private boolean cancelBubble = false;
	private boolean navigating = false;
	private int keyCode = 0;
	private int button = 0;
	private int clientX = 0;
	private int clientY = 0;
	private boolean altKey = false;
	private boolean ctrlKey = false;
	private boolean shiftKey = false;
	private Object fromElement = null;
	private Object toElement = null;

	public JSEvent()
	{
	}

	/**
	 * @param onName the handler name, e.g. "onclick"
	 * @param src the element, document or window the event happens to
	 */
	public JSEvent(String onName, Object src)
	{
		// Goes through setType, so the stored type is already normalized.
		setType(onName);
		srcElement = src;
	}

	/** The event name without "on", e.g. "click". */
	public String getType()
	{
		return type;
	}

	public void setType(String name)
	{
		if(name != null)
		{
			// " onClick " becomes "click"; a null name is stored as null.
			name = name.trim().toLowerCase();
			if(name.startsWith("on"))
				name = name.substring(2);
		}
		type = name;
	}

	public Object getSrcElement()
	{
		return srcElement;
	}

	public void setSrcElement(Object srcElement)
	{
		this.srcElement = srcElement;
	}

	public Object getReturnValue()
	{
		return returnValue;
	}

	public void setReturnValue(Object returnValue)
	{
		this.returnValue = returnValue;
	}

	public boolean getCancelBubble()
	{
		return cancelBubble;
	}

	public void setCancelBubble(boolean cancelBubble)
	{
		this.cancelBubble = cancelBubble;
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public void setKeyCode(int keyCode)
	{
		this.keyCode = keyCode;
	}

	public int getButton()
	{
		return button;
	}

	public void setButton(int button)
	{
		this.button = button;
	}

	public int getClientX()
	{
		return clientX;
	}

	public void setClientX(int clientX)
	{
		this.clientX = clientX;
	}

	public int getClientY()
	{
		return clientY;
	}

	public void setClientY(int clientY)
	{
		this.clientY = clientY;
	}

	public int getX()
	{
		// getX and getY return clientX and clientY; they have no setters of their own.
		return clientX;
	}

	public int getY()
	{
		return clientY;
	}

	public boolean getAltKey()
	{
		return altKey;
	}

	public void setAltKey(boolean altKey)
	{
		this.altKey = altKey;
	}

	public boolean getCtrlKey()
	{
		return ctrlKey;
	}

	public void setCtrlKey(boolean ctrlKey)
	{
		this.ctrlKey = ctrlKey;
	}

	public boolean getShiftKey()
	{
		return shiftKey;
	}

	public void setShiftKey(boolean shiftKey)
	{
		this.shiftKey = shiftKey;
	}

	public Object getFromElement()
	{
		return fromElement;
	}

	public void setFromElement(Object fromElement)
	{
		this.fromElement = fromElement;
	}

	public Object getToElement()
	{
		return toElement;
	}

	public void setToElement(Object toElement)
	{
		this.toElement = toElement;
	}

	/** Set once a handler started a navigation, which replaces the default action. */
	@NOJS
	public void setNavigating(boolean navigating)
	{
		this.navigating = navigating;
	}

	@NOJS
	public boolean isNavigating()
	{
		return navigating;
	}

	/** False if a handler returned or set returnValue false, or navigated away. */
	@NOJS
	public boolean shouldExecuteDefaultAction()
	{
		// A null return value allows the default action. Only Boolean.FALSE or the exact string
		// "false" blocks it, so "False" or 0 do not, and any navigation blocks it regardless.
		return !Boolean.FALSE.equals(returnValue) && !"false".equals(returnValue) && !navigating;
	}

	@Override
	public String toString()
	{
		// Prints the type with "on" put back, e.g. JSEvent[onclick @ ...].
		return "JSEvent[on" + type + " @ " + srcElement + "]";
	}
}
