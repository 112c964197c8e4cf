package com.quavovel.common.util;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class BufferedAppender implements Appender {

  private LinkedList<String> myDebugBuffer = new LinkedList<String>();
  private String myName = null;

  // Maximum number of messages kept in the buffer
  private int MAX_SIZE = 30;

  public void addFilter(Filter newFilter) {

  }

  public void doAppend(LoggingEvent event) {

    // Remove elements until there's space
    while (myDebugBuffer.size() >= MAX_SIZE) {
      myDebugBuffer.removeFirst();
    }

    // Grab the thread name in brackets
    // Normally this isn't done - one can use a category.  However, it's useful to group events based on which thread
    // issued them (after-the-fact) and the grouping supplied by a logger category is much too coarse.
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    sb.append(Thread.currentThread().getName());
    sb.append("] ");
    sb.append(event.getMessage());

    myDebugBuffer.add(sb.toString());

  }

  public List<String> getDebugBuffer() {
    return myDebugBuffer;
  }

  public Filter getFilter() {
    return null;
  }

  public String getName() {
    return myName;
  }

  public void clearFilters() {

  }

  public void close() {

  }

  public void setLayout(Layout layout) {

  }

  public Layout getLayout() {
    return null;
  }

  public void setErrorHandler(ErrorHandler errorHandler) {

  }

  public ErrorHandler getErrorHandler() {
    return null;
  }

  public void setName(String name) {
    myName = name;
  }

  public boolean requiresLayout() {
    return false;
  }


}
