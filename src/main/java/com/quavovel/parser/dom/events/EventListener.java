package com.quavovel.parser.dom.events;

import com.quavovel.parser.js.JavascriptExecutionException;

/**
 * Callback for registering for and firing events.
 *
 */
public interface EventListener {
  public void processEvent(Event event) throws JavascriptExecutionException;
}
