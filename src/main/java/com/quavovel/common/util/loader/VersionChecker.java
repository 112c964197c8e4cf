package com.quavovel.common.util.loader;

import com.quavovel.common.Globals;
import com.quavovel.common.util.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;

public class VersionChecker
{
   static Logger logger = Logger.getLogger(VersionChecker.class.getName());
   protected int remoteVersion = -1; // Version of the JAR on the remote
   // location
   protected int localVersion = -1; // Version of the JAR already on the user's

   // machine

   private JarFile localJar;
   private String remoteVersionFile = null;
   private final static String localLocation = Globals.getCacheDirectory().getAbsolutePath() + File.separator;
   /**
    * localLocation already ends with a separator, and file names are appended with none, so the
    * download lands in the cache directory as "tmp" plus the file name, e.g. tmploader.jar.
    */
   private final static String tmpFilePath = localLocation + File.separator + "tmp";
   private LoaderInfo loaderinfo;

   public VersionChecker(LoaderInfo loaderinfo)
   {
      this.loaderinfo = loaderinfo;
      // The remote location is joined with no separator, so it must end with one, e.g.
      // ".../loaders/" gives ".../loaders/version2".
      this.remoteVersionFile = loaderinfo.getRemoteLocation() + "version2";
   }

   /**
    * <b>Description: </b> Gets the version of the local JAR file if it exists.
    * 
    * @return int representing the version number of the local JAR file
    */
   public int getLocalVersion()
   {
      String versionID = "";
      try
      {
         // Create a JarFile for the loader, and get the manifest file
         localJar = new JarFile(new File(localLocation, loaderinfo.getFileName()));
         Manifest man = localJar.getManifest();
         // A JAR without a manifest is read as having no version, leaving localVersion unchanged.
         Attributes att = (man == null) ? new Attributes() : man.getMainAttributes();

         // Get the version ID from the loader's manifest
         versionID = att.getValue("version");

         // Make sure it is an int that was found, and then close the file
         try
         {
            if(versionID != null)
            {
               // A missing or non-numeric version attribute keeps the previous value, -1 on first
               // use.
               localVersion = Integer.parseInt(versionID.trim());
            }
         }
         catch(NumberFormatException nfe)
         {
         }
         localJar.close();
      }
      catch(ZipException ze)
      {
         logger.fatal("Local version of " + loaderinfo.getFileName() + " is nonexistent or flawed.");
      }
      catch(IOException ioe)
      {
         logger.fatal("IOException: " + ioe.getMessage());
      }
      return localVersion;
   }

   /**
    * <b>Description: </b> Downloads the remote version file and reads the
    * version of the remote JAR file from its first line.
    * 
    * @return int representing the version number of the remote JAR file
    */
   public int getRemoteVersion() throws InterruptedException
   {
      File download = NetUtils.downloadURL(remoteVersionFile, tmpFilePath + loaderinfo.getFileName());
      BufferedReader read = null;
      try
      {
         read = new BufferedReader(new InputStreamReader(new FileInputStream(download)));
         // Only the first line counts; an empty file makes readLine return null, which parseInt
         // rejects with NumberFormatException.
         remoteVersion = Integer.parseInt(read.readLine());
      }
      catch(FileNotFoundException fnfe)
      {
         logger.fatal("Failed to download file.");
      }
      catch(IOException ioe)
      {
         logger.fatal("Failed to read version from file");
      }
      catch(NumberFormatException npe)
      {
         logger.fatal("Failed to get a valid number from web");
      }
      finally
      {
         // The file must be closed before it can be deleted
         if(read != null)
         {
            try
            {
               read.close();
            }
            catch(IOException ioe)
            {
            }
         }
      }
      download.delete();
      return remoteVersion;
   }

   /**
    * Description: Compares the versions and returns true if the local version
    * is at least as new as the remote version
    */
   public boolean isNewestVersion() throws InterruptedException
   {
      logger.warn("*******Looking for a new version of " + loaderinfo.getFileName() + "********");
      // Both calls store their results in fields, which the comparison below reads.
      getLocalVersion(); // Always do this first!
      logger.info("Current version is " + localVersion);
      logger.info("Checking for updates of " + loaderinfo.getFileName() + "  . . .");
      getRemoteVersion();
      logger.info("Remote version is " + remoteVersion);
      // Both versions start at -1, so a failed remote read counts the local JAR as newest, and a
      // missing local JAR updates whenever the remote number is 0 or more.
      boolean isnew = (localVersion >= remoteVersion);
      if(isnew)
      {
         logger.warn("We have the most updated version of " + loaderinfo.getFileName());
      }
      else
      {

         logger.warn("A newer version of " + loaderinfo.getFileName() + " was detected.");
      }
      return isnew;
   }
}
