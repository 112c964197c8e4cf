/*
 * Runs a TCP service on port 9797 that applies a text transform to a body sent by a client, and
 * holds the matching client call. Each accepted connection gets its own thread. That thread reads
 * a command token, a decimal length token and then exactly that many body bytes. It passes the
 * UTF-8 body to runCommand and writes the UTF-8 result back before closing the socket.
 * execRemoteCommand sends requests in this same framing and reads the reply until end of stream,
 * so it relies on the server closing the socket.
 */
package com.quavovel.common.util;

import com.quavovel.common.GomezProperties;
import com.quavovel.http.manager.IEPreparser;
import com.quavovel.http.manager.MsDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class WindowsUtilServer {
  protected static final Logger  logger      = Logger.getLogger(WindowsUtilServer.class.getName());
  
  // Separates the command and length tokens of a request ('(')
  private static final byte DELIMITER = (byte) 40;

  public static void main(String args[]) throws Exception {
    ServerSocket ss = new ServerSocket(9797);
    Socket sock = null;
    while ((sock = ss.accept()) != null) {
      new ServerThread(sock).start();
    }
  }

  private static class ServerThread extends Thread {
    private Socket sock = null;

    public ServerThread(Socket sock) {
      this.sock = sock;
    }

    public void run() {
      try {
        InputStream input = sock.getInputStream();
        // readToken consumes the trailing '(' delimiter, so the next read starts at the length
        // token.
        String cmd = readToken(input);
        int length = 0;
        String slength = null;
        try {
          slength = readToken(input);
          length = Integer.parseInt(slength);
        } catch (NumberFormatException ex) {
          System.err.println("Invalid Length: " + slength);
          return;
        }
        int total = 0;
        int current = 0;
        System.out.println("Reading raw HTML of size: " + length);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        do {
          // Math.min keeps each read inside the declared body, so bytes after it are never
          // consumed; a length of 2500 reads at most 1024, 1024, then 452. A length of zero makes
          // one zero-byte read and ends with an empty body.
          current = input.read(buffer, 0, Math.min(buffer.length, length - total));
          if (current == -1) {
            System.err.println("Socket closed prematurely during read");
            return;
          } else {
            received.write(buffer, 0, current);
            total += current;
          }
        } while (total < length);
        String data = new String(received.toByteArray(), "UTF-8");
        String result = runCommand(cmd, data);
        OutputStream os = sock.getOutputStream();
        os.write(result.getBytes("UTF-8"));
        os.flush();
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        try {
          if (sock != null) {
            sock.close();
          }
        } catch (IOException e) {
        }
        sock = null;
      }

    }
  }

  /**
   * The body comes back unchanged for an unknown command, which matches what execRemoteCommand
   * returns when the remote call fails.
   */
  private static String runCommand(String cmd, String data) {
    if (Commands.PREPARSE.equals(cmd)) {
      return IEPreparser.preParse(data);
    } else if (Commands.DECODE.equals(cmd)) {
      return MsDecoder.decodeHTML(data);
    } else {
      System.err.println("Invalid Command: " + cmd);
      return data;
    }
  }

  private static String readToken(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int c;
    // Stops at the first delimiter byte or at end of stream, so a stream that ends early yields
    // whatever was read, possibly an empty string.
    while ((c = in.read()) != -1 && (byte) c != DELIMITER) {
      out.write(c);
    }
    return new String(out.toByteArray(), "UTF-8");
  }

  public static String execRemoteCommand(String cmd, String data) {
    Socket sock = null;
    String server = "winutils.vendor.example";
    if (GomezProperties.exists("gomez.winutils.server")) {
      server = GomezProperties.get("gomez.winutils.server");
    }
    try {
      sock = new Socket(server, 9797);
      byte[] bytes = data.getBytes("UTF-8");
      OutputStream os = sock.getOutputStream();
      os.write(cmd.getBytes("UTF-8"));
      os.write(DELIMITER);
      // The length is the UTF-8 byte count, not the character count, because the server reads raw
      // bytes against it.
      os.write(String.valueOf(bytes.length).getBytes("UTF-8"));
      os.write(DELIMITER);
      os.write(bytes);
      os.flush();
      InputStream is = sock.getInputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int temp;
      byte[] buffer = new byte[1024];
      while ((temp = is.read(buffer)) != -1) {
        baos.write(buffer, 0, temp);
      }
      String result = new String(baos.toByteArray(), "UTF-8");
      // Only one trailing NUL character is removed, if present.
      if (result.length() > 0 && result.charAt(result.length() - 1) == '\0') {
        result = result.substring(0, result.length() - 1);
      }
      return result;
    } catch (Exception e) {
      logger.fatal("Failed to execute remote command on " + server, e);
    } finally {
      if (sock != null) {
        try {
          sock.close();
        } catch (Exception ex) {
          logger.fatal("Failed to close socket", ex);
        }
      }
    }
    return data;
  }

  public static class Commands {
    public static final String PREPARSE = "preparse";
    public static final String DECODE = "decode";
  }

}
