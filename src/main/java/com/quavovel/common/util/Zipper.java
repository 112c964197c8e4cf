/*
 * Packs a directory tree into a zip archive written to a file path, a caller's stream, or a MIME
 * Base64 string, and also unpacks an archive into a directory. The zip overloads set the shared
 * out field first, then walk the tree so each regular file becomes an entry named by its
 * '/'-separated path relative to the base directory, and then close out. Since out is per-instance
 * state, one instance should run one zip at a time. unzip is static and independent: it writes
 * each entry under the destination, can strip a substring from entry names, and skips entries that
 * resolve outside the destination.
 */
package com.quavovel.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class Zipper {
  static Logger logger = Logger.getLogger(Zipper.class.getName());

  public static final String ROOT_TAG = "ZipOutputter";
  public static final String FILE_PATH = "file_path";

  protected ZipOutputStream out = null;

  public String zipToString(File baseDir) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    zip(baseDir, baos);
    // The MIME encoder breaks its output into lines; closing the byte stream inside zip does not
    // stop toByteArray from working.
    return java.util.Base64.getMimeEncoder().encodeToString(baos.toByteArray());
  }
  
  public void zip(File baseDir, String path) {
    try {
      // If the file cannot be opened, the failure is logged and no traversal happens.
      out = new ZipOutputStream(new FileOutputStream(path));
      zip(baseDir);
    } catch (FileNotFoundException e) {
      logger.fatal("Failed to write zip", e);
    }
  }
  
  public void zip(File baseDir, OutputStream os) {
    out = new ZipOutputStream(os);
    zip(baseDir);
  }
  
  /**
   * Requires out to be set; closing it also closes the stream it wraps, including one passed in by
   * the caller, and any failure is logged rather than thrown.
   */
  protected void zip(File baseDir) {
    try {
      handleDirectory(baseDir);
      out.flush();
      out.close();
    } catch (Exception e) {
      logger.error("Failed to write zip", e);
    }

  }

  protected void handleDirectory(File dir) {
    handleDirectory("", dir);
  }
  
  protected void handleDirectory(String relativePath, File dir) {
    if (dir.exists()) {
      if (dir.isDirectory()) {
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
          if (fileList[i].isDirectory()) {
            // Directories get no entries of their own, so empty directories do not appear in the
            // archive; nested names accumulate, giving for example "a/b/c.txt".
            handleDirectory(relativePath + fileList[i].getName() + "/", fileList[i]);
          } else {
            // Anything that is neither a directory nor a regular file is skipped.
            if (fileList[i].isFile()) {
              zipFile(relativePath + fileList[i].getName(), fileList[i]);
            }
          }
        }
      } else {
        logger.error(dir + " is not a directory.");
      }
    } else {
      logger.error("Directory " + dir + " does not exist.");
    }
  }

  protected void zipFile(String path, File file) {
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    try {
      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
      ZipEntry fileEntry = new ZipEntry(path);
      // Opening the next entry ends the previous one, so no explicit closeEntry is needed between
      // files.
      out.putNextEntry(fileEntry);
      int byteCount;
      final int BLOCKSIZE = 1024;
      byte[] data = new byte[BLOCKSIZE];

      while ((byteCount = bis.read(data, 0, BLOCKSIZE)) > -1) {
        out.write(data, 0, byteCount);
      }
    } catch (IOException e) {
      logger.fatal("Failed to zip file " + path, e);
    } finally {
      try {
        if (bis != null) {
          bis.close();
        }
      } catch (IOException ioe) {
        logger.fatal("Failed to close buffered input stream");
      }
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (IOException ioe) {
        logger.fatal("Failed to close file input stream");
      }

    }
  }

  @SuppressWarnings("deprecation")
  public static void unzip(File srcFile, File destDir, String excludeFile) throws IOException {
    if (srcFile.isFile() && srcFile.exists()) {

      if (excludeFile != null)
        logger.info("Exclude file is " + excludeFile);

      if (!destDir.exists()) {
        destDir.mkdirs();
      }

      String destPath = destDir.getCanonicalPath() + File.separator;
      ZipInputStream zin = new ZipInputStream(new FileInputStream(srcFile));
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {

        logger.trace("Zip Entry=>" + e.getName());
        // Every occurrence of excludeFile is removed from the name; with "site/" excluded,
        // "site/index.html" becomes "index.html".
        File targetFile = new File(destDir, (excludeFile != null ? e.getName().replace(excludeFile, "") : e.getName()));

        // Skip entries that would be written outside the destination directory
        String targetPath = targetFile.getCanonicalPath();
        // destPath ends with a separator, so a sibling such as "/dest2/x" does not pass as being
        // inside "/dest". The second test accepts an entry that resolves to the destination
        // itself.
        if (!targetPath.startsWith(destPath) && !(targetPath + File.separator).equals(destPath)) {
          logger.error("Skipping zip entry outside destination: " + e.getName());
          continue;
        }

        if (e.isDirectory()) {
          logger.trace("Create Directory...");
          targetFile.mkdirs();

        } else {

          // Parent directories are created here because a file entry may appear before its
          // directory entry, or with no directory entry at all.
          targetFile.getParentFile().mkdirs();
          extractZipEntry(zin, targetFile);
        }

      }
      zin.close();

      logger.info("unzip '" + srcFile + "' done.");

    }
  }

  private static void extractZipEntry(ZipInputStream zin, File s) throws IOException {

    logger.trace("unzipping   " + s);

    FileOutputStream out = new FileOutputStream(s);
    byte[] b = new byte[1024];

    int len = 0;

    // ZipInputStream returns -1 at the end of the current entry, so only that entry's bytes are
    // written.
    while ((len = zin.read(b)) != -1) {
      out.write(b, 0, len);

    }
    out.close();

  }
}
