package com.quavovel.parser.dom.events;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Generic store for registering for, and firing, events.  Used to factor out event operations.  Thread-safe.
 *
 * @param <T> A type of {@link EventListener} that this store recognizes.
 */
public class EventListenerStore<T extends EventListener> {
  private final static Logger logger = Logger.getLogger(EventListenerStore.class);

  private ConcurrentLinkedQueue<T> listeners = new ConcurrentLinkedQueue<T>();

  public void register(T listener) {
    listeners.add(listener);
  }

  public boolean deregister(T listener) {
    return listeners.remove(listener);
  }

  public void fireEvent(Event event) {
    for (T listener : listeners) {
      try {
        listener.processEvent(event);
      } catch (Exception ex) {
        logger.error("Error firing event: " + event, ex);
      }
    }
  }

  public void clear() {
    listeners.clear();
  }
}
