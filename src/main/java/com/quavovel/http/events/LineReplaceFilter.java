/*
 * Rewrites each line by replacing every literal occurrence of one string with another; a null line
 * passes through as null.
 */
package com.quavovel.http.events;

import java.io.IOException;

public class LineReplaceFilter implements LineFilter 
{
	private String origChars;
	private String newChars;

	public LineReplaceFilter(String origChars, String newChars) 
	{
		this.origChars = origChars;
		this.newChars = newChars;
	}
	
	public String readLine(String input) throws IOException 
	{
		if (input == null) return null;
		
		// Plain text replacement with no regex; for example, replacing ab with x turns abab into
		// xx.
		return input.replace(origChars, newChars);
	}
}
