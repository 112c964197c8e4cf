/*
 * Routes every read of the wrapped stream through a ByteFilter that fills a ByteBuffer from the
 * source. Array and single-byte reads all go into one private loop, which keeps asking the filter
 * until it yields a nonzero count.
 */
package com.quavovel.http.events;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class FilteredByteStream extends FilterInputStream
{
	ByteFilter filter;
	ByteBuffer singleByte = ByteBuffer.allocate(1);
	
	
	public FilteredByteStream(InputStream source, ByteFilter filter)
	{
		super(source);
		this.filter = filter;
	}

	
	@Override
	public int read(byte[] b, int off, int len) throws IOException 
	{
		// Returns at once for an empty request, since the retry loop below ends only on a nonzero
		// count.
		if (len == 0) return 0;
		
		ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
		return read(buffer);
	}
	
	
	@Override
	public int read() throws IOException 
	{
		singleByte.clear();
		int count = read(singleByte);
		
		if (count < 0) return -1;
		
		return singleByte.get(0) & 0xff;
	}

	
	@Override
	public int read(byte[] b) throws IOException 
	{
		return read(b, 0, b.length);
	}

	
	private int read(ByteBuffer target) throws IOException
	{
		// The filter may swallow input, so keep reading until a byte or end of stream
		int count;
		do
		{
			count = filter.read(in, target);
		}
		while (count == 0);
		
		return count;
	}

}
