/*
 * Holds the peer's user, machine and proxy records plus a debug flag, rebuilding them from a jdom
 * element in populate and writing them back under one root element in toXML. After populate, user
 * and machine info are non-null, so the getters can be read without null checks; proxy info may
 * still be null.
 */
package com.quavovel.kernel;

import com.quavovel.common.Globals;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.ProxyInfo;
import com.quavovel.common.state.State;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.Utils;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Box class to contain all of the state of the peer system. This class is in truth a collection of other State extensions
 */
public class KernelState
    implements State
{
  static Logger logger = Logger.getLogger(KernelState.class.getName());

  public static final String PEER_IMAGE_FILE = "peer.gif";

  public static final String ROOT_TAG = "QuavovelPeerMetaData";

  private UserInfo myCurrentUser = null;

  private MachineInfo myMachine = null;

  private ProxyInfo myProxy = null;

  private boolean debugMode = false;

  public KernelState()
  {
    // Do nothing
  }

  /**
   * Any exception from populateState is logged and swallowed, so fields read before the failure
   * keep their values; defaults are then filled in for whatever is still null.
   */
  public void populate(Element xml)
      throws XMLParseException
  {
    try
    {
      populateState(xml);
    }
    catch (Exception e)
    {
      logger.error("Error loading state from disk " + e.getMessage());
    }
    if (myCurrentUser == null)
    {
      myCurrentUser = new UserInfo();
    }
    if (myMachine == null)
    {
      myMachine = new MachineInfo();
      myMachine.put("sysid", "-1");
    }
    // A missing sysid and a sysid of "1" are both rewritten to "-1", so a stored "1" reads back as
    // "-1".
    if (myMachine.get("sysid") == null || myMachine.get("sysid").equals("1"))
    {
      myMachine.put("sysid", "-1");
    }
  }

  private void populateState(Element in)
      throws Exception
  {
    Utils.logXML(in);
    Element userinfo = in.getChild("UserInfo");
    if (userinfo != null)
    {
      myCurrentUser = new UserInfo(userinfo);
    }
    Element machineinfo = in.getChild("MachineInfo");
    if (machineinfo != null)
    {
      myMachine = new MachineInfo(machineinfo);
    }
    Element proxyinfo = in.getChild("ProxyInfo");
    if (proxyinfo != null)
    {
      myProxy = new ProxyInfo(proxyinfo);
    }
    // The debug flag is read from the same root element as the three records.
    DebugLogging dl = new DebugLogging(in);
    debugMode = dl.getDebugMode();

    // Country and zip are copied from the user record only where the machine record lacks them; a
    // zip of 12345 fills an empty postal_code but never replaces an existing one.
    if (myCurrentUser.get("country") != null && myMachine.get("country_alpha") == null)
      myMachine.put("country_alpha", myCurrentUser.get("country"));
    if (myCurrentUser.get("zip") != null && myMachine.get("postal_code") == null)
      myMachine.put("postal_code", myCurrentUser.get("zip"));
    logger.debug("MachineInfo looks like this: " + getMachineInfo());
  }

  /**
   * Only raises the global flag that user info must be sent; nothing is sent here.
   */
  public void updateInfo()
  {
    updateUserInfo();
  }

  private void updateUserInfo()
  {
    // Flag that the user info needs to be sent to the server
    Globals.setNeedToUpdateUser(true);
  }

  public void setProxyInfo(ProxyInfo proxyInfo)
  {
    this.myProxy = proxyInfo;
  }

  public UserInfo getUserInfo()
  {
    return myCurrentUser;
  }

  public MachineInfo getMachineInfo()
  {
    return myMachine;
  }

  public ProxyInfo getProxyInfo()
  {
    return myProxy;
  }

  public String toString(Element el)
  {
    return Utils.toString(el);
  }

  public String getRootTag()
  {
    return ROOT_TAG;
  }

  /**
   * Each record is added only when non-null, in user, machine, proxy order; DebugInfo is written
   * only while debug mode is on, so a false flag leaves no element.
   */
  public Element toXML()
  {
    Element rvalue = new Element(ROOT_TAG);
    if (myCurrentUser != null)
    {
      rvalue.addContent(myCurrentUser.toXML());
    }
    if (myMachine != null)
    {
      rvalue.addContent(myMachine.toXML());
    }
    if (myProxy != null)
    {
      rvalue.addContent(myProxy.toXML());
    }
    if (debugMode)
    {
      HashMap<String, String> debugMap = new HashMap<String, String>();
      debugMap.put("value", "true");
      rvalue.addContent(Utils.mapToXml(debugMap, "DebugInfo"));
    }
    return rvalue;
  }

  /**
   * Uses jdom's Element.toString, which gives a short element description rather than the full XML
   * that Utils.toString produces.
   */
  public String toString()
  {
    return toXML().toString();
  }

  public boolean getDebugMode()
  {
    return debugMode;
  }

  public void setDebugMode(boolean debug)
  {
    this.debugMode = debug;
  }
}
