package com.quavovel.project.peerreview;

import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.Utils;
import com.quavovel.common.util.XMLUtils;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * This class represents the request for work units in the unified PeerReview
 * protocol. It is responsible for building a request to send to the server for
 * work units to service along with the contained Response for processing that
 * request.
 */
public class UnifiedWorkUnitRequest extends Request {
    static Logger logger = Logger.getLogger(UnifiedWorkUnitRequest.class.getName());

    /**
     * until we get something better lets pause the number of minutes specified
     * in this variable
     */
    public static final int PAUSE_INTERVAL = 5;

    private long lastOrder = -1L;

    private UserInfo myUserInfo = null;

    private MachineInfo myMachineInfo = null;

    private Response myResponse;

    // static tags
    public static final String ENABLED_BROWSER_AGENTS_TAG = "enabledBrowsersFlag";

    // static flags
    public static final int HAS_UTA = 0x0;

    public static final int HAS_IE7 = 0x1;

    public static final int HAS_FF = 0x2;

    private int enabledBrowserAgents = HAS_UTA;

    public int getEnabledBrowserAgents() {
        return enabledBrowserAgents;
    }

    public void setEnabledBrowserAgents(int agents) {
        enabledBrowserAgents = agents;
    }

    public void setIE7Enabled(boolean enabled) {
        if (enabled) {
            enabledBrowserAgents |= HAS_IE7;
        } else {
            enabledBrowserAgents &= ~HAS_IE7;
        }
    }

    public void setFFEnabled(boolean enabled) {
        if (enabled) {
            enabledBrowserAgents |= HAS_FF;
        } else {
            enabledBrowserAgents &= ~HAS_FF;
        }
    }

    /**
     * Populates this UnifiedWorkUnitRequest from XML before processing the
     * request for work.
     *
     * @throws com.quavovel.common.include.XMLParseException
     *             Thrown in the case of bad XML supplied as input to the
     *             populate method.
     */
    public void populate(Element xml) throws XMLParseException {
        logger.warn("Building work unit from document");
        myUserInfo = new com.quavovel.common.state.UserInfo(xml.getChild("UserInfo"));
        myMachineInfo = new com.quavovel.common.state.MachineInfo(xml.getChild("MachineInfo"));

        enabledBrowserAgents = XMLUtils.extractInt(xml, ENABLED_BROWSER_AGENTS_TAG, HAS_UTA);

        String lastOrderStr = xml.getChildText("LastOrder");
        if (lastOrderStr != null) {
            lastOrder = Long.parseLong(lastOrderStr);
        }
    }

    /**
     * This sets the last order we received from the server so you don't always
     * go and do the same job
     *
     * @param orderID
     *            last order we received from the server.
     */
    public void setLastOrder(int orderID) {
        lastOrder = orderID;
    }

    /**
     * This method processes the request for work by looking for work to serve
     * up by calling <code>UnifiedWorkUnitResponse.loadWork()</code> given the
     * information obtained from <code>populate(jdom Element)</code>.
     *
     * @return Indicates whether or not processing the request was successful.
     */
    public boolean processRequest() {
        Response tmpResp = new UnifiedWorkUnitResponse(myUserInfo, myMachineInfo);

        if (!((UnifiedWorkUnitResponse) tmpResp).loadWork(lastOrder)) {
            long pause_minutes = Long.parseLong(com.quavovel.server.QuavovelProperties.getInstance().getProperty(
                    "pRMinWorkPause", "0"));
            tmpResp = new PauseResponse(pause_minutes);

            logger.warn("No Work found creating PauseResponse for pausing " + pause_minutes + " minutes");
        }

        myResponse = tmpResp;
        return true;
    }

    public Response getResponse() {
        return myResponse;
    }

    @Override
    public String toString() {
        return Utils.toString(toXML());
    }

    @Override
    public Element toXML() {
        logger.debug("Building XML representation of UnifiedWorkUnitRequest");
        org.jdom.Element request = new org.jdom.Element("UnifiedWorkUnitRequest");

        if (myUserInfo == null) {
            myUserInfo = com.quavovel.kernel.Kernel.getInstance().getUserInfo();
        }

        if (myMachineInfo == null) {
            myMachineInfo = com.quavovel.kernel.Kernel.getInstance().getMachineInfo();
        }

        // enabledBrowesrAgents
        request.setAttribute(ENABLED_BROWSER_AGENTS_TAG, Integer.toString(enabledBrowserAgents));

        // *** Hardcode the version
        myMachineInfo.put("version", "3.1.3");

        request.addContent(myUserInfo.toXML());
        request.addContent(myMachineInfo.toXML());

        org.jdom.Element lastOrderElement = new org.jdom.Element("LastOrder");
        lastOrderElement.addContent(Long.toString(com.quavovel.common.Globals.getLastOrder()));
        request.addContent(lastOrderElement);

        return request;
    }

}
