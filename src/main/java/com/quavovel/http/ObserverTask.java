/*
 * Runs an HttpObserver callback for one reply and event on a shared cached thread pool. While the
 * callback runs, the pool thread is renamed using the submitting thread's name and its own, then
 * restored. For a DownloadComplete event on a cached reply, the transaction's listener store is
 * told first, and any throwable goes to the transaction state's error report.
 */
package com.quavovel.http;

import com.quavovel.common.util.NamedThreadFactory;
import com.quavovel.common.util.Utils;
import com.quavovel.http.manager.TransactionState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ObserverTask implements Runnable
{
    private HttpObserver observer;
    private HttpReply reply;
    private HttpObserver.Event event;
    private String threadNameAtCreation;
    private TransactionState txnState;
    /**
     * One cached pool is shared by every task, so observers run apart from the submitting thread.
     */
    private static ExecutorService observerPool = Executors.newCachedThreadPool(new NamedThreadFactory("OT"));

    public ObserverTask(HttpObserver observer, HttpReply reply, HttpObserver.Event event, TransactionState txnState)
    {
        this.observer = observer;
        this.reply = reply;
        this.event = event;
        this.txnState = txnState;

        // Captured here, on the submitting thread, because run executes later on a pool thread.
        threadNameAtCreation=Thread.currentThread().getName();
    }

    public static void submit(HttpObserver observer, HttpReply reply, HttpObserver.Event event, TransactionState txnState)
    {
        ObserverTask task = new ObserverTask(observer, reply, event, txnState);
        observerPool.execute(task);
    }

    public void run()
    {
        String originalName = Thread.currentThread().getName();
        try
        {
            Thread.currentThread().setName(Utils.createThreadName(threadNameAtCreation,originalName));
              // For cached replies the three listener calls are made here, in created, received,
              // handled order, before the observer sees the reply; the cast requires the reply to
              // be a Reply.
              if (event == HttpObserver.Event.DownloadComplete && reply != null && ((Reply)reply).cachedReply())
                {
                    txnState.getHttpEventListenerStore().replyCreated((Reply) reply);
                    txnState.getHttpEventListenerStore().replyReceived((Reply) reply);
                    txnState.getHttpEventListenerStore().replyHandled((Reply) reply);

                }
            observer.observe(reply, event);
        }
        catch (Throwable th)
        {
            txnState.reportError("Error while observing", th);
        }
        finally
        {
            Thread.currentThread().setName(originalName);
        }
    }
}
