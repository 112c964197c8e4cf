package com.quavovel.kernel.version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Utils class used by Parity.
 */
public class ParityUtils
{
  private static Logger logger =
    Logger.getLogger(
      ParityUtils.class.getName());

  /**
   * Executes cmds.
   * @param cmds String
   * @param workDir File work directory of this given cmds.
   * @return int The value returned by calling the <code>waitFor</code> method
   */
  public static int executeCmd(String[] cmds, File workDir) throws Exception
  {
    logger.debug("executeCmd() method, command is " + Arrays.asList(cmds) +
      ", workDir is {" + workDir + "}");
    int result = -1;
    BufferedReader out = null;
    try
    {
      final Process process = Runtime.getRuntime().exec(cmds, null, workDir);
      // fork a new thread to collect errors happened in this executed cmd
      new Thread(new Runnable()
      {
        public void run()
        {
          StringBuffer errBuffer = new StringBuffer();
          BufferedReader error = null;
          try
          {
            error = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = error.readLine()) != null)
            {
              errBuffer.append(line);
            }

            if (errBuffer.toString().trim().length() > 0)
            {
              logger.error("Got errors piped from error stream of running process:\n" +
                errBuffer.toString());
            }
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          finally
          {
            try
            {
              if (error != null)
              {
                error.close();
              }
            }
            catch (IOException ignore)
            {
            }
          }
        }
      }).start();

      StringBuffer outBuffer = new StringBuffer();
      out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = out.readLine()) != null)
      {
        outBuffer.append(line).append('\n');
      }
      result = process.waitFor();
      logger.debug("Got Output from running process:\n" + outBuffer.toString());
    }
    finally
    {
      try
      {
        if (out != null)
        {
          out.close();
        }
      }
      catch (IOException ignore)
      {
      }
    }
    return result;
  }

  /**
   * Delete files in parentDir who`s files ends with fileSuffix.
   * @param parentDir
   * @param fileSuffix
   */
  public static void deleteFilesByCond(File parentDir, final String fileSuffix)
  {
    if (parentDir != null && parentDir.exists())
    {
      File[] files = getFilesByFileSuffix(parentDir, fileSuffix);
      if (files != null)
      {
        for (File file : files)
        {
          file.delete();
        }
      }
    }
  }

  /**
   * Delete all files in dir and then dir itself.
   * @param dir
   */
  public static void deleteDir(File dir)
  {
    if (dir != null && dir.exists())
    {
      File[] files = dir.listFiles();
      if (files != null)
      {
        for (File file : files)
        {
          file.delete();
        }
      }
      dir.delete();
    }
  }

  /**
   * Gets files in parentDir whose file suffix is ends with fileSuffix.
   * @param parentDir
   * @param fileSuffix
   * @return
   */
  public static File[] getFilesByFileSuffix(File parentDir, final String fileSuffix)
  {
    File[] result = null;
    if (parentDir != null && parentDir.exists())
    {
      result = parentDir.listFiles(new FilenameFilter()
      {
        @Override
        public boolean accept(File dir, String name)
        {
          return name.endsWith(fileSuffix);
        }
      });
    }
    return result;
  }

  /**
   * Copies targetFileSize bytes of sourceFile, starting at beginPos, into
   * targetFile.
   * @return true if no error occurred
   */
  public static boolean writeFile(File sourceFile,
      File targetFile,
      long targetFileSize,
      long beginPos)
  {
    RandomAccessFile raf = null;
    FileOutputStream fos = null;
    byte[] bt = new byte[1024];
    long writeByte = 0;
    int len = 0;

    try
    {
      raf = new RandomAccessFile(sourceFile, "r");
      raf.seek(beginPos);
      fos = new FileOutputStream(targetFile);
      while ((len = raf.read(bt)) > 0)
      {
        if (writeByte >= targetFileSize)
        {
          continue;
        }
        else
        {
          writeByte += len;
          if (writeByte > targetFileSize)
          {
            len -= (writeByte - targetFileSize);
          }
          fos.write(bt, 0, len);
        }
      }

      fos.close();
      raf.close();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      try
      {
        if (fos != null)
        {
          fos.close();
        }
        if (raf != null)
        {
          raf.close();
        }
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
      return false;
    }
  }

}
