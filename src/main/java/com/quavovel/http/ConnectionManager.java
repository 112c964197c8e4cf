package com.quavovel.http;

import com.quavovel.http.manager.TransactionState;

import org.apache.log4j.Logger;

/**
 * ConnectionManager combines the connection gatekeeper and the connection pool.
 *
 */
public class ConnectionManager {

  private static final Logger logger = Logger.getLogger(ConnectionManager.class.getName());

  // Gatekeeper object which queue connection request and dispatch into the
  //   retrieval task executor service.
  private ConnectionGatekeeper connGate;

  // A HttpConnection pool
  private ConnectionPool connPool;
  
  public ConnectionManager(int maxConnsPerHost, int maxConcurrentRequests) {
    connGate = new ConnectionGatekeeper(maxConnsPerHost, maxConcurrentRequests);
    connPool = new ConnectionPool();
  }

  public void cleanup() {
    logger.info("Cleanup called on connection manager");
    connPool.cleanup();
    connGate.cleanup();
  }
  
  // Returns true if either the gatekeeper or the pool is missing.
  public boolean checkState() {
    if ( (connGate == null) || (connPool == null) ) {
      return true;  
    }
    return false;
  }
  
  /**
   * Gate for controlling the number of connections made by an engine/browser.
   * 
   * @param hp hostport to place entry under
   * @param action action to take once connection is obtained
   */
  public boolean requestConnection(HostPort hp, CancellableTask action) {
    return connGate.request(hp, action);
  }
  
  /**
   * Gate for returning the connection to the engine/browser
   * 
   * @param hp hostport to return entry for
   */
  public void releaseConnection(HostPort hp) {
    // Allow any waiting retrievals to be run

    connGate.release(hp);
  }
  
  public int getConnLimit(HostPort hp) {
    return connGate.getConnLimit(hp);
  }
  
  public void setConnLimit(HostPort hp, int newMax) {
    connGate.setConnLimit(hp, newMax);
  }

  /**
   * Puts the connection back into the pool, leveraging the Connection
   * object for the hostport key.
   * 
   * @param conn HttpConnection to place in pool
   */
  public void returnConnectionToPool(HttpConnection conn) {
    connPool.returnConnection(conn);
  }

  /**
   * Get the connection from the pool, or create one new.
   * 
   * @param targetHP HostPort to get connection for
   * @param protocol protocol to use for connection
   * @param proxyHostPort proxy HostPort, or null if no proxy is used
   * @param state TransactionState used in case a new connection needs to be created
   * @return the connection, or null if the pool is shutting down
   */
  public HttpConnection getConnectionFromPool(HostPort targetHP, String protocol, HostPort proxyHostPort, TransactionState state) {
    return connPool.getConnection(targetHP, protocol, proxyHostPort, state);
  }
}
