/*
 * Passes every write through to a wrapped stream. While the engine's traffic-debug flag is on, it
 * also copies the bytes as text into a buffer, which getBuffer returns and resets.
 */
package com.quavovel.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Debug helper that wraps an output stream and collects all written bytes
 * as debug output.
 */
public class DebugOutputStream extends OutputStream {
	protected static final Logger logger=Logger.getLogger(DebugOutputStream.class.getName());
	
	protected StringBuffer buf = new StringBuffer("\n");
	protected OutputStream wrapped;

	public DebugOutputStream(OutputStream out) {
		wrapped = out;
	}

	public String getBuffer() {
		String rvalue = buf.toString();
		buf = new StringBuffer("\n");
		return rvalue;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if( HttpEngine.DEBUG_TRAFFIC )
			buf.append(new String(b, off, len));
		wrapped.write(b, off, len);
	}

	public void write(byte[] b) throws IOException {
		if( HttpEngine.DEBUG_TRAFFIC )
			buf.append(new String(b));
		wrapped.write(b);
	}

	public void write(int b) throws IOException {
		if( HttpEngine.DEBUG_TRAFFIC )
			buf.append((char) (b & 0xFF));
		wrapped.write(b);
	}

}
