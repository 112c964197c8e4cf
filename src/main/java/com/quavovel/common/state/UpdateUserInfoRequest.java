/*
 * Carries a user's account map and a machine-description map and records them in the database. A
 * request built with the map-taking constructors normalizes the machine map (default bandwidth,
 * CPU and location names, OS name) and is serialized by toXML. A request rebuilt from XML through
 * the no-argument constructor and populate skips that normalization. processRequest registers a
 * new machine row when the sysid is not positive, resolves country, region and ISP from the
 * reported IP, and writes everything through UPDATE_USERSYS. getResponse wraps the same two map
 * objects, so values written during processRequest appear in the reply.
 */
package com.quavovel.common.state;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.include.Request;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.ipresolver.CityIPResolver;
import com.quavovel.common.modules.traceroute.IPBlockCache;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.BandwidthType;
import com.quavovel.common.util.systemInfo.SystemInfo;
import com.quavovel.project.peerreview.WorkFactory;
import com.quavovel.server.Whitelist;

import java.math.BigInteger;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class UpdateUserInfoRequest extends Request 
{
	static Logger logger = Logger.getLogger(UpdateUserInfoRequest.class.getName() );

	private UserInfo userinfo;
	/**
	 * Machine description keyed by strings such as sysid, cpu_alpha and isp_ip; processRequest
	 * writes derived values (sysid, isp_country, region_alpha, isp) back into this same map.
	 */
	private MachineInfo machineinfo;
	/**
	 * Element name of the browser-agent markers that toXML appends, one per preferred browser.
	 */
	private final static String BROWSER_AGENT_TAG = "NBA";

	public boolean hasResponse()
	{
		return true;
	}
	/**
	 * Empty maps meant to be replaced by populate; none of the normalization done by the other
	 * constructors runs on this path.
	 */
	public UpdateUserInfoRequest() {
		userinfo = new UserInfo();
		machineinfo = new MachineInfo();
	}

	/**
	 * Delegates with verify set, which forces os_alpha to the OS of the machine running this code.
	 */
	public UpdateUserInfoRequest(UserInfo userinfo, MachineInfo machineinfo) throws InterruptedException
	{
		this(userinfo, machineinfo, true);
	}
	
	public UpdateUserInfoRequest(UserInfo userinfo, MachineInfo machineinfo, boolean verify) throws InterruptedException
	{
		// Fall back to the default rate of the connection type when no usable average bandwidth is given
		long avgBandwidth = -1;
		// A missing key makes parseLong see null and throw NumberFormatException, so absent,
		// non-numeric and non-positive values all reach the default branch.
		try {
			avgBandwidth = Long.parseLong(machineinfo.get("avg_bandwidth"));
		}
		catch (NumberFormatException ignore) {
		}
		if (avgBandwidth < 1) {
			// An unrecognized connection type falls back to the DIALUP rate, and the log then
			// prints null as the category.
			BandwidthType bwt =BandwidthType.fromDescription(machineinfo.get("connection_type"));
			avgBandwidth = (bwt != null) ? bwt.defaultRate() : BandwidthType.DIALUP.defaultRate();
			logger.warn("Adding default average value of " + avgBandwidth + " for category " + bwt);
			// Written back so the later parse of avg_bandwidth in processRequest finds a positive
			// number instead of using its own fallback of 8.
			machineinfo.put("avg_bandwidth",String.valueOf(avgBandwidth));
		}


		//
		// Determine the proper discrete cpu type
		//
		String cpu = machineinfo.get("cpu");
		String cpu_alpha = machineinfo.get("cpu_alpha");
		
		//
		//if alpha not specified && decimal cpu specified translate to alphanumeric
		//
		if(cpu != null && cpu_alpha == null)
		{
			try {
				// decode accepts decimal or 0x-prefixed hex and the value is read as a bit mask;
				// for example "0x10" is 16, lowest set bit 4, giving Pentium III. A non-numeric
				// value lands in the catch below. An existing cpu_alpha is left untouched.
				machineinfo.put("cpu_alpha", cpuAlpha(java.lang.Integer.decode(cpu).toString()));
			}
			catch(Exception e) {
				logger.error("Failed to get cpu, defaulting to failed");
				machineinfo.put("cpu_alpha","failed");
			}
		}
		
		//
		// OS name taken from the local system
		//
		if(verify || machineinfo.get("os_alpha") == null) {
			// With verify off, a caller-supplied os_alpha survives; otherwise it is always
			// replaced by the local system's short OS name.
			machineinfo.put("os_alpha", com.quavovel.common.util.systemInfo.SystemInfo.shortOsName());
		}
		//
		// Translate the location type bit into its name
		// 1=home
		// 2=work
		// 4=school
		//
		String location_alpha = machineinfo.get("location_alpha");
		String location = machineinfo.get("locationtype");
		if(location_alpha == null && location != null) {
			try {
				// For example locationtype "6" has lowest set bit 1 and maps to Work, while "0"
				// has no set bit, gives index -1 and becomes unset through locationAlpha's catch.
				machineinfo.put("location_alpha", locationAlpha(Integer.decode(location).toString()));
			}
			catch(Exception e) {
				logger.error("Failed to get location, defaulting to failed");
				machineinfo.put("location_alpha","failed");
			}
		}
		else if(location_alpha == null)
		{
			// Neither key was given, so the database still receives a location name rather than
			// nothing.
			machineinfo.put("location_alpha", "unset");
		}
		
		
		this.userinfo = userinfo;
		this.machineinfo = machineinfo;
	}

	/**
	 * Replaces both maps from child elements; a missing UserInfo child yields an empty UserInfo
	 * because its populate ignores null. No bandwidth, CPU, location or OS defaults are applied on
	 * this path.
	 */
	public void populate(Element xml)
	throws XMLParseException
	{
		if(xml == null) throw new XMLParseException("XML Doc does not contain UpdateUserInfoRequest element");
		userinfo = new UserInfo(xml.getChild("UserInfo"));
		machineinfo = new MachineInfo(xml.getChild("MachineInfo"));
	}

	public Response getResponse()
	{
		// Passes the same map objects, so whatever processRequest stored in machineinfo is what
		// the response serializes.
		return new UpdateUserInfoResponse(userinfo, machineinfo);
	}

	public Element toXML()
	{
		Element request = new Element("UpdateUserInfoRequest");
		request.addContent(userinfo.toXML());
		String version = "3.1.3";
		if (isPrivatePeer()) version += "." + userinfo.get(UserInfo.LOGIN_NAME);
		machineinfo.put("version", "3.1.3");
		request.addContent(machineinfo.toXML());
		// The IE and FF preferences are checked independently, so zero, one or both NBA elements
		// can be added.
		if (machineinfo.getAgentInfo().getUserPrefer(AgentEnum.IE.type)) {
			Element nbaElem = new Element(BROWSER_AGENT_TAG);
			nbaElem.setText("IE7");
			request.addContent(nbaElem);
		}
		if (machineinfo.getAgentInfo().getUserPrefer(AgentEnum.FF.type)) {
			Element nbaElem = new Element(BROWSER_AGENT_TAG);
			nbaElem.setText("FF");
			request.addContent(nbaElem);
		}
		return request;
	}

	/**
	 * Indexed by the lowest set bit of the decoded CPU value: bit 0 is 386 and bit 9 is Sparc;
	 * higher bits have no name.
	 */
	private String cpuNames[] = { "386" , "486" , "Pentium" , "Pentium II" , "Pentium III" , "K6" , "Athlon" ,
                                      "Power PC" , "Alpha" , "Sparc"};

	/**
	 * Bit 0 Home, bit 1 Work, bit 2 School, matching the 1/2/4 codes listed in the constructor.
	 */
	private String locationNames[] = { "Home" , "Work" , "School" };


    	/**
    	 * Returns the position of the lowest 1 bit of a decimal string: "8" gives 3, "12" gives 2,
    	 * "0" gives -1. Only one flag of a multi-bit value is honored, and a non-numeric string
    	 * throws to the constructor's catch.
    	 */
    	private int index( String dec ) 
	{
		BigInteger b = new BigInteger(dec);
		return b.getLowestSetBit();
	}

	private String cpuAlpha(String dec)
	{
		// An index outside cpuNames, including -1 for zero, is caught and reported as unset rather
		// than failed.
		int index = index(dec);
		String rvalue = "";
		try {
			rvalue = cpuNames[index];
		}
		catch(Exception e)
		{
			logger.error("Failed to get cpu name for index " + index);
			return "unset";
		}
		logger.warn("CPU " +dec+ " maps to " + rvalue);
		return rvalue;
	}

	private String locationAlpha(String dec)
	{
		// Same lookup and unset fallback as cpuAlpha, applied to locationNames.
		int index = index(dec);
		String rvalue = "";
		try {
			rvalue = locationNames[index];
		}
		catch(Exception e)
		{
			logger.error("Failed to get location name for index " + index);
			return "unset";
		}
		logger.warn("Location " +dec+ " maps to " + rvalue);
		return rvalue;
	}

	/**
	 * Asks the database function for the id matching the login name and treats 0 as no such user.
	 * Any SQLException yields false, which makes processRequest refuse to create a sysid.
	 */
	private boolean validateUserId( Connection C )
	{
		PreparedStatement user_func = null;
		ResultSet res = null;
		try {
			user_func = C.prepareStatement("select dbo.CHECK_USER_LOGIN_NAME(?)");
			logger.info("Login from " + userinfo.get(UserInfo.LOGIN_NAME) );
			user_func.setString(1, userinfo.get(UserInfo.LOGIN_NAME) );
			res = user_func.executeQuery();
			res.next();
			int found_id = res.getInt(1);
			logger.info("Login returned user id " + found_id);
			return found_id != 0;
		}
		catch ( SQLException sqle )
		{
			logger.debug("Function execute SQLException = " + sqle.getMessage()	);
			return false;
		}
		finally
		{
			// The result set is closed only inside this check, which holds because res can only be
			// set after user_func was prepared.
			if ( user_func != null )
			{
				try
				{
					if ( res != null )
					{
						res.close();
					}
					user_func.close();
				}
				catch (SQLException e)
				{
					logger.warn( "Could not close statement" );
				}
			}
		}
	}
	
	/**
	 * Looks up the ISP for the given IP in the IP block cache.
	 * 
	 * @param ip
	 * @return the ISP name, or null if it is not known
	 */
	public String getISP(String ip)
	{
		String isp = com.quavovel.common.modules.traceroute.IPBlockCache.getInstance().getInfo(ip);

		logger.warn("Got isp " + isp + " for netblock " + ip);
		return isp;
	}
	
	private boolean isPrivatePeer()
	{
		// Only the exact string "true" counts; any other value or a missing key means the peer is
		// not private.
		if (machineinfo.get("privatePEER") != null) return machineinfo.get("privatePEER").equals("true");
		return false;
	}

	/**
	 * Returns true only when UPDATE_USERSYS ran or failed with one of the tolerated messages; an
	 * invalid login for a new machine or any SQLException gives false.
	 */
	public boolean processRequest()
	{
		Connection C = null;
		Connection jbqConn = null;
		try {
			// Two connections from two pools; both must be obtained or the request is abandoned,
			// and each goes back to its own pool on every path.
			C = DBConnectionPool.getPoolInstance().obtainConnection();
			jbqConn = DBConnectionPool.getPoolInstance(WorkFactory.getInstance().getNormalGetWorkDB()).obtainConnection();
		}
		catch (SQLException e) {
			logger.error("Failed to obtain a DB Connection: " + e.getMessage(), e);
		};
		
		if (C != null && jbqConn != null) {

			CallableStatement ic_stmt = null;

			try
			{
        			boolean isPrivatePeer = isPrivatePeer();
				// A sysid of zero or below marks a machine that has no row yet.
				if ( Integer.parseInt(machineinfo.get("sysid")) <= 0 ) // Must try to get a new usersysid
				{
					logger.info( "Obtaining new usersysid" );
					// Only a login the database knows may register a machine.
					if ( !validateUserId(C) )
					{
						logger.warn("Invalid login");
						return false;
					}
					ic_stmt = C.prepareCall( "exec dbo.INSERT_USERSYS @u_sysid = ?,@u_logname = ?,@u_cpuname = ?,@u_opsname = ?,@u_memory = ?,@u_netname = ?,@u_location = ?,@u_machname = ?,@u_country = ?,@u_zipcode = ?,@u_userdef1 = ?,@u_userdef2 = ?,@u_userdef3 = ?,@u_emailaddress = ?" );
					logger.debug("current--"+userinfo.get(UserInfo.LOGIN_NAME)+":"+machineinfo.get("cpu_alpha")+":"+machineinfo.get("os_alpha")+":"+machineinfo.get("ram")+":"+machineinfo.get("network_alpha")+":"+machineinfo.get("location_alpha")+":"+machineinfo.get("machineName")+":"+machineinfo.get("country_alpha")+":"+machineinfo.get("postal_code"));

					// The user defined fields and the e-mail address are only sent for private peers
					
					ic_stmt.registerOutParameter(1, java.sql.Types.INTEGER);
					ic_stmt.setString(2,			    userinfo.get(UserInfo.LOGIN_NAME)	);
					ic_stmt.setString(3,			    machineinfo.get("cpu_alpha")	);
					ic_stmt.setString(4,			    machineinfo.get("os_alpha")		);
					try {
						// Thousands separators are stripped, so "1,024" becomes 1024; an
						// unparseable value is stored as 0 here but as 1 in the update below.
						ic_stmt.setInt(5, Integer.parseInt(machineinfo.get("ram").replaceAll(",", ""))	);
					}
					catch(NumberFormatException nfe) { ic_stmt.setInt(5, 0);					}
					ic_stmt.setString(6,	   		    machineinfo.get("network_alpha")	);

					ic_stmt.setString(7,    		    machineinfo.get("location_alpha")					);

					ic_stmt.setString(8,           		    machineinfo.get("machineName")					);

					ic_stmt.setString(9,    		    machineinfo.get("country_alpha")			);
					ic_stmt.setString(10,        		    machineinfo.get("postal_code")			);
					// Private peers send the stored value, or an empty string when it is missing,
					// while other peers send SQL NULL; the same rule holds for parameters 12 to 14
					// and again in the update.
					if (isPrivatePeer && machineinfo.get("userField1") != null) {
						ic_stmt.setString( 11, machineinfo.get("userField1"));
					}
					else if (isPrivatePeer) {
						ic_stmt.setString(11,"");
					}
					else {
						ic_stmt.setNull(11, java.sql.Types.VARCHAR);
					}
					if (isPrivatePeer && machineinfo.get("userField2") != null) {
						ic_stmt.setString( 12, machineinfo.get("userField2"));
					}
					else if (isPrivatePeer) {
						ic_stmt.setString(12,"");
					}
					else {
						ic_stmt.setNull(12, java.sql.Types.VARCHAR);
					}
					if (isPrivatePeer && machineinfo.get("userField3") != null) {
						ic_stmt.setString( 13, machineinfo.get("userField3"));
					}
					else if (isPrivatePeer) {
						ic_stmt.setString(13,"");
					}
					else {
						ic_stmt.setNull(13, java.sql.Types.VARCHAR);
					}
					if (isPrivatePeer && machineinfo.get("usysEmail") != null) {
						ic_stmt.setString( 14, machineinfo.get("usysEmail"));
					}
					else if (isPrivatePeer) {
						ic_stmt.setString(14,"");
					}
					else {
						ic_stmt.setNull(14, java.sql.Types.VARCHAR);
					}

					logger.info("Executing INSERT_USERSYS call"	);
					try {
						ic_stmt.executeUpdate();
						logger.info("Got new sysid: " + ic_stmt.getInt(1)	);
						// Parameter 1 is the output of INSERT_USERSYS; storing it makes the update
						// below address the newly created row.
						machineinfo.put("sysid", Integer.toString( ic_stmt.getInt(1)));
					}
					// Had to do this because if the procedure call does not affect any rows (i.e returns 0), the jdbc driver gets
					// confused and throws an exception. However the procedure did not do anything wrong.
					catch(SQLException sqle)
					{
						// Any other error goes to the outer handler and the request fails; for the
						// tolerated one the call is executed again and the sysid is read from that
						// second run.
						if (sqle.getMessage().indexOf("No rows affected") < 0) throw sqle;

						ic_stmt.executeUpdate();
						
						logger.info("Got new sysid: " + ic_stmt.getInt(1));
						machineinfo.put("sysid", Integer.toString( ic_stmt.getInt(1)));
					}

					logger.info("INSERT_USERSYS call returned."	);
				}

				//
				// Either way, we need to try to get the real isp
				//
				if(machineinfo.get("isp_country") == null){
					machineinfo.put("isp_country", machineinfo.get("country_alpha"));}
				String isp = "undefined";
				String ip = machineinfo.get("isp_ip");
				
				// If the user and/or sysID are in the whitelist, then skip all the geolookups, and just use the country as reported
				// by the User
				String username = userinfo.get(UserInfo.LOGIN_NAME);
				String sysID = machineinfo.get("sysid");
				if(!Whitelist.getInstance().isWhitelisted(username, sysID))
				{
					// get info from CityIPResolver using ip address
					logger.debug("Getting IP-validated country for IP: "+ ip);
					if( (machineinfo.get("isp_ip") != null) && !(machineinfo.get("isp_ip").equals("0.0.0.0")) ) 
					{
						// Two lookups: the translated name is compared with the user's country
						// only for logging, while the raw name replaces isp_country unless it is
						// null or N/A. A mismatch never rejects the request.
						String ip_country = CityIPResolver.getInstance().getTranslatedCountryName(ip);
		
						String jbq_country = CityIPResolver.getInstance().getCountryName(ip);
						if( jbq_country == null || jbq_country.equals("N/A") ){
							// uh oh, we got nothing, so nothing to do
						}else{
							machineinfo.put("isp_country", jbq_country);
						}

						if( (ip_country == null) || (ip_country.equals(machineinfo.get("country_alpha"))) || (ip_country.equals("Unknown")) || (ip_country.equals("N/A")) ){
							// everything's fine
						}else{
							logger.error("CityIPResolver mismatch! for ["+machineinfo.get("sysid")+"]["+userinfo.get(UserInfo.LOGIN_NAME)+"] ip["+machineinfo.get("isp_ip")+"], ip_country["+ip_country+"], user_country["+machineinfo.get("country_alpha")+"]");
						}

						if(ip_country == null) {
							logger.error("CityIPResolver - null country for [" + machineinfo.get("isp_ip") + "]");
						}
					}
					else
					{
						logger.error("CityIPResolver - null ip address!");
					}
					
				}

				// check for proper state information
				String regionName = machineinfo.get( "region_alpha" );
				// Stays null unless the resolver supplies it; it is sent as parameter 18.
				String regionCode = null;

				// Whitelisted users keep the region reported by the user
				if(!Whitelist.getInstance().isWhitelisted(username, sysID)){
					try
					{
						// A null result from the resolver is replaced by the country name further
						// down.
						regionName = CityIPResolver.getInstance().getRegionName( ip );
						regionCode = CityIPResolver.getInstance().getRegionCode( ip );
					}
					catch( Exception e )
					{
						logger.error( "Problem resolving region for IP[" + ip + "]" );
						// When resolution throws, US users get a state name looked up by postal
						// code, with the last matching row winning; others get their country as
						// region.
						if ( machineinfo.get( "country_alpha" ) != null && machineinfo.get( "country_alpha" ).equals( "United States" ) )
						{
							try
							{
								String sql = "select state_lu_name from state_lu_type (nolock) join zip_lu_table (nolock) on zip_lu_state = state_lu_code where zip_lu_code = ?";
								PreparedStatement pst = C.prepareStatement( sql );
								pst.setString( 1, machineinfo.get( "postal_code" ) );
								ResultSet res = pst.executeQuery();

								while( res.next() )
								{
									machineinfo.put( "region_alpha", res.getString( 1 ) );
								}
								res.close();
								pst.close();
							}
							catch( SQLException sqle )
							{
								logger.error( "Problem finding State name!", sqle );
							}
						}
						else
						{
							machineinfo.put("region_alpha", machineinfo.get("country_alpha"));
						}
					}
				}


				// A null region, whether from the user or the resolver, becomes the country name;
				// this value is what the update stores as parameter 19.
				if( regionName == null )
				{
					regionName = machineinfo.get( "country_alpha" );
				}

				machineinfo.put( "region_alpha", regionName );

				// get ISP name using IP
				logger.debug("Getting ISP for IP: "+ ip);
				// An IP the block cache does not know is counted in the spillover table and the
				// ISP stays undefined; failures there are only logged.
				if(ip!=null) 
				{
					String tmp = getISP(ip);
					if (tmp != null) isp = tmp;
					else { // null
						logger.error("Adding " + ip + " to spillover");
						CallableStatement spill_stmt = null;
						try {
							spill_stmt = C.prepareCall("{call dbo.INSERT_IP_SPILLOVER(?)}");
							spill_stmt.setString(1,ip);
							spill_stmt.executeUpdate();
						}
						catch (SQLException e) {
							logger.error("Failed to add count to ip_spillover table for " + ip + " , message\n" + e.getMessage());
						}
						finally {
							if (spill_stmt != null) {
								try { spill_stmt.close(); } catch (SQLException e) { /* do nothing */ };
							}
						}
					}
				}
				machineinfo.put("isp", isp);

				logger.info("Updating User's info and obtaining hex values" );
				logger.debug("current--"+userinfo.get(UserInfo.LOGIN_NAME)+":"+machineinfo.get("cpu_alpha")+":"+machineinfo.get("os_alpha")+":"+machineinfo.get("ram")+":"+machineinfo.get("network_alpha")+":"+machineinfo.get("location_alpha")+":"+machineinfo.get("machineName")+":"+machineinfo.get("isp_country")+":"+machineinfo.get("postal_code"));
				logger.info("Building UPDATE_USERSYS" );
				ic_stmt = C.prepareCall("exec dbo.UPDATE_USERSYS @u_sysid = ?,@u_logname = ?,@u_cpuname = ?,@u_opsname = ?,@u_memory = ?,@u_netname = ?,@u_location = ?,@u_machname = ?,@u_country = ?,@u_zipcode = ?,@u_ispinfo = ?,@u_bndwrate = ?,@u_ipaddress = ?,@u_userdef1 = ?,@u_userdef2 = ?,@u_userdef3 = ?,@u_emailaddress = ?,@u_reg_code = ?,@u_reg_name = ?,@u_version = ?");
				// This is either the sysid from the request or the one just created by the insert.
				ic_stmt.setInt(		1,			    Integer.parseInt(machineinfo.get("sysid"))		);

				ic_stmt.setString( 	2,			    userinfo.get(UserInfo.LOGIN_NAME) );
				ic_stmt.setString(3,			    machineinfo.get("cpu_alpha")	);
				ic_stmt.setString(4,			    machineinfo.get("os_alpha")		);
				try {
					// String.valueOf turns a missing ram into "null", which fails parsing and
					// sends 1.
					ic_stmt.setInt(5, Integer.parseInt(String.valueOf(machineinfo.get("ram")).replaceAll(",", ""))	);
				}
				catch(NumberFormatException nfe)
				{
					ic_stmt.setInt(5, 1);
				}
				ic_stmt.setString(6,	   		    machineinfo.get("network_alpha")	);

				ic_stmt.setString(7,    		    machineinfo.get("location_alpha")					);

				ic_stmt.setString(8,           		    machineinfo.get("machineName")					);

				// The rest of the update happens regardless
				//
				if(!Whitelist.getInstance().isWhitelisted(username, sysID)){
					ic_stmt.setString(9, machineinfo.get("isp_country") );
				}else{
					ic_stmt.setString(9, machineinfo.get("country_alpha") );
				}
				// Parameter 9 is registered as both input and output.
				ic_stmt.registerOutParameter(9, java.sql.Types.VARCHAR);
				ic_stmt.setString(10, machineinfo.get("postal_code") );
				ic_stmt.setString(11, isp );
				try {
					// Requests built through the normalizing constructor have a positive value
					// here; XML-populated ones without it send 8.
					ic_stmt.setInt(12, Integer.parseInt(machineinfo.get("avg_bandwidth")));
				}
				catch(NumberFormatException nfe)
				{
					ic_stmt.setInt(12, 8);
				}
				ic_stmt.setString(13, ip );
				if (isPrivatePeer && machineinfo.get("userField1") != null) {
					ic_stmt.setString(14, machineinfo.get("userField1"));
				}
				else if(isPrivatePeer){
					ic_stmt.setString(14,"");
				}
				else {
					ic_stmt.setNull(14, java.sql.Types.VARCHAR);
				}
				if (isPrivatePeer && machineinfo.get("userField2") != null) {
					ic_stmt.setString(15, machineinfo.get("userField2"));
				}
				else if(isPrivatePeer){
					ic_stmt.setString(15,"");
				}
				else {
					ic_stmt.setNull(15, java.sql.Types.VARCHAR);
				}
				if (isPrivatePeer && machineinfo.get("userField3") != null) {
					ic_stmt.setString( 16, machineinfo.get("userField3"));
				}
				else if(isPrivatePeer){
					ic_stmt.setString(16,"");
				}
				else {
					ic_stmt.setNull(16, java.sql.Types.VARCHAR);
				}
				
				if (isPrivatePeer && machineinfo.get("usysEmail") != null) {
					ic_stmt.setString( 17, machineinfo.get("usysEmail"));
				}
				else if(isPrivatePeer){
					ic_stmt.setString(17,"");
				}
				else {
					ic_stmt.setNull(17, java.sql.Types.VARCHAR);
				}
				ic_stmt.setString(18, regionCode );
				ic_stmt.setString(19, regionName );

				String version = "UTA2.3";
				// Falls back to UTA2.3 when the machine map carries no version.
				if (machineinfo.get("version") != null) version = machineinfo.get("version");
				ic_stmt.setString(20, version );

				logger.info("Executing UPDATE_USERSYS call"	);
				try {
					ic_stmt.executeUpdate();
				}
				// Had to do this because if the procedure call does not affect any rows (i.e returns 0), the jdbc driver gets
				// confused and throws an exception. However the procedure did not do anything wrong.
				catch(SQLException sqle)
				{
					// Either tolerated message counts as success; unlike the insert, the statement
					// is not run a second time.
					if (sqle.getMessage().indexOf("No rows affected") < 0 && sqle.getMessage().indexOf("The executeUpdate method must not return a result set") < 0) throw sqle;
				}
				try {
					// ic_stmt is cleared whether or not close fails, so the finally block does not
					// close it again.
					try{
						ic_stmt.close();
						ic_stmt = null;
					}catch(SQLException ige) {
						ic_stmt = null;
					}
				} catch (Throwable a){
					ic_stmt = null;
					throw a;
				}
				logger.info("UPDATE_USERSYS call returned."	);
				return true;
			}
			catch ( SQLException sqle )
			{
				logger.error("setUserID SQLException == " + sqle.getMessage(),sqle );
				sqle.printStackTrace();
				return false;
			}
			finally
			{
				if ( ic_stmt != null )
				{
					try
					{
						ic_stmt.close();
					}
					catch ( SQLException e )
					{
						logger.error( "Exception closing prepared statement: " + e.getMessage() );
					}
				}
				// Runs on every exit from the try, including the early return for an invalid
				// login.
				DBConnectionPool.getPoolInstance().putConnection(C);
				DBConnectionPool.getPoolInstance(WorkFactory.getInstance().getNormalGetWorkDB()).putConnection(jbqConn);
			}
		}
		else
		{
			logger.error( "UpdateUserInfoRequest could not get a DB Connection" );
			// Whichever single connection was obtained still goes back to its own pool.
			if (C != null) DBConnectionPool.getPoolInstance().putConnection(C);
			if (jbqConn != null) DBConnectionPool.getPoolInstance(WorkFactory.getInstance().getNormalGetWorkDB()).putConnection(jbqConn);
			return false;
		}

	}
}
