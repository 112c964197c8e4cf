package com.quavovel.http;

import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Class to start a RetrievalTask from the connection queue.
 */
class AssignTaskToPool implements CancellableTask {

  private static final Logger logger = Logger.getLogger(CancellableTask.class.getName());

  private RetrievalTask task;

 
  public void cancelTask() {
    task.cancel();
  }
  
  public AssignTaskToPool(RetrievalTask task) {
    this.task = task;
  }

  /**
   * Submits a task to the pool if it's still valid.
   * @param retrieverPool The pool of threads used to run queued tasks.
   */
  public boolean run(ExecutorService retrieverPool) {
    logger.trace("Attempting to start task " + task.toString());
    // Submit only if we have a valid RetrievalTask in the READY state
    //   (e.g., it hasn't been cancelled)
    if (task.getTaskState() == 1) {
      if (!retrieverPool.isShutdown()) {
        task.tokenAcquired();
        retrieverPool.submit(task);
        return true;
      }
      else {
        logger.warn("Retriever pool was shutdown when we tried to submit task " + task.toString());
      }
    }
    else {
      logger.warn("Task " + task.toString() + " was not in the READY state when asked to run");
    }
    return false;
  }
  
  public String toString() {
    return "Adding to queue: " + task.toString();
  }
}
