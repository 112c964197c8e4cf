/*
 * Normalizes HTML by running it through a native preparse library, or through a remote Windows
 * utility server when one is configured or the local path is unavailable. preParse chooses the
 * route. The native route first scrubs the input, then runs the native call on a single pool
 * thread with a two-second limit, and falls back to the scrubbed HTML on any failure. Static
 * counters record native attempts and failures. doPreparseExe is an alternative that uses an
 * external executable and a temporary file, and main benchmarks the native call directly.
 */
package com.quavovel.http.manager;

import com.quavovel.common.GomezProperties;
import com.quavovel.common.util.NamedThreadFactory;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.WindowsUtilServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class IEPreparser {

  protected static final Logger logger = Logger.getLogger(IEPreparser.class);

  /**
   * Incremented on the pool thread each time a native parse is attempted.
   */
  private static long totalInvocations = 0;
  
  /**
   * Incremented whenever the native path throws or times out, including timeouts that are still
   * counted in totalInvocations.
   */
  private static long failedInvocations = 0;
  
  /**
   * A single worker thread runs every native call one at a time, so the native library is never
   * entered concurrently from this path.
   */
  private static ExecutorService pool = Executors.newFixedThreadPool(1, new NamedThreadFactory("IE"));

  private static File TMP_DIR;
  /**
   * Stays false when the library cannot be loaded; preParse still chooses the native route if the
   * OS name contains "windows".
   */
  private static boolean loaded = false;

  static {
    try {
      System.loadLibrary("iepreparse");
      loaded = true;
    } catch (UnsatisfiedLinkError ule) {
      logger.info("Could not load the iepreparse library due to UnsatisfiedLinkError, assume non-Windows.");
    } catch (Exception e) {
      logger.error("Could not load the iepreparse library", e);
    }
    // Holds doPreparseExe's temporary files and is relative to the working directory; a mkdir
    // failure is ignored.
    TMP_DIR = new File("tmp");
    if (!TMP_DIR.exists()) {
      TMP_DIR.mkdir();
    }
  }

    /**
     * @return the totalInvocations
     */
    public static long getTotalInvocations() {
        return totalInvocations;
    }

    /**
     * @return the failedInvocations
     */
    public static long getFailedInvocations() {
        return failedInvocations;
    }

  // Native interfaces
  native private synchronized static String preParseNative(String html);

  native private static void initOnceNative();

  native private static String cleanup();

  /**
   * Removes whole noscript blocks, including content across lines in any case, plus NUL
   * characters. For example, "a<NOSCRIPT>x\ny</noscript>b" becomes "ab". The pattern is compiled
   * on every call.
   */
  public static String scrub(String html) {
    Pattern p = Pattern.compile(
        "(<noscript>(.*?)</noscript>)|(\\x00)", Pattern.CASE_INSENSITIVE 
        | Pattern.MULTILINE 
        | Pattern.DOTALL);
    Matcher m = p.matcher(html);
    return m.replaceAll("");
  }

  // Main interface to IE preparse
  public static String preParse(final String html) {
    logger.debug("Entering IE Preparse");

    String parsed = null;

    // Uses the native route only when no utility-server property is set and either the library
    // loaded or the OS name indicates Windows; otherwise the HTML is sent to the remote server.
    if (!GomezProperties.exists("gomez.winutils.server") && 
        (loaded || System.getProperty("os.name").toLowerCase().indexOf("windows") != -1)) {
      parsed = doNativePreparse(html);
      // An empty native result returns the raw input, not the scrubbed copy, and skips the exit
      // logging.
      if (parsed == null || parsed.length() == 0)
        return html;
    } else
      parsed = preParseProxy(html);

    logger.debug("Exiting IE Preparse");
    if (logger.isTraceEnabled()) {
      logger.trace("After IEPreparse: \n" + parsed);
    }
    return parsed;
  }

  private static String doNativePreparse(final String html) {
    final String preHtml = scrub(html);
    Future<String> result = null;
    try {
        result = pool.submit(new Callable<String>() {
            boolean initOnce = false;
            public String call() throws Exception {    
                if (!initOnce) {
                    initOnceNative();
                    initOnce = true;
                }
                totalInvocations++;
              return preParseNative(preHtml);
            }});
        // Blocks for at most two seconds. A timeout, interruption or native exception all fall
        // into the catch below.
        return result.get(2, TimeUnit.SECONDS);
        }
        catch (Throwable t) {
          logger.error("Failed during native IE-Preparse", t);
          failedInvocations++;
          // Interrupts the worker if it is still running, so the next submission is not queued
          // behind a stuck parse.
          if (result != null)
            result.cancel(true);
          cleanup();
          // Returns the scrubbed input, so noscript blocks and NUL characters are still removed
          // even when parsing fails.
          return preHtml;
        }
  }

  @SuppressWarnings("unused")
  protected static String doPreparseExe(final String html) {
    String parsed = null;

    File tmpFile = null;
    Process proc = null;

    try {
      tmpFile = File.createTempFile("mshtml", ".html", TMP_DIR);
      Utils.writeFile(tmpFile, html);

      final Runtime r = Runtime.getRuntime();
      final String[] cmd = {"." + File.separator + "getclean.exe", tmpFile.getAbsolutePath()};
      logger.debug("Running command: " + String.join(" ", cmd));
      proc = r.exec(cmd);
      final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      final StringBuffer buf = new StringBuffer();
      String line = null;
      boolean firstLine = true;
      // Joins output lines with CRLF, but only before non-empty lines after the first. For
      // example, lines "a", "", "b" give "a\r\nb".
      while ((line = reader.readLine()) != null) {
        if (!firstLine) {
          if (line.length() > 0)
            buf.append("\r\n");
        }
        firstLine = false;
        buf.append(line);
      }
      reader.close();
      proc.waitFor();
      parsed = buf.toString();

      if (parsed == null || parsed.equals("")) {
        logger.fatal("Failed to preparse HTML, reverting to raw");
        // The finally block still deletes the temporary file and destroys the process.
        return null;
      }

      tmpFile.delete();
      tmpFile = null;

    } catch (final Exception e) {
      // parsed is assigned only after the output has been fully read, so an earlier failure
      // returns null.
      logger.fatal("IE preparse failed", e);
    } finally {
      if (tmpFile != null) {
        tmpFile.delete();
      }
      tmpFile = null;
      if (proc != null) {
        proc.destroy();
      }
      proc = null;
    }
    return parsed;
  }

  private static String preParseProxy(final String html) {
    return WindowsUtilServer.execRemoteCommand("preparse", html);
  }

  /**
   * The main method is used for testing purposes and not for normal operation
   * 
   * @param args
   */
  public static void main(final String[] args) {

    final String scriptAndBadHtml = "<HTML>" + "<HEAD>"
        + "<script language=\"JavaScript\"><!--\r\n" + "function dowrite(){\tdocument.write(\"foo\");}\r\n"
        + "//--></script>" + "</head><BODY onload=\"dowrite();\">" + "<a/>moo</a>" + "</HTML><BODY>";

    final String fixedHtml = "<HTML><HEAD>\r\n" + "<SCRIPT language=JavaScript><!--\r\n"
        + "function dowrite(){\tdocument.write(\"foo\");}\r\n" + "//--></SCRIPT>\r\n" + "</HEAD>\r\n"
        + "<BODY onload=dowrite();><A>moo</A></BODY></HTML>";

    // Call the init for once per process
    initOnceNative();

    // The first iteration is excluded from timing as a warm-up, which is why the average divides
    // by iter - 1.
    final int iter = 10000;
    long st = 0;
    long en = 0;
    long total = 0;
    for (int x = 0; x < iter; x++) {
      if (x > 0)
        st = System.currentTimeMillis();

      String cleanHtml = IEPreparser.preParseNative(scriptAndBadHtml);

      en = System.currentTimeMillis();
      if (x > 0)
        total += (en - st);
      if (fixedHtml.compareTo(cleanHtml) != 0) {
        System.err.println("failed - preparse");
        System.err.println("cleaned -->>" + cleanHtml + "<<");
        System.err.println("expected -->>" + fixedHtml + "<<");
      }

      if (x % 100 == 0)
        System.out.println("\n" + x + " iterations completed.");
      else
        System.out.print(".");
    }
    System.out.println(" Millis/iter: " + total / (iter - 1));
    System.out.println("done");
    System.exit(0);
  }
}
