package com.quavovel.http.manager;

/**
 *
 * This interface provides a way for a low level component (load generator, manager)
 * to report an error associated with a test to a higher level component (test controller).
 * The reporting mechanism may be a web service call, an HTTP post, or something else.
 *
 */
public interface ErrorReporter {
  
  /**
   * Call this to report an error
   * @param errorText the error text for the error
   */
  public void reportError(String errorText);

  /**
   * Call this to report an error
   * @param errorText the error text for the error
   * @param exception the exception associated with the error
   */
  public void reportError(String errorText, Throwable exception);
  
}
