/*
 * Decodes an HTML string either through a native library or through a remote command, then drops
 * one trailing end-of-text character. A static initializer tries to load the library once and
 * records success in loaded. main decodes a file's contents and prints the result.
 */
package com.quavovel.http.manager;

import com.quavovel.common.util.WindowsUtilServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class MsDecoder {
  private static final Logger logger = Logger.getLogger(MsDecoder.class);
  private static boolean loaded = false;

  static {
    try {
      System.loadLibrary("msdecode");
      // Reached only if loading did not throw, so loaded stays false after any failure.
      loaded = true;
    } catch (UnsatisfiedLinkError ule) {
      logger.info("Could not load the msdecode library due to UnsatisfiedLinkError, assume non-Windows.");
    } catch (Exception e) {
      logger.error("Could not load the msdecode library", e);
    }
  }

  native private static String decode(byte[] html);

  public static String decodeHTML(String src) {
    String decoded;
    // The remote command is used only when the library failed to load and os.name does not contain
    // "windows".
    if (loaded || System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
      // getBytes() encodes with the platform default charset.
      decoded = decode(src.getBytes());
    } else {
      decoded = WindowsUtilServer.execRemoteCommand("decode", src);
    }
    // strip trailing end-text character
    int len = decoded.length();
    // Only one trailing character is removed; for example, "abc" followed by character 3 becomes
    // "abc".
    if (len > 0 && decoded.charAt(len - 1) == 3) {         // 3 is end-of-text character
      decoded = decoded.substring(0, len - 1);
    }
    return decoded;
  }

  // used for development testing to decode a file
  public static void main(String[] args) throws IOException {
    String dtr;
    FileReader fr = new FileReader(args[0]);
    BufferedReader br = new BufferedReader(fr);
    StringBuilder source = new StringBuilder();
    // readLine drops line terminators, so the lines are joined with no newlines between them.
    dtr = br.readLine();
    while (dtr != null) {
      source.append(dtr);
      dtr = br.readLine();
    }
    fr.close();
    String decoded = MsDecoder.decodeHTML(source.toString());
    System.out.print(decoded);
  }
}
