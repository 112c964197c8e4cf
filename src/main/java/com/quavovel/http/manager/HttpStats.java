/*
 * Collects elapsed times for six processing stages (input read, init, process, post-process,
 * output write and total) in class-wide static sums and counts. Each stage has an add method that
 * adds one duration and increments its count, and a get method that returns the mean and then
 * zeroes both. A read therefore covers only the samples added since the previous read of that
 * stage. Every method is static synchronized, so all of them share the class lock. Durations are
 * summed as passed, in whatever unit callers use.
 */
package com.quavovel.http.manager;

public class HttpStats {

  // static stats used to optimize and balance processing times
  protected static int inputReadCounter = 0;

  protected static long inputReadTime = 0;

  protected static int initCounter = 0;

  protected static long initTime = 0;

  protected static int processCounter = 0;

  protected static long processTime = 0;

  protected static int postProcessCounter = 0;

  protected static long postProcessTime = 0;

  protected static int outputWriteCounter = 0;

  protected static long outputWriteTime = 0;

  protected static int totalCounter = 0;

  protected static long totalTime = 0;

  synchronized public static void addInputReadTime(final long time) {
    inputReadTime += time;
    inputReadCounter++;
  }

  synchronized public static float getAvgInputReadTime() {
    // With no samples since the last read, this returns 0 and leaves the sums untouched.
    if (inputReadCounter == 0)
      return 0;
    // Casting the count to float keeps the fraction, so a sum of 7 over 2 samples gives 3.5, not
    // 3.
    float rvalue = inputReadTime / (float) inputReadCounter;
    // Zeroing after the read starts a new window, so an immediate second call returns 0.
    inputReadCounter = 0;
    inputReadTime = 0;
    return rvalue;
  }

  synchronized public static void addInitTime(final long time) {
    initTime += time;
    initCounter++;
  }

  synchronized public static float getAvgInitTime() {
    if (initCounter == 0)
      return 0;
    float rvalue = initTime / (float) initCounter;
    initCounter = 0;
    initTime = 0;
    return rvalue;
  }

  synchronized public static void addProcessTime(final long time) {
    processTime += time;
    processCounter++;
  }

  synchronized public static float getAvgProcessTime() {
    if (processCounter == 0)
      return 0;
    float rvalue = processTime / (float) processCounter;
    processCounter = 0;
    processTime = 0;
    return rvalue;
  }

  synchronized public static void addPostProcessTime(final long time) {
    postProcessTime += time;
    postProcessCounter++;
  }

  synchronized public static float getAvgPostProcessTime() {
    if (postProcessCounter == 0)
      return 0;
    float rvalue = postProcessTime / (float) postProcessCounter;
    postProcessCounter = 0;
    postProcessTime = 0;
    return rvalue;
  }

  synchronized public static void addOutputWriteTime(final long time) {
    outputWriteTime += time;
    outputWriteCounter++;
  }

  synchronized public static float getAvgOutputWriteTime() {
    if (outputWriteCounter == 0)
      return 0;
    float rvalue = outputWriteTime / (float) outputWriteCounter;
    outputWriteCounter = 0;
    outputWriteTime = 0;
    return rvalue;
  }

  synchronized public static void addTotalTime(final long time) {
    totalTime += time;
    totalCounter++;
  }

  synchronized public static float getAvgTotalTime() {
    if (totalCounter == 0)
      return 0;
    float rvalue = totalTime / (float) totalCounter;
    totalCounter = 0;
    totalTime = 0;
    return rvalue;
  }
}
