package com.quavovel.common.modules.traceroute;

import com.quavovel.common.Parameters;
import com.quavovel.common.util.BlockingQueue;
import com.quavovel.common.util.NetUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the superclass for any Traceroute implementation.
 * It makes sure that the requests get handled properly by 
 * spawning off the traceroute to a runner thread.
 *
 * <br><br>Modifying:  The tuneable constants are found in the 
 * {@link #Traceroute()} constructor.  The two constants can be 
 * modified to extend the life of the traceroute process.
 */
public abstract class Traceroute {

    // create a logger
    static Logger logger = Logger.getLogger(Traceroute.class.getName());
    /**
     * Contains a list of TracerouteNode instances
     */
    protected List<TracerouteNode> rvalue = new LinkedList<TracerouteNode>();
    /**
     * Slight hack... if we make the queue out of Path instances, we could
     * retain the lower-level stuff and still get what we want.
     */
    protected BlockingQueue<TracerouteNode> queue = new BlockingQueue<TracerouteNode>();
    private Thread runner;
    private boolean bDone = false;
    protected String address = null;
    protected Object addrLock = new Object();
    private int guaranteedHops = 15;
    private int forgivenessThreshold = 3;
    protected int maxHops = 30;

    /**
     * Sets up an instance of the Traceroute class.
     * The constructor starts a server thread that is used
     * to spawn native traceroute processes that are blocking
     * while they run.
     * <br><br>The constructor reads the following
     * params (NOT CASE-CORRECT):
     * <br><br><ul>
     * <li>common.modules.traceroute.Traceroute.ForgivenessThreshold
     * <br><br>
     * Traceroutes often have trouble finding nodes that
     * they want to talk to on the first try.
     * This param specifies the maximum number of 
     * unreachable hops (*ed results) the process 
     * will forgive.
     * The default is 3.</li></ul>
     * <br><br><ul><li>common.modules.traceroute.Traceroute.GuaranteedHops<br>
     * This parameter sets the number of hops that 
     * will be visited no matter what sort of crappola
     * appears.  The default is 15.</li></ul>
     */
    protected Traceroute() {
        try {
            setForgivenessThreshold(Integer.parseInt(Parameters.getInstance().getParam("common.modules.traceroute.Traceroute.ForgivenessThreshold", "3")));
            setGuaranteedHops(Integer.parseInt(Parameters.getInstance().getParam("common.modules.traceroute.Traceroute.GuaranteedHops", "15")));
            logger.debug("Got params forgiveness = " + getForgivenessThreshold() + ", guaranteed hops= " + getGuaranteedHops());
        } catch (Exception t) {
            logger.fatal("Serious error reading tuneable params in traceroute, sticking with defaults", t);
            setForgivenessThreshold(3);
            setGuaranteedHops(15);
        }
        runner = new Thread(new TraceRunner());
        runner.setName("Tracerunner");
        runner.setDaemon(true);
        runner.start();
    }

    /* 
     * This method is implemented by OS-dependent classes.  
     * It creates and runs the native traceroute.
     * This method should not return until the process is complete.
     */
    protected abstract void getTracerouteNodes(String address) throws InterruptedException;

    /**
     * Clean up method called by the runner right after traceing is done 
     */
    protected abstract void stopNativeTraceroute();

    /**
     * Conducts the traceroute on the hostname
     * specified by <i>address</i>.  
     *
     * @param address the hostname or IP specified
     *
     * @throws UnknownHostException if the hostname cannot be resolved.
     */
    public void trace(String address) throws UnknownHostException {
        char chars[] = address.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                logger.debug("Got hostname, resolving to ip");
                address = InetAddress.getByName(address).getHostAddress();
                break;
            }
        }

        //Wake the runner to trace it, once it has finished any trace still running
        synchronized (addrLock) {
            rvalue = new LinkedList<TracerouteNode>();
            queue = new BlockingQueue<TracerouteNode>();
            bDone = false;
            logger.debug("Notifying the runner thread that there is a new address to test");
            this.address = address;
            addrLock.notify();
        }
    }

    public boolean keepRunning(int hopsSeen) {
        int hopsSinceLastGoodHop = hopsSeen - rvalue.size();
        logger.debug("hops seen=" + hopsSeen + ", good hops=" + rvalue.size() + ", hops since last good=" + hopsSinceLastGoodHop);
        boolean rvalue = (hopsSeen < getGuaranteedHops() || hopsSinceLastGoodHop < getForgivenessThreshold());
        logger.debug("Q: should i keep running?  A: " + rvalue);
        return rvalue;
    }

    /**
     * If you expect that a Path list will be coming back, 
     * this queue will give it to you as it comes.
     * 
     *
     * @return a BlockingQueue that will return TracerouteNode objects as 
     * they are dereferenced.
     */
    public BlockingQueue<TracerouteNode> getQueue() {
        return queue;
    }

    /**
     * This call does not block.  It is used to tell whether there is more data.
     *
     * @return TRUE if the traceroute is complete, FALSE if not.
     */
    public boolean isDone() {
        return bDone;
    }

    /**
     * 1.  Stops the native OS traceroute from blocking.
     * 
     * 2.  Notifies processes waiting for the return value
     * that the process has terminated and the return
     * value is either null or only partially complete.
     * 
     * Similarly, any reads on the queue will be notified
     * that it has been closed.
     */
    public void stopTrace() {
        if (runner.isAlive()) {
            logger.warn("Interrupting runner");
            runner.interrupt();
        }
        synchronized (queue) {
            queue.close();
            queue.notifyAll();
        }
        synchronized (rvalue) {
            bDone = true;
            rvalue.notifyAll();
        }
    }

    /**
     * This method is similar to getPublicAddresses(), 
     * but blocks instead until there is another node to return.
     * 
     * Then, it checks to see if the node is a known private node
     * and if it is, returns the first public node or 0.0.0.0 if none.
     * 
     * 
     * @return the first public node address returned in the traceroute,
     * or 0.0.0.0 if none
     *
     * @throws InterruptedException 
     */
    public String getFirstPublicEntry() throws InterruptedException {
        String publicEntry = null;
        do {
            TracerouteNode node = queue.dequeue();
            if (node == null) {
                //Queue is closed
                logger.warn("Queue returned null.  Assuming closed");
                break;
            } else {
                logger.info("dequeued node " + node.ipaddr);
                //Loop if it wasn't public
                publicEntry = NetUtils.isKnownPrivate(node.ipaddr) ? null : node.ipaddr;
            }
        } while (publicEntry == null);
        //Wake any other threads waiting on the queue
        synchronized (queue) {
            queue.notifyAll();
            return publicEntry != null ? publicEntry : "0.0.0.0";
        }
    }

    /**
     * Blocking call which returns the list of 
     * public IP's the trace routed through.
     * 
     * 
     * @return a list of public addresses triggered by the 
     * Traceroute method.  It is always a good idea to test for public
     * addresses, cause some trace hosts might report private 
     * addresses for some reason, plus, if the trace isn't done yet, 
     * you might get no data.
     *
     * @throws InterruptedException if interrupted while waiting for the return value
     */
    public List<String> getPublicAddresses() throws InterruptedException {
        LinkedList<String> ipList = new LinkedList<String>();
        Iterator<TracerouteNode> itr = null;
        synchronized (rvalue) {
            //It must be that the thread is just starting
            if (!bDone) {
                logger.warn("Waiting for return value in getPublicAddresses");
                rvalue.wait(1000 * 60 * 10);
            }
            itr = rvalue.iterator();
            rvalue.notifyAll();
        }
        logger.info("Ready to process traceroute nodes");
        //Skip the leading private addresses, stopping at the first public node
        while (itr.hasNext()) {
            TracerouteNode tn = itr.next();
            if (!NetUtils.isKnownPrivate(tn.ipaddr)) {
                ipList.add(tn.ipaddr);
                break;
            }
        }
        //Go through regardless of public/non-public
        while (itr.hasNext()) {
            ipList.add(itr.next().ipaddr);
        }
        return ipList;
    }

    /**
     * Blocking call which returns the list of addresses representing hops in to the trace-reached node.
     * 
     * 
     * @return a List of TracerouteNode instances that represents the path to the receiver.  
     * In the case of a native, OS-dependent traceroute not returning information, this could 
     * return an empty list.
     *
     * @throws InterruptedException if interrupted while waiting for the return value
     */
    public List<TracerouteNode> getResults() throws InterruptedException {
        synchronized (rvalue) {
            //It must be that the thread is just starting
            if (!bDone) {
                logger.warn(Thread.currentThread().getName() + " is waiting for return value");
                rvalue.wait(1000 * 60 * 10);
            }
            rvalue.notifyAll();
        }
        return rvalue;
    }

    class TraceRunner implements Runnable {

        public void run() {
            while (true) {
                synchronized (addrLock) {
                    try {
                        while (address == null) {
                            logger.warn("Waiting for address to trace");
                            addrLock.wait();
                            logger.warn("Got address to trace");
                        }
                        logger.warn("Trace called.  Kick that mule");
                        getTracerouteNodes(address);
                    } catch (InterruptedException e) {
                        logger.warn("Interrupted while running native traceroute");
                    } finally {
                        address = null;
                        logger.warn("Set address to null before returning to wait state");
                        stopNativeTraceroute();
                    }
                    synchronized (rvalue) {
                        logger.warn("Notifying waiter.");
                        //Whenever the runner comes back here, it has either finished
                        //successfully or unsuccessfully because of a stopTraceroute call
                        bDone = true;
                        rvalue.notify();
                    } // rvalue released

                    synchronized (queue) {
                        queue.close();
                    }
                }
            }
        }
    }

    public void setMaxHops(int maxHops) {
        this.maxHops = maxHops;
    }

    public int getMaxHops() {
        return maxHops;
    }

    public void setGuaranteedHops(int guaranteedHops) {
        this.guaranteedHops = guaranteedHops;
    }

    public int getGuaranteedHops() {
        return guaranteedHops;
    }

    public void setForgivenessThreshold(int forgivenessThreshold) {
        this.forgivenessThreshold = forgivenessThreshold;
    }

    public int getForgivenessThreshold() {
        return forgivenessThreshold;
    }
}
