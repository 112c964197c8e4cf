/*
 * Rewrites each line by replacing every match of a compiled regular expression with a replacement
 * string; a null line passes through as null.
 */
package com.quavovel.http.events;

import java.io.IOException;
import java.util.regex.Pattern;

public class LineRegexFilter implements LineFilter 
{
	private Pattern regex;
	private String replacement;
	
	public LineRegexFilter(String regex, String replacement) 
	{
		// Compiled once here, so an invalid pattern throws PatternSyntaxException at construction
		// rather than on each line.
		this.regex = Pattern.compile(regex);
		this.replacement = replacement;
	}
	
	public String readLine(String input) throws IOException 
	{
		if (input == null) return null;
		
		// The replacement follows Matcher rules: $1 inserts group 1, and a literal $ or backslash
		// must be escaped.
		return regex.matcher(input).replaceAll(replacement);
	}
}
