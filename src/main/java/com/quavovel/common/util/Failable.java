package com.quavovel.common.util;

/**
 * Interface for any class to indicate whether it is failed while handling some action,
 * return true if failed, otherwise false is returned.
 *
 */
public interface Failable {
  public boolean failed();
}
