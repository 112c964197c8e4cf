package com.quavovel.kernel;

import com.quavovel.agent.AgentFactory;
import com.quavovel.agent.NativeBrowserAgent;
import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.common.include.Response;
import com.quavovel.common.modules.traceroute.TracerouteNode;
import com.quavovel.common.modules.traceroute.WinTraceroute;
import com.quavovel.common.state.AgentInfo;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.ProxyInfo;
import com.quavovel.common.state.UpdateUserInfoRequest;
import com.quavovel.common.state.UpdateUserInfoResponse;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.SubmitDebugRequest;
import com.quavovel.common.util.Utils;
import com.quavovel.http.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Various utilities which the kernel needs for operation.
 */
public class KernelUtils
{

  static Logger logger = Logger.getLogger(KernelUtils.class.getName());

  public static final String BIN = "bin";

  public static final String CACHE = "cache";

  public static final String KERNEL = "Kernel.jar";

  public static final String WEBSERVER = "http://peer-server.example";

  /**
   * Sends a shutdown message to any currently running instance of the peer
   */
  public static void sendShutdown()
  {
    Socket clientSocket = null;
    try
    {
      clientSocket = new Socket(InetAddress.getByName("127.0.0.1"), 6555);
      System.out.println("Connecting to Peer process");
      clientSocket.getOutputStream().write(1);
      System.out.println("Sending shutdown message to Peer process");
      clientSocket.getOutputStream().flush();
      System.out.println("Flushing shutdown message to Peer process");
    }
    catch (IOException ioe)
    {
      logger.error("Error sending shutdown message!");
    }
  }

  /**
   * Verify that a socket can be bound to which acts as a way of checking for a currently running instance of the peer
   */
  public static void verifySocket()
  {
    try
    {
      Globals.setSocket(new ServerSocket(6555, 1, InetAddress.getByName("127.0.0.1")));
      logger.warn("Creation of socket lock worked");
    }
    catch (Exception e)
    {
      // Attempt a message to the responder socket
      Socket clientSock = null;
      try
      {
        logger.fatal("Creation of socket lock failed, trying to communicate with running peer");
        clientSock = new Socket(InetAddress.getByName("127.0.0.1"), 6555);
        clientSock.getOutputStream().write(2);
        clientSock.getOutputStream().flush();
        clientSock.close();
        logger.info("Show GUI winodow of previous running PEER done. Now quit this one.");
      }
      catch (Exception e2)
      {
        logger.error("caught an exception", e2);
        if (Kernel.realizedGUI)
        {
          JOptionPane.showMessageDialog(null, "Attempt to communicate with currently running QuavovelPEER failed\nOnly one instance of QuavovelPEER may be run at a time.",
              "QuavovelPEER Error", JOptionPane.ERROR_MESSAGE, GUIUtils.getImage(KernelState.PEER_IMAGE_FILE));
        } else
        {
          System.out.println("Only one instance of the PEER may be run at a time.");
        }
      }
      System.exit(0);
    }
  }

  public static void verifyFilesDirs(String homedir, String file)
  {
    File homeDirectory = new File(homedir);
    if (!(homeDirectory.exists() && homeDirectory.isDirectory()))
    {
      logger.fatal("Kernel panic.  Home directory doesn't exist.");
      throw new BootException("Kernel panic.  Home directory doesn't exist.");
    }
    if (!(homeDirectory.canRead() && homeDirectory.canWrite()))
    {
      logger.fatal("Kernel panic.  Home directory permissions are wrong.");
      throw new BootException("Kernel panic.  Home directory permissions are wrong.");
    }
    Globals.setHomeDirectory(homeDirectory);

    File cacheDirectory = new File(homeDirectory, CACHE);
    if (!cacheDirectory.exists())
    {
      cacheDirectory.mkdir();
    }
    if (!cacheDirectory.isDirectory())
    {
      logger.fatal("Kernel panic.  Cache directory doesn't exist.");
      throw new BootException("Kernel panic.  Cache directory doesn't exist.");
    }
    if (!(cacheDirectory.canRead() && cacheDirectory.canWrite()))
    {
      logger.fatal("Kernel panic.  Cache directory permissions are wrong.");
      throw new BootException("Kernel panic.  Cache directory permissions are wrong.");
    }
    Globals.setCacheDirectory(cacheDirectory);

    File jreDirectory = new File(homeDirectory, "jre");
    File libDirectory = new File(jreDirectory, "lib");
    File extDirectory = new File(libDirectory, "ext");
    if (!extDirectory.isDirectory())
    {
      logger.fatal("Kernel panic.  Ext directory doesn't exist.");
      throw new BootException("Kernel panic.  Ext directory doesn't exist.");
    }
    if (!(extDirectory.canRead() && extDirectory.canWrite()))
    {
      logger.fatal("Kernel panic.  Ext directory permissions are wrong.");
      throw new BootException("Kernel panic.  Ext directory permissions are wrong.");
    }
    Globals.setExtDirectory(extDirectory);

    File binDirectory = new File(homeDirectory, BIN);
    if (!binDirectory.exists())
    {
      binDirectory.mkdir();
    }
    if (!binDirectory.isDirectory())
    {
      logger.fatal("Kernel panic.  Bin directory doesn't exist.");
      throw new BootException("Kernel panic.  Bin directory doesn't exist.");
    }
    if (!(binDirectory.canRead() && binDirectory.canWrite()))
    {
      logger.debug("Kernel panic.  Bin directory permissions are wrong.");
      throw new BootException("Kernel panic.  Bin directory permissions are wrong.");
    }
    Globals.setBinDirectory(binDirectory);
  }

  // cleanCache removes leftover loader temp files
  // from the cache directory.
  private static void cleanCache()
  {
    String[] cache = Globals.getCacheDirectory().list();
    for (int k = 0; k < cache.length; k++)
    {
      if (cache[k].endsWith("loader"))
      {
        logger.warn("Deleting old temp file " + cache[k]);
        new File(Globals.getCacheDirectory(), cache[k]).delete();
      }
    }
  }

  // cleanBin removes the old executable left over
  // from an update.
  private static void cleanBin()
  {
    File oldExec = null;
    if (Globals.getOS().equals("Windows"))
      oldExec = new File(Globals.getBinDirectory(), "gomezpeer.exeold");
    else
      oldExec = new File(Globals.getHomeDirectory(), "gomezPeerold");

    if (oldExec.exists())
    {
      if (!oldExec.delete())
        logger.error("Failed to delete old executable");
      else
        logger.error("Deleted old executable");
    }
  }

  /**
   * Recursive function which cleans up the home directory, should any versioning files be left behind. This function can recurse the entire contents.
   * 
   * @param root
   *          a File object representing the location to start the cleanup
   */
  public static void cleanVersioningDetritus(File root)
  {
    File[] files = root.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      if (files[i].isDirectory())
      {
        cleanVersioningDetritus(files[i]);
      } else
      {
        if (files[i].getName().endsWith("new"))
        {
          logger.debug("Version update file " + files[i] + " deleted");
          try
          {
            files[i].delete();
          }
          catch (Throwable t)
          {
            logger.error("Error deleting versioning detritus");
          }
        }
      }
    }
  }

  /**
   * Return whether this peer is already authenticated to the server.
   */
  public static boolean isAuthenticated()
  {
    return !Kernel.getInstance().getMachineInfo().get("sysid").equals("-1");
  }

  /**
   * Send user information to the appserver asking it to update it's DB with the information.
   * 
   * @return True if the appserver got the information and updated successfully
   */
  public static boolean sendUserInfoToServer()
  {
    try
    {
      Response res = null;

      // If we are currently authenticated, verify that we are authenticated to the appropriate ISP
      if (isAuthenticated())
        verifyISP();

      UpdateUserInfoRequest request = new UpdateUserInfoRequest(Kernel.getInstance().getKernelState().getUserInfo(), Kernel.getInstance().getKernelState().getMachineInfo());
      logger.debug("Send UpdateUserInfo to appserver:" + Utils.toString(request.toXML()));
      res = Kernel.getInstance().issueRequest(request);
      if (res == null)
      {
        return false;
      } else if (!(res instanceof UpdateUserInfoResponse))
      {
        Globals.setNeedToUpdateUser(true);
        logger.warn("Invalid response.  Pausing Kernel.");
        return false;
      }
      // If we got this far, reset the update flag
      Globals.setNeedToUpdateUser(false);
      UpdateUserInfoResponse in = (UpdateUserInfoResponse) res;

      // Get the user and machine elements of the kernel state
      KernelState ks = Kernel.getInstance().getKernelState();
      if (ks == null)
      {
        logger.debug("Null kernel state");
      }
      MachineInfo mi = ks.getMachineInfo();
      if (mi == null)
      {
        logger.debug("Null machine info");
      }
      UserInfo ui = ks.getUserInfo();
      if (ui == null)
      {
        logger.debug("Null user info");
      }

      // Get the user and machine elements of the update information
      mi.putAll(in.getMachineInfo());
      ui.putAll(in.getUserInfo());

      // Strip the password
      ui.remove("pwd");

      // Backfill country and postal code from the user info
      if (mi.get("country_alpha") == null && ui.get("country") != null)
        mi.put("country_alpha", ui.get("country"));
      if (mi.get("postal_code") == null && ui.get("zip") != null)
        mi.put("postal_code", ui.get("zip"));
      // This will overwrite the state file with the correct info
      Kernel.getInstance().saveState();
      return true;
    }
    catch (InterruptedException ie)
    {
      logger.warn("Interrupted while waiting for UpdateUserInfoResponse.  This should never happen.");
      return false;
    }
  }

  public static void setupThresholdValue()
  {
    try
    {
      String threshStr = Kernel.getInstance().getMachineInfo().get("usage_threshold");
      if (threshStr != null)
      {
        int pauseTime = Integer.parseInt(threshStr);
        // Verify that the pause time is valid
        pauseTime = (pauseTime > -1 && pauseTime < 6) ? pauseTime : 0;
        logger.warn("User usage threshold found.  Setting to " + pauseTime);
        Globals.setPauseTime(pauseTime);
      } else
      {
        logger.warn("No UsageThreshold found.  Setting to 0");
        Globals.setPauseTime(0);
        Kernel.getInstance().getMachineInfo().put("usage_threshold", Integer.toString(0));
      }
    }
    catch (NumberFormatException nfe)
    {
      logger.warn("Threshold formatted improperly -- defaulting to 0");
      Globals.setPauseTime(0);
      Kernel.getInstance().getMachineInfo().put("usage_threshold", Integer.toString(0));
    }
    catch (NullPointerException npe)
    {
      logger.warn("Null pointer grabbing threshold -- defaulting to 0");
      Globals.setPauseTime(0);
      Kernel.getInstance().getMachineInfo().put("usage_threshold", Integer.toString(0));
    }
  }

  public static void restartKernel()
  {
    logger.fatal("***************** Restarting Kernel *******************");
    System.exit(1);
  }

  public static void restartExecutable(String executableName)
  {
    logger.fatal("***************** Restarting the executable ******************");
    if (Globals.getOS().equals("Windows"))
    {
      File defaultJavaExec = new File(Globals.getHomeDirectory() + File.separator + "jre" + File.separator + "bin" + File.separator + "javaw.exe");
      String javaExecutable = defaultJavaExec.getAbsolutePath();
      logger.error("Found java installed at " + javaExecutable);
      String classpath = Globals.getCacheDirectory().getAbsolutePath();
      StringBuffer executable = new StringBuffer();
      executable.append("\"");
      executable.append(javaExecutable);
      executable.append("\"");
      executable.append(" -cp ");
      executable.append("\"");
      executable.append(classpath);
      executable.append("\"");

      if (Kernel.getInstance().isPrivatePeer())
      {
        executable.append(" RespawnSvc ");
      } else
      {
        executable.append(" Respawn ");
      }
      executable.append("\"");
      executable.append(executableName);
      executable.append("\"");
      logger.error("Starting respawn daemon: " + executable.toString());
      try
      {
        Runtime.getRuntime().exec(executable.toString());
      }
      catch (Exception e2)
      {
        logger.error("Error starting respawn daemon: " + e2.getMessage());

        StringWriter sw = new StringWriter();
        e2.printStackTrace(new PrintWriter(sw));

        JOptionPane.showMessageDialog(null, "PEER Updated....please restart\n" + sw.getBuffer().toString(), "PEER Message", JOptionPane.WARNING_MESSAGE, null);
      }
    }

    System.exit(0);
  }

  public static void verifyOS()
  {
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.indexOf("win") != -1)
    {
      Globals.setOS("Windows");
    } else if (osName.indexOf("linux") != -1)
    {
      Globals.setOS("Linux");
    } else
    {
      Globals.setOS("Solaris");
    }
  }

  public static void verifyISP()
      throws InterruptedException
  {
    // We do not need to run verifyISP when versioning is turned off
    if (Kernel.NO_VERSIONING)
      return;
    logger.info("Sending request for peer IP Address...");
    String ip = null;
    // If this is enabled, the resolver will be used
    boolean enableIPResolver = false;
    // Retries indicates how many times to try to get IP resolution
    // before failing
    int retries = 2;
    try
    {
      retries = Integer.parseInt(Parameters.getInstance().getParam("kernel.KernelUtils.IPResolverRetries", "2"));
    }
    catch (NumberFormatException nfe)
    {
      // Don't care
    }
    enableIPResolver = Parameters.getInstance().getParam("kernel.KernelUtils.IPResolverEnable", "true").equalsIgnoreCase("true");
    for (int i = 0;enableIPResolver && i < retries && ip == null; i++)
    {
      try
      {
        String sys_id = Kernel.getInstance().getMachineInfo().get("sysid");
        URL ipecho = new URL(WEBSERVER + "/cgi-bin/echo?mid=" + sys_id);
        InputStream in = null;
        ProxyInfo proxyInfo = Kernel.getInstance().getKernelState().getProxyInfo();
        if (proxyInfo != null && proxyInfo.isProxyEnabled())
        {
          HttpClient client = new HttpClient();
          in = client.openInputStream(ipecho);
        } else
        {
          in = ipecho.openConnection().getInputStream();
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        ip = br.readLine();
        if (ip != null && ip.equals("127.0.0.1"))
        {
          ip = null;
        }

        // As a sanity check, we will use the InetAddress class to check to see that we have something
        // that isn't going to cause the application to fail. If the IP address returned isn't something
        // parseable, just clear it.
        try
        {
          InetAddress.getByName(ip);
        }
        catch (UnknownHostException uhe)
        {
          ip = null;
        }
        catch (NullPointerException npe)
        {
          ip = null;
        }
      }
      catch (IOException ioe)
      {
        logger.error(ioe.toString());
        logger.warn("Pausing for 5 to 60 seconds before retrying server connection.");
        Thread.sleep((int) (5 + Math.random() * 55) * 1000);
      }
    }

    // As a sanity check, we will use the InetAddress class to check to see that we have something
    // that isn't going to cause the application to fail. If the IP address returned isn't something
    // parseable, just default it to 0.0.0.0.
    try
    {
      InetAddress.getByName(ip);
    }
    catch (UnknownHostException uhe)
    {
      ip = "0.0.0.0";
    }
    catch (NullPointerException npe)
    {
      ip = "0.0.0.0";
    }

    if (ip == null || ip.equalsIgnoreCase("0.0.0.0"))
    {
      WinTraceroute tracert = null;
      try
      {
        InetAddress addr = InetAddress.getByName("www.google.com");
        tracert = new WinTraceroute(addr);
        List<TracerouteNode> results = tracert.trace();
        for (TracerouteNode node : results)
        {
          boolean isPrivate = NetUtils.isKnownPrivate(node.ipaddr);
          if (!isPrivate)
          {
            ip = node.ipaddr;
            break;
          }
        }
      }
      catch (UnknownHostException e)
      {
        ip = "0.0.0.0";
      }
    }

    // As a sanity check, we will use the InetAddress class to check to see that we have something
    // that isn't going to cause the application to fail. If the IP address returned isn't something
    // parseable, just default it to 0.0.0.0.
    if (ip == null)
    {
      ip = "0.0.0.0";
    }
    try
    {
      InetAddress.getByName(ip);
    }
    catch (UnknownHostException uhe)
    {
      ip = "0.0.0.0";
    }
    catch (NullPointerException npe)
    {
      ip = "0.0.0.0";
    }

    if (!ip.equals(Kernel.getInstance().getMachineInfo().get("isp_ip")) && !ip.equals("0.0.0.0"))
    {
      // Verify that we need to authenticate and tell the kernel
      // so that the user info can be updated
      Globals.setNeedToUpdateUser(true);
      // Update the current state
      Kernel.getInstance().getMachineInfo().put("isp_ip", ip);
    }
    logger.warn("Found netblk :" + ip);
  }

  /**
   * This method is used to clean up and configure the system on boot and re-initialization.
   * 
   * @param homedir
   *          A String indicating the home directory of the installation
   * @param file
   *          A String indicating the file containing the xml for machine state
   */
  public static void setupSystem(String homedir, String file)
  {
    verifySocket();
    verifyFilesDirs(homedir, file);
    verifyOS();
    cleanCache();
    cleanBin();
    Kernel.getInstance().setStateFile(new StateFile(homedir, file));
    Globals.setWebServer(KernelUtils.WEBSERVER);
  }

  /**
   * Set the system preference for the given agent type
   * 
   * @param agentType
   *          the agent type
   * @param enabled
   *          true to prefer the agent, false otherwise
   */
  public static void setNBAOption(String agentType, boolean enabled)
  {
    Kernel.getInstance().getMachineInfo().getAgentInfo().setSystemPrefer(agentType, enabled);
    Kernel.getInstance().saveState();
  }

  /*
   * Check if the native browser agent can work on this OS environment
   */
  public static boolean isNBARuntimeEnabled(int agentType)
  {
    // check the native runtime
    NativeBrowserAgent agent = (NativeBrowserAgent) AgentFactory.getAgent(agentType);
    return agent.isAvailable();
  }

  /*
   * Return if the user prefer the agent type
   */
  public static boolean isUserPrefer(String agent)
  {
    AgentInfo agentInfo = Kernel.getInstance().getMachineInfo().getAgentInfo();
    if (AgentEnum.FF.type.equals(agent) && !Kernel.getInstance().isPrivatePeer())
    {
      return true;
    }
    return agentInfo.getUserPrefer(agent);
  }

  /*
   * Return if the system prefer the agent type
   */
  public static boolean isSystemPrefer(String agent)
  {
    AgentInfo agentInfo = Kernel.getInstance().getMachineInfo().getAgentInfo();
    return agentInfo.getSystemPrefer(agent);
  }

  public static void restartKernelByJVMError(Error error)
  {
    logger.fatal("PEER met serious system problems which cannot be recovered by PEER itself, probably PEER needs to force a restart!");
    try
    {
      Kernel.getInstance().issueRequest(
          new SubmitDebugRequest(Kernel.getInstance().getMachineInfo(), Kernel.getInstance().getLogBuffer().getDebugBuffer(), error));
    }
    catch (Throwable t)
    {
      logger.error(t.getMessage(), t);
    }

    KernelUtils.restartKernel();
  }
}
