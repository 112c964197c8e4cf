/*
 * Handles a heartbeat on the server: it credits the user with available time, records the machine
 * as online, then gathers earnings, payment settings, overall stats and a prize message into one
 * EarningsInfo, which toXML returns with the user and machine info. processResponse drives this on
 * one pooled connection, calling giveHeartBeat, loadUserEarnings, loadPaymentProperties,
 * loadOverallStats and loadGUIMessage in that order. The order matters because loadGUIMessage
 * reads USR_PAYMENT_STATE, and only the earlier loads can have stored it. The three read queries
 * are built once in a static block from the EarningsInfo column lists and are sent as text through
 * run_dynamic_sql, with the login spliced in.
 */
package com.quavovel.project.heartbeat;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.include.Response;
import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.ipresolver.CityIPResolver;
import com.quavovel.common.modules.timer.Timer;
import com.quavovel.common.state.EarningsInfo;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.project.peerreview.BlackList;
import com.quavovel.server.Blacklist;
import com.quavovel.server.Whitelist;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The HeartBeatResponse returns the users available hours and the users earnings info 
 */

public class HeartBeatResponse extends Response
{
	static Logger logger = Logger.getLogger(HeartBeatResponse.class.getName());

	/**
	 * A query is wrapped between these two strings, so it travels as one quoted literal, for
	 * example exec run_dynamic_sql 'select A,B from users where USR_LOGNAME=''bob'''. Any quote
	 * inside it must therefore be doubled.
	 */
	private static String init_query = "exec run_dynamic_sql '";
	private static String exit_query = "'";

	public static final String DATE_FORMAT = "MM-dd-yyyy";
	/**
	 * One SimpleDateFormat is shared by every instance; it keeps mutable state while formatting,
	 * so callers lock on it, as loadPaymentProperties does.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	static
	{
		sdf.setTimeZone(TimeZone.getTimeZone("EST"));
	}
    /**
     * Reused by each timed call; each latency log measures from the most recent assignment.
     */
    long debugTimestamp = 0;

	EarningsInfo earningsinfo;
	UserInfo userinfo;
	MachineInfo machineinfo;
	
	
	/**
	 * Starts with an empty EarningsInfo that the load methods fill in during processResponse.
	 */
	public HeartBeatResponse(UserInfo userinfo, MachineInfo machineinfo)
	{
		this.earningsinfo = new EarningsInfo();
		this.userinfo = userinfo;
		this.machineinfo = machineinfo;
	}


	public HeartBeatResponse()
	{
	}


    /**
     * Rebuilds all three info objects from the children of a parsed HeartBeatResponse element.
     */
    public void populate(Element ei) throws XMLParseException
    {	
	  this.earningsinfo = new EarningsInfo(ei.getChild("EarningsInfo"));
	  this.userinfo = new UserInfo(ei.getChild("UserInfo"));
	  this.machineinfo = new MachineInfo(ei.getChild("MachineInfo"));
    }

	private static String GET_EARNINGS_INFO_QUERY = null;
	private static String GET_PAYMENT_PROPERTIES_QUERY = null;
	private static String GET_OVERALL_STATS_QUERY = null;
	static
	{
		// Every column but the last is appended with a trailing comma, and the last without one;
		// columns A, B, C give "select A,B,C from users where USR_LOGNAME=?". An empty column list
		// would make the last-element index -1 and fail class initialisation.
		StringBuffer sb = new StringBuffer( "select " );
		int i;
		/* EarningsInfo.USERS_COLUMNS */
		for( i = 0; i < EarningsInfo.USERS_COLUMNS.length -1; i++ )
		{
			sb.append( EarningsInfo.USERS_COLUMNS[i] );
			sb.append(",");
		}
		sb.append( EarningsInfo.USERS_COLUMNS[ EarningsInfo.USERS_COLUMNS.length -1 ]);
		sb.append(" from users where ");
		sb.append("USR_LOGNAME");
		sb.append("=?");
		GET_EARNINGS_INFO_QUERY = sb.toString();
		sb = new StringBuffer( "select " );
		/* EarningsInfo.PAYMENT_PROPERTIES_COLUMNS */
		for( i = 0; i < EarningsInfo.PAYMENT_PROPERTIES_COLUMNS.length -1; i++ )
		{
			sb.append( EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[i] );
			sb.append(",");
		}
		sb.append( EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[ EarningsInfo.PAYMENT_PROPERTIES_COLUMNS.length -1 ]);
		// This query has no where clause and no placeholder, so loadPaymentProperties reads only
		// the first row that comes back.
		sb.append(" from payment_properties");
		GET_PAYMENT_PROPERTIES_QUERY = sb.toString();
		sb = new StringBuffer( "select " );
		/* EarningsInfo.OVERALL_STATS_COLUMNS */
		for( i = 0; i < EarningsInfo.OVERALL_STATS_COLUMNS.length -1; i++ )
		{
			sb.append( EarningsInfo.OVERALL_STATS_COLUMNS[i] );
			sb.append(",");
		}
		sb.append( EarningsInfo.OVERALL_STATS_COLUMNS[ EarningsInfo.OVERALL_STATS_COLUMNS.length -1 ]);
		// Like the users query, this ends in a single ? that the load method replaces with the
		// login text.
		sb.append(" from overall_stats where ");
		sb.append("USR_LOGNAME");
		sb.append("=?");
		GET_OVERALL_STATS_QUERY = sb.toString(); 
	}

	/**
	 * Escapes single quotes in a login for use inside the doubly quoted
	 * literal passed to run_dynamic_sql.
	 */
	private static String quoteLogin( String login )
	{
		// A login of O'Neil becomes O''''Neil. The outer literal turns each pair into one quote,
		// giving O''Neil in the inner statement, which reads it as O'Neil.
		return login == null ? null : login.replace( "'", "''''" );
	}

	/**
	 * Credits the user's available time and tracks the machine's online time,
	 * unless the user is blacklisted or the IP country does not match.
	 * @param c
	 * @throws SQLException
	 */
	public void giveHeartBeat( Connection c )
		throws SQLException
	{
        // Check if there is a blacklist entry for this user, if so, don't give the credit;
        // BACK OUT to prevent further malice
        BlackList blackList = null;
        blackList = BlackList.getInstance(); 
        String username = userinfo.get("login");
        String sysID = machineinfo.get("sysid");

        // The heartbeat is dropped only when the user, sysid and version are blacklisted and the
        // user and sysid are not whitelisted, so a whitelist entry overrides a blacklist entry.
        if(com.quavovel.server.Blacklist.getInstance().isBlacklisted(username, sysID, machineinfo.get("version")) &&
              ( ! com.quavovel.server.Whitelist.getInstance().isWhitelisted(username, sysID) ) )
        { 
        	return;
        }

        //locale white list
        //exclude isp_ip 0.0.0.0 and 127.0.0.1 from the country check
        if( com.quavovel.server.Whitelist.getInstance().isWhitelisted(username, sysID) )
        {
        	// A whitelisted pair also skips the country check and goes straight to crediting.
        	logger.info(  "Whitelisted [" + username + "] [" + sysID + "]" );
        }else if((machineinfo.get("isp_ip") != null) && 
        		 (machineinfo.get("isp_ip").equals("0.0.0.0") == false ) &&
        		 (machineinfo.get("isp_ip").equals("127.0.0.1") == false ) ) 
        {
        	String ip_country = null;
            ip_country= 
           		CityIPResolver.getInstance().getTranslatedCountryName(machineinfo.get("isp_ip"));
           	// No credit is given only when the resolved country is known and differs from
           	// country_alpha. A result of "Canada" against "France" returns here, while null,
           	// "Unknown" or "N/A" let the credit proceed.
           	if ( ( ip_country != null )&& ( ! ip_country.equals(machineinfo.get("country_alpha") ) ) &&
	           		!ip_country.equals( "Unknown" ) && !ip_country.equals( "N/A" ) ) 
	        {
	           	return;	
	        }        
		}
    
		
		CallableStatement todo_stmt = null;
        CallableStatement toupdate_stmt = null;
		try
		{
			// Each accepted heartbeat credits a fixed 900 seconds, 15 × 60, whatever the request
			// contains.
			todo_stmt = c.prepareCall( "exec CREDIT_USER_AVAIL_TIME @update_logname = ?, @num_seconds = ?" );
			todo_stmt.setString( 1, userinfo.get("login"));
			// NOTE: HACK
			todo_stmt.setInt( 2, 15 * 60);
			logger.debug( "Executing CREDIT_USER_AVAIL_TIME(" + userinfo.get("login")+ ",900)" );
            debugTimestamp = Timer.currentTimeMillis();
			todo_stmt.executeUpdate(); 
            logger.info( "CREDIT_USER_AVAIL_TIME latency: " + ( Timer.currentTimeMillis() - debugTimestamp ) );
			if( todo_stmt != null ){
				todo_stmt.close(); 
				todo_stmt = null;
			}
			
			toupdate_stmt = c.prepareCall( "exec UPDATE_USER_TIME @param_sysid = ?" );
			// sysid must parse as an int. A NumberFormatException is not a SQLException, so it
			// escapes to processResponse, which then returns false.
			toupdate_stmt.setInt( 1, Integer.parseInt(machineinfo.get("sysid")) );
			logger.debug( "Executing UPDATE_USER_TIME(" + machineinfo.get("sysid")+ ")" );
            debugTimestamp = Timer.currentTimeMillis();
			toupdate_stmt.executeUpdate();

			Connection replConn = null;
			CallableStatement cst = null;
			// Failures while tracking online time are logged and not rethrown. The credit above
			// has already run under autocommit, so the heartbeat still counts as given.
			try
			{
				// TRACK USER ONLINE TIME
				long lma_id = Long.parseLong(sysID);	
				
				// CHeck to see if there is a current Log Machine Activity ID
				todo_stmt = c.prepareCall( "exec get_current_machine_info @machineId = ?" );
				// lma_id starts as the sysid and is replaced by the current log-machine-activity
				// id only when get_current_machine_info returns a row. If there is no row, or the
				// query fails, the sysid itself is used.
				todo_stmt.setLong(1, lma_id);
				try
				{	
					ResultSet res = todo_stmt.executeQuery();	
					if( res.next() )
					{
						lma_id = res.getLong(1); // Get the id of the current log machine activity
					}
					
					//cleanup
					res.close();
					res = null;
					todo_stmt.close();
					todo_stmt = null;
				}
				catch( SQLException sqle ){
					logger.error( "Exception trying to find current LMA!", sqle );
				}
				finally {
					// This closes the statement when executeQuery or next threw before the normal
					// cleanup ran.
					if( todo_stmt !=  null ) { 
						todo_stmt.close();
					}
					todo_stmt = null;
				}					
				
				// The tracking row is written through a separate PAM_repl pool connection, which
				// the finally block below returns to that pool.
				replConn = DBConnectionPool.getPoolInstance( "PAM_repl" ).obtainConnection();
				// Each heartbeat records one online count, with zero processing time,
				// transactions, pages and timeouts.
				cst = replConn.prepareCall( "exec ins_glm_machine_track @lma_id = ?, @onlineCount = 1, @processingTime = 0, "+
				                                  "@txnCount = 0, @pageCount = 0, @usys_id = ?, @timeoutCount = 0" );
				
				cst.setLong( 1, lma_id );
				cst.setLong( 2, Long.parseLong(sysID) );
				cst.executeUpdate();
				cst.close();
			}
			catch( SQLException sqle ) {
				logger.error( "Problem tracking machine online time ["+sysID+"]", sqle );
			}
			finally {
				if( cst != null ) { cst.close(); }
				cst = null;
				if( replConn != null ) {
					DBConnectionPool.getPoolInstance( "PAM_repl" ).putConnection( replConn );
				}
			}			
            // The timestamp was last set before UPDATE_USER_TIME, so this figure also covers the
            // machine tracking work.
            logger.info( "UPDATE_USER_TIME latency: " + ( Timer.currentTimeMillis() - debugTimestamp ) );

		}
		finally
		{
		   // This closes whichever statement is still open when an exception escaped before its
		   // normal close.
		   if (todo_stmt != null) { 
			   	todo_stmt.close(); }
		   if (toupdate_stmt != null) { 
		   		toupdate_stmt.close(); }		   
		}
	}
	
	public void loadOverallStats(Connection connection)
		throws SQLException
	{
		PreparedStatement icst_func = null;
		try
		{
			//first, get the overall stats
			StringBuffer queryString = new StringBuffer( init_query + GET_OVERALL_STATS_QUERY + exit_query); 

			// replace 
			int pos = queryString.toString().indexOf( "?" );
			// The login is pasted in as text wrapped in two quotes each side rather than bound,
			// because the whole statement is itself a literal passed to run_dynamic_sql. For bob
			// the result is ...USR_LOGNAME=''bob'''.
			queryString.replace( pos, pos+1, "''" + quoteLogin(userinfo.get("login")) + "''" );

			icst_func = connection.prepareStatement(queryString.toString());
            logger.debug( "Executing " + queryString.toString() );
            debugTimestamp = Timer.currentTimeMillis();
			ResultSet rset = icst_func.executeQuery();
            logger.info( "GET_OVERALL_STATS_QUERY latency: " + ( Timer.currentTimeMillis() - debugTimestamp ) );
			// Only the first row is read. Null columns are skipped, so earlier values under the
			// same key stay in earningsinfo.
			if(rset.next() )
			{
				for( int i=0; i < EarningsInfo.OVERALL_STATS_COLUMNS.length; i ++ )
				{
					Object column = rset.getObject( EarningsInfo.OVERALL_STATS_COLUMNS[i] );
					String value = column == null ? null : column.toString();
					if( value != null )
					{
						earningsinfo.put( EarningsInfo.OVERALL_STATS_COLUMNS[i], value );
					}
				}
				logger.debug( "Finished loading overall stats columns: " + earningsinfo.toString() );
			}
			else
			{
				// With no row, nothing is added and the method returns normally.
				logger.error( "No overall stats columns!!!" );
			}
		}
		catch( SQLException e )
		{
			// SQL errors are logged and rethrown, and any error from closing the statement in the
			// finally block is ignored.
			logger.error("caught an exception",e);
			throw e;
		}
		finally
		{
			logger.debug( "Leaving loadOverallStats" );
			if( icst_func != null ) {
				try { icst_func.close(); }
				catch( SQLException e ) { }
			}
		}
	}
	
	public void loadPaymentProperties(Connection connection)
		throws SQLException
	{
		PreparedStatement icst_func = null;
		try
		{
			//first, get the payment properties
			StringBuffer queryString = new StringBuffer( init_query + GET_PAYMENT_PROPERTIES_QUERY + exit_query); 

			icst_func = connection.prepareStatement(queryString.toString());
            logger.debug( "Executing " + queryString.toString() );
            debugTimestamp = Timer.currentTimeMillis();
			ResultSet rset = icst_func.executeQuery();
            logger.info( "GET_PAYMENT_PROPERTIES_QUERY latency: " + ( Timer.currentTimeMillis() - debugTimestamp ) );
			if(rset.next() )
			{
				for( int i=0; i < EarningsInfo.PAYMENT_PROPERTIES_COLUMNS.length; i ++ )
				{
					Object column = rset.getObject( EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[i] );
					String value = column == null ? null : column.toString();
					if( value != null )
					{
						earningsinfo.put( EarningsInfo.PAYMENT_PROPERTIES_COLUMNS[i], value );
					}
				}
				//format the end of cycle as an EST date string
				java.sql.Date endOfCycle = rset.getDate("PPR_END_OF_CYCLE");
				// The lock keeps concurrent responses from corrupting the shared formatter's
				// state.
				synchronized( sdf ) {
					earningsinfo.put( "PPR_END_OF_CYCLE", sdf.format(endOfCycle) );
				}
				logger.debug( "Finished loading payment properties columns: " + earningsinfo.toString() );
			}
			else
			{
				logger.error( "No payment properties columns!!!" );
			}
		}
		catch( SQLException e )
		{
			logger.error("caught an exception",e);
			throw e;
		}
		finally
		{
			logger.debug( "Leaving loadPaymentProperties" );
			if( icst_func != null ) {
				try { icst_func.close(); }
				catch( SQLException e ) { }
			}
		}
	}
	
	public void loadUserEarnings(Connection connection)
		throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			StringBuffer queryString = new StringBuffer( init_query + GET_EARNINGS_INFO_QUERY + exit_query); 

			// replace 
			int pos = queryString.toString().indexOf( "?" );
			// Same splicing as in loadOverallStats, using the users query.
			queryString.replace( pos, pos+1, "''" + quoteLogin(userinfo.get("login")) + "''" );

			stmt = connection.prepareStatement(queryString.toString());
            logger.debug( "Executing " + queryString.toString() );
            debugTimestamp = Timer.currentTimeMillis();
			ResultSet rset = stmt.executeQuery();
            logger.info( "GET_EARNINGS_INFO_QUERY latency: " + ( Timer.currentTimeMillis() - debugTimestamp ) );
			if(rset.next() )
			{
				for( int i=0; i < EarningsInfo.USERS_COLUMNS.length; i ++ )
				{
					Object column = rset.getObject( EarningsInfo.USERS_COLUMNS[i] );
					String value = column == null ? null : column.toString();
					if( value != null )
					{
						earningsinfo.put( EarningsInfo.USERS_COLUMNS[i], value );
					}
				}
				logger.debug( "Finished loading users columns: " + earningsinfo.toString() );				
			}
			else
			{
				// A missing user is only logged, so earningsinfo may lack USR_PAYMENT_STATE when
				// loadGUIMessage runs.
				logger.error( "???No Earnings information for user " + userinfo.get("login")  );
			}
		}
		catch( SQLException e )
		{
			logger.error("caught an exception",e);
			throw e;
		}
		finally
		{
			logger.debug( "Leaving loadUserEarnings" );
			if( stmt != null ) {
				try { stmt.close(); }
				catch( SQLException e ) { }
			}
		}		
	}
	
	public void loadGUIMessage(Connection connection)
		throws SQLException
	{
		CallableStatement icst_func = null;
		try
		{ 
			//heartbeat GUI message
			icst_func = connection.prepareCall("exec GET_PRIZE_INFO " +
				"@userstate = ?, "+
				"@p_mess = ?");
			// The payment state comes from earningsinfo as filled by the earlier loads, not from
			// the request.
			icst_func.setString(1,earningsinfo.get("USR_PAYMENT_STATE"));
			// The message comes back through the second parameter, which is read after the call.
			icst_func.registerOutParameter(2,Types.VARCHAR);
            logger.debug( "Executing GET_PRIZE_INFO(?,?)" );
            debugTimestamp = Timer.currentTimeMillis();
			icst_func.executeUpdate();
            logger.info( "GET_PRIZE_INFO latency: " + ( Timer.currentTimeMillis() - debugTimestamp ) );
            
			String messageText = icst_func.getString(2);
			// Stored under MESSAGE_AREA_TEXT so that toXML sends it to the client with the
			// earnings.
			earningsinfo.put("MESSAGE_AREA_TEXT", messageText); 
			logger.debug( "Finished loading GUI message: " + earningsinfo.toString() );	
		}
		catch( SQLException e )
		{
			logger.error("caught an exception",e);
			throw e;
		}
		finally
		{
			logger.debug( "Leaving loadGUIMessage" );
			if( icst_func != null ) {
				try { icst_func.close(); }
				catch( SQLException e ) { }
			}
		}
	}	

	/* (non-Javadoc)
	 * @see com.quavovel.common.include.Response#processResponse()
	 */
	public boolean processResponse()
	{
	 	Connection connection = null;
	 	try
	    {
	    	// A failure to get a connection is swallowed here; the null check then returns false
	    	// without touching the database.
	    	connection = DBConnectionPool.getPoolInstance().obtainConnection();
	    	// With autocommit on, each procedure call commits on its own, so a later failure does
	    	// not undo the time credit.
	    	connection.setAutoCommit( true );
	    }
	    catch( SQLException e ){ }
	    if( connection == null ) { return false; }
		
		try
		{
			logger.debug( "giveHeartBeat starting" );
			giveHeartBeat( connection );
			logger.debug( "giveHeartBeat done" );
			logger.debug( "loadUserEarnings starting" );
			loadUserEarnings( connection );
			logger.debug( "loadUserEarnings done" );
			logger.debug( "loadPaymentProperties starting" );
			loadPaymentProperties( connection );
			logger.debug( "loadPaymentProperties done" );
			logger.debug( "loadOverallStats starting" );
			loadOverallStats( connection );
			logger.debug( "loadOverallStats done" );
			logger.debug( "loadGUIMessage starting" );
			loadGUIMessage( connection );
		}
		catch( Exception e )
		{
			logger.error( "caught an exception", e );
			return false;
		}
		finally
		{
			logger.debug( "Leaving processResponse" );
			// The connection goes back to the default pool whether the steps succeed or fail.
			DBConnectionPool.getPoolInstance().putConnection(connection);
		}
		
		return true;
	}
	
	public EarningsInfo getEarningsInfo()
	{
		return earningsinfo;
	}

    public Element toXML()
    {
        // Children go in the order EarningsInfo, UserInfo, MachineInfo, and all three fields must
        // be set first.
        Element ue = new Element("HeartBeatResponse");
        ue.addContent(earningsinfo.toXML());
        ue.addContent(userinfo.toXML());
        ue.addContent(machineinfo.toXML());
        return ue;
    }

 
}
