package com.quavovel.kernel.version;

/**
 * Holds constants needed by parity process.
 */
public final class ParityConstants
{

  /**
   * cache folder suffix name.
   */
  public static String CACHE_DIR_SUFFIX = ".dir";

  /**
   * parity files suffix name.
   */
  public static String PAR2_FILE_SUFFIX = ".par2";

  /**
   * partial files suffix name.
   */
  public static String PART_FILE_SUFFIX = ".part";

  /**
   * if file`s size is bigger than LARGE_FILE_SIZE,it will be
   * considered as a large file.
   */
  public static long LARGE_FILE_SIZE = 5 * 1024 * 1024;

  /**
   * We will split large file into partial files, if file is huge enough.
   * 
   */
  public static long PARTIAL_FILE_SIZE = 1024 * 1024;

  /**
   * percentage of how many redundancy is needed. range:0 ~ 100
   */
  public static int REDUNDACY_LEVEL = 50;

  /**
   * thread pool size to download partial files.
   */

  public static int THREAD_POOL_SIZE = 5;

}
