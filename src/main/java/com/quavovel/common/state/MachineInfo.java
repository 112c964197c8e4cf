package com.quavovel.common.state;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * MachineInfo holds what the peer and the server know of this machine (sysid, machineName, isp_ip,
 * country_alpha, postal_code, usage_threshold, show_gui, token, version, ...), one key per child element,
 * and the machine's AgentInfo.
 */
public class MachineInfo extends HashMap<String, String> implements State {

	static Logger logger = Logger.getLogger(MachineInfo.class.getName());

	public static final String ROOT_TAG = "MachineInfo";

	private AgentInfo agentInfo = new AgentInfo();

	public MachineInfo() {}

	public MachineInfo(Element in)
	{
		try {
			populate(in);
		} catch (XMLParseException e) {
			logger.error("Error parsing machine info: " + e.getMessage());
		}
	}

	public void populate(Element xml)
	throws XMLParseException
	{
		if (xml == null) return;
		Iterator it = xml.getChildren().iterator();
		while (it.hasNext())
		{
			Element elem = (Element)it.next();
			if (AgentInfo.ROOT_TAG.equals(elem.getName()))
				agentInfo = new AgentInfo(elem);
			else
				put(elem.getName(), elem.getText().trim());
		}
	}

	public String get(String key)
	{
		return super.get(key);
	}

	public AgentInfo getAgentInfo()
	{
		return agentInfo;
	}

	public Element toXML()
	{
		Element rvalue = Utils.mapToXml(this, ROOT_TAG);
		rvalue.addContent(agentInfo.toXML());
		return rvalue;
	}

	public String getRootTag()
	{
		return ROOT_TAG;
	}
}
