/*
 * Presents a character stream made of the source read line by line, with each line passed through
 * a LineFilter before its characters are handed out. Every read variant funnels into
 * read(CharBuffer). That method first drains the unread rest of the last filtered line, held in
 * currentLine. Then, if the target still has room, it pulls and filters at most one new line. A
 * line longer than the caller's buffer is therefore spread over several calls.
 */
package com.quavovel.http.events;

import com.quavovel.common.util.LineReader;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

public class FilteredLineReader extends FilterReader
{
	/**
	 * Line source wrapping the same reader given to the superclass; every read here goes through
	 * it rather than the inherited in field.
	 */
	LineReader lineReader;
	LineFilter filter;
	/**
	 * Reused one-char buffer for read(), reset with clear() on each call.
	 */
	CharBuffer singleChar = CharBuffer.allocate(1);
	/**
	 * Unread rest of the latest filtered line, or null once it is used up so that the next read
	 * fetches a new line.
	 */
	CharBuffer currentLine = null;
	
	
	public FilteredLineReader(Reader source, LineFilter filter) throws IOException 
	{		
		super(source);
		lineReader = new LineReader(source);
		this.filter = filter;
	}

	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException 
	{
		// The wrapped buffer writes straight into cbuf starting at off, and its remaining() of len
		// caps how much read(CharBuffer) copies.
		CharBuffer buffer = CharBuffer.wrap(cbuf, off, len);
		return read(buffer);
	}
	
	
	@Override
	public int read() throws IOException 
	{
		singleChar.clear();
		// Empty lines yield no characters, so keep reading until a char or end of stream
		int count;
		do
		{
			count = read(singleChar);
		}
		while (count == 0);
		
		if (count < 0) return -1;
		
		// Absolute get at index 0, because the relative put left the buffer's position at 1.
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
		int totalCharsCopied = 0;
		
		// Leftover characters from a line that did not fit last time go out first, which keeps the
		// output in order.
		if (currentLine != null) totalCharsCopied += copyFromCurrentLine(target);
		
		// Reads at most one new line per call; for example, a 4-char target and the line hello
		// copy hell now and leave o for the next call.
		if (target.remaining() > 0)
		{
			String line = lineReader.readLine();
			if (line != null)
			{
				String output = filter.readLine(line); // possibly filtered ...
				
				currentLine = CharBuffer.wrap(output);
			
				totalCharsCopied += copyFromCurrentLine(target);
			}
			else if (totalCharsCopied == 0)
			{
				// End of stream is reported only when nothing was copied in this call; otherwise
				// the characters already copied are returned, and -1 comes on the next call.
				totalCharsCopied = -1;
			}
		}
		
		return totalCharsCopied;
	}

	
	/**
	 * Requires currentLine to be non-null; copies as much as fits and returns the count, which is
	 * 0 for an empty filtered line.
	 */
	private int copyFromCurrentLine(CharBuffer target) 
	{
		int charsToCopy = Math.min(target.remaining(), currentLine.remaining());
		char[] buf = new char[charsToCopy];
		currentLine.get(buf);
		target.put(buf);
		
		// Dropping the exhausted line makes the next read(CharBuffer) go straight to reading a
		// fresh line.
		if (currentLine.remaining() < 1) currentLine = null;
		
		return charsToCopy;
	}

}
