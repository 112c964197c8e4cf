/*
 * Reports memory, disk, CPU and OS details, mostly through native methods backed by a library
 * loaded when the class is initialised, with the rest read from system properties and environment
 * variables. The library must load before any method here can run. main polls and prints every
 * value in an endless loop.
 */
package com.quavovel.common.util.systemInfo;

import java.util.Map;

/**
 * Provides system environment information on Windows platform.
 */
public final class SystemInfo
{

   static
   {
      // If the library is absent, the search path is printed and the error rethrown, so class
      // initialisation fails and later uses of the class raise NoClassDefFoundError.
      try
      {
         System.loadLibrary("SystemInfo");
      }
      catch(UnsatisfiedLinkError ex)
      {
         System.out
               .println("Native lib 'SystemInfo.dll' cannot been found in 'java.library.path': "
                     + System.getProperty("java.library.path"));
         throw ex;
      }
   }

   /**
    * Total physical memory in kB.
    */
   public native static long totalPhysicalMemory();

   /**
    * Free physical memory in kB.
    */
   public native static long availPhysicalMemory();

   /**
    * CPU utilization in % (0..1).
    */
   public native static float cpuUtilization();

   /**
    * Disk space available for the current user file area in kB.
    */
   public native static long availDiskSpace(String path);

   /**
    * Return CPU info from the environment variable PROCESSOR_IDENTIFIER on
    * Windows, "N/A" elsewhere.
    */
   public static String cpuType()
   {
      String operatingSystem = System.getProperty("os.name");
      // Only the os.name prefix is tested; on Windows the result is null if the variable is not
      // set.
      if(operatingSystem.startsWith("Windows"))
      {
         Map<String, String> envMap = System.getenv();
         return envMap.get("PROCESSOR_IDENTIFIER");
      }
      else
         return "N/A";
   }

   public native static String osName();
   
   /**
    * Short form of OS name (max 20 chars).
    */
   public static String shortOsName() {
       String osName = osName();
       // A name over 20 characters is cut to 20 and then trimmed, so one whose 20th character is a
       // space comes back as 19 characters; shorter names are returned unchanged.
       return (osName.length() > 20)? osName.substring(0,20).trim(): osName;
   }

   public static String osVerion()
   {
      return System.getProperty("os.version");
   }

   public static String osServicePatch()
   {
      return System.getProperty("sun.os.patch.level");
   }

   public static void main(String[] args) throws Exception
   {
      // The loop has no exit and runs until the process is stopped.
      while(1 < 2)
      {
         long totalPhyMemory = totalPhysicalMemory();
         long availMemory = availPhysicalMemory();
         long availDiskSpace = availDiskSpace(".");
         float cpuUtilization = cpuUtilization();
         String cpuType = cpuType();
         String osName = osName();
         String osServicePatch = osServicePatch();
         String osVer = osVerion();
         System.out.println("\nTotal Physical Memory =>" + totalPhyMemory
               + " KB");
         System.out.println("availMemory Physical Memory =>" + availMemory
               + " KB");
         System.out.println("availDiskSpace =>" + availDiskSpace + " KB");
         // The fraction is scaled and truncated, so 0.457 prints as 45%.
         System.out.println("cpuUtilization =>"
               + (int) (cpuUtilization * 100) + "%");
         System.out.println("cpuType =>" + cpuType);
         System.out.println("osName =>" + osName);
         System.out.println("osServicePatch =>" + osServicePatch);
         System.out.println("osVerion =>" + osVer);
      }
   }

}
