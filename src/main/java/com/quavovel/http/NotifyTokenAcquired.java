package com.quavovel.http;

import java.util.concurrent.ExecutorService;

/**
 * This class is just a simple hack for when a retrieval task is kicked up to
 * a new host via a redirect and we need to begin the operation on the new
 * host.  By submitting this wrapper task to the pool instead of the contained
 * task, the <code>tokenAcquired()</code> method is called asynchronously when
 * the token is ready.
 */
class NotifyTokenAcquired
    implements CancellableTask {

    private RetrievalTask task;

    public void cancelTask() {

        task.cancel();
    }

    public boolean started() {

        return true;
    }
    
    public NotifyTokenAcquired(RetrievalTask task) {
        
        this.task = task;
    }
    
    public boolean run(ExecutorService pool) {
        
        task.tokenAcquired();
        return true;
    }
    
    public String toString() {

        return "Handling host-change redirect: " + task.toString();
    }
}
