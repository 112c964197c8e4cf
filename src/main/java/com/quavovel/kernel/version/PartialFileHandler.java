package com.quavovel.kernel.version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * This class will be responsible of splitting large file into partial files and
 * merging partial files into large file.
 */
public class PartialFileHandler
{
  private static Logger logger = Logger.getLogger(PartialFileHandler.class.getName());

  /**
   * Large file info.
   */
  private QuavovelLargeFile largeFileInfo;

  /**
   *Total files has been downloaded.
   */
  private volatile int totalDownLoaded = 0;

  /**
   * Error count when download files.
   */
  private volatile int downloadErrorCount = 0;

  /**
   * This flag will be set when user is going to cancel downloading PART files.
   */
  private Boolean isInterrupted = false;// this flag will be set when user
                                        // want to stop NBA versioning

  /** This is used to download partial files. */
  private ExecutorService exs = null;

  /**
   * Construct a partial file handler.
   */
  public PartialFileHandler(QuavovelLargeFile largeFileInfo)
  {
    this.largeFileInfo = largeFileInfo;
  }

  /**
   * splits large file into partial files.
   */
  public void splitFile()
  {
    File largeFile = this.largeFileInfo.myFile;
    if (largeFile != null && largeFile.exists())
    {
      File parentDir = this.largeFileInfo.getCacheDir();
      ParityUtils.deleteFilesByCond(parentDir, ParityConstants.PART_FILE_SUFFIX);
      if (!parentDir.exists())
      {
        parentDir.mkdirs();
      }
      long writeSize = 0;
      long writeTotal = 0;
      long largeFileSize = largeFile.length();
      int partialFileCount = this.getSplitFileCount();
      for (int i = 1; i <= partialFileCount; i++)
      {
        if (i < partialFileCount)
        {
          writeSize = ParityConstants.PARTIAL_FILE_SIZE;
        }
        else
        {
          // The last part takes whatever is left, so a 5.5 MiB file ends with a 524288-byte part,
          // and an exact multiple ends with a full 1 MiB part.
          writeSize = largeFileSize - writeTotal;
        }
        // The "i_" prefix, numbered from 1, is what mergeParitalFiles parses to restore the order,
        // so it must stay in front of the name.
        File partialFile = new File(parentDir, i + "_" + this.largeFileInfo.getName() +
          ParityConstants.PART_FILE_SUFFIX);
        System.out.println("create partial file whose name is " + partialFile);
        if (!ParityUtils.writeFile(largeFile, partialFile, writeSize, writeTotal))
        {
          throw new RuntimeException("Stop since exception is occurred when splitting large file name is " +
            this.largeFileInfo.myFile);
        }
        writeTotal += writeSize;
      }
    }
  }

  /**
   * Downloads all partial files and merge them into large file. return true if
   * download files success and merge them together into large file success.
   * @throws InterruptedException
   *           , if users cancel to download partial files.
   */
  public boolean downloadAndMerge() throws InterruptedException
  {
    if (this.isInterrupted)
    {
      logger.warn("Downloaded and merged NBA image is canceled by user via preference page.");
      throw new InterruptedException("User has canceled NBA versioning when PEER is downloading NBA image files.");
    }
    boolean isSucceed = false;
    try
    {
      this.downloadFiles();
      logger.debug("begin to merge all partial files into large file...");
      this.mergeParitalFiles();
      logger.debug("merge all partial files into large file done. ");
      // Success is decided by verifying the merged file, not by the result of downloadFiles.
      isSucceed = this.largeFileInfo.isVerified(new File(
        this.largeFileInfo.getCacheDir(),
        this.largeFileInfo.getName()));
    }
    catch (IOException e)
    {
      isSucceed = false;
      logger.error(e.getMessage(), e);
    }

    return isSucceed;
  }

  /**
   * Download all partial files.
   * @return true, if all partial files have been downloaded, includes download
   *         those downloaded ones.
   * @throws InterruptedException
   *           , if users cancel to download partial files.
   */
  private boolean downloadFiles() throws InterruptedException
  {
    List<QuavovelFile> partialFiles = new ArrayList<QuavovelFile>();
    List<QuavovelFile> files = largeFileInfo.getParityFileConfigs();
    for (QuavovelFile file : files)
    {
      if (file.getName().endsWith(ParityConstants.PART_FILE_SUFFIX))
      {
        partialFiles.add(file);
      }
    }
    exs = Executors.newFixedThreadPool(ParityConstants.THREAD_POOL_SIZE);
    for (QuavovelFile file : partialFiles)
    {
      // check whether this part file has been downloaded or not
      if (file.isVerified())
      {
        logger.info("'" + file + "' has been downloaded already so we don't need to download again.");
        // Increments share the handler lock with the workers, because ++ on a volatile field is
        // not atomic.
        synchronized (this)
        {
          totalDownLoaded++;
        }
      }
      else
      {
        this.exs.execute(new Worker((QuavovelParityFile) file));
      }
    }

    logger.debug("Download partial files begin...");
    // Workers count failed downloads too, so this poll ends once every part has been attempted or
    // the flag is set. Failures are recorded only in downloadErrorCount.
    while (!this.isInterrupted)
    {
      if (this.totalDownLoaded != partialFiles.size())
      {
        logger.debug("Downloaded " + this.totalDownLoaded + "/" +
          partialFiles.size() + " for large file whose name is " +
          this.largeFileInfo.myFile);
        try
        {
          Thread.sleep(1000);
        }
        catch (Exception e)
        {
          logger.warn(e);
        }
      }
      else
      {
        logger.info("Download partial files are done,");
        break;
      }

    }

    exs.shutdown();
    // After the loop the counts differ only if the wait stopped early because of the flag.
    if (this.isInterrupted ||
      (this.totalDownLoaded != partialFiles.size()))
    {
      throw new InterruptedException("It look likes downloading partial files is cancel by user.");
    }
    else
    {
      logger.info("Download partial files done.");
      return ((this.downloadErrorCount == 0) &&
        (this.totalDownLoaded == partialFiles.size()));
    }
  }

  /**
   * Merge partial files into large file order by their name`s number.
   */
  public void mergeParitalFiles() throws IOException
  {
    File tmpLargeFile = new File(this.largeFileInfo.getCacheDir(),
      this.largeFileInfo.getName());
    if (tmpLargeFile.exists())
    {
      // The old merged file is removed because "rw" mode does not truncate, and a longer stale
      // file would leave its trailing bytes behind.
      tmpLargeFile.delete();
    }
    Map<Integer, QuavovelFile> partialFiles = new TreeMap<Integer, QuavovelFile>();
    List<QuavovelFile> files = this.largeFileInfo.getParityFileConfigs();
    for (QuavovelFile file : files)
    {
      if (file.getName().endsWith(ParityConstants.PART_FILE_SUFFIX) &&
        file.myFile.exists())
      {
        // The number before the first "_" is parsed as an int, so "10_" sorts after "9_" in the
        // TreeMap, where plain name order would not. A name without a numeric prefix there throws
        // NumberFormatException.
        int filePartCount = Integer.parseInt(file.getName().substring(0, file.getName().indexOf
          ("_")));
        // Two parts with the same number keep only the one seen last.
        partialFiles.put(filePartCount, file);
      }
    }
    RandomAccessFile raf = null;
    FileInputStream fis = null;
    long alreadyWrite = 0;
    int len = 0;
    byte[] bt = new byte[1024];
    raf = new RandomAccessFile(tmpLargeFile, "rw");
    Iterator<Integer> it = partialFiles.keySet().iterator();
    while (it.hasNext())
    {
      // Each part starts at the summed length of the parts before it, so the parts are laid back
      // to back in key order.
      raf.seek(alreadyWrite);
      Integer i = it.next();
      fis = new FileInputStream(partialFiles.get(i).myFile);
      while ((len = fis.read(bt)) > 0)
      {
        raf.write(bt, 0, len);
      }

      fis.close();
      alreadyWrite += partialFiles.get(i).myFile.length();

    }
    raf.close();
    logger.info("Partial files has been merged into large file whose name is " + tmpLargeFile);
  }

  /**
   * Interrupt downloading partial files.
   */
  public void interrupt()
  {
    logger.debug("Got interrupted notification.");
    this.isInterrupted = true;
  }

  /**
   *Worker class to download partial files. 
   */
  class Worker implements Runnable
  {
    QuavovelParityFile file;

    Worker(QuavovelParityFile file)
    {
      this.file = file;
    }

    public void run()
    {
      if (PartialFileHandler.this.isInterrupted)
      {
        // A worker that sees the flag stops the pool, so queued parts do not start downloading.
        PartialFileHandler.this.exs.shutdownNow();
        logger.warn("Download partial file has been cancel by user, now shutdown thread pool of downloading partial files.");
        return;
      }

      boolean downloaded = file.download();
      synchronized (PartialFileHandler.this)
      {
        if (downloaded == false)
        {
          PartialFileHandler.this.downloadErrorCount++;
        }
        PartialFileHandler.this.totalDownLoaded++;
      }
      logger.debug(file + " has been downloaded already, totalDownLoaded file is " + totalDownLoaded);
    }
  }

  /**
   * Gets how many files are needed to be split.
   */
  private int getSplitFileCount()
  {
    long fileSize = largeFileInfo.myFile.length();
    // Parts are a ceiling division of the file size by PARTIAL_FILE_SIZE. A 5.5 MiB file gives 5
    // full parts plus one remainder part, so 6; an empty file or one under 1 MiB gives a single
    // part.
    int fileCount = (int) (largeFileInfo.myFile.length() / ParityConstants.PARTIAL_FILE_SIZE);
    // this means large file is not big enough, and will be split into one
    // file only
    if (fileCount < 1)
    {
      return 1;
    }
    else
    {
      return ((fileSize % ParityConstants.PARTIAL_FILE_SIZE) > 0) ? fileCount + 1 : fileCount;
    }
  }

}
