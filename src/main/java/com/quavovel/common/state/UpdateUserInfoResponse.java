/*
 * Holds the user and machine maps sent back after an update request. The two-argument constructor
 * keeps the request's own map objects, while the receiving side starts empty and fills both maps
 * through populate. toXML needs both maps set, and the no-argument constructor leaves them null
 * until populate runs.
 */
package com.quavovel.common.state;

import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;

import org.jdom.Element;

public class UpdateUserInfoResponse extends Response
{
	private MachineInfo machineinfo;
	private UserInfo userinfo;

	public UpdateUserInfoResponse(UserInfo userinfo, MachineInfo machineinfo) 
	{
		this.machineinfo = machineinfo;
		this.userinfo = userinfo;
	}
	
	public UpdateUserInfoResponse()
	{
	}

	public void populate(Element xml)
	throws XMLParseException
	{
		if(xml == null) throw new XMLParseException("XML Doc does not contain UpdateUserInfoResponse element");
		userinfo = new UserInfo(xml.getChild("UserInfo"));
		machineinfo = new MachineInfo(xml.getChild("MachineInfo"));
	}

	public UserInfo getUserInfo()
	{
		return userinfo;
	}

	public MachineInfo getMachineInfo()
	{
		return machineinfo;
	}

	public Element toXML()
	{
		Element response = new Element("UpdateUserInfoResponse");
		response.addContent(userinfo.toXML());
		response.addContent(machineinfo.toXML());
		return response;
	}
}
