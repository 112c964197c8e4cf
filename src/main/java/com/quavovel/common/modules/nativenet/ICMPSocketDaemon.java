/*
 * Sends ICMP probes over three ICMPSocket instances, each owned by its own daemon thread, and
 * collects one reply per socket. getInstance creates one shared daemon on first use. connect
 * points every socket at the same address, sendPacketWithTTL gives each runner a packet with the
 * requested TTL and then waits on each runner in turn, and shutdown closes all sockets. Each
 * runner trades work with its caller through two monitors: the caller stores an outgoing packet
 * and notifies, then the thread sends it, stores the reply and notifies back.
 */
package com.quavovel.common.modules.nativenet;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The ICMPSocket runner daemon.
 *
 */
public class ICMPSocketDaemon
{
    private ArrayList<ICMPSocketRunner>   socketThreads = new ArrayList<ICMPSocketRunner>();
    private static ICMPSocketDaemon   myInstance = null;
    static Logger   logger = Logger.getLogger(ICMPSocketDaemon.class.getName());

    private ICMPSocketDaemon() throws IOException {
        // Three runners are started, so every later call handles three packets. An IOException
        // while creating a socket stops the loop, and runners already started keep running.
        for (int i = 0; i < 3; i++) {
            // Logged before each socket is created, so a hang shows which runner it happened in
            logger.debug("Starting new socket runner");
            ICMPSocketRunner t = new ICMPSocketRunner();
            socketThreads.add(t);
            t.setName("ICMPDaemon " + i);
            // Daemon threads do not keep the JVM alive when all other threads end.
            t.setDaemon(true);
            t.start();
        }
    }

    /*
     * Returns the one and only instance of the ICMP socket daemon
     */
    public static ICMPSocketDaemon getInstance() throws InterruptedException, IOException {
        // Creates the daemon on the first call. Later calls return that same object.
        if ( myInstance == null ) {
            myInstance = new ICMPSocketDaemon();
        }

        return myInstance;
    }

    /**
     * Lets callers check whether the daemon exists without creating it.
     */
    public static boolean isNull() {
        return ( myInstance == null );
    }

    public void connect(String addr) throws IOException {
        for (ICMPSocketRunner sr : socketThreads) {
            logger.debug("Connecting runner to " + addr);
            // Each runner's socket is connected to the same address, so all three probes go to one
            // destination.
            sr.connect(addr);
        }
    }

    public List<ICMPPacket> sendPacketWithTTL(int ttl) throws InterruptedException {
        LinkedList<ICMPPacket> rvalue = new LinkedList<ICMPPacket>();
        // Every packet is handed off before any reply is awaited, so the three runners send in
        // parallel.
        for (ICMPSocketRunner sr : socketThreads) {
            logger.debug("Sending packet with ttl " + ttl);
            ICMPPacket packet = new ICMPPacket(ICMPPacket.ECHO_REPLY, ttl);
            sr.send(packet);
        }

        for (ICMPSocketRunner sr : socketThreads) {
            logger.debug("Waiting on packet from runner");
            // Blocks until this runner has a result or its wait times out. A failed send yields
            // null, so the list always holds one entry per runner, nulls included, in runner
            // order.
            ICMPPacket pkt = sr.receive();
            logger.debug("Received packet");
            rvalue.add(pkt);
        }

        return rvalue;
    }

    public void shutdown() {
        for (ICMPSocketRunner sr : socketThreads) {
            sr.closeSocket();
        }
    }

    /*
     * Owns one native ICMP socket and runs in its own thread, making the calls to the native socket
     * one packet at a time.
     */
    class ICMPSocketRunner extends Thread {
        private boolean          myIsClosed           = false;
        private ICMPSocket         myConnection;
        private Object           myIncomingPacketLock = new Object();
        private Object           myOutgoingPacketLock = new Object();
        private ICMPPacket       myIncomingPack;
        private ICMPPacket       myOutgoingPack;

        public ICMPSocketRunner() throws IOException {
            logger.debug("Creating new icmp socket inside runner thread");
            myConnection = new ICMPSocket();
        }

        public void connect(String addr) throws IOException {
            myConnection.connect(addr);
        }

        @Override
        public void run() {
            while (!myIsClosed) {
                try {
                    synchronized (myOutgoingPacketLock) {
                        // Sleeps until send stores a packet or closeSocket sets the flag. Checking
                        // inside the loop handles a notify that arrives before the wait starts.
                        while (myOutgoingPack == null && !myIsClosed) {
                            myOutgoingPacketLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread for good.
                    return;
                }

                if (myIsClosed) {
                    return;
                }

                // The send runs while holding the incoming lock. A receive call that arrives
                // meanwhile blocks until the reply is stored and the outgoing slot is cleared.
                synchronized(myIncomingPacketLock) {

                    try {
                        logger.debug("Sending packet to native interface");
                        myIncomingPack = myConnection.send(myOutgoingPack);
                    } catch (IOException e) {
                        logger.error("IOException : " + e.getMessage());
                        logger.error( "Failed to send ICMPPacket", e );
                    } finally {
                        // Clearing the slot tells receive the packet was taken, so it reads the
                        // reply without waiting.
                        myOutgoingPack = null;
                    }

                    myIncomingPacketLock.notify();
                }
            }
        }

        public void send(ICMPPacket pack) {
            synchronized (myOutgoingPacketLock) {
                myOutgoingPack = pack;
                myOutgoingPacketLock.notify();
            }
        }

        public ICMPPacket receive() throws InterruptedException {
            synchronized (myIncomingPacketLock) {
                // If the packet is still waiting to be taken, this waits up to the socket timeout
                // plus 5000 ms. For example, a 2000 ms timeout allows up to 7000 ms. The wait
                // releases the lock so the runner can send and notify.
                if (myOutgoingPack != null) {
                    // If we've sent a packet, wait a long time so that we can guarantee it has actually shown up
                    // and has timed out
                    //
                    // Allow for an error time of 5 seconds
                    synchronized(myIncomingPacketLock) {
                        myIncomingPacketLock.wait(myConnection.getTimeOut() + 5000);
                    }
                }
            }

            // Now grab the incoming packet that should have been set
            ICMPPacket rvalue = myIncomingPack;

            // Need to reset this to guarantee no reuse
            myIncomingPack = null;

            if ( rvalue == null ) {
                logger.error( "returning null packet" );
            }

            return rvalue;
        }

        public void closeSocket() {
            // The flag is set before notifying so that both waiting loops see it when they wake.
            myIsClosed = true;
            // Wake up any thread waiting on either lock
            synchronized (myOutgoingPacketLock) {
                myOutgoingPacketLock.notify();
            }

            synchronized (myIncomingPacketLock) {
                myIncomingPacketLock.notify();
            }
            try {
                myConnection.close();
            } catch (IOException e) {
                logger.error("Failed to close ICMP socket", e );
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Builds a daemon directly, bypassing getInstance, and resolves a host name, but sends
        // nothing.
        ICMPSocketDaemon daemon = new ICMPSocketDaemon();
        InetAddress dest = InetAddress.getByName("icmp-test.example");

        System.out.println("Sending packets");
    }
}
