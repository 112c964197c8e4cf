package com.quavovel.http;

import com.quavovel.http.conf.Configuration;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.dns.DnsResolver;
import com.quavovel.http.manager.TransactionState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Browser is the base class for the browser state in the HTTPEngine library.
 * It provides DNS caching, cookie storage and byte limit tracking.
 *
 */
public class Browser {
  private static final Logger logger = Logger.getLogger(Browser.class.getName());

  /**
   * Handles DNS resolution for the browser.
   */
  protected DnsResolver resolver;

  /**
   * Cache for hostname/HostData
   */
  protected Hashtable<String, HostData> addressCache = new Hashtable<String, HostData>();

  /**
   * Storage for failed lookups
   */
  protected LinkedList<HostData> failedLookups = new LinkedList<HostData>();

  /**
   * Stores cookies for future use by the browser.
   */
  protected CookieDatabase cookieDatabase;

  /**
   * Amount of bytes downloadable by the browser.
   */
  protected long byteLimit;

  /**
   * Indicates a lookup is currently working on a host.
   */
  protected static final HashMap<String, Object> currentLookups = new HashMap<String, Object>();

  /**
   * Constructor for a Browser.
   */
  public Browser(Configuration defaultConfiguration) {

    resolver = new DnsResolver(defaultConfiguration);
    cookieDatabase = new CookieDatabase();
  }

  /**
   * Releases resources held by this browser.  Currently does nothing.
   */
  public void cleanup() {
  }
  
  // This method is written in a way that it makes it more difficult
  // for there to ever be more than one resolver trying to resolve
  // the same host name at the same time.  The contract is that 
  // it will return a HostData object or throw an UnknownHostException.
  // 
  // The "currentLookups" HashMap is a way of indicating what names
  // have currently outstanding resolvers, to make sure that a
  // resolver isn't duplicated.
  // 
  // Another optimization here comes from the fact that we assume that 
  // the bulk of the time that this method is being called we are going
  // to get a hit in the addressCache.  The caller gets the benefit of
  // accurately knowing that he doesn't need to synchronize at all.
  
  public HostData getHostData(String hostname, HttpConnectionData connData, TransactionState state) throws UnknownHostException {
    // A connection is required because both the success and the failure paths attach it to the
    // resulting HostData.
    assert connData != null;
    
    // Unsynchronized fast path: a cache hit skips all locking and goes straight to the lookup
    // below.
    if (!addressCache.containsKey(hostname)) {
      boolean addedLookup = false;
      try {
        synchronized (currentLookups) {
          // Re-checked under the lock because another thread may have cached the host or
          // registered a lookup since the first check.
          if (!addressCache.containsKey(hostname) && !currentLookups.containsKey(hostname)) {
            currentLookups.put(hostname, new Object());
            addedLookup = true;
          }
        }
        // This may be the marker of a lookup owned by another thread. If that lookup has already
        // finished and removed it, the value is null and the cache read below decides.
        Object o = currentLookups.get(hostname);
        if (o != null) {
          synchronized (o) {
            // A thread that waited on another thread's marker sees its cached result here instead
            // of resolving again. If that lookup failed, nothing was cached, so this thread
            // resolves again.
            if (!addressCache.containsKey(hostname) ) {
              // do the lookup
              if (HttpEngine.DEBUG) logger.info("Performing DNS lookup on " + hostname);
              state.incrementActivityCounter();
              long dnsEnd = 0;
              long dnsStart = state.getPausableTimer().currentTimeMillis();
              InetAddress[] addr = null;
              try {
                addr = resolver.getAddresses(hostname);
              } catch (InterruptedException ex) {
                // dns lookup interrupted, addr stays null
                if (HttpEngine.DEBUG) logger.info("DNS lookup interrupted");
              } finally {
                // The counter is decremented in finally so it stays balanced even when
                // getAddresses throws something other than InterruptedException.
                dnsEnd = state.getPausableTimer().currentTimeMillis();
                state.decrementActivityCounter();
              }
              // The pausable timer can step backwards; clamping keeps the recorded DNS duration at
              // zero or more.
              if (dnsEnd < dnsStart) {
                logger.error("Clock skew backwards, DNS End < DNS Start, setting end == start");
                dnsEnd = dnsStart;
              }
              // addr will be null when the resolution hasn't returned yet or failed.
              // TODO: this really needs to distinguish these cases.
              if (addr == null) {
                // On failure all connection times collapse to dnsEnd, so the connection shows zero
                // duration. The host goes to failedLookups but not to the cache, so the next call
                // retries the lookup.
                HostData hd = new HostData(hostname, state.getNewHostID(), connData.getPageID(), dnsStart, dnsEnd);
                hd.addConnection(connData);
                connData.setHostData(hd);
                connData.setTimeConnectionStart(dnsEnd);
                connData.setTimeConnected(dnsEnd);
                connData.setTimeConnectionEnd(dnsEnd);
                failedLookups.add(hd);
                throw new UnknownHostException();
              } else {
                HostData hd = new HostData(hostname, addr, state.getNewHostID(), connData.getPageID(), dnsStart, dnsEnd);
                
                //add the resolved IP address to the address cache
                addressCache.put(hostname, hd);
                // Only addr[0] is reported, so any non-null result has to hold at least one
                // address.
                state.getHttpEventListenerStore().dnsResolved(hostname,
                    addr[0].getHostAddress(),
                    hd,
                    connData);                
              }
            } 
          }     
        }
      }
      finally {
        // Only the thread that registered the marker removes it, so waiting threads never drop a
        // live lookup.
        if (addedLookup) {
          synchronized (currentLookups) {
            currentLookups.remove(hostname);
          }
        }
      }
    }

    if (HttpEngine.DEBUG) logger.trace("Found hostdata for : " + hostname);
    // hostData has dnsStart dnsEnd done ready to go
    // it is always resolved
    HostData hd = addressCache.get(hostname);
    // Reached when the lookup that ran for this name failed or was interrupted and left nothing in
    // the cache.
    if (hd == null) {
      throw new UnknownHostException(hostname);
    }
    // Every caller attaches its own connection here, including the thread that just resolved the
    // host.
    hd.addConnection(connData);
    connData.setHostData(hd);
    return hd;
  }

  /**
   * Retrieves the cache of successfully resolved hosts.
   *
   * @return table of hostname to HostData for successful lookups
   */
  public Hashtable<String, HostData> getGoodHostData() {
    // This is the live table, so changes made through it affect later lookups.
    return addressCache;
  }


  /**
   * Retrieves a list of HostData objects that had a lookup fail.
   *
   * @return collection of hostdata associated with failed lookups
   */
  public LinkedList<HostData> getFailedHostData() {
    return failedLookups;
  }

  /**
   * Get the cookie database from this browser object.
   *
   * @return collection of cookies for this browser object
   */
  public CookieDatabase getCookieDatabase() {
    return cookieDatabase;
  }

  /**
   * Set the number of bytes to download before cancelling the test.
   *
   * @param bl the number of bytes to download before failing a test case
   */
  public synchronized void setByteLimit(int bl) {
    setByteLimit((long)bl);
  }

  /**
   * Set the number of bytes to download before cancelling the test.
   *
   * @param bl the number of bytes to download before failing a test case
   */
  public synchronized void setByteLimit(long bl) {
    byteLimit = bl;
  }

  /**
   * Calculates number of currently downloadable bytes.
   *
   * @param bytes number of bytes to increment the number of downloaded bytes
   * @throws HttpConnectionException thrown only if byte limit exceeded
   */
  public synchronized void downloadBytes(Request request, long bytes) throws HttpConnectionException {
    // byteLimit holds the remaining budget. Reaching exactly zero counts as exceeded: with a limit
    // of 1000, calls of 600 and then 400 leave 0 and throw.
    byteLimit -= bytes;
    if (byteLimit <= 0) {
      request.getRequestData().setResponseCode(HttpConnection.ERR_BYTE_LIMIT);
      throw new ByteLimitException(request, new Throwable("Byte limit exceeded"));
    }
  }

  /**
   * Indicates whether or not the byte limit was exceeded.
   *
   * @return whether or not the browser can download any more bytes
   */
  public synchronized boolean getByteLimitExceeded() {
    return byteLimit <= 0;
  }
}
