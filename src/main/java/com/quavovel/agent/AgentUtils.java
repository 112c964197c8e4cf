package com.quavovel.agent;

import com.quavovel.common.Globals;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.XMLUtils;
import com.quavovel.http.data.PutStatisticsRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The utility for agent.
 * 
 * 
 */
public final class AgentUtils {

  private static final Logger logger = Logger.getLogger(AgentUtils.class);
  public final static String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * Execute system command.
   * 
   * @param cmds the command and its arguments
   * @return true if the command exited with code 0
   */
  public static boolean executeCommand(List<String> cmds) {
    logger.debug("Execute Command:" + cmds);

    ProcessBuilder p = new ProcessBuilder(cmds);
    p.redirectErrorStream(true);
    try {
      Process ps = p.start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
      String line = null;
      StringBuffer out = new StringBuffer();
      while ((line = reader.readLine()) != null) {
        logger.trace("[output] " + line);
        out.append(line).append(LINE_SEPARATOR);
      }
      logger.debug("Excute command result:" + out);
      ps.destroy();
      return ps.waitFor() == 0;
    } catch (IOException | InterruptedException e) {
      logger.error(e.getMessage(), e);
    }
    return false;
  }

  public static void killProcess(String processName) {
    List<String> cmds = new ArrayList<String>();

    cmds.add("TASKKILL");
    cmds.add("-F");
    cmds.add("-IM");
    cmds.add(processName);
    executeCommand(cmds);
  }

  /**
   * Get socket on local host with specified port.
   * 
   * @param port
   * @param retryCount
   * @return
   * @throws InterruptedException
   */
  public static Socket getSocket(int port, int retryCount) throws InterruptedException {
    return getSocket("localhost", port, retryCount);
  }

  public static Socket getSocket(String host, int port, int retryCount) throws InterruptedException {
    Socket s = null;
    InetAddress hostAddr = null;
    for (int i = 0; i < retryCount; ++i) {
      // If the kernel is shut down, then we need to exit immediately.
      if (Globals.isKernelShutdown()) {
        throw new InterruptedException(
            "PEER has detected that kernel is shutdown and doesn't need to do anything!");
      }
      try {
        hostAddr = InetAddress.getByName(host);
        s = new Socket(hostAddr, port);
        logger.debug("socket connected successfully! " + s);
        return s;
      } catch (UnknownHostException ex) {
        logger.warn("Unknown host exception for '" + host + "', the reason is " + ex);
        Thread.sleep(3000);
      } catch (IOException e) {
        logger.warn("Cannot connect to socket port for " + host + ":" + port + ", reason is '" + e
            + "'");
        Thread.sleep(2000);
      }
    }
    return s;
  }

  /**
   * Get an available TCP/IP port on this machine
   * 
   * @param startPort the start port number
   * @return available port
   * @throws IOException exception occurs if cannot get a open socket port
   */
  public static int getAvailPort(int startPort) throws InterruptedException, IOException {

    Socket socket = null;
    int port = startPort;
    for (int i = 0; i < 50; ++i) {
      // If the kernel is shut down, then we need to exit immediately.
      if (Globals.isKernelShutdown()) {
        throw new InterruptedException(
            "PEER has detected that kernel is shutdown and doesn't need to do anything!");
      }
      try {
        // try to connect available port to see if this port is available or not.
        socket = new Socket("localhost", port);
        logger.warn("Port '" + port + "' has been used by system, try another one...");
        port++;
      } catch (Exception e) {
        // if any exception(e.g., connection refused), means that this port is available
        return port;
      } finally {
        // release this socket connection
        try {
          socket.close();
        } catch (Exception e) {
          // do nothing here
        }
      }
    }

    throw new IOException(
        "PEER cannot get a open socket port for this machine, please release a available port for PEER, e.g., port:"
            + startPort);
  }

  /**
   * Get the statistics result from agent.
   * 
   * @return
   */
  public static PutStatisticsRequest getStatisticsResult(Socket txnSocket, String scriptContent) {
    PutStatisticsRequest result = null;
    try {
      logger.debug("Send script content to agent... ");

      OutputStream output = txnSocket.getOutputStream();
      output.write(scriptContent.getBytes("UTF-8"));
      output.flush();

      logger.debug("Waiting for transaction result from agent... ");
      BufferedReader rd =
          new BufferedReader(new InputStreamReader(txnSocket.getInputStream()));
      StringBuffer sb = new StringBuffer();
      String str;
      while ((str = rd.readLine()) != null) {
        logger.trace("Transaction result from agent is :" + str);
        sb.append(str);
      }
      rd.close();

      logger.debug(">>>>>>>>>Transaction Result Data from agent is \n" + sb);
      if (!sb.toString().isEmpty()) {
        result = new PutStatisticsRequest();
        Element el = XMLUtils.buildXMLDocument(sb.toString()).getRootElement();
        result.populate(el);
      } else {
        logger.error(">>>>get empty transaction result from agent");
      }
    } catch (XMLParseException e) {
      logger.error("Populate transaction result XML error.", e);
      result = null;
    } catch (Exception e) {
      // if exception, then the result is null
      logger.error("Error occurred in the waiting for transaction result from agent.", e);
      result = null;
    }

    return result;
  }

  public static void deleteDirectory(File dir) {
    if (dir == null || !dir.exists()) {
      return;
    }
    if (dir.isDirectory()) {
      for (File file : dir.listFiles()) {
        deleteDirectory(file);
      }
      if (!dir.delete()) {
        logger.info("Cannot delete directory:" + dir);
      }
    } else {
      if (!dir.delete()) {
        logger.info("Cannot delete file:" + dir);
      }
    }
  }

  public static void copyDirectory(File srcPath, File dstPath) {
    if (srcPath == null || !srcPath.exists() || dstPath == null) {
      return;
    }
    if (srcPath.isDirectory()) {
      if (!dstPath.exists()) {
        dstPath.mkdirs();
      }
      for (String file : srcPath.list()) {
        copyDirectory(new File(srcPath, file), new File(dstPath, file));
      }
    } else {
      // if file, then copy it
      // Use bytes stream to support all file types
      try {
        InputStream in = new FileInputStream(srcPath);
        OutputStream out = new FileOutputStream(dstPath);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        in.close();
        out.close();
      } catch (Exception e) {
        logger.error("Copy file error:" + srcPath, e);
      }
    }
  }
}
