/*
 * Loads IP address ranges and their ISP names from the isp_lu_table database table into a sorted
 * in-memory map, then answers which ISP name covers a given address. One shared instance is built
 * lazily. Its constructor tries one load and, if that fails, starts a background thread that
 * retries until a load succeeds. Each load holds the write side of a reader-writer lock while it
 * rebuilds the map row by row, dropping, replacing or merging ranges that overlap ones already
 * loaded, and lookups hold the read side. Keys are IPBlock ranges whose ordering treats a block
 * lying inside another as equal, so a single-address block finds the range that encloses it.
 */
package com.quavovel.common.modules.traceroute;

import com.quavovel.common.dbpool.DBConnectionPool;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Reader_writer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class IPBlockCache {

    // create a logger
    static Logger logger = Logger.getLogger(IPBlockCache.class.getName());

    /**
     * populateCache holds the write side for the whole rebuild and getInfo holds the read side
     * around its lookup.
     */
    private Reader_writer holub = new Reader_writer();
    private static IPBlockCache me = null;
    /**
     * Replaced by a new, empty map at the start of every populateCache call, so entries never
     * carry over between loads; getInfo returns null while this is still null.
     */
    private TreeMap<IPBlock, String> myCache = null;
    //30 seconds to reload from the DB
    public static final long RELOAD_INTERVAL = 30 * 1000l;

    /**
     * Retries the database load every reloadInterval milliseconds until one call reports success
     * or shutdown is requested.
     */
    public static class IPBlockCacheLoader extends Thread {

        private IPBlockCache cache = null;
        private boolean bRun = true;
        private long reloadInterval = RELOAD_INTERVAL;

        public IPBlockCacheLoader(IPBlockCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            logger.debug("Failed to load IPBlockCache... starting IPBlockCacheLoader");
            // An interrupt during the sleep is swallowed, so bRun is what ends the loop after
            // shutdown; populateCache also returns true when it is interrupted, which ends the
            // loop too.
            while (bRun && !cache.populateCache()) {
                logger.debug("Failed to load IPBlockCache... sleeping " + reloadInterval + "ms");
                try {
                    Thread.sleep(reloadInterval);
                } catch (Exception e) {
                }
            }
            logger.debug("Successfully loaded IPBlockCache");
        }

        /**
         * The flag is cleared before the interrupt so that a wake-up from the sleep re-tests the
         * loop condition and finds it false.
         */
        public void shutdown() {
            //set flag to stop even if interrupt below wasn't successful
            bRun = false;
            //interrupt some sleeping (blocked in the DB?)
            interrupt();
        }
    }
    private IPBlockCacheLoader cacheLoaderThread = null;

    /**
     * One synchronous attempt runs first; the loader thread is only created when that attempt
     * returns false.
     */
    private IPBlockCache() {
        if (!populateCache()) {
            cacheLoaderThread = new IPBlockCacheLoader(this);
            cacheLoaderThread.start();
        }
    }

    public static IPBlockCache getInstance() {
        if (me == null) {
            me = new IPBlockCache();
        }
        return me;
    }

    /**
     * Stops only the retry thread, and does nothing when the first load succeeded and no thread
     * was started.
     */
    public void shutdown() {
        if (cacheLoaderThread != null) {
            cacheLoaderThread.shutdown();
        }
    }

    /**
     * Returns false only when no pooled connection is available or the query raises SQLException.
     * Being interrupted while waiting for the write lock returns true. A row that fails to parse
     * is logged and skipped without failing the load.
     */
    public boolean populateCache() {
        Connection conn = null;
        try {
            // A SQLException here is ignored; the null connection is reported just below.
            conn = DBConnectionPool.getPoolInstance().obtainConnection();
        } catch (SQLException e) {
        }

        if (conn == null) {
            logger.error("populateCache could not get a DB Connection");
            return false;
        }

        PreparedStatement get_isp = null;
        try {
            // The write lock is taken before the map is replaced, so readers never run a lookup
            // during the swap.
            holub.requestWrite();
            myCache = new TreeMap<IPBlock, String>();
            get_isp = conn.prepareStatement("select isp_id, isp_name, isp_low_ip, isp_high_ip from isp_lu_table");
            ResultSet isp_set = get_isp.executeQuery();
            while (isp_set.next()) {
                String id = isp_set.getString(1).trim();
                String isp = isp_set.getString(2).trim();
                String lowIP = isp_set.getString(3).trim();
                String highIP = isp_set.getString(4).trim();
                // Every '&' in an ISP name is stored as '-'.
                isp = isp.replace('&', '-');
                logger.debug("ispname  = " + isp + ", id = " + id);
                logger.debug("ip range = " + lowIP + ":" + highIP);
                try {
                    // Holds the blocks whose keys fall from the low address up to the high
                    // address; it is a live view backed by myCache.
                    Map<IPBlock, String> containedURLs = findAllContained(lowIP, highIP);
                    // A row is added directly only when neither endpoint falls inside an existing
                    // block and no block lies between the endpoints.
                    if (!myCache.containsKey(new IPBlock(lowIP, lowIP)) &&
                            !myCache.containsKey(new IPBlock(highIP, highIP)) &&
                            containedURLs.isEmpty()) {
                        //No overlap so we're ok already
                        myCache.put(new IPBlock(id, lowIP, highIP), isp);
                    } else {
                        logger.error("Overlapping ips");
                        /*
                         * Overlap of some kind.  
                         * Contained in an existing range
                         * Larger than an existing range
                         * Partial overlap
                         * */
                        /*
                         * Test to see if there are URLs in the cache that are bounded by this new one
                         * If so, we need to replace those with this one
                         */
                        if (!containedURLs.isEmpty()) {
                            //The new url is at least as large.  Up to the isp_lu_table admin to determine if intersection, etc.
                            //Need to remove the smaller ranges and replace with the current info.
                            //Create a list of stuff to remove and then remove it.
                            LinkedList<IPBlock> remove = new LinkedList<IPBlock>();
                            // The keys are copied to a separate list before removal because
                            // containedURLs is backed by myCache and would change under the loop.
                            for (IPBlock blk : containedURLs.keySet()) {
                                remove.add(blk);
                                logger.error("Removed smaller ip block " + myCache.get(blk));
                                logger.debug("# " + blk.getId());
                            }
                            removeAll(remove);
                            logger.error("Replaced smaller blocks with " + lowIP + ":" + highIP + ":" + isp);
                        }
                        //At this point, the cache either contains one end of the current ip range or neither.
                        //ip range could entirely enclose an existing set if that set wasn't removed above
                        boolean overlap = false;
                        // When both endpoints fall inside existing blocks, the row is discarded
                        // and the existing mapping is kept.
                        if (myCache.containsKey(new IPBlock(lowIP, lowIP)) &&
                                myCache.containsKey(new IPBlock(highIP, highIP))) {
                            //In this case, nothing to do cause the ip range is smaller or equal to an existing info
                            logger.error("Disregarding " + isp + ":" + id + " as its range is smaller than or equal to the already present mapping");
                            logger.debug("# " + id);
                        } else if (myCache.containsKey(new IPBlock(lowIP, lowIP))) {
                            logger.debug("Low end overlap - " + lowIP + ":" + myCache.get(new IPBlock(lowIP, lowIP)));
                            logger.debug("## " + id);
                            //Overlapping entry
                            overlap = true;
                        } else if (myCache.containsKey(new IPBlock(highIP, highIP))) {
                            logger.debug("High end overlap - " + highIP + ":" + myCache.get(new IPBlock(highIP, highIP)));
                            logger.debug("## " + id);
                            //High end is in the cache
                            overlap = true;
                        }
                        // The merge widens the new range to the outer bound of the block it
                        // overlaps. Example: with 10..20 cached and a new row for 15..30, lowEnd
                        // is 10..20, so lowOverlapNum = 10, highOverlapNum = 30, and the merged
                        // key is 10..30 under the new ISP name.
                        if (overlap) {
                            /*
                             * Merge these two entries together 
                             */
                            //First cover the case where one side of the range is completely contained
                            long lowNum = NetUtils.ip2Long(lowIP);
                            long highNum = NetUtils.ip2Long(highIP);
                            // containsKey has already confirmed that the low address lies inside a
                            // block, so floorKey returns that enclosing block.
                            IPBlock lowEnd = myCache.containsKey(new IPBlock(lowIP, lowIP)) ? myCache.floorKey(new IPBlock(lowIP, lowIP)) : null;
                            long lowOverlapNum = lowEnd != null ? lowEnd.myLowIP : lowNum;
                            IPBlock highEnd = myCache.containsKey(new IPBlock(highIP, highIP)) ? myCache.ceilingKey(new IPBlock(highIP, highIP)) : null;
                            long highOverlapNum = highEnd != null ? highEnd.myHighIP : highNum;
                            long newLowIP = lowOverlapNum < lowNum ? lowOverlapNum : lowNum;
                            long newHighIP = highOverlapNum > highNum ? highOverlapNum : highNum;
                            String oldISP = myCache.remove(new IPBlock(lowOverlapNum, highOverlapNum));
                            myCache.put(new IPBlock(newLowIP, newHighIP), isp);
                            logger.error("Merged into " + lowIP + ":" + highIP + ":" + isp);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // NumberFormatException comes from a non-numeric id in Long.parseLong or from
                    // address conversion; only this row is skipped.
                    logger.error("Bad ISP entry " + id + " " + lowIP + " " + highIP + " " + isp);
                } catch (Exception e) {
                    logger.error("Error loading ISP entry " + id, e);
                }
            }
        } catch (SQLException sqle) {
            logger.error("populateCache SQLException = " + sqle.getMessage());
            return false;
        } catch (InterruptedException e) {
            //bail
            return true;
        } finally {
            if (get_isp != null) {
                try {
                    get_isp.close();
                } catch (SQLException e) {
                    logger.error("Exception closing prepared statement: " + e.getMessage());
                }
            }
            // The connection is returned to the pool and the write lock is released on every exit
            // path, including after an SQLException.
            DBConnectionPool.getPoolInstance().putConnection(conn);
            holub.writeAccomplished();
        }
        return true;
    }

    private void removeAll(List<IPBlock> lst) {
        for (IPBlock blk : lst) {
            String replacedISP = myCache.remove(blk);
        }
    }

    /**
     * The view runs from the low-address point inclusive to the high-address point exclusive,
     * compared with IPBlock's overlap-aware ordering.
     */
    private Map<IPBlock, String> findAllContained(String lowIP, String highIP) {
        return myCache.subMap(new IPBlock(lowIP, lowIP), new IPBlock(highIP, highIP));
    }

    /**
     * Looks up a one-address block, so the result is the ISP name of the range containing ip, or
     * null when no range covers it, when ip is null, or when interrupted while waiting for the
     * read lock.
     */
    public String getInfo(String ip) {
        if (ip != null) {
            try {
                holub.requestRead();
                if (myCache != null) {
                    return myCache.get(new IPBlock(ip, ip));
                }
            } catch (InterruptedException e) {
            } finally {
                holub.readAccomplished();
            }
        }

        return null;
    }

    /**
     * Inclusive range of IPv4 addresses held as the long values produced by NetUtils.ip2Long, with
     * an optional database id.
     */
    static class IPBlock implements Comparable<IPBlock> {

        long myLowIP;
        long myHighIP;
        //by default, the id isn't a real id
        long id = -1;

        public IPBlock(long lowIP, long highIP) {
            myLowIP = lowIP;
            myHighIP = highIP;
        }

        public IPBlock(String lowIP, String highIP) {
            myLowIP = NetUtils.ip2Long(lowIP);
            myHighIP = NetUtils.ip2Long(highIP);
        }

        /**
         * Only blocks built from a database row carry a real id; the merge path builds its blocks
         * with the numeric constructor, so their id stays -1.
         */
        public IPBlock(String idStr, String lowIP, String highIP) {
            this(lowIP, highIP);
            id = Long.parseLong(idStr);
        }

        /**
         * Order is -1 when this block starts lower, otherwise 1 when it ends higher, otherwise 0.
         * Example: against cached 10..20, point 15 gives 0 (a match), point 25 gives 1, and point
         * 5 gives -1.
         */
        public int compareTo(IPBlock o) {
            if (myLowIP < o.myLowIP) {
                return -1;
            } else if (myHighIP > o.myHighIP) {
                return 1;
            }
            return 0;
        }

        public long getId() {
            return id;
        }

        public int hashCode() {
            return Long.valueOf(myLowIP ^ myHighIP).hashCode();
        }

        /**
         * Equality follows compareTo, so an address block equals the range that contains it.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof IPBlock)) {
                return false;
            }
            IPBlock ipBlock = (IPBlock) o;
            return compareTo(ipBlock) == 0;
        }

        /**
         * Prints the two numeric bounds separated by a colon, not in dotted address form.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(myLowIP);
            buf.append(':');
            buf.append(myHighIP);
            return buf.toString();
        }
    }
}
