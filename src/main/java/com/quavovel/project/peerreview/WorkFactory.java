package com.quavovel.project.peerreview;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.modules.bandwidth.BandwidthURLCache;
import com.quavovel.common.modules.bandwidth.NetnameCache;
import com.quavovel.common.modules.ipresolver.CityIPResolver;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UpdateUserInfoRequest;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.Utils;
import com.quavovel.http.Transaction;
import com.quavovel.server.Blacklist;
import com.quavovel.server.QuavovelProperties;
import com.quavovel.server.Whitelist;
import com.quavovel.server.http.PODSingleUrlTransaction;
import com.quavovel.server.http.TransactionDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Hands out peer-review work to a machine. The instance is shared, but the pool names in the
 * static fields are reloaded from properties on every getInstance call.
 */
public class WorkFactory {
	static Logger logger = Logger.getLogger(WorkFactory.class.getName());
	
	private static WorkFactory me;
	private static String usysLastUsedDB;
	private static String lmaCheckDB;
	private static String podGetWorkDB;
	private static String normalGetWorkDB;

	public String getNormalGetWorkDB() {
		return normalGetWorkDB;
	}

	public String getLMACheckDB() {
		return lmaCheckDB;
	}
	
	 private static BlackList blackList = null;

	/**
	 * Each call re-reads the three pool names, so a property change takes effect on the next call.
	 * The pod and normal pools default to "JBQ".
	 */
	public static WorkFactory getInstance() {
		if (me == null) {
			me = new WorkFactory();
			// Initialize the blacklist
			blackList = BlackList.getInstance();
		}
		
		QuavovelProperties p = QuavovelProperties.getInstance();
		// Now set the usys last used table
		usysLastUsedDB = p.getProperty("WorkFactory.usysLastUsedDB","");
		podGetWorkDB = p.getProperty("WorkFactory.podGetWorkDB","JBQ");
		normalGetWorkDB = p.getProperty("WorkFactory.normalGetWorkDB","JBQ");
		
		return me;
	}

	// Supporting function for verifyInfo
	private String getBandwidthCategory(long bandwidthRateBPS,
			String connectionType) {
		String netRate = null;
		// Short-circuit the case where we have a connection type, but no bandwidth
		// rate
		// We do this because the LMA code seems to deal with connect type, rather
		// than
		// bandwidth rate
		if (bandwidthRateBPS == -1) {
			// A rate of -1 means no rate was measured, so one is taken from the connection type.
			// For example, "DSL" becomes 300000 bps before the category lookup. A null or
			// unrecognised type counts as 56000.
			if (connectionType == null) {
				connectionType = "";
			}
			if (connectionType.equalsIgnoreCase("14.4")) {
				bandwidthRateBPS = 14400;
			} else if (connectionType.equalsIgnoreCase("28.8")) {
				bandwidthRateBPS = 28800;
			} else if (connectionType.equalsIgnoreCase("33.6")) {
				bandwidthRateBPS = 33600;
			} else if (connectionType.equalsIgnoreCase("56")) {
				bandwidthRateBPS = 56000;
			} else if (connectionType.equalsIgnoreCase("Cable Modem")) {
				bandwidthRateBPS = 500000;
			} else if (connectionType.equalsIgnoreCase("DSL")) {
				bandwidthRateBPS = 300000;
			} else if (connectionType.equalsIgnoreCase("ISDN")) {
				bandwidthRateBPS = 150000;
			} else if (connectionType.equalsIgnoreCase("T1")) {
				bandwidthRateBPS = 1500000;
			} else if (connectionType.equalsIgnoreCase("T3")) {
				bandwidthRateBPS = 3000000;
			} else {
				bandwidthRateBPS = 56000;
			}
		}
		// If the category lookup throws, this returns null. A null category from the machine's own
		// data makes verifyInfo report a bandwidth mismatch.
		try {
			netRate = NetnameCache.getInstance().getMapping(bandwidthRateBPS);
			logger.warn("Netrate of " + bandwidthRateBPS + " is " + netRate);
		} catch (Exception e) {
			logger.warn("Failed to get net rate category");
		}

		return netRate;
	}

	/*
	 * Given a MachineInfo and a UserInfo, verify the information against the
	 * LMA and usersys records. Returns false if the machine doesn't belong to
	 * the user; if the location or bandwidth differ, the records are updated
	 * from the registry data.
	 */
	private boolean verifyInfo(MachineInfo machineInfo, UserInfo userInfo, 
			Connection lmaDB) throws SQLException {
		// Any failed comparison below clears this, and the records are then updated instead of the
		// machine being rejected.
		boolean matchesServer = true;

		// The canned string; the machine id is bound as a parameter
		String lma_check_str = "exec get_current_machine_info @machineId = ?";

		// Open up the database connection
		Connection usersysDB = null;
		PreparedStatement lmaStatement = null;
		// ResultSets
		ResultSet lmaResults = null;
		boolean isResultSet;

		try {
			// Set up the connection and run the canned lma check string
			usersysDB = DBConnectionPool.getPoolInstance("JBQ")
					.obtainConnection();
			lmaStatement = usersysDB.prepareStatement(lma_check_str);
			lmaStatement.setString(1, machineInfo.get("sysid"));

			isResultSet = lmaStatement.execute();
			// The procedure can emit update counts before its rows. Skip them until the first
			// result set, or until getUpdateCount returns -1, which means there are no more
			// results.
			while (!isResultSet && lmaStatement.getUpdateCount() != -1) {
				isResultSet = lmaStatement.getMoreResults();
			}
			// No result set, or no row, means the machine id is unknown. Return false without
			// updating anything.
			if (!isResultSet) {
				// NEED TO LOG THIS
				return false;
			}
			lmaResults = lmaStatement.getResultSet();
			// If there isn't a row, there's no valid machineID
			if (lmaResults.next() == false) {
				// NEED TO LOG THIS
				return false;
			}
			// Now check the LMA user information against the user information
			// for this run
			// If anything is missing
			if ((userInfo.get("login") == null)
					|| (lmaResults.getString("lma_logname")) == null
					|| (lmaResults.getString("lma_name")) == null
					// or the two values differ
					|| !userInfo.get("login").trim().toUpperCase().equals(
							lmaResults.getString("lma_logname").trim()
									.toUpperCase())
					|| !machineInfo.get("machineName").trim().toUpperCase()
							.equals(
									lmaResults.getString("lma_name").trim()
											.toUpperCase())) {
				// flag the machine as 'oops'
				logger.error("Attempt to mismatch a machine! USYS_ID["
						+ machineInfo.get("sysid") + "] LMA USER_LOGNAME ["
						+ lmaResults.getString("lma_logname") + "]["
						+ lmaResults.getString("lma_name") + "]["
						+ lmaResults.getString("lma_country") + "] - "
						+ Utils.toString(userInfo.toXML()).replace('\n', ' ')
								.replace('\r', ' ')
						+ Utils.toString(machineInfo.toXML()).replace('\n', ' ')
								.replace('\r', ' '));
				return false;
			}
			long lmaBandwidthRate = -1;
			// getLong returns 0 for SQL NULL, not -1. So a missing LMA rate is looked up as 0 and
			// does not fall back to the connection type.
			lmaBandwidthRate = lmaResults.getLong("lma_bandwidth_rate");
			String lmaBandwidthCategory = getBandwidthCategory(
					lmaBandwidthRate, machineInfo.get("network_alpha"));
			// Clean up the ResultSet
			lmaResults.close();
			lmaResults = null;

			// And now from the usersys
			lmaStatement.close();
			lmaStatement = null;
			// The same call with the procedure name rewritten, which gives "exec get_usersys_info
			// @machineId = ?". The bound parameter must be set again on the new statement.
			lmaStatement = usersysDB.prepareStatement(lma_check_str
					.replaceAll("current_machine", "usersys"));
			lmaStatement.setString(1, machineInfo.get("sysid"));
			isResultSet = lmaStatement.execute();
			while (!isResultSet && lmaStatement.getUpdateCount() != -1) {
				isResultSet = lmaStatement.getMoreResults();
			}
			if (!isResultSet) {
				// NEED TO LOG THIS
				return false;
			}
			lmaResults = lmaStatement.getResultSet();
			if (lmaResults.next() == false) {
				return false;
			}

			String usysBandwidthCategory = "";
			String machineInfoBandwidthCategory = "";
			// Check for average bandwidth
			long machineInfoBandwidthRate = -1;
			try {
				// A missing or non-numeric avg_bandwidth makes parseLong throw, so the rate stays
				// -1 and the category comes from network_alpha.
				machineInfoBandwidthRate = Long.parseLong(machineInfo
						.get("avg_bandwidth"));
			} catch (NumberFormatException e) {
				// Do nothing, it's normal for this value to not be set
			}

			machineInfoBandwidthCategory = getBandwidthCategory(
					machineInfoBandwidthRate, machineInfo.get("network_alpha"));

			long usysBandwidthRate = -1;
			usysBandwidthRate = lmaResults.getLong("usys_bandwidth_rate");
			usysBandwidthCategory = getBandwidthCategory(usysBandwidthRate,
					machineInfo.get("network_alpha"));

			// Check that everything matches
			// NOTE THE NESTING!!!
			// We're setting:
			// cannonical variables = machineInfo ("this run")
			// Territorial imperitive: if there's something in the whitelist,
			// then use that instead of the machineInfo
			String cannonicalCountryName = machineInfo.get("country_alpha");
			String cannonicalStateName = machineInfo.get("region_alpha");
			String user = userInfo.get("login");
			String id = machineInfo.get("sysid");
			// For whitelisted machines, location comes from the IP rather than the registry. If
			// the resolver throws, both values keep the registry data.
			if (Whitelist.getInstance().isWhitelisted(user, id)) {
				try {
					cannonicalStateName = CityIPResolver.getInstance().getRegionName(machineInfo.get("isp_ip"));
					cannonicalCountryName = machineInfo.get("isp_country");
				} catch (Exception e) {
					// do nothing
				}
			}
			// See if we need to reset the machine info from the zip code
			// If the country is USA and the state is not set or is
			// the country name
			if (cannonicalCountryName != null && cannonicalCountryName.equals("United States") && 
					(cannonicalStateName == null || cannonicalStateName.equals(cannonicalCountryName))) {
				// Do it!
				try {
					// A US machine whose state is missing, or equals the country name, gets its
					// state from the postal code. If several rows come back, the last one wins.
					// The result is also written back into machineInfo, so the update request
					// below sees it. A SQL error is only logged.
					String sql = "select state_lu_name from state_lu_type (nolock) join zip_lu_table (nolock) "
							+ "on zip_lu_state = state_lu_code where zip_lu_code = ?";

					PreparedStatement pst = lmaDB.prepareStatement(sql);
					pst.setString(1, machineInfo.get("postal_code"));
					ResultSet res = pst.executeQuery();
					while (res.next()) {
						cannonicalStateName = res.getString(1);
						machineInfo.put("region_alpha",res.getString(1));
					}
					// NEED TO LOG THIS
					res.close();
					pst.close();
				} catch (SQLException sqle) {
					logger.error("Problem finding State name!", sqle);
				}

			}
			
			// The machine's category must be non-null and equal to both the usys and LMA
			// categories. Country, region and ISP are then checked in that order, and only the
			// first mismatch is logged.
			if (machineInfoBandwidthCategory != null
					&& machineInfoBandwidthCategory.equals(usysBandwidthCategory)
					&& machineInfoBandwidthCategory.equals(lmaBandwidthCategory)
					&& (usysBandwidthCategory == null ||
							usysBandwidthCategory.equals(lmaBandwidthCategory))) {
				// And that country names match
				if (cannonicalCountryName != null
						&& !cannonicalCountryName.equals(lmaResults
								.getString("usys_country"))) {
					logger.debug("[" + machineInfo.get("sysid")
							+ "] Country doesn't match! ["
							+ lmaResults.getString("usys_country") + "]["
							+ cannonicalCountryName + "]");
					matchesServer = false;
				}
				// And that the state names match.  If the state name isn't set, we're ok
				else if (cannonicalStateName != null
						&& lmaResults.getString("usys_region_name") != null 
						&& !cannonicalStateName.equals(lmaResults
								.getString("usys_region_name"))) {
					logger.debug("[" + machineInfo.get("sysid")
							+ "] Region doesn't match! ["
							+ lmaResults.getString("usys_region_name") + "]["
							+ cannonicalStateName + "]");
					matchesServer = false;
					// And that the ISP names match
				} else if (machineInfo.get("isp") != null 
						&& !machineInfo.get("isp")
						.equals(lmaResults.getString("usys_isp_name"))) {
					logger.debug("[" + machineInfo.get("sysid")
							+ "] ISP doesn't match! ["
							+ lmaResults.getString("usys_isp_name") + "]["
							+ machineInfo.get("isp") + "]");
					matchesServer = false;
				}
			} else {
				logger.debug("[" + machineInfo.get("sysid")
						+ "] Bandwidth doesn't match! ["
						+ usysBandwidthCategory + "]["
						+ machineInfoBandwidthCategory + "] - "
						+ usysBandwidthRate + " : "
						+ machineInfoBandwidthRate);
				matchesServer = false;
			}
		} finally {
			if (lmaResults != null) {
				lmaResults.close();
				lmaResults = null;
			}
			if (lmaStatement != null) {
				// NEED TO LOG THIS
				lmaStatement.close();
				lmaStatement = null;
			}
			if (usersysDB != null) {
				DBConnectionPool.getPoolInstance("JBQ").putConnection(usersysDB);
			}
			usersysDB = null;
		}
		
		// On a mismatch, the records are updated from this run's data, and the update's own result
		// decides the answer. An interrupted update counts as verified.
		if (!matchesServer) {
			// Correct the machine record from the registry data.
			try {
			
				UpdateUserInfoRequest updater = new UpdateUserInfoRequest(userInfo, machineInfo, false);
				return updater.processRequest();
			} catch(InterruptedException e) {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Entrypoint for the uber peer review getWork scheme. Takes MachineInfo,
	 * UserInfo, the last OrderID
	 * 
	 * Current implementation includes a CityIPResolver IP check, and a
	 * blacklist
	 */
	public LinkedList<UnifiedWork> getWork(MachineInfo machineinfo,
			UserInfo userinfo, long lastOrderID, UnifiedWorkUnitResponse response) {
		
			// Check for the ISP Country. If this isn't set, then fall back
			// to the registered country
			if (machineinfo.get("isp_country") == null) {
				// Without an ISP country, the registered country is used. It may be replaced below
				// by the resolver's country.
				machineinfo.put("isp_country",machineinfo.get("country_alpha"));
			}
		
			
			// Not blacklisted and with an IP (or a private peer), or whitelisted
			String user = userinfo.get("login");
			String id = machineinfo.get("sysid");
			// Because of operator precedence, this reads as (not blacklisted and (has an IP or is
			// a private peer)) or whitelisted. A whitelisted machine gets past the blacklist too.
			if (!Blacklist.getInstance().isBlacklisted(user, id, machineinfo.get("version")) 
					&& ((machineinfo.get("isp_ip") != null)
					|| ((machineinfo.get("privatePEER") != null)
							&& (machineinfo.get("privatePEER").equals("true"))))
					|| Whitelist.getInstance().isWhitelisted(user, id ) ) {
			
				if (Whitelist.getInstance().isWhitelisted(user, id ) ) {
					logger.info("Whitelisted ["+user+"]["+id+"], bypassing IP validation...");
				} else {
					// Now, verify the ISP/BVLOC stuff against CityIPResolver
					String ip_country = null;
					if (machineinfo.get("isp_ip") != null &&
							!machineinfo.get("isp_ip").equals("0.0.0.0") && !machineinfo.get("isp_ip").equals("127.0.0.1")) {
						// The CityIPResolver provides us with two helpful ways of getting the
						// country name
						// get from JBQ and from CityIPResolver.  If the CityIPResolver name
						// is translateable from CountryDB, then do so.
						ip_country = CityIPResolver.getInstance()
								.getTranslatedCountryName( machineinfo.get("isp_ip"));
						String jbq_country = CityIPResolver.getInstance().getCountryName(machineinfo.get("isp_ip"));
						// The resolver's name replaces isp_country unless it is "N/A". That value
						// is sent later as @country.
						if ((jbq_country != null) && !jbq_country.equals("N/A")) {
							machineinfo.put("isp_country",jbq_country);
						}
						if (ip_country != null) {
							// We should match these values.
							// We can get :
							// An actual (and hopefully up-to-date) name from
							// the CityIPResolver
							// a '' (or null)
							if (!(ip_country.equals(machineinfo
									.get("country_alpha"))) 
									&& !(ip_country.equals("Unknown") || ip_country.equals("N/A"))) {
								// oops, something bad from the cityIPResolver
								// or from the registry
								logger.error("CityIPResolver mismatch! for ["
										+ machineinfo.get("sysid") + 
										"]["+user+"]" + " ip[" + machineinfo.get("isp_ip") + 
										"], ip_country["
										+ ip_country + "], user_country["
										+ machineinfo.get("country_alpha") + "]");
								return null;
							}
						} else {
								// Not sure how we pop in here, but it should throw a flag
							logger.error(
								"CityIPResolver - null country for ["
									+machineinfo.get("isp_ip") + "]");
						}
					} else {
						logger.error("CityIPResolver - null ip address! ["
								+ machineinfo.get("sysid") + "]");
					}
				}

				LinkedList<UnifiedWork> lstWork = new LinkedList<UnifiedWork>();
				UnifiedWork ret = null;
				ret = new UnifiedWork();

				// Get a connection to the database
				Connection conn = null;
				String connPool = podGetWorkDB;
				Statement unified_get_a_job = null;
				ResultSet job_res = null;
				Statement get_monitors = null;
				ResultSet monitors_res = null;
				boolean isResultSet = false;

				try {
					try {
						conn = DBConnectionPool.getPoolInstance(podGetWorkDB)
								.obtainConnection();
					} catch (NullPointerException npe) {
						logger.debug("Problem opening UTA datapool");
						return null;
					}
					// First, verify the info from the LMA
					if (!this.verifyInfo(machineinfo, userinfo, conn) && 
							(!Whitelist.getInstance().isWhitelisted(user, id )) ) {
						// This will need to be retooled
						// Will need to return something
						return null;
					}

					// Now check the job table for something
					// Call the get a job stored procedure
					unified_get_a_job = conn.createStatement();

					// Parameters are spliced into the text, with single quotes doubled for string
					// literals. For example, O'Brien becomes 'O''Brien'. A value that is the
					// literal text "null" is sent as SQL null.
					StringBuffer get_a_job_str = new StringBuffer(
							"exec UTA_GET_A_JOB ");

					
					String cannonicalStateName = machineinfo.get("region_alpha");
	
					try {
						// The IP region overrides region_alpha whenever the resolver returns
						// normally. That includes a null return, which sends @state = null.
						cannonicalStateName = CityIPResolver.getInstance().getRegionName(machineinfo.get("isp_ip"));
					} catch (Exception e) {
						// Defaults !
					}

					if ((cannonicalStateName != null)
							&& !cannonicalStateName.equals("null")) {
						get_a_job_str.append("@state = '");
						get_a_job_str.append(cannonicalStateName.replaceAll(
								"'", "''"));
						get_a_job_str.append("'");
					} else {
						get_a_job_str.append("@state = null");
					}

					// ISP
					if ((machineinfo.get("isp") != null)
							&& !machineinfo.get("isp").equals("null")) {
						get_a_job_str.append(", @ISP = '");
						get_a_job_str.append(machineinfo.get("isp").replaceAll(
								"'", "''"));
						get_a_job_str.append("'");
					} else {
						get_a_job_str.append(", @ISP = null");
					}

					// Bandwidth
					if ((machineinfo.get("bandwidth_alpha") != null)
							&& !machineinfo.get("bandwidth_alpha").equals(
									"null")) {
						get_a_job_str.append(", @bandwidth = '");
						get_a_job_str.append(machineinfo
								.get("bandwidth_alpha").replaceAll("'", "''"));
						get_a_job_str.append("'");
					} else {
						get_a_job_str.append(", @bandwidth = null");
					}

					// Connect Type
					if ((machineinfo.get("network_alpha") != null)
							&& !machineinfo.get("network_alpha").equals("null")) {
						get_a_job_str.append(", @connecttype = '");
						get_a_job_str.append(machineinfo.get("network_alpha").replaceAll("'", "''"));
						get_a_job_str.append("'");
					} else {
						get_a_job_str.append(", @connecttype = null");
					}

					// Machine ID
					get_a_job_str.append(", @machineId = '");
					// String.valueOf turns a missing sysid into the text 'null' rather than SQL
					// null.
					get_a_job_str.append(String.valueOf(machineinfo.get("sysid")).replaceAll("'", "''"));
					get_a_job_str.append("'");

					// Country
					if ((machineinfo.get("isp_country") != null)
							&& !machineinfo.get("isp_country").equals("null")) {
						get_a_job_str.append(", @country = '");
						get_a_job_str.append(machineinfo.get("isp_country")
								.replaceAll("'", "''"));
						get_a_job_str.append("'");
					} else {
						get_a_job_str.append(", @country = null");
					}

					// Zip
					if ((machineinfo.get("postal_code") != null)
							&& !machineinfo.get("postal_code").equals("null")) {
						get_a_job_str.append(", @zip = '");
						get_a_job_str
								.append(machineinfo.get("postal_code").replaceAll("'", "''"));
						get_a_job_str.append("'");
					} else {
						get_a_job_str.append(", @zip = null");
					}

					// Teams section: private peers use the login as network name
					if ((machineinfo.get("privatePEER") != null)
							&& (machineinfo.get("privatePEER").equals("true"))) {
						get_a_job_str.append(", @networkName = '");
						get_a_job_str.append(String.valueOf(userinfo.get("login")).replaceAll("'", "''"));
						get_a_job_str.append("'");
						// User fields are escaped for quotes and LIKE wildcards
						if ((machineinfo.get("userField1") != null)
								&& !machineinfo.get("userField1").equals("")
								&& !machineinfo.get("userField1").equals("null")) {
							get_a_job_str.append(", @userdef1 = '");

							// Escapes LIKE wildcards as bracket classes. "[" must be escaped
							// first, because the later replacements insert "[" themselves. For
							// example, 50%_a becomes 50[%][_]a. Unlike the other parameters, an
							// empty value also becomes null.
							get_a_job_str.append(machineinfo.get("userField1")
									.replaceAll("'", "''").replaceAll("\\[",
											"[[]").replaceAll("\"", "[\"]")
									.replaceAll("_", "[_]").replaceAll("%",
											"[%]"));

							get_a_job_str.append("'");
						} else {
							get_a_job_str.append(", @userdef1 = null");
						}
						if ((machineinfo.get("userField2") != null)
								&& !machineinfo.get("userField2").equals("")
								&& !machineinfo.get("userField2").equals("null")) {
							get_a_job_str.append(", @userdef2 = '");
							get_a_job_str.append(machineinfo.get("userField2")
									.replaceAll("'", "''").replaceAll("\\[",
											"[[]").replaceAll("\"", "[\"]")
									.replaceAll("_", "[_]").replaceAll("%",
											"[%]"));
							get_a_job_str.append("'");
						} else {
							get_a_job_str.append(", @userdef2 = null");
						}
						if ((machineinfo.get("userField3") != null)
								&& !machineinfo.get("userField3").equals("")
								&& !machineinfo.get("userField3").equals("null")) {
							get_a_job_str.append(", @userdef3 = '");
							get_a_job_str.append(machineinfo.get("userField3")
									.replaceAll("'", "''").replaceAll("\\[",
											"[[]").replaceAll("\"", "[\"]")
									.replaceAll("_", "[_]").replaceAll("%",
											"[%]"));

							get_a_job_str.append("'");
						} else {
							get_a_job_str.append(", @userdef3 = null");
						}
					}

					// The trailing lable
					get_a_job_str.append(", @lastRunMBG_ID = '" + lastOrderID + "'");
					
					// First try for a POD job with the same parameters
					logger.debug("Looking for a pod job to match ["+get_a_job_str.toString().replaceAll("UTA_GET_A_JOB","POD_GET_A_JOB") +"]");
					// A POD job is tried first, using the same parameters under POD_GET_A_JOB. Any
					// failure here is logged, and the normal job search runs next.
					try {
						isResultSet = unified_get_a_job.execute(get_a_job_str
								.toString().replaceAll("UTA_GET_A_JOB",
										"POD_GET_A_JOB"));
						while (!isResultSet && unified_get_a_job.getUpdateCount() != -1) {
							isResultSet = unified_get_a_job.getMoreResults();
						}

						if (isResultSet) {
							job_res = unified_get_a_job.getResultSet();
						}
						if (job_res.next()) {
							// If we have a POD transaction, then fill it out
							long pod_id = job_res.getLong("pod_id");
							// Only a positive pod_id is a job. If no transaction loads, control
							// falls through to the normal search.
							if (pod_id > 0) {
								// Fill out a jobInfo for the broker
								UnifiedJobInfo jobInfo = new UnifiedJobInfo();
								jobInfo.setPodID(pod_id);
								// We're not really a radar op, so no monitor
								jobInfo.setMonitorID(-1);

								// HERE, I also need to plug in the bandwidth
								// URLs
								jobInfo.setBandwidthURLs(BandwidthURLCache
										.getInstance().getURLs());

								if (job_res.getLong("monitor_id") > 0) {
									Transaction txn = null;
									// An mbg_id below -1 marks a single-URL POD transaction, which
									// is loaded by pod id. Otherwise the transaction is loaded by
									// Monitor_ID.
									if (job_res.getLong("mbg_id") < -1) {
										txn = PODSingleUrlTransaction
												.load(job_res.getLong("pod_id"));
									} else {
										txn = TransactionDB.load(job_res
												.getInt("Monitor_ID"));
									}
									UnifiedWork w = new UnifiedWork();
									w.setJobInfo(jobInfo);
									if (txn != null) {
										w.setTransaction(txn);
										lstWork.add(w);
										return lstWork;
									}
								} else {
									Transaction txn = PODSingleUrlTransaction
											.load(job_res.getLong("pod_id"));
									UnifiedWork w = new UnifiedWork();
									w.setJobInfo(jobInfo);
									if (txn != null) {
										w.setTransaction(txn);
										lstWork.add(w);
										return lstWork;
									}
								}
							}
						}
						job_res.close();
					} catch (Exception e) {
						logger.error("Failure to run POD!",e);
					}
					
					// The POD connection goes back to its own pool before one is taken from the
					// normal pool.
					try {
						DBConnectionPool.getPoolInstance(podGetWorkDB).putConnection(conn);
						conn = null;
						unified_get_a_job.close();
					} catch (Exception e) {
						// ignore
					}

					//
					// Now, we should reopen the values for the rest of the stuff
					//
					try {
						conn = DBConnectionPool.getPoolInstance(normalGetWorkDB)
								.obtainConnection();
						// Set only after the new connection is obtained, so the finally block
						// returns conn to the pool it came from.
						connPool = normalGetWorkDB;
						unified_get_a_job = conn.createStatement();
					} catch (NullPointerException npe) {
						logger.debug("Problem opening UTA datapool");
						return null;
					}

					logger.debug("Looking for a job to match ["+get_a_job_str.toString() +"]");
					isResultSet = unified_get_a_job.execute(get_a_job_str
							.toString());

					while (!isResultSet && unified_get_a_job.getUpdateCount() != -1) {
						isResultSet = unified_get_a_job.getMoreResults();
					}
					if (isResultSet) {
						job_res = unified_get_a_job.getResultSet();
						if (!job_res.next()) {
							return null;
						}
						// Check to make sure that we have some usable data
						// If we don't return NULL
						long mbg_id = job_res.getLong("MBG_id");
						long pop_id = job_res.getLong("population_id");
						long jbq_id = job_res.getLong("JBQ_id");
						// getLong gives 0 for SQL NULL, so any zero id means there is no usable
						// job.
						if ((jbq_id == 0) || (mbg_id == 0) || (pop_id == 0)) {
							return null;
						}

						logger.debug("mbg_id = [" + mbg_id + "], pop_id = ["
								+ pop_id + "], jbq_id = " + jbq_id);

						// Let's determine if it's a load test
						boolean isLoadTest = false;
						// A missing or NULL Type throws here and leaves isLoadTest false. The flag
						// is only logged.
						try {
							isLoadTest = job_res.getString("Type")
									.equalsIgnoreCase("LoadTest");
						} catch (Exception e) {
							// If it fails, that's OK, we should be safe.
						}
						logger.debug("Read population " + pop_id
								+ ", isLoadTestPopulation=" + isLoadTest);

						// Now use mbg_id and JBQ_id to get the selected
						// transactions for this mbg_id
						// called monitor in the context of the radar transactions,
						// but now considered MBG Monitors
						StringBuffer get_monitor_str = new StringBuffer(
								"getMBGMonitors @mbg_id = ");
						get_monitor_str.append(mbg_id);
						logger.debug("["+get_monitor_str.toString()+"]");

						get_monitors = conn.createStatement();
						isResultSet = get_monitors.execute(get_monitor_str
								.toString());
						while (!isResultSet && get_monitors.getUpdateCount() != -1) {
							isResultSet = get_monitors.getMoreResults();
						}
						if (isResultSet) {
							monitors_res = get_monitors.getResultSet();

							UnifiedJobInfo jobInfo;
							Transaction txn;

							// now populate the txn vector with Transactions
							while (monitors_res.next()) {
								// Fill out the JobInfo
								jobInfo = new UnifiedJobInfo();
								jobInfo.setJobID(jbq_id);
								jobInfo.setMonitorID(monitors_res
										.getLong("MBGMonitor_ID"));
								jobInfo.setPopID(pop_id);

								// HERE, I also need to plug in the bandwidth
								// URLs
								jobInfo.setBandwidthURLs(BandwidthURLCache
										.getInstance().getURLs());

								// For the moment, we're going to assume an
								// instance of Transaction is coming back here
								txn = TransactionDB.load(monitors_res.getInt("Monitor_ID"));

								UnifiedWork w = new UnifiedWork();
								w.setJobInfo(jobInfo);
								if (txn != null) {
									w.setTransaction(txn);
									lstWork.add(w);
								} else {
									logger.error("Null Transaction! ["
											+ monitors_res.getInt("Monitor_ID")
											+ "]");
								}
							}

							// If we've responded to an invalid ID, set the
							// return set to null
							if (lstWork.size() < 1) {
								lstWork = null;
							}
							// Set the order id of the current response object
							response.setCurrentOrder(mbg_id);
							//
							// Lastly, we should update the lastused table
							//
							try {
								String sql = "exec update_usys_lastused @usys_id = ?";
								Connection uluconn = null;
								PreparedStatement stmt = null;
								try {
									logger.debug("Using connectionPool ["+usysLastUsedDB+"]");
									uluconn = DBConnectionPool.getPoolInstance(usysLastUsedDB).obtainConnection();
								} catch (NullPointerException npe) {
									logger.debug("Problem opening UTA datapool");
									return null;
								}
								try {
									stmt = uluconn.prepareStatement(sql);
									stmt.setString(1, id);
									stmt.execute();
								} finally {
									try {
										if (stmt != null) {
											stmt.close();
										}
										stmt = null;
									} finally {
										DBConnectionPool.getPoolInstance(usysLastUsedDB).putConnection(uluconn);
										uluconn = null;
									}
								}
								// And that's it!
							} catch (Exception e) {
								logger.error("Problem updating last used!", e);
							}
							// All done!
							return lstWork;
						} else {
							// NEED TO LOG THIS
							// Houston, you've got a problem!
							logger.error("Problem loading monitors!!!");
							logger.error(get_monitor_str.toString());
							return null;
						}
					} else {
						return null;
					}
				} catch (SQLException sqle) {
					logger.error("Problem getting work!", sqle);
					return null;
				} finally {
					// Returns conn to whichever pool connPool names at this point, either the POD
					// pool or the normal pool.
					try {
						if (monitors_res != null) {
							monitors_res.close();
						}
						if (get_monitors != null) {
							// NEED TO LOG THIS
							get_monitors.close();
						}
						if (job_res != null) {
							job_res.close();
						}
						if (unified_get_a_job != null) {
							unified_get_a_job.close();
						}
						if (conn != null) {
							DBConnectionPool.getPoolInstance(connPool).putConnection(conn);
						}
					} catch (SQLException sqle) {
						logger.error("Problem closing stuff!", sqle);
					}
				}
			}
				// Reached when a non-whitelisted machine is blacklisted, or has neither an IP nor
				// private-peer status.
				return null;
	}
}
