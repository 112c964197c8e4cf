/*
 * Declares a single computation from argument to result that may be interrupted.
 */
package com.quavovel.common.util;

public interface Computable<A, V> {
  V compute(A arg) throws InterruptedException;
}
