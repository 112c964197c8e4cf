package com.quavovel.parser.dom.w3c.html;

/**
 * IE's TextRectangle (getBoundingClientRect). The engine does no layout, so the rectangle is empty.
 */
public class TextRectangle
{
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;

	public TextRectangle()
	{
	}

	public int getLeft()
	{
		return left;
	}

	public int getTop()
	{
		return top;
	}

	public int getRight()
	{
		return right;
	}

	public int getBottom()
	{
		return bottom;
	}
}
