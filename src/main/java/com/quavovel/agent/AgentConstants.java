/*
 * Defines three integer agent identifiers, numbered zero to two.
 */
package com.quavovel.agent;

public class AgentConstants {

  public final static int UTA_AGENT = 0;
  public final static int IE_AGENT = 1;
  public final static int FF_AGENT = 2;

}
