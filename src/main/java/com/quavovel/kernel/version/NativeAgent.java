package com.quavovel.kernel.version;

import org.apache.log4j.Logger;

/**
 * Used to start and stop a native version agent.
 */
public class NativeAgent
{
  static Logger logger =
    Logger.getLogger(
      NativeAgent.class.getName());
  /**
   * links native library gvagentj
   */
  static
  {
    System.loadLibrary("gvagentj");
  }
  boolean isStarted;

  /**
   * starts native version agent.
   */
  private native void startVersionAgent();

  /**
   * stops native version agent.
   */
  private native void stopVersionAgent();

  /**
   * starts native version agent if it is not started.
   */
  public synchronized void startAgent()
  {
    if (!isStarted)
    {
      this.startVersionAgent();
      isStarted = true;
    }
  }

  /**
   * stops native version agent if it is started.
   */
  public synchronized void stopAgent()
  {
    if (this.isStarted)
    {
      this.stopVersionAgent();
      this.isStarted = false;
    }
  }

}
