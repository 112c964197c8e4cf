/*
 * Reads and writes a minimal HTTP/1.0 framing around a message body. getMsgContentStream scans
 * incoming header bytes for a content-length line and returns exactly that many body bytes.
 * sendPost and sendReply write a request or status line, a fixed content type and a content-length
 * line ahead of the body. The reader expects the writers' layout, in which the content-length
 * line's CRLF is followed by two LF bytes and then the body. The line scan keeps bytes in instance
 * fields, so one instance should read one stream at a time.
 */
package com.quavovel.common.util;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

public class HttpConnConverter {
  static Logger logger = Logger.getLogger(HttpConnConverter.class.getName());
  private byte[] baContent = "content-length: ".getBytes();
  private byte[] baContentUpper = "CONTENT-LENGTH: ".getBytes();
  /**
   * Holds the start of the current header line for comparison with the 16-byte prefix
   * "content-length: "; only indices 0 to 15 are written.
   */
  private byte[] tmpContent = new byte[17];
  /**
   * Caps both the body size and the header bytes read while scanning to a CR, so a stream that
   * ends or never sends a CR cannot keep those loops reading without limit.
   */
  private static final int MAXMESSAGELENGTH = 309600;
  
  
  /**
   * This is a very fast and rather loose http header stripper that assumes the
   * content-length will be the first header.
   * It also makes sure that only bytes from the content are read.
   */
  public ByteArrayInputStream getMsgContentStream(InputStream is) throws IOException {
	  int contentLength=0;
	  boolean foundContentLength = false;
	  boolean endOfHeaders = false;
	  byte tmpByte=0;
	  int i=0;
	  int j=0;
	  int bytesRead=0;
	  while(!foundContentLength && !endOfHeaders) {
		  // Read up to 16 bytes of the line, stopping at \r\n
		  boolean foundEOL = false;
		  // i ends one past the CR's index, so "\r\n" alone, or end of stream at a line start,
		  // gives i == 1, and any line with no CR in its first 15 bytes gives i == 16. Lines
		  // giving i from 2 to 15 are read through their CR and ignored. The byte after a CR is
		  // read and dropped as the LF.
		  for(i=0;i<16&&!foundEOL;i++) {
			  tmpByte=(byte)is.read();
                          bytesRead++;
			  if (tmpByte == 13) { // If \r
				  tmpByte=(byte)is.read();
                                  bytesRead++;
				  foundEOL = true;
			  }
			  else if (tmpByte == -1)
				  foundEOL=true;
			  else {
				  tmpContent[i]=tmpByte;
			  }
		  }
		  if (i==1) // We are back to end of headers
			  endOfHeaders=true;
		  else if (i==16) { // If we found a line that is long enough to contain content-length
			  boolean matches=true;
			  try {
                          for (j = 0; matches && j < 16; j++) {
                                  // Each byte may match either case on its own, so
                                  // "Content-Length: " also matches.
                                  if (baContent[j] != tmpContent[j] && baContentUpper[j] != tmpContent[j])
                                          matches = false;
                          }
                  } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                          logger.info("ArrayIndex Exception, should not happen");
                          throw new IOException("ArrayIndexOutOfBounds comparing arrays");
                  }
			  // A match ends the outer loop at once, so the blank line that ends the headers is
			  // never looked for.
			  if (matches) { // If we found content-length
				  foundContentLength = true;
				  StringBuffer sb = new StringBuffer();
				  foundEOL=false;
				  // Collects the value up to the CR, e.g. "content-length: 42\r\n" yields "42"; a
				  // space before the digits or before the CR makes parseInt fail.
				  while(!foundEOL) { // Start reading in until end-of-line
					  tmpByte=(byte)is.read();
                                          bytesRead++;
					  if (tmpByte == 13) {
						  tmpByte=(byte)is.read();
                                                  bytesRead++;
						  foundEOL = true;
					  }
					  else
				     	sb.append((char)tmpByte);
                                          
                                          if (bytesRead > MAXMESSAGELENGTH)
                                              foundEOL=true;
				  }
				  try {					  
					  contentLength = Integer.parseInt(sb.toString());
				  } catch (NumberFormatException e) {
					  throw new IOException("NumberFormatException creating content length");
				  }
			  } 
			  else
                          { // Skip the rest of the line, giving up after MAXMESSAGELENGTH bytes
				  boolean done=false;
				  while(!done) {
					  tmpByte=(byte)is.read();
                                          bytesRead++;
				 	  if (tmpByte == 13) {
						  tmpByte=(byte)is.read();
                                                  bytesRead++;
						  done = true;
					  }
                                          if (bytesRead > MAXMESSAGELENGTH)
					          done=true;
				  }
			  }
		  }
	  }
	  // endOfHeaders has been found, read two more characters, and return the content
	  is.read();
          bytesRead++;
	  is.read();
          bytesRead++;
	  // The two bytes just skipped are the LF LF that the writers put after the content-length
	  // CRLF. A scan that ended at a blank line or end of stream leaves contentLength at 0 and
	  // reaches the exception below, as does a parsed value of 0 or less.
	  if (contentLength > 0) {
		if (contentLength > MAXMESSAGELENGTH)
			throw new IOException("Content length exceeds maximum message length");
		byte[] ourBA = new byte[contentLength];
		try {
			// A -1 before contentLength bytes are read ends the call with an IOException, so a
			// returned stream always holds exactly contentLength bytes.
			for(i=0;i<contentLength;i++) {
			  int readByte = is.read();
			  if (readByte == -1)
				  throw new IOException("End of stream reached before end of content");
			  ourBA[i]=(byte)readByte;
                          bytesRead++;
                        }
		} catch (IOException e) {
			logger.error(e.getMessage());
			logger.info("Only read "+i+" bytes out of "+contentLength);
			throw e;
		}
		return new ByteArrayInputStream(ourBA);
	  }
	  else {
		  throw new IOException("Could not find appropriate content");
	  }
  }

  public boolean sendPost( ByteArrayOutputStream baos, OutputStream os ) {
	  try {
		// The header text is ASCII, and the writer is flushed before the raw body goes to os so
		// that the header bytes arrive first.
		Writer writer = new BufferedWriter( new OutputStreamWriter( os  ) );
		writer.write("POST / HTTP/1.0\r\n");
		writer.write("Content-Type: application/quavovel-msg\r\n");
    // Ends the header with CRLF and then two LF bytes, the layout getMsgContentStream expects;
    // unlike sendReply, os itself is not flushed here.
    writer.write("content-length: "+baos.size()+"\r\n\n\n");
    writer.flush();
    baos.writeTo( os );
	  } catch (IOException e) { return false; }
    return true;
	}
  
  /**
   * Uses the same framing as sendPost with a 200 status line, and returns false if any write
   * throws.
   */
  public boolean sendReply( byte[] msgcontent, OutputStream os ) {
	  try {
		Writer writer = new BufferedWriter( new OutputStreamWriter( os  ) );
		writer.write("HTTP/1.0 200 OK\r\n");
		writer.write("Content-Type: application/quavovel-msg\r\n");
    writer.write("content-length: "+msgcontent.length+"\r\n\n\n");
    writer.flush();
    os.write(msgcontent);
    os.flush();
	  } catch (IOException e) { return false; }
    return true;
	}
  
}
