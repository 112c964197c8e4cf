/*
 * Contract for per-line transforms that take one line and return its replacement text.
 */
package com.quavovel.http.events;

import java.io.IOException;

public interface LineFilter 
{
	public String readLine(String input) throws IOException;
}
