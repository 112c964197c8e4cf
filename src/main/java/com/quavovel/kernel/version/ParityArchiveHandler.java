package com.quavovel.kernel.version;

import com.quavovel.common.Globals;
import com.quavovel.kernel.KernelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Used to create parity files, verify large file or medias with parity files
 * created.
 */
public class ParityArchiveHandler
{
  private static Logger logger =
    Logger.getLogger(
      ParityArchiveHandler.class.getName());

  QuavovelLargeFile largeFileInfo;
  private Boolean isInterrupted = false;// this flag will be set when user
  // want to stop NBA versioning

  public ParityArchiveHandler(QuavovelLargeFile largeFileInfo)
  {
    this.largeFileInfo = largeFileInfo;
  }

  public void interrupt()
  {
    logger.debug("Got interrupted notification.");
    this.isInterrupted = true;
  }

  /**
   * This method will call par2cmdline to create parity files, which might
   * take some time.
   */
  public boolean createParities()
  {
    KernelUtils.verifyOS();
    File largeFile = largeFileInfo.myFile;
    System.out.println("Create parity blocks file for large file, it probably need some times...");
    boolean result = false;
    if (largeFile != null && largeFile.exists())
    {
      File cacheDir = largeFileInfo.getCacheDir();
      if (!cacheDir.exists())
      {
        System.out.println("Temp cache folder doesn't exist, now create it first.");
        cacheDir.mkdirs();
      }
      ParityUtils.deleteFilesByCond(cacheDir, ParityConstants.PAR2_FILE_SUFFIX);
      List<String> args = new ArrayList<String>();
      args.add("create");
      args.add("-r" + ParityConstants.REDUNDACY_LEVEL);
      args.add("-u");
      args.add("-n100");
      args.add(largeFile.getName());
      args.add(largeFile.getPath());
      try
      {
        int resultCode = executeParityCmd(args) >> 12;
        if (Par2Result.eSuccess.ordinal() == resultCode)
        {
          result = true;
          System.out.println("Create parity blocks file done. please check folder:" +
            cacheDir.getAbsolutePath());
        }
        else
        {
          System.err.println("Meet error when executing par2cmdline, failure enum id is " + resultCode);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      System.err.println("Large file doesn't exist, input large file is " + (largeFile != null ? largeFile.getAbsolutePath() : null));
    }
    return result;
  }

  public boolean repair() throws Exception
  {
    return this.repair(largeFileInfo.myFile);
  }

  /**
   *  using par2cmdline tool to repair file.
   */
  public boolean repair(File sourceFile) throws Exception
  {
    if (this.isInterrupted)
    {
      throw new InterruptedException("Repair large file is canceled by user when trying to repair.");
    }
    if (sourceFile == null || !sourceFile.exists())
    {
      throw new Exception("Cannot find source file to be repaired, please check the file[" +
        sourceFile + "] is existed or not");
    }
    List<QuavovelFile> files = largeFileInfo.getParityFileConfigs();
    if (files == null || files.size() <= 0)
    {
      return false;
    }

    Map<Integer, QuavovelFile> parityOrderMap = this.populate(files);
    logger.debug("Download index par2 file to determine how many partity files needed to be downloaded....");
    if (!this.downloadIndexParityFile())
    {
      throw new Exception("Cannot download index par2 file, repair failure.");
    }
    logger.debug("index par2 file download done.");
    int missingSourceBlockCount = this.getMissingSourceBlockCount(sourceFile);
    int availableBlockCount = this.getAvailableBlockCount(parityOrderMap);
    if (missingSourceBlockCount > availableBlockCount)
    {
      throw new Exception("Cannot repair this large file whose name is " +
        this.largeFileInfo.myFile +
        " since we have not enough parity files available." +
        " Missing source block number is " + missingSourceBlockCount +
        ", but availableBlockCount is " + availableBlockCount);
    }

    return this.doRepair(sourceFile, parityOrderMap, missingSourceBlockCount);

  }

 
  /**
   * download parity files according to parityOrderMap and missingBlockCount
   * then call par2cmdline tool to repair file.
   */
  private boolean doRepair(File sourceFile, Map<Integer, QuavovelFile> parityOrderMap,
      int missingBlockCount) throws Exception
  {
    if (this.isInterrupted)
    {
      throw new InterruptedException("Repair large file is canceled by user before repair.");
    }
    Iterator<Integer> it = parityOrderMap.keySet().iterator();
    while (!this.isInterrupted && it.hasNext())
    {
      Integer key = it.next();
      if (key < missingBlockCount)
      {
        QuavovelParityFile par2File = (QuavovelParityFile) parityOrderMap.get(key);
        if (par2File.isVerified() == false && par2File.download() == false)
        {
          throw new Exception("Cannot download par2 file from version server, " +
            "repair action failure.");
        }
      }
    }
    List<String> args = new ArrayList<String>();
    args.add("repair");
    args.add("*" + ParityConstants.PAR2_FILE_SUFFIX);
    args.add(sourceFile.getCanonicalPath());
    boolean isSucceed = false;
    if (!this.isInterrupted)
    {
      int resultCode = executeParityCmd(args) >> 12;
      if (Par2Result.eSuccess.ordinal() == resultCode)
      {
        isSucceed = true;
        logger.debug("Repair damaged files successfully. please check folder:" +
          this.largeFileInfo.getCacheDir());
      }
      else
      {
        logger.error("Meet error when executing par2cmdline, failure enum id is " + resultCode);
      }
    }
    else
    {
      throw new InterruptedException("Repair large file is canceled by user when trying to repair.");
    }
    return isSucceed;
  }

  private int getAvailableBlockCount(Map<Integer, QuavovelFile> parityOrderMap)
  {
    Integer[] keySet = parityOrderMap.keySet().toArray(new Integer[0]);
    int key = keySet[keySet.length - 1];
    logger.debug("the last parity file in version.xml is " +
      parityOrderMap.get(key).myFile);
    return this.getSumBlocksNum(parityOrderMap.get(key).myFile);
  }

  /**
   * @return true if download action is processed successfully.
   */
  private boolean downloadIndexParityFile()
  {
    List<QuavovelFile> files = largeFileInfo.getParityFileConfigs();
    for (QuavovelFile par2File : files)
    {
      if (par2File.getName().equalsIgnoreCase
        (largeFileInfo.myFile.getName() + ParityConstants.PAR2_FILE_SUFFIX))
      {
        logger.debug("Found index par2 file whose name is " + par2File);
        return ((QuavovelParityFile) par2File).download();
      }
    }

    return false;
  }

  private Map<Integer, QuavovelFile> populate(List<QuavovelFile> files)
  {
    Map<Integer, QuavovelFile> parityOrderMap = new TreeMap<Integer, QuavovelFile>();
    for (QuavovelFile file : files)
    {
      int block = this.getBlockNum(file.myFile);
      parityOrderMap.put(block, file);
    }
    logger.debug("After population, order parity files is :" + parityOrderMap);
    return parityOrderMap;

  }

  /**
   * To ask par2cmdline tool how many source block are missing or
   * damaged.
   * @return how many source block missing or damaged.
   * @throws Exception
   *           , if exception meets when executing native par2cmdline tool
   */
  private int getMissingSourceBlockCount(File sourceFile) throws Exception
  {
    logger.debug(
      "Check whether large file is being damaged or not, it probably need some times...");
    int missingCount = -1;
    List<String> args = new ArrayList<String>();
    args.add("verify");
    args.add("*" + ParityConstants.PAR2_FILE_SUFFIX);
    args.add(sourceFile.getCanonicalPath());
    int result = this.executeParityCmd(args);
    logger.debug("Got the result from par2cmdline tool, its result is " + result);
    int resultCode = result >> 12;
    if (Par2Result.eSuccess.ordinal() == resultCode)
    {
      missingCount = result;
    }
    else
    {
      logger.error("Meet error when executing par2cmdline, failure enum id is " + resultCode);
    }

    logger.info("Verify file done. missing source block count is " + missingCount);
    return missingCount;

  }

  /**
   * Runs par2cmdline with the given arguments in the cache folder.
   * @throws Exception
   *           if par2cmdline tool is not existed
   */
  private int executeParityCmd(List<String> args) throws Exception
  {
    File homeDir = Globals.getHomeDirectory();
    if (null == homeDir || !homeDir.exists())
    {
      homeDir = new File(".");
    }
    File part2Exe = new File(homeDir.getAbsoluteFile(),
      Globals.getOS().equals("Windows") ? "par2.exe" : "par2");
    if (!part2Exe.exists())
    {
      throw new Exception("par2cmdline is not exist yet." +
        " Expect file name for par2cmdline is " + part2Exe);
    }

    args.add(0, part2Exe.getPath());
    return ParityUtils.executeCmd(args.toArray(new String[0]), largeFileInfo.getCacheDir());
  }

  /**
   * e.g large file name is index.html, parity file name will be like
   * index.html.vol0+60.par2 index.html.vol59+59.par2, we use them to get
   * parity blocks numbers.
   * @return -1 if error occurs
   */
  private int getBlockNum(File par2File)
  {
    try
    {
      String fileName = par2File.getName();
      int index = fileName.indexOf(".vol");
      if (index <= 0)
      {
        return -1;
      }
      String volumeSpec = fileName.substring(index + ".vol".length());
      index = volumeSpec.indexOf('+'); // get block number from file
      // name, e.g
      // index.html.vol0+60.par2
      return Integer.parseInt(volumeSpec.substring(0, index));
    }
    catch (Exception e)
    {
      logger.error(e);
      return -1;
    }
  }

  /**
   * Gets the start block number plus the block count of a parity file.
   * @return 0 if error occurs
   */
  private int getSumBlocksNum(File parFile)
  {
    try
    {
      // e.g large file name is index.html, parity file name is
      // index.html.vol0+60.par2, we use
      // it to get parity blocks numbers.
      String fileName = parFile.getName();
      int index = fileName.indexOf(".vol");
      String blockCounts = fileName.substring(index + "vol".length() + 1,
        fileName.length() - ".par2".length());
      index = blockCounts.indexOf('+');
      // get last parity file`s block count
      int sum = Integer.parseInt(blockCounts.substring(0, index)) +
        Integer.parseInt(blockCounts.substring(index + 1));
      return sum;
    }
    catch (Exception e)
    {
      logger.error(e);
      return 0;
    }
  }

  enum Par2Result
  {
    eSuccess, // We won. -- This is the only one that really matters, the rest
    // are just to figure out what went wrong if we didn't win.
    eRepairPossible, // Data files are damaged and there is enough recovery data
    // available to repair them. -- Returned by verify.
    eRepairNotPossible, // Data files are damaged and there is not enough
    // recovery data available to repair them. --
    // Returned by verify.
    eInvalidCommandLineArguments, // there was something wrong with the command
    // line arguments
    eInsufficientCriticalData, // The packets from the recovery set are not
    // sufficient to recreate the file list (i.e. we
    // are missing one or more .PAR2 files).
    eRepairFailed, // Repair completed, but the data is still damaged. -- Should
    // never get this.
    eFileIOError, // There was an error reading or writing to a data file. -- We
    // couldn't
    // read from a data file during the Verification
    // pass
    eLogicError, // There was an internal logic error in the code. -- We messed
    // up.
    eMemoryError
    // A memory allocation failed.
  }
}
