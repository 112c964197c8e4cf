/*
 * Reads and writes HTTP/1.0-style framing around a message body, telling two header layouts apart
 * by content type. getMsgContentStream parses every header line, takes content-length and records
 * in isOldConnConverter whether the peer used the older layout. sendReply then answers in that
 * same layout, so it depends on an earlier getMsgContentStream call on the same instance. sendPost
 * always writes the newer layout.
 */
package com.quavovel.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Logger;

public class HttpConnConverter2 {
  static Logger logger = Logger.getLogger(HttpConnConverter2.class.getName());
  /**
   * Starts true and keeps its previous value when a message has no content-type header.
   */
  boolean isOldConnConverter = true;

  /**
   * This is a whole header parser which reads until it gets to the end of header
   * It finds the content-length and returns another input stream with the content of
   * that length.  The first line (request or status line) is skipped.
   */
  public ByteArrayInputStream getMsgContentStream(InputStream is) throws IOException {
    // ISO-8859-1 maps each byte to one char from 0 to 255, so br.read() gives back the original
    // body bytes.
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
    String header = null;
    br.readLine();
    int contentLength = 0;
    // Stops at the first empty line or at end of stream; a content-length that is not an integer
    // throws NumberFormatException.
    while ((header = br.readLine()) != null) {
      header = header.trim();
      if (header.equals("")) {
        break;
      }
      int colon = header.indexOf(":");
      if (colon > 0) {
        String key = header.substring(0, colon).trim();
        if (key.equalsIgnoreCase("content-length")) {
          contentLength = Integer.parseInt(header.substring(colon + 1).trim());
        }
        else if (key.equalsIgnoreCase("content-type")) {
          if (header.substring(colon + 1).trim().equalsIgnoreCase("application/quavovel-msg2")) {
            isOldConnConverter = false;
          }
          else {
            isOldConnConverter = true;
          }
        }
      }
    }
    // The old layout ends its headers with "\r\n\n\n". readLine ends the header line at CRLF, the
    // first LF gives the empty line that ended the loop, and this read consumes the second LF.
    if (isOldConnConverter) {
      // In the old conn converter, there is an extra newline which must be read.
      br.readLine();
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    if (contentLength > 0) {
      int c = -1;
      // Stops early at end of stream, so the result may be shorter than contentLength; with no
      // content-length header it is empty.
      for (int i = 0; i < contentLength && (c = br.read()) != -1; i++) {
        baos.write(c);
      }
    }

    return new ByteArrayInputStream(baos.toByteArray());

  }

  public boolean sendPost( ByteArrayOutputStream baos, OutputStream os ) {
    try {
    Writer writer = new BufferedWriter( new OutputStreamWriter( os  ) );
    writer.write("POST / HTTP/1.0\r\n");
    writer.write("content-type: application/quavovel-msg2\r\n");
    // The new layout ends the header block with a plain blank CRLF line, with no extra LF bytes to
    // skip.
    writer.write("content-length: "+baos.size()+"\r\n\r\n");
    writer.flush();
    baos.writeTo( os );
    } catch (IOException e) { return false; }
    return true;
  }
  public boolean sendReply( byte[] msgcontent, OutputStream os ) {
    try {
    Writer writer = new BufferedWriter( new OutputStreamWriter( os  ) );
    writer.write("HTTP/1.0 200 OK\r\n");
    if (isOldConnConverter) {
      writer.write("Content-Type: application/quavovel-msg\r\n");
      writer.write("content-length: "+msgcontent.length+"\r\n\n\n");
    }
    else {
      writer.write("content-type: application/quavovel-msg2\r\n");
      writer.write("content-length: "+msgcontent.length+"\r\n");
      writer.write("cache-control: private\r\n\r\n");
    }
    writer.flush();
    os.write(msgcontent);
    os.flush();
    } catch (IOException e) { return false; }
    return true;
  }

}
