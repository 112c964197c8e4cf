/*
 * Keeps an in-memory list of BandwidthURL entries loaded from the AKOBJ_VIEW database view, and
 * hands out small batches of them ordered by weight. A single lazily built instance loads the list
 * when it is created, and loadCache can be called again to rebuild it. Callers report back by id.
 * recordUsage raises usage counts, while removeURLs raises failure counts in memory and, unless
 * doTesting is set, in the database through a stored procedure. getURLs and sortURLs both borrow
 * the shared static urlSorter and must leave it empty afterwards.
 */
package com.quavovel.common.modules.bandwidth;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.modules.timer.Timer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class will manage the URLs to be used to measure bandwidth
 */


public class BandwidthURLCache {

	static Logger logger = Logger.getLogger(BandwidthURLCache.class.getName());

	public static final int CACHE_FULL = 100;
	public static final int CACHE_LOW = 10;
	public static final int MAX_FAILURES = Integer.MAX_VALUE;

	private static BandwidthURLCache me = null;
	
	private static TreeSet<BandwidthURL> urlSorter = new TreeSet<BandwidthURL>(new Comparator<BandwidthURL>() {
		@Override
		public int compare(BandwidthURL x, BandwidthURL y) {		
			// Never returns 0, so the TreeSet keeps every entry even when weights tie. On a tie,
			// the entry being inserted sorts after the existing one, and overall order is
			// ascending by weight.
			return x.getWeight() >= y.getWeight() ? 1 : -1;
		}
	});
	
	private Vector<BandwidthURL> myURLs = new Vector<BandwidthURL>(CACHE_LOW*3);

	private int myIndex = 0;
	private boolean doTesting = false;

	/**
	 * this will load the cache.
	 */
	private BandwidthURLCache() {
		loadCache();
	}

	public static BandwidthURLCache getInstance() {
		// The first call builds the instance, whose constructor loads the cache from the database.
		// Later calls return that same object.
		if (me == null)
			me = new BandwidthURLCache();

		return me;
	}

	/**
	 * This method will populate the cache with URLs.
	 */

	public void loadCache() {

		// The old list is dropped before querying. A missing connection therefore leaves the cache
		// empty, and an SQL error leaves only the rows read so far.
		this.myURLs = new Vector<BandwidthURL>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rslt = null;

		try {


			String sql = "select ako_id, ako_url, ako_object , ako_failure_count from AKOBJ_VIEW";

			conn = DBConnectionPool.getPoolInstance().obtainConnection();

			if (conn == null) {
				logger.fatal("DB connection is null in loadCache.");
				return;
			}

			ps = conn.prepareStatement(sql);

			rslt = ps.executeQuery();

			while (rslt.next()) {
				
				// the following order must be followed when adding a new bandwidth url.
				
				addURL( 
					   new BandwidthURL( rslt.getLong(1), rslt.getString(2),
					   rslt.getString(3), rslt.getInt(4))
					    );
			}
			
		} catch (SQLException sqle) {
			logger.fatal("Failed to load BandwidthURL cache. "+sqle.getMessage());
		} finally {
			
			// Each resource is closed on its own and close errors are swallowed, so the connection
			// still goes back to the pool.
			if (ps != null) {
				try {ps.close();} catch (Exception ee) {}
			}
			
			ps = null;
			
			if (rslt!=null) {
				try {rslt.close();} catch (Exception ee) {}
			}
			
			rslt = null;

			if (conn != null) {
				DBConnectionPool.getPoolInstance().putConnection( conn);
			}
			conn = null;
		}

		logger.info("URLs loaded: " + myURLs.size());
	}

	/**
	 * 
	 * This method will remove the specified url from the cache. 
	 * note: this is a hard removal
	 *
	 */
	public void removeURL(long id, String url, String object) {
		// Finds the entry through BandwidthURL equality and removes only the first match. A miss
		// is only logged.
		if (!myURLs.remove(new BandwidthURL(id, url, object)))
			logger.fatal("URL not found");
	}

	
	/*
	 * increments the stored failure count of each given url id.
	 */

	private void updateDBFailureCount( Vector<Long> ids) throws SQLException {
		Connection conn = null;
		
		try {
			conn = DBConnectionPool.getPoolInstance().obtainConnection();
			
			// nothing can be updated without a DB connection.
			if (conn == null) {
				logger.fatal("Failed to get DB connection in updateDBFailureCount.");
				return;
			}
			
			// One prepared call is reused, with one executeUpdate per id. An SQLException ends the
			// loop and propagates, and the finally block still returns the connection.
			CallableStatement  incr_ako_fail = conn.prepareCall(
			"{call dbo.INCREMENT_AK_BNDW_FAILURE(?)}");
			
			for (long  id : ids) {
				incr_ako_fail.setLong(1,id);
				incr_ako_fail.executeUpdate(); 	
			}
			
			if (incr_ako_fail != null)
				incr_ako_fail.close();		
		} finally {
			if (conn != null) {
				DBConnectionPool.getPoolInstance().putConnection(conn);
			}
		}
	}
	
	public synchronized void removeURLs( Vector<Long> urls) {
	
		
		/*
		 *  update the local cache
		 */
				
		for (long id : urls) {
			
			// The probe holds only the id, so it finds an entry only if BandwidthURL equality
			// matches on id. Ids not in the cache are skipped here but are still sent to the
			// database below.
			int index = myURLs.indexOf(new BandwidthURL(id, null, null));
			if (index > -1) {
				BandwidthURL url = myURLs.get(index);
												
				url.incrementFailures();
			}
			
		}
			
		/*
		 *  update the DB.
		 */

		try {
			// With doTesting set, failures are counted only in memory. Database errors are logged
			// and not rethrown.
			if (!doTesting) {
	    	    long before = Timer.currentTimeMillis();		
				updateDBFailureCount(urls);
    	        logger.debug("Timing[updateDBFailureCount]: "+(Timer.currentTimeMillis()-before));		
			}
		} catch (Exception e) {
			logger.fatal("Failed to update DB AKObject.ako_failure_count: "+e.getMessage());
			logger.error( "caught an exception",e);
		}
		
	}
	
	public synchronized void recordUsage( Vector<Long> ids) {
			
		for (long id : ids) {
			// Uses the same id-only lookup as removeURLs. Unknown ids are ignored, and nothing is
			// written to the database.
			int index = myURLs.indexOf(new BandwidthURL(id, null, null));
			
			if (index > -1) {
				BandwidthURL bu = myURLs.get(index);
				bu.incrementUsage();						
			}
		}
		
	}

	/*
	 * add a new url to the cache.
	 */

	public void addURL(BandwidthURL url) {
		// Duplicates, as judged by BandwidthURL equality, are logged and not added, so each entry
		// appears once.
		if (!myURLs.contains(url)) {
			myURLs.add( url);
		}
		else
			logger.fatal("URL is already represented");
	}

	/*
	 * add a new url to the cache
	 */

	private void addURL(long id, String url, String object) {
		addURL(new BandwidthURL(id, url, object));
	}



	/*
	 * get a list of url speed test files from the cache.
	 */

	
	public synchronized LinkedList<BandwidthURL> getURLs () {
	


		LinkedList<BandwidthURL> rvalue = new LinkedList<BandwidthURL>();

	    long before = Timer.currentTimeMillis();
	    // The shared sorter is refilled from the whole list on every call.
	    urlSorter.addAll(myURLs);
	    logger.debug("Timing[sort URLs]: "+(Timer.currentTimeMillis()-before));	
	

	    int i = 0;
	    for (BandwidthURL bu : urlSorter) {
	    	rvalue.add(bu);
	    	logger.info("Using url "+bu.getID()+": "+bu.getFailures()+"/"+bu.getUsage());
	    	
	    	// i counts added entries: after the fifth add, ++i gives 5, which is over 4. So at
	    	// most five lowest-weight URLs are returned, or fewer if the cache is smaller.
	    	if (++i > 4)
	    		break;
	    }
	    // Clearing leaves the static sorter empty for the next getURLs or sortURLs call.
	    urlSorter.clear();
		return rvalue;
	}





	private void increment() {
		// Advances myIndex by one and wraps to 0 after the last position. With size 3, index 2
		// becomes 0.
		int i = myIndex != myURLs.size()-1 ? myIndex+1 : 0;
		myIndex = i;
	}

	private void sortURLs() {
		// Rebuilds myURLs in ascending weight order by passing it through the sorter.
		urlSorter.addAll(myURLs);
		myURLs.clear();
		myURLs.addAll( urlSorter);
		urlSorter.clear();
	}
	
	/*
	 *  used for testing against specific urls.
	 */

	public void setDoTesting(boolean t) {
		doTesting = t;
	}
	/*
	 * this method returns the cache metric update status
	 */

	public boolean getDoTesting() {
		return doTesting;
	}


	/**
	 * this is a test method
	 */
	public static void main(String[] args) {

		BandwidthURLCache cache = BandwidthURLCache.getInstance();
		
		// No usage or failures are recorded between these calls, so each batch is drawn from the
		// same cached entries.
		System.out.println("URL set 1:\n"+cache.getURLs());
		System.out.println("URL set 2:\n"+cache.getURLs());
		System.out.println("URL set 3:\n"+cache.getURLs());
		System.out.println("URL set 4:\n"+cache.getURLs());
		System.out.println("URL set 5:\n"+cache.getURLs());
		System.out.println("URL set 6:\n"+cache.getURLs());
		System.out.println("URL set 7:\n"+cache.getURLs());
		System.out.println("URL set 8:\n"+cache.getURLs());
		System.out.println("URL set 9:\n"+cache.getURLs());
		
		
		
	}

}
