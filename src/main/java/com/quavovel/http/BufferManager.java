package com.quavovel.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 *
 * BufferManager provides buffered reading on top of a NetworkProcessor
 * chain, used by the Http parsing system.  It can optionally keep a copy
 * of the bytes that are read.
 *
 */
public class BufferManager {
  private NetworkProcessor chain;
  private ByteBuffer buffer; // buffer used for reading a line at a time (most operations)
  private ByteBuffer firstByteBuffer; // buffer used for peeking at first byte
  private int remaining; // = buffer size or last read size
  private ByteArrayOutputStream savedBytes;
  private byte[] bytes;
  private int timeout;

  /**
   * Creates a BufferManager object to be used by network processors
   * working on the same channel.  BufferManager is stateful, so the tasks
   * are expected to stick to the assumed state or perform a resetPosition
   * after doing something weird with reading the buffer.
   *
   * @param channel the filter representing the input stream to be parsed
   * @param buffer the buffer used for parsing the input stream
   * @param readTimeout the timeout used for read operations
   * @param saveBytes whether or not the buffer class should track the bytes in the streaming process
   * @throws IOException the exception potentially thrown on reading the buffer
   */
  public BufferManager(NetworkProcessor channel, ByteBuffer buffer, int readTimeout, boolean saveBytes) throws IOException {
    firstByteBuffer = ByteBuffer.allocate(1);
    chain = channel;
    this.buffer = buffer;
    remaining = 0;
    timeout = readTimeout;
    if (saveBytes) {
      savedBytes = new ByteArrayOutputStream();
    }
  }

  /**
   * Asks the underlying chain to read the first byte, using the read timeout.
   *
   * @throws IOException an IOException potentially thrown by on read event
   */
  public void getFirstByte() throws IOException {
    chain.readFirstByte(timeout);
  }

  /**
   * Reads data into the bufferManagers reservoir, and dumps the resulting
   * information back into the buffer.  Keeps reading until at least one
   * byte is read or the end of the stream is reached.
   *
   * @return number of bytes filled into the buffer
   * @throws IOException an IOException potentially thrown by on read event
   */
  public long fillBuffer() throws IOException {
    buffer.clear();
    int rv;
    //use timeout for read operations
    while ((rv = chain.read(buffer,timeout)) < 1 && rv != -1) {
      //keep reading in more bytes
    }
    buffer.flip();
    remaining = buffer.remaining();
    return (long) remaining;
  }

  /**
   * 	Turns on the byte tracker, which will keep track of all bytes
   * 	accessed by the client through the BufferManager.
   *
   *	@see #getSavedBytes
   */
  public void startSaving() {
    if (savedBytes == null) {
      savedBytes = new ByteArrayOutputStream();
    }
  }

  /**
   *	Returns the bytes tracked by the buffer tracker, which is set by
   * 	  invoking the startSaving method.
   *
   *	@return the last buffer of bytes tracked between the last invocation
   *		of startSaving, and this method.
   *	@throws AssertionError if startSaving had not yet been called.
   *	@see #startSaving
   */
  public byte[] getSavedBytes() {
    if (savedBytes == null) {
      throw new AssertionError("You didn't say to save the bytes");
    } else {
      byte[] rv = savedBytes.toByteArray();
      savedBytes.reset();
      return rv;
    }
  }

  /**
   *	Convenience method for creating byte arrays that are always the correct
   *	size to read data from the buffer.  This is not guaranteed to always
   *	return the maximum number of bytes currently available.
   *
   *	@return a byte array big enough to hold a typical read operation
   */
  public byte[] createCompatibleByteArray() {
    return new byte[buffer.capacity()];
  }

  /**
   * 	Resets the position of this bufferManager's underlying buffer to
   * an offset from the last mark.
   *
   * @param newPosition new position in the buffer to place pointer
   */
  public void resetPosition(int newPosition) {
    if (buffer.limit() >= newPosition) {
      buffer.reset();
      buffer.position(buffer.position() + newPosition);
      remaining = buffer.remaining();
    }
  }

  /**
   *	Get a chunk of the next data from the buffer, don't forget to
   *	stop saving when you're done.
   *
   *	This buffer manager does <strong>not</strong> understand chunked
   *	transfer encoding, and it may return data beyond that which is in
   *	its current chunk.
   *
   *	@param chunkBytes the array to fill; at most its length is read,
   *		and never more than is currently buffered.
   *	@return number of bytes copied into chunkBytes.
   *	@throws IOException an IOException potentially thrown by the on read event
   */
  public int getNextChunk(byte[] chunkBytes) throws IOException {
    // get more data if we've got no remaining data
    if (remaining == 0) {
      fillBuffer();
    }

    int bytesRead;

    // pull out the chunk of data
    buffer.mark();
    int beforeBytes = remaining;
    buffer.get(chunkBytes, 0, (remaining < chunkBytes.length) ? remaining : chunkBytes.length);
    remaining = buffer.remaining();
    bytesRead = beforeBytes - remaining;

    // store the data for later
    if (savedBytes != null) {
      savedBytes.write(chunkBytes, 0, bytesRead);
    }

    return bytesRead;

  }

  /**
   *	Get the next byte of data from the buffer, don't forget to
   *	stop saving when you're done.
   *
   *	@return next byte of data from the buffer
   *	@throws IOException exception on i/o read, or SocketClosedException
   *	  if no more input is available
   */
  public byte getNextByte() throws IOException {
    // refill if needed
    if (remaining == 0 && fillBuffer() < 1) {
      throw new SocketClosedException("No more input available; socket was likely closed.");
    }

    // get the byte
    byte rv = buffer.get();

    // record the byte, if desired
    if (savedBytes != null) {
      savedBytes.write(rv);
    }
    --remaining;

    return rv;
  }

  /**
   *	Turns off the byte tracker, which will keep track of all bytes
   *	accessed by the client through the BufferManager.
   *
   *	@see #getSavedBytes
   */
  public void stopSaving() {
    if (savedBytes != null) {
      // get rid of the old saved bytes
      savedBytes.reset();
      savedBytes = null;
    }
  }

  // newline parse states
  private static enum NewLineState { SEEN_NONE, SEEN_CR, SEEN_LF };

  /**
   *	Reads through to the next newline pair in the stream, can be
   *	used to skip through <b>unbounded</b> output.
   *
   *	This method is unprotected about whether or not the current
   *	position is at a newline.
   *
   *	<p>The problem with this implementation is the fact that
   *	dumpToNewline just assumes you're not called from the middle of
   *	a newline, but it works for the intended tasks.
   *
   * @param lastByteRead last byte read from the stream
   * @throws IOException IO exception potentially thrown
   */
  public void dumpToNewline(byte lastByteRead) throws IOException {
    NewLineState state = NewLineState.SEEN_NONE;
    if (lastByteRead == (byte) '\r') {
      state = NewLineState.SEEN_CR;
    }
    while (state != NewLineState.SEEN_LF) {
      // now get the data
      byte currentByte = getNextByte();
      if (currentByte == (byte) '\r' && state == NewLineState.SEEN_NONE) {
        state = NewLineState.SEEN_CR;
      } else if (currentByte == (byte) '\n' && state == NewLineState.SEEN_CR) {
        state = NewLineState.SEEN_LF;
      } else {
        state = NewLineState.SEEN_NONE;
      }
    }
  }

  /**
   *	Reads up to a fixed number of bytes from the stream.  The passed
   *	outStream receives all the bytes which are read in, unless skip
   *	is set.  Stops early if the end of the stream is reached.
   *
   * @param outStream take input data and write to this stream
   * @param numBytes the number of bytes to read
   * @param skip if true, the bytes are read but not written to outStream
   * @throws IOException IO exception potentially thrown
   * @return number of bytes successfully read
   */
  public long readCountedBytes(OutputStream outStream, long numBytes, boolean skip) throws IOException {
    int numToCopy;

    long numLeft = numBytes;

    if (bytes == null) {
      bytes = createCompatibleByteArray();
    }

    while (numLeft > 0) {
      if (remaining == 0) {
        // read data from the bufferManager
        fillBuffer();

        // if nothing was read, the end of the stream was reached
        if (remaining < 1) {
          break;
        }
      }

      // read bytes into the stream
      numToCopy = (int) ((remaining >= numLeft) ? numLeft : remaining);
      buffer.get(bytes, 0, numToCopy);
      if (!skip) {
        outStream.write(bytes, 0, numToCopy);
      }
      numLeft -= numToCopy;
      remaining = buffer.remaining();
    }

    return (numBytes - numLeft);
  }

  /**
   *	Reads through to the next newline pair in the stream.
   *
   * @param baos the stream the line is written into
   * @param includeNewlines includes the newline stream in the body of the text
   * @return number of bytes written to baos
   * @throws IOException IO exception potentially thrown
   */
  public int readToNewline(ByteArrayOutputStream baos, boolean includeNewlines) throws IOException {
    NewLineState state = NewLineState.SEEN_NONE;
    int bytesAdded = 0;
    while (state != NewLineState.SEEN_LF) {
      // now get the data
      byte currentByte = getNextByte();
      if (currentByte == (byte) '\r' && state == NewLineState.SEEN_NONE) {
        state = NewLineState.SEEN_CR;
      } else if (currentByte == (byte) '\n' && state == NewLineState.SEEN_CR) {
        state = NewLineState.SEEN_LF;
      } else {
        if (state == NewLineState.SEEN_CR) {
          baos.write('\r');
          ++bytesAdded;
        }
        baos.write(currentByte);
        ++bytesAdded;
        state = NewLineState.SEEN_NONE;
      }
    }

    if (includeNewlines) {
      baos.write('\r');
      baos.write('\n');
      bytesAdded += 2;
    }

    return bytesAdded;
  }

}
