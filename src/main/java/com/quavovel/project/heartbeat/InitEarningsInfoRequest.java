/*
 * Carries only the user's info for a request for initial earnings data. It converts that info to
 * and from an InitEarningsInfoRequest element and hands it to an InitEarningsInfoResponse.
 */
package com.quavovel.project.heartbeat;

import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.UserInfo;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class InitEarningsInfoRequest extends Request
{
	
  static Logger logger = Logger.getLogger(InitEarningsInfoRequest.class.getName());

  private UserInfo userinfo; 
  protected static final String ROOT_TAG =  "InitEarningsInfoRequest";
	
  public boolean hasResponse() { return true; }
	
  public InitEarningsInfoRequest(){}
	
  public InitEarningsInfoRequest( UserInfo userinfo ) 
  {
    this.userinfo = userinfo;
  }
	
  public void populate( Element eir ) throws XMLParseException
  {
	  // Only a missing element is rejected; a missing UserInfo child is passed on to UserInfo as
	  // is.
	  if( eir == null )
	  {
        throw new XMLParseException(
          "XML Doc does not contain InitEarningsInfoRequest element");
	  }
      userinfo = new UserInfo(eir.getChild("UserInfo"));
  }
	
  public Response getResponse()
  {
    // The response receives this request's own UserInfo object.
    return new InitEarningsInfoResponse(userinfo);
  }

  public Element toXML()
  {
    // userinfo must be set, by the one-argument constructor or by populate, before this is called.
    Element request = new Element(ROOT_TAG);
	logger.debug( "Getting userInfo xml for Earningsinfo" );
    request.addContent(userinfo.toXML());
	logger.debug( "Got userInfo xml" );
    return request;
  }


}
