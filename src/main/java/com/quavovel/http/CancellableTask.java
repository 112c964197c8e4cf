package com.quavovel.http;

import java.util.concurrent.ExecutorService;

interface CancellableTask {

  /**
   * Tell a task to cancel itself.
   */
  public void cancelTask();

  /**
   * Tell a task to run itself.
   * @param retrieverPool The pool of threads used to run queued tasks.
   * @return True if the task was submitted to the pool; false otherwise.
   */
  public boolean run(ExecutorService retrieverPool);

}
