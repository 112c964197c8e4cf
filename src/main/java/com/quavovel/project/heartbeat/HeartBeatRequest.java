/*
 * Carries a heartbeat's user and machine info between XML and objects, and hands both to a
 * HeartBeatResponse, which does the work. An instance is built either from the two info objects
 * directly, or empty and then filled by populate from a parsed element. toXML writes a
 * HeartBeatRequest element with the UserInfo child first and the MachineInfo child second.
 */
package com.quavovel.project.heartbeat;

import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class HeartBeatRequest extends Request
{
	
	static Logger logger = Logger.getLogger(HeartBeatRequest.class.getName());
	protected String ROOT_TAG = "HeartBeatRequest";
	private UserInfo userinfo;
    private MachineInfo machineinfo;
	
	public boolean hasResponse() { return true; }
	
	public HeartBeatRequest(UserInfo userinfo, MachineInfo mi){
		this.userinfo=userinfo;
		this.machineinfo = mi;
	}
	
	public void populate(Element xml) throws XMLParseException{
		 // A missing element is rejected here, but the UserInfo and MachineInfo children are not
		 // checked before they are passed on.
		 if(xml == null) {
		 	throw new XMLParseException(
				"XML Doc does not contain HeartBeatRequest element");
		 }
		 
		  this.userinfo = new UserInfo(xml.getChild("UserInfo"));			  
		  this.machineinfo = new MachineInfo(xml.getChild("MachineInfo"));			  	
	 }


	 public HeartBeatRequest(){
	 }
	
	public Response getResponse()
	{
		// The response gets the same user and machine objects, so it acts on whatever this request
		// holds.
		return new HeartBeatResponse(userinfo,machineinfo);
	}
 
	public Element toXML()
	{
	 	Element request = new Element(ROOT_TAG);
	 	// Both fields must be set, by the two-argument constructor or by populate, before this
	 	// runs.
	 	request.addContent(userinfo.toXML());
		request.addContent(machineinfo.toXML());
	 	return request;
	}

  
}
