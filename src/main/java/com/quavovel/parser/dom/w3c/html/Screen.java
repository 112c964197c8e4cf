/*
 * Reports fixed values for a 1024 by 768, 32-bit, 96 DPI screen; no state is kept, so every
 * instance answers the same.
 */
package com.quavovel.parser.dom.w3c.html;

/**
 * The window.screen object of the emulated IE desktop.
 */
public class Screen
{
	private static final int WIDTH = 1024;
	private static final int HEIGHT = 768;
	// the task bar takes this much of the height
	private static final int TASKBAR = 30;
	private static final int DPI = 96;

	public int getWidth()
	{
		return WIDTH;
	}

	public int getHeight()
	{
		return HEIGHT;
	}

	public int getAvailWidth()
	{
		return WIDTH;
	}

	public int getAvailHeight()
	{
		// 768 - 30 = 738, while the available width stays the full 1024.
		return HEIGHT - TASKBAR;
	}

	public int getColorDepth()
	{
		return 32;
	}

	public int getBufferDepth()
	{
		return 0;
	}

	public int getDeviceXDPI()
	{
		return DPI;
	}

	public int getDeviceYDPI()
	{
		return DPI;
	}

	public int getLogicalXDPI()
	{
		return DPI;
	}

	public int getLogicalYDPI()
	{
		return DPI;
	}

	public boolean getFontSmoothingEnabled()
	{
		return true;
	}

	public int getUpdateInterval()
	{
		return 0;
	}
}
