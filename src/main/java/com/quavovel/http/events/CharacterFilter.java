/*
 * Contract for filters that read characters from a reader into a char buffer.
 */
package com.quavovel.http.events;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public interface CharacterFilter 
{
	public int read(Reader in, CharBuffer output) throws IOException;
}
