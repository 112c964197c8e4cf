package com.quavovel.common.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Interface for download manager which manages resource download :
 * get it from cache and maintain the cache and so on.
 */
public interface DownloadManager {
  /**
   * Open input stream of specific url.
   * @param urlInfo
   * @return opened input stream.
   */
  public InputStream openInputStream(URL urlInfo);
}
