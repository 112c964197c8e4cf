/*
 * Loads a user's earnings data from the database into an EarningsInfo map and serializes it with
 * the user's details as XML under an InitEarningsInfoResponse root. A static initializer builds
 * three select statements from the EarningsInfo column lists. processResponse takes a pooled
 * connection and runs the four loaders in order: user row, payment properties, overall stats, then
 * the GUI message. The message loader reads USR_PAYMENT_STATE, which only the user loader puts
 * into the shared earningsinfo. Instances are built either from a UserInfo or empty and then
 * filled by populate from received XML.
 */
package com.quavovel.project.heartbeat;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.state.EarningsInfo;
import com.quavovel.common.state.UserInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class InitEarningsInfoResponse extends Response 
{
	static Logger logger = Logger.getLogger(InitEarningsInfoResponse.class
			.getName());
	
    /**
     * Each select is wrapped as exec run_dynamic_sql '<select>', so the whole statement travels as
     * one string literal.
     */
    private static String init_query    = "exec run_dynamic_sql '";
    private static String exit_query    = "'";
    
	protected final static String ROOT_TAG = "InitEarningsInfoResponse";
    public final static String DATE_FORMAT = "MM-dd-yyyy";
    /**
     * Shared static formatter; loadPaymentProperties formats with a clone so concurrent calls do
     * not share SimpleDateFormat's mutable state.
     */
    public final static SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);    
    static 
    {
        // Cycle end dates are rendered in the EST zone whatever the server's default zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("EST"));
    };
    
	EarningsInfo earningsinfo;
	UserInfo userinfo;

	/**
	 * Filled once by the static block below; each holds at most one ? for the login.
	 */
	private static String GET_EARNINGS_INFO_QUERY         = null;
	private static String GET_PAYMENT_PROPERTIES_QUERY    = null;
	private static String GET_OVERALL_STATS_QUERY         = null;

	/**
	 * Starts with an empty EarningsInfo that the load methods fill column by column.
	 */
	public InitEarningsInfoResponse(UserInfo userinfo)
	{
		earningsinfo = new EarningsInfo();
		this.userinfo    = userinfo;
	}
	
	/**
	 * Leaves both fields null, so populate must run before getEarningsInfo or toXML give useful
	 * results.
	 */
	public InitEarningsInfoResponse()
	{	
	}

	static {
	       // Joins the column names with commas and no trailing comma. For example, columns {A,B}
	       // give "select A,B from users where USR_LOGNAME=?". Each column array needs at least
	       // one entry, or the length - 1 index fails.
	       StringBuffer sbSQL = new StringBuffer("select ");
	        int i = 0;
	        for (i = 0; i < EarningsInfo.USERS_COLUMNS.length - 1; i++)
	        {
	            sbSQL.append(EarningsInfo.USERS_COLUMNS[i]).append(",");
	        }
	        sbSQL.append(EarningsInfo.USERS_COLUMNS[EarningsInfo.USERS_COLUMNS.length - 1]);
	        sbSQL.append(" from users where ");
	        sbSQL.append("USR_LOGNAME").append("=?");
	        GET_EARNINGS_INFO_QUERY = sbSQL.toString();


	        sbSQL = new StringBuffer("select ");
	        for (i = 0; i < EarningsInfo.PAYMENT_PROPERTIES_COLUMNS.length - 1; i++)
	        {
	            sbSQL.append(EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[i]).append(",");
	        }
	        sbSQL.append(EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[EarningsInfo.PAYMENT_PROPERTIES_COLUMNS.length - 1]);
	        sbSQL.append(" from payment_properties");
	        GET_PAYMENT_PROPERTIES_QUERY = sbSQL.toString();

	        sbSQL = new StringBuffer("select ");
	        for (i = 0; i < EarningsInfo.OVERALL_STATS_COLUMNS.length - 1; i++)
	        {
	            sbSQL.append(EarningsInfo.OVERALL_STATS_COLUMNS[i]).append(",");
	        }
	        sbSQL.append(EarningsInfo.OVERALL_STATS_COLUMNS[EarningsInfo.OVERALL_STATS_COLUMNS.length - 1]);
	        sbSQL.append(" from overall_stats where ");
	        sbSQL.append("USR_LOGNAME").append("=?");
	        GET_OVERALL_STATS_QUERY = sbSQL.toString();
	}
	
	/**
	 * Rebuilds both objects from the EarningsInfo and UserInfo children of the given element,
	 * replacing any previous state.
	 */
	public void populate(Element xml) throws XMLParseException
	{
		earningsinfo = new EarningsInfo(xml.getChild("EarningsInfo"));
		userinfo = new UserInfo(xml.getChild("UserInfo"));
	}

	/* This query retrieves all columns from overall_stats table */
	public void loadOverallStats(Connection connection) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
            StringBuffer queryString = new StringBuffer(init_query + GET_OVERALL_STATS_QUERY + exit_query);
            // indexOf finds the first ?, which is the login placeholder in the where clause.
            int pos = queryString.toString().indexOf("?");
            // the login sits in a literal nested inside the dynamic SQL literal, so quotes are doubled twice
            queryString.replace(pos, pos+1, "''" + String.valueOf(userinfo.get("login")).replace("'", "''''") + "''");  
			// The statement has no bind parameters left because the login is already inlined into
			// the text.
			stmt = connection.prepareStatement(queryString.toString()); 
			ResultSet rset = stmt.executeQuery();
						
			// Only the first row is read; further rows are ignored.
			if (rset.next())
			{
				for (int i = 0; i < EarningsInfo.OVERALL_STATS_COLUMNS.length; i++)
				{
					Object column = rset.getObject(EarningsInfo.OVERALL_STATS_COLUMNS[i]);
					// Null columns are skipped, so any value already stored under that key stays
					// as it was.
					String value = column == null ? null : column.toString();
					/* Check for string if value is NULL */
					if (value != null)
					{
						earningsinfo.put(EarningsInfo.OVERALL_STATS_COLUMNS[i], value);
					}
				}
				logger.debug("Finished loading overall stats columns: " + earningsinfo.toString());
			}
			else
			{
				logger.error("No overall stats columns!!!");
			}
		}
		catch (SQLException e)
		{
			logger.error("caught an exception", e);
			throw e;
		}
		finally
		{
			logger.debug("Leaving loadOverallStats");
			if (stmt != null)
			{
				try{stmt.close();}catch(SQLException e){}
			}
		}
	}

	/* This query retrieves all columns from payment_properties table */
	public void loadPaymentProperties(Connection connection) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
            // This statement has no where clause; only the first row returned is used.
            StringBuffer queryString = new StringBuffer(init_query + GET_PAYMENT_PROPERTIES_QUERY + exit_query);
			stmt = connection.prepareStatement(queryString.toString());
			ResultSet rset = stmt.executeQuery();
						
			if (rset.next())
			{
				for (int i = 0; i < EarningsInfo.PAYMENT_PROPERTIES_COLUMNS.length; i++)
				{
					Object column = rset.getObject(EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[i]);
					String value = column == null ? null : column.toString();
					/* Check for string if value is NULL */
					if (value != null)
					{
						earningsinfo.put(EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[i], value);
					}
				}
			    // Replaces the raw value stored by the loop with the date formatted as MM-dd-yyyy
			    // in EST; for example, 2 March gives "03-02-yyyy" with its year.
			    earningsinfo.put("PPR_END_OF_CYCLE", ((SimpleDateFormat) sdf.clone()).format(rset.getDate("PPR_END_OF_CYCLE")));
				logger.debug("Finished loading payment properties columns: " + earningsinfo.toString());
			}
			else
			{
				logger.error("No payment properties columns!!!");
			}
		}
		catch (SQLException e)
		{
			logger.error("caught an exception", e);
			throw e;
		}
		finally
		{
			logger.debug("Leaving loadPaymentProperties");
			if (stmt != null)
			{
				try{stmt.close();}catch(SQLException e){}
			}
		}
	}

	/* This query retrieves all columns from users table */
	 public void loadUserEarnings(Connection connection) throws SQLException
	 {
		PreparedStatement stmt = null;
		try
		{
            // Same inlining as loadOverallStats: a login bob gives ...USR_LOGNAME=''bob'' inside
            // the outer literal.
            StringBuffer queryString = new StringBuffer(init_query + GET_EARNINGS_INFO_QUERY + exit_query);
            int pos = queryString.toString().indexOf("?");
            // the login sits in a literal nested inside the dynamic SQL literal, so quotes are doubled twice
            queryString.replace(pos, pos+1, "''" + String.valueOf(userinfo.get("login")).replace("'", "''''") + "''");  
			stmt = connection.prepareStatement(queryString.toString());
			ResultSet rset = stmt.executeQuery();
						
			if (rset.next())
			{
				for (int i = 0; i < EarningsInfo.USERS_COLUMNS.length; i++)
				{
					Object column = rset.getObject(EarningsInfo.USERS_COLUMNS[i]);
					String value = column == null ? null : column.toString();
					/* Check for string if value is NULL */
					if (value != null)
					{
						earningsinfo.put(EarningsInfo.USERS_COLUMNS[i], value);
					}
				}
				logger.debug("Finished loading users columns: " + earningsinfo.toString());
			}
			else
			{
				// A missing row is only logged, so processResponse still goes on to the later
				// loaders.
				logger.error("???No Earnings information for user " + userinfo.get("login"));
			}
		}
		catch (SQLException e)
		{
			logger.error("caught an exception", e);
			throw e;
		}
		finally
		{
			logger.debug("Leaving loadUserEarnings");
			if (stmt != null)
			{
				try{stmt.close();}catch(SQLException e){}
			}
		}
	 }  

	public void loadGUIMessage(Connection connection) throws SQLException
	{
		CallableStatement callable = null;
		try
		{
            // Parameter 1 is the payment state input and parameter 2 the VARCHAR output message.
            callable = connection.prepareCall("exec GET_PRIZE_INFO @userstate = ?, @p_mess = ?");
            // Depends on loadUserEarnings having stored USR_PAYMENT_STATE; otherwise the call
            // receives whatever get returns for an absent key.
            callable.setString(1, earningsinfo.get("USR_PAYMENT_STATE"));
            callable.registerOutParameter(2, java.sql.Types.VARCHAR);
            callable.executeUpdate();
            // The output text is stored under a key that no select column supplies.
            earningsinfo.put("MESSAGE_AREA_TEXT", callable.getString(2));
            logger.debug("Finished loading GUI message: " + earningsinfo.toString());
		}
		catch (SQLException e)
		{
			logger.error("caught an exception", e);
			throw e;
		}
		finally
		{
			logger.debug("Leaving loadGUIMessage");
			if (callable != null)
			{
				try{callable.close();}catch(SQLException e){}
			}
		}
	}

	/**
	 * Returns true only if every loader finishes without an exception; a failure stops the
	 * remaining loaders, but values already loaded stay in earningsinfo.
	 */
	public boolean processResponse()
	{
		Connection connection = null;
		try
		{
			// A failure to obtain a connection is swallowed and reported as false by the null
			// check below.
			connection = DBConnectionPool.getPoolInstance().obtainConnection();
		}
		catch (SQLException e)
		{
		}
		if (connection == null) return false;
		try
		{
			// Order matters: loadGUIMessage reads the payment state that this first call stores.
			loadUserEarnings(connection);
			loadPaymentProperties(connection); 
			loadOverallStats(connection);
			loadGUIMessage(connection);
			return true;
		}
		catch (SQLException e)
		{
			logger.error("Error sending InitEarningsInfoResponse: " + e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			logger.error("caught an exception", e);
			return false;
		}
		finally
		{
			logger.debug("Leaving processResponse");
			// Runs on success and on failure, returning the connection to the pool.
			DBConnectionPool.getPoolInstance().putConnection(connection);
		}
	}

	public EarningsInfo getEarningsInfo()
	{
		return earningsinfo;
	}

	/**
	 * Puts the earnings element first, then the user element, under the InitEarningsInfoResponse
	 * root.
	 */
	public Element toXML()
	{
		Element ue = new Element(ROOT_TAG);
		ue.addContent(earningsinfo.toXML());
		ue.addContent(userinfo.toXML());
		return ue;
	}
}
