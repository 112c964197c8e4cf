/*
 * Contract for filters that read bytes from a stream into a buffer.
 */
package com.quavovel.http.events;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public interface ByteFilter 
{
	public int read(InputStream in, ByteBuffer output) throws IOException;
}
