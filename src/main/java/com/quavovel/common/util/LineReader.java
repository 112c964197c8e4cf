package com.quavovel.common.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * <code>LineReader</code> is a reader that uses a CharBuffer
 * to read a stream one line at a time.
 * The buffer is refilled as necessary.
 */
public class LineReader
{
  private Reader source;
  private CharBuffer buffer;
  private int lastChar = -1;
  private boolean lastCR = false;
  private boolean isClosed = false;

  public LineReader(Reader source)
    throws IOException
  {
    this(source, 1024);
  }

  /**
   * Prepares the stream for reading and initializes the buffer
   */
  public LineReader(Reader source, int bufferSize)
    throws IOException
  {
    this.source = source;
    buffer = CharBuffer.allocate(bufferSize);
    isClosed = ((source.read(buffer)) == -1);
    buffer.flip();
  }

  /**
   * Reads a line from the stream. A LF, CR or CRLF terminates the line. The terminator is
   * included with the string
   * @return Null is returned if the stream ends.
   * @throws IOException
   */
  public String readLine()
		  throws IOException
  {
    StringBuilder sb = new StringBuilder();

    // Save the spillover char
    if (lastChar > -1)
    {
      sb.append((char)lastChar);
      lastChar = -1;
    }

    fillBufferIfNeeded();

    // Scan the buffer for CRs and LFs
    while (buffer.remaining() > 0)
    {
      char c = buffer.get();
      if (lastCR)
      {
        // Do this no matter what
        lastChar = c;
        lastCR = false;
        // If the last char is not a linefeed then it will get written
        if (c != 10)
          break;
      }
      sb.append(c);
      // The line is terminated
      if (c == 10)
      {
        lastChar = -1;
        break;
      }
      // Next char might be the last char
      else if (c == 13)
        lastCR = true;

      fillBufferIfNeeded();
    }
    if (sb.length() > 0)
      return sb.toString();
    else
      return null;
  }

  /**
   * Lets us use CharBuffer and fill it only as needed until the stream is closed
   * @throws IOException
   */
  private void fillBufferIfNeeded()
    throws IOException
  {
    if ((buffer.remaining() == 0) && (!isClosed))
    {
      buffer.clear();
      isClosed = source.read(buffer) == -1;
      buffer.flip();
    }
  }
}
