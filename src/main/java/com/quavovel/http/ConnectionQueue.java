/*
 * Keeps one destination's waiting tasks in FIFO order, next to two atomic counters: the connection
 * limit and the number in use. Callers offer and poll tasks and move the in-use count themselves.
 * Nothing here checks the count against the limit.
 */
package com.quavovel.http;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/** This class holds a set of queued HTTP actions for a given destination, as well as
 *  the maximum and current number of allowed connections to that destination.
 */
class ConnectionQueue
{
    private static final Logger logger = Logger.getLogger(ConnectionQueue.class);

    /**
     * This queue is unbounded, so offer always succeeds and poll returns null when it is empty.
     */
    private ConcurrentLinkedQueue<CancellableTask> actions;
    private AtomicInteger maxAllowed;
    private AtomicInteger current;

    public String toString() {
        return "ConnQueue: " +
            current.get() + " of " + maxAllowed.get() + " in use, " +
            actions.size() + " waiting";
    }

    ConnectionQueue(int maxConns)
    {
        maxAllowed = new AtomicInteger( maxConns );
        current = new AtomicInteger( 0 );
        actions = new ConcurrentLinkedQueue<CancellableTask>();
    }

    boolean isEmpty()
    {
        return actions.isEmpty();
    }

    void addToQueue(CancellableTask action)
    {
        logger.debug("Adding request to queue " + toString() );
        boolean rv = actions.offer(action);

        assert rv;  // always true with our ConcurrentLinkedQueue since it's unbounded
    }

    void releaseCount()
    {
        logger.info("Releasing connection token from " + toString() +
                    " (" + Thread.currentThread().getName() + ")");
        // Makes the same decrement as decrementCurrent, but logs it at info level with the calling
        // thread's name.
        current.decrementAndGet();
    }

    void setMaximum(int newMax)
    {
        // Only the limit changes; an in-use count already above the new maximum is left as it is.
        maxAllowed.set(newMax);
    }

    int getMaximum()
    {
        return maxAllowed.get();
    }

    int getCurrent()
    {
        return current.get();
    }

    int incrementCurrent()
    {
        return current.incrementAndGet();
    }

    int decrementCurrent()
    {
        return current.decrementAndGet();
    }

    CancellableTask poll()
    {
        return actions.poll();
    }

    void cancelAllTasks()
    {
        // Each task is cancelled in turn. An exception from one is logged and the loop goes on, so
        // the rest are still cancelled before the queue is cleared.
        synchronized (actions)
        {
            for (CancellableTask cr : actions)
            {
                try {
                    cr.cancelTask();
                } catch (Exception th) {
                    logger.info("Caught exception while cleaning up tasks", th);
                }
            }
            actions.clear();
        }
    }
}
