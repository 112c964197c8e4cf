package com.quavovel.project.peerreview;

import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.common.modules.nativeBinary.QuavovelRuntime;
import com.quavovel.common.modules.nativeBinary.WindowsQuavovelProcess;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.regexp.RE;

/**
 * Finds the name servers for a local machine.
 */
public class NameServerConfig {
   static Logger logger = Logger.getLogger(NameServerConfig.class.getName());
   protected static String nameServers = "";
   protected static long nextUpdate = System.currentTimeMillis();

   public final static String ENABLE_NSCONFIG_PARM = "ppNSEnable";
   public final static String DEFAULT_ENABLE_NSCONFIG = "N";
   public final static String UPDATE_FREQUENCY_PARM = "ppNSUpdateFrequency";
   public final static String DEFAULT_UPDATE_FREQUENCY = "1800000";  // 30 minutes

   /**
    * Runs the DNS server lookup in another thread so the caller can give up
    * on it after a timeout.
    */
   public static class RunnerThread extends Thread {
      private String result = "";

      public String getResult() { return result; }

      public void run()
      {
         if (Globals.getOS().equalsIgnoreCase("Windows"))
            result = getNameServerConfigWindows();
         else
            result = getNameServerConfigUnix();
      }

   } // class RunnerThread

   protected static String getNameServerConfig()
   {
      String result = "";
      RunnerThread rt = new RunnerThread();
      try {
         rt.start();
         rt.join(60000L); // only wait for a minute at most
      } catch (Exception e) {
         // don't really care
      } finally {
         rt.interrupt();
      }
      result = rt.getResult();
      return result;
   }

   /**
    * Gets the DNS servers for a local machine
    * Also has a built in cache that returns a cached result
    * if we have one and it has not expired.
    */
   //each nameserver is listed by an ip address
   //nameservers are separated by a comma
   public static String getNameServers()
   {

      if( Parameters.getInstance().getParam(NameServerConfig.ENABLE_NSCONFIG_PARM,
                                            NameServerConfig.DEFAULT_ENABLE_NSCONFIG).equalsIgnoreCase("N")) {
         return "";
      }

      
      if (nameServers.length() == 0 || System.currentTimeMillis() >= nextUpdate) {
         String tmpNameServers = getNameServerConfig();

         if (tmpNameServers.length() > 0)
           nameServers = tmpNameServers;

         int frequency = Integer.parseInt( Parameters.getInstance().getParam(NameServerConfig.UPDATE_FREQUENCY_PARM,
                                                                             NameServerConfig.DEFAULT_UPDATE_FREQUENCY));
         nextUpdate = System.currentTimeMillis() + frequency;
      }

      return nameServers;

   }

   /**
    * Returns the first three name servers, delimited by a comma
    */
   protected static String getNameServerConfigWindows()
   {
      StringBuffer sb = new StringBuffer();
      WindowsQuavovelProcess pr = null;

      try {
         //this regex finds the first
         RE firstdns = new RE("DNS Servers (\\. )*: (\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");

         //this regex looks for the nth time
         RE subdns = new RE("^\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");

         int count = 0;
         pr = (WindowsQuavovelProcess) QuavovelRuntime.exec("ipconfig", "/all");
         pr.waitFor(5000);
         BufferedReader br = new BufferedReader(new InputStreamReader(pr.getStandardOutput()));
         String line = null;
         boolean foundFirstDNS = false;
         while((line = br.readLine()) != null) {
            logger.debug(line);
            // blank line
            if ((line.equalsIgnoreCase(""))) {
               // do nothing
            }
            // found first dns
            else if (foundFirstDNS) {
               if (subdns.match(line)) {
                  String ip = subdns.getParen(1);
                  sb.append(","+ip);
                  logger.debug("Found: " + ip);
                  count ++;
               } else
                  break;
            }
            //still looking for first dns
            else {
               //if this is the first dns server, then cache it
               if (firstdns.match(line)) {
                  String ip = firstdns.getParen(2);
                  sb.append(ip);
                  logger.debug("Found: " + ip);
                  foundFirstDNS = true;
                  count ++;
               }
            }
            if (count == 3)
               break;
            pr.signalContinueReading();
         }
      } catch (Exception e) {
         logger.error(e.toString());
         e.printStackTrace();
      } finally {
         if (pr != null)
            pr.destroy();
      }
      logger.debug("Returning DNS Servers: " + sb.toString());
      return sb.toString();
   }

   /**
    * Return the first three nameservers found in resolv.conf
    */
   protected static String getNameServerConfigUnix()
   {
      StringBuffer sb = new StringBuffer();
      try {
         RE re = new RE("^[^#]*[Nn][Aa][Mm][Ee][Ss][Ee][Rr][Vv][Ee][Rr]\\s*(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})");
         int count = 0;
         BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/resolv.conf")));
         String line = null;
         while((line = br.readLine()) != null) {
            if (re.match(line)) {
               logger.debug(line);
               if (sb.length() > 0)
                  sb.append(",");
               sb.append(re.getParen(1));
               count ++;
               if (count == 3)
                  break;
            }
         }
      } catch (Exception e) {
         logger.error(e.toString());
         e.printStackTrace();
      }
      logger.debug("Returning DNS Servers: " + sb.toString());
      return sb.toString();
   }

   /**
    * Just for debugging
    */
   public static void main(String argv[])
   {
      // Find out where the log4j configuration file is
      String loggerprops = System.getProperty("log4j.configuration");
      if (loggerprops != null) {
         DOMConfigurator.configure(loggerprops);
      }
      String osName = System.getProperty("os.name").toLowerCase();
      if (osName.indexOf("win") != -1)
         Globals.setOS("Windows");
      else if (osName.indexOf("linux") != -1)
         Globals.setOS("Linux");
      else
         Globals.setOS("Solaris");
     
      long sleep = 1000;  // default sleep in milliseconds
      if (argv.length > 0)
         sleep = Long.parseLong(argv[0]);  // sleep time in milliseconds

      Parameters.getInstance().setParam(NameServerConfig.ENABLE_NSCONFIG_PARM, "Y");
      Parameters.getInstance().setParam(NameServerConfig.UPDATE_FREQUENCY_PARM, "0");
      
      while(true) {
         System.out.println(getNameServers());
         System.out.println("Total memory: " + Runtime.getRuntime().totalMemory() + 
                            " Free memory: " + Runtime.getRuntime().freeMemory());
         System.gc();
         try {
            Thread.sleep(sleep);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }


}
