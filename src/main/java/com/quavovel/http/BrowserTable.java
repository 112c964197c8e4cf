package com.quavovel.http;

import com.quavovel.http.manager.TransactionState;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * BrowserTable is used as a means to retrieve browsers for each engine
 * so that multiple engines can exist in the same vm.
 *
 */
public class BrowserTable {
  private static HashMap<TransactionState, Browser> browserTable;

  private static ReentrantLock tableLock;
  
  private static final Logger logger = Logger.getLogger(BrowserTable.class.getName());
  
  static {
    tableLock = new ReentrantLock();
    browserTable = new HashMap<TransactionState, Browser>();
  }
  
  public static void addBrowser(TransactionState state) {
    Browser b = new Browser(state.getTxnConfigurationManager().getDefaultConfiguration());
    tableLock.lock();
    try {
      Browser temp = browserTable.get(state);
      if (temp != null) {
        logger.error("addBrowser called for a TransactionState that already has one");
        b.cleanup();
        return ;
      }
      browserTable.put(state, b);
    }
    finally {
      tableLock.unlock();
    }
  }
  /**
   * Get a browser for the given transaction manager.
   */
  public static Browser getBrowser(TransactionState state) {    
    tableLock.lock();
    try {
      Browser b = browserTable.get(state);
      if (b != null) {
        return b;
      }
      logger.error("Looking for browser that is not in browser table");
      return null;
    }
    finally {
      tableLock.unlock();
    }
  }
  
  /**
   * Remove the state as key and cleanup the browser.
   */
  public static void cleanup(TransactionState state) {
    tableLock.lock();
    try {
      Browser b = browserTable.get(state);
      if (b != null) {
        browserTable.remove(state);
        b.cleanup();
      }
    }
    finally {
      tableLock.unlock();
    }
  }
}
