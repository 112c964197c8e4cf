/*
 * Keeps reusable HTTP connections grouped by target, proxy and secure flag, with each group held
 * in its own HostConnections inside a concurrent map. getConnection finds or lazily creates the
 * group for a request and lets that group hand out the connection. returnConnection gives a
 * connection back to the group named by the connection's own key. cleanup raises a shutdown flag
 * and cleans every group, after which getConnection returns null.
 */
package com.quavovel.http;

import com.quavovel.http.manager.TransactionState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Pool of existing connected connections to various hosts.
 * 
 * <p>Connections are placed into the pool per host based on ConnectionPoolKey, which
 * combines the target, the proxy and whether the connection is secure.
 * 
 */
class ConnectionPool {

  private ConcurrentHashMap<ConnectionPoolKey,HostConnections> connectionPool;
  
  /**
   * Never cleared in the shown code, so once cleanup runs, every later getConnection returns null.
   */
  private AtomicBoolean shuttingDown;

  private static Logger logger = Logger.getLogger(ConnectionPool.class.getName());
  
  public ConnectionPool() {
    connectionPool = new ConcurrentHashMap<ConnectionPoolKey,HostConnections>();
    shuttingDown = new AtomicBoolean(false);
  }
  
  public void cleanup() {
    shuttingDown.set(true);
    synchronized (connectionPool) {
      for (HostConnections connset: connectionPool.values()) {
        connset.cleanup();
      }
    }
  }

  public HttpConnection getConnection(HostPort targetHP, String protocol,
      HostPort proxyHP, TransactionState state) {

    // The secure flag ignores case, so "HTTPS" and "https" both map to the same secure key.
    ConnectionPoolKey connID = new ConnectionPoolKey(
        targetHP, proxyHP, protocol.equalsIgnoreCase("https") );
    logger.trace("Getting connection for " + connID.toString());

    // If shutting down, return null
    if (shuttingDown.get()) {
      logger.trace("Shutting down, get canceled");
      return null;
    }

    // Get the collection
    HostConnections connset = connectionPool.get(connID);
    if (connset == null) {
      logger.trace("HostConnections not found for " + connID + ", creating new");
      connset = new HostConnections(connID);
      
      // If two threads create a group for the same key at once, only the first one is stored. The
      // other thread adopts the stored group, so all callers share one HostConnections per key.
      HostConnections temp = connectionPool.putIfAbsent(connID, connset);
      if (temp != null) {
        logger.trace("Found Reusable HostConnections for " + connID);
        connset = temp;
        
      } else {
        logger.trace("Added HostConnections for " + connID);
      }
    } else {
      logger.trace("Found HostConnections for " + connID);
    }
    
    // The last argument is true whenever a proxy was given.
    return connset.getConnection(state, protocol, proxyHP != null);
  }

  public void returnConnection(HttpConnection conn) {
    logger.trace("Returning connection for " + conn.getConnectionKey());
    HostConnections connset =
      connectionPool.get(conn.getConnectionKey()); 
    if (connset != null) {
      logger.trace("HostConnections found, returning connection to it for " + 
          conn.getConnectionKey());
      connset.returnConnection(conn);
    } else {
      logger.trace("HostConnections not found, disconnecting connection to " + 
          conn.getConnectionKey());
      // No group exists for this key, so the connection is closed instead of pooled.
      conn.disconnect();
    }
  }
}
