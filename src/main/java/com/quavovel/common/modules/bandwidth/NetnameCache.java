/*
 * Loads rate ranges and their names from the network_rate table into a sorted map held by one
 * lazily created instance, then maps a single rate to the name of the range containing it. The
 * constructor loads the map once, and populateCache can be called again to rebuild it. Lookups
 * depend on the range comparator treating a point as equal to any range that contains it.
 */
package com.quavovel.common.modules.bandwidth;

import com.quavovel.common.dbpool.DBConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 *
 * This class keeps a cache of netname-to-bandwidth mappings
 */

public class NetnameCache {

    static Logger logger = Logger.getLogger(NetnameCache.class.getName());

    private static NetnameCache me = null;
    private TreeMap<Netname,String> myCache = null;

    private NetnameCache() {
        populateCache();
    }


    public static NetnameCache getInstance() {
        if (me == null)
            me = new NetnameCache();

        return me;
    }

    public synchronized void populateCache() {

        // The map is replaced before a connection is obtained, so a failed load leaves the cache
        // empty or partly filled rather than keeping the earlier mappings.
        myCache = new TreeMap<Netname,String>();

        Connection conn = null;
        try {
            conn = DBConnectionPool.getPoolInstance().obtainConnection();
        } catch (SQLException sqle) {

        }

        if (conn == null)
        {
            logger.error("populateCache could not get a DB Connection");
            return;
        }

        PreparedStatement get_mappings = null;
        try {
            // populate the connection-rate to ISP maping table
            get_mappings = conn.prepareStatement("select netr_min_rate, netr_max_rate, netr_name from network_rate");
            ResultSet isp_set = get_mappings.executeQuery();

            while (isp_set.next())
            {
                long lowRate = isp_set.getLong(1);
                long highRate = isp_set.getLong(2);
                String netname = isp_set.getString(3);
                // Rows with a null name are skipped, and names are trimmed of surrounding
                // whitespace.
                if (netname != null) {
                    netname = netname.trim();
                }

                logger.debug("netname  = "+netname);

                logger.debug("bandwidth range = "+lowRate+":"+highRate);

                if (netname != null ) {
                    myCache.put( new Netname (lowRate, highRate), netname);
                }
            }

        } catch (SQLException sqle)
        {
            logger.error("populateCache SQLException = "+sqle.getMessage());
            return;
        }
        finally
        {
            if (get_mappings != null)
            {
                try
                {
                    get_mappings.close();
                }
                catch (SQLException sqle)
                {
                    logger.error("Exception closing prepared statement: "+sqle.getMessage());
                }
            }

            // The connection goes back to the pool on every path past the null check, including
            // after a query error.
            DBConnectionPool.getPoolInstance().putConnection(conn);
        }
    }

    public synchronized String getMapping(long rate)
    {
        // Example: with a stored range of 56000 to 400000, rate 100000 is neither below 56000 nor
        // above 400000, so compareTo returns 0 and that range's name is returned. A rate outside
        // every range yields null.
        return myCache.get(new Netname( rate, rate));
    }

    class Netname implements Comparable<Netname>
    {
        long myLowRate;
        long myHighRate;

        public Netname(long low, long high) {
            this.myLowRate = low;
            this.myHighRate = high;
        }

        /**
         * Returns 0 whenever neither test fires, so overlapping ranges compare as equal, and a put
         * of an overlapping range replaces the stored entry's name.
         */
        public int compareTo(Netname o)
        {

            if (this.myLowRate < o.myLowRate)
            {
                return -1;
            }
            else if (this.myHighRate > o.myHighRate)
            {
                return 1;
            }

            return 0;
        }

    }
}
