/*
 * Reads characters through a CharacterFilter: every read overload funnels into read(CharBuffer),
 * which hands the wrapped reader and the target buffer to the filter.
 */
package com.quavovel.http.events;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public class FilteredCharacterReader extends FilterReader
{
	CharacterFilter filter;
	CharBuffer singleChar = CharBuffer.allocate(1);
	
	
	public FilteredCharacterReader(Reader source, CharacterFilter filter)
	{
		super(source);
		this.filter = filter;
	}

	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException 
	{
		// Answers an empty request at once, so the retry loop never runs with no room in the
		// buffer.
		if (len == 0) return 0;
		
		CharBuffer buffer = CharBuffer.wrap(cbuf, off, len);
		return read(buffer);
	}
	
	
	@Override
	public int read() throws IOException 
	{
		singleChar.clear();
		int count = read(singleChar);
		
		if (count < 0) return -1;
		
		// get(0) reads by index, whatever position the filter left the one-char buffer at.
		return singleChar.get(0);
	}

	
	@Override
	public int read(char[] cbuf) throws IOException 
	{
		return read(cbuf, 0, cbuf.length);
	}

	
	@Override
	public int read(CharBuffer target) throws IOException
	{
		// The filter may swallow input, so keep reading until a char or end of stream
		int count;
		do
		{
			count = filter.read(in, target);
		}
		while (count == 0);
		
		return count;
	}

}
