package com.quavovel.http;

import com.quavovel.common.util.NamedThreadFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The ConnectionGatekeeper enqueues RetrievalTasks wanting to retrieve responses so
 * we don't exceed maximum connections per host and to allow us to keep more than
 * that 'connection queue depth' to a host.
 *
 */
class ConnectionGatekeeper {

  private ConcurrentHashMap<HostPort, ConnectionQueue> hostCollection;

  // The shutdown flag is used only in cleanup to ensure that we don't accept
  // new requests once cleanup has started
  private AtomicBoolean shutdown = new AtomicBoolean(false);

  private static final Logger logger = Logger.getLogger(ConnectionGatekeeper.class.getName());

  /**
   * A single pool is shared by every gatekeeper. Concurrency is bounded by the per-host counts and
   * the request semaphore, not by the pool.
   */
  private static ExecutorService pool = Executors.newCachedThreadPool(new NamedThreadFactory("HR"));

  private int maxConnectionsPerHost;

  // Used to signal when a RetrievalTask has completed and we can grant additional
  //   requests to run.
  private Semaphore requestTokens;

  /**
   * Constructor
   * @param maxConnsPerHost   Maximum connections per host.
   * @param maxConcurrentRequests  Maximum number of connection requests to be granted
   *                            at any one time.   This restricts the number of threads in the pool.
   */
  public ConnectionGatekeeper(int maxConnsPerHost, int maxConcurrentRequests) {
    hostCollection = new ConcurrentHashMap<HostPort, ConnectionQueue>();
    maxConnectionsPerHost = maxConnsPerHost;
    // This limit applies across all hosts, on top of each host's own limit.
    requestTokens = new Semaphore(maxConcurrentRequests);
  }

  /**
   * Request a logical connection to a host to run a RetrievalTask.
   * @param hp         Hostname/port to connect to
   * @param action      The runnable task (typically a RetrievalTask)
   * @return false if the gatekeeper has been shut down, true otherwise
   */
  public boolean request(HostPort hp, CancellableTask action) {

    // Can happen if a page failed to successfully load, for example
    if (shutdown.get()) {
      logger.error("Attempt to enqueue request after shutdown");
      return false;
    }

    // The plain get avoids building a queue on the common path. putIfAbsent below ensures racing
    // callers all end up with the same queue.
    ConnectionQueue queue = hostCollection.get(hp);
    if (queue == null) {
      // We need to create a new work queue, but leverage the putIfAbsent() so that
      //   only one gets created in a race
      ConnectionQueue temp = new ConnectionQueue(maxConnectionsPerHost);

      // Try to add the queue.
      queue = hostCollection.putIfAbsent(hp, temp);

      // If queue was null before we got here, then it means we added it, so use
      //   it.  Otherwise someone else already added it, so we use that collection
      //   instead.
      if (queue == null) queue = temp;
    }

    logger.trace("Requesting connection for " + hp.toString());

    queue.addToQueue(action);

    // Dispatching right after enqueueing lets the task start at once if both a host slot and a
    // request permit are free.
    dispatch();

    return true;
  }


  /**
   * Called after a connection is done processing to return the connection token
   * @param hp hostname/ip to free connection for
   */
  public void release(HostPort hp) {
    ConnectionQueue queue = hostCollection.get(hp);
    if (queue != null) {
      logger.trace("Releasing connection for " + hp.toString());
      // Give the token back and put a slot back into the request table
      queue.releaseCount();     

      // Each release returns one host slot and one request permit. It must pair with exactly one
      // task that was granted both.
      requestTokens.release();

      dispatch();
    }
  }
  
  public void setConnLimit(HostPort hp, int newMax) {
    ConnectionQueue queue = hostCollection.get(hp);
    if (queue != null) {   
      // Raising the limit can let queued tasks start, so a dispatch follows.
      queue.setMaximum(newMax);
      dispatch();
    }
  }
  
  public int getConnLimit(HostPort hp) {
    ConnectionQueue queue = hostCollection.get(hp);
    if (queue != null) {
      return queue.getMaximum();
    }
    return 2;
  }

  /**
   * Removes all the requests added to this gatekeeper to avoid unneeded
   * connection dispatching.
   */
  public void cleanup() {
    // Broadcast to all running threads that we're trying to cleanup.
    shutdown.set(true);

    // Before we get into the synchronized block below, permit all 
    // RetrievalTasks from running so they can cancel.  The permits already
    // available are subtracted, and the total is kept at half the maximum so that
    // releases from tasks still running don't overflow the semaphore's count.
    requestTokens.release(Math.max(0, Integer.MAX_VALUE / 2 - requestTokens.availablePermits()));

    // Serializes cleanup so that we don't remove elements being simultaneously iterated.
    synchronized (hostCollection) {
      // Holding the lock on hostCollection serializes concurrent cleanups. request() does not take
      // this lock and is kept out only by the shutdown flag.
      for (ConnectionQueue queue : hostCollection.values()) {
        try {
          // Flush the request queue so no further requests are allowed
          queue.cancelAllTasks();
          // A limit of 32767 removes the per-host cap, so the dispatch below can push every
          // cancelled task through.
          queue.setMaximum(Short.MAX_VALUE);

          // And then try to dispatch any outstanding tasks (which will be cancelled) 
          // to be sure that any pending reads & data of those are released
          dispatch();        
        }
        catch (Exception th) {
          logger.info("Caught exception while cleaning up gatekeeper", th);
        }
      }
    }
  }

  /**
   * Dispatch all request without overstepping the maximum number of connections.  This is
   * called by request(), release(), setConnLimit() and cleanup() so we can be sure that the
   * dispatch of new requests happens without being dependent on only new requests coming in.
   */
  private void dispatch() {
    ConnectionQueue queue;

    // This is the logic that dispatches a HttpConnectionData task into a thread in the
    //   executor.    
    for (HostPort host : hostCollection.keySet()) {

      queue = hostCollection.get(host);

      logger.debug("Starting dispatch for " + host.toString() + ":  " + queue.getCurrent() +
          " out of " + queue.getMaximum() + " connection tokens in use");

      // This inner loop attempts to raise the current count and grab a token.    This is a pattern
      //   that is repeated for the host collection semaphore and the request semaphores.   
      //   There is no transactional logic here, so dispatches are not protected explicitly.
      while (!queue.isEmpty() && queue.getCurrent() < queue.getMaximum()) {
        // The slot is reserved first and checked afterwards, so two threads that both passed the
        // loop test cannot both keep a slot beyond the maximum.
        int tempCurrent = queue.incrementCurrent();

        // Try to get a token.  This restricts further processing until the current count is
        //   valid again and prevents us from needing a synchronized block.
        if (tempCurrent > queue.getMaximum()) {
          logger.info("Someone snuck in and grabbed your token, have to wait for a return");
          queue.decrementCurrent();
          // The while test is re-evaluated, so the loop ends once the host is full again.
          continue;
        }

        logger.trace("Got a valid host token");

        // Acquire the privilege to run a task; if none is available, back out the host token
        if (!requestTokens.tryAcquire()) {
          logger.trace("Unable to obtain a request token, returning host token");
          queue.decrementCurrent();
          // This stops only the current host. Later hosts still try, but they get a permit only if
          // one was released meanwhile.
          break;
        }

        logger.trace("Got a valid request token");

        // Already have both tokens at this point, poll for the work to run.
        CancellableTask rv = queue.poll();
        if (rv == null) {
          // No work to be had (either cancelled at a previous time or someone
          //   cancelled us right here).   Back out both tokens.
          logger.trace("No task found to run, returning tokens");
          queue.decrementCurrent();
          requestTokens.release();
          break;
        }
        else {
          // Found a task so simply run it.  This assigns it to an Executor thread 
          // or if the executor has been shutdown, returns false (which indicates we should back
          // out the permissions the normal way).
          logger.info("Giving connection token " + tempCurrent + " to " 
              + Thread.currentThread().getName() + " for " + rv.toString());

          // Once the task has started, both tokens stay held until release(hp) is called for this
          // host.
          if (!rv.run(pool)) {
            logger.trace("Task failed to start, returning tokens");
            queue.decrementCurrent();
            requestTokens.release();
          }
        }
      }

      logger.trace("Completed dispatch for " + host.toString());
    } // For each host

    logger.debug("Completed full dispatch.");
  }

}
