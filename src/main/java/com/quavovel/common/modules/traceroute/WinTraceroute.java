package com.quavovel.common.modules.traceroute;

import com.quavovel.common.modules.nativenet.ICMPPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The idea with this Traceroute implementation is to use a minimum number of
 * hops but at the same time
 * use some pattern based adaptive logic (i.e. don't just quit at the first timeout)
 */
public class WinTraceroute {
	static Logger logger = Logger.getLogger(WinTraceroute.class.getName());
	
	private InetAddress address;
	private int maxHops = 30;
	private int guaranteedHops = 15;
	private int forgivenessThreshold = 3;

	public WinTraceroute(InetAddress address) {
		this.address = address;
	}

	public List<TracerouteNode> trace() {
		logger.debug("Looking for " + this.address);

		int ttl = 1;
		int failedAttempts = 0;
		ArrayList<TracerouteNode> results = new ArrayList<TracerouteNode>();
		boolean found = false;
		while (ttl <= this.maxHops && !found
				&& (ttl < this.guaranteedHops || failedAttempts <= this.forgivenessThreshold)) {
			try {
				PingRequest ping = new PingRequest(this.address, ttl++);
				ICMPPacket resp = ping.call();
				double avgPingTime = resp.getResponseTime();
				TracerouteNode result = new TracerouteNode(resp.getSourceAddress(), avgPingTime);
				results.add(result);

				found = this.address.getHostAddress().equals(resp.getSourceAddress());
			} catch (IOException e) {
				failedAttempts++;
			}
		}
		
		return results;
	}


	/**
	 * @param maxHops
	 *            the maxHops to set
	 */
	public void setMaxHops(int maxHops) {
		this.maxHops = maxHops;
	}

	/**
	 * @return the maxHops
	 */
	public int getMaxHops() {
		return maxHops;
	}

	/**
	 * @param guaranteedHops
	 *            the guaranteedHops to set
	 */
	public void setGuaranteedHops(int guaranteedHops) {
		this.guaranteedHops = guaranteedHops;
	}

	/**
	 * @return the guaranteedHops
	 */
	public int getGuaranteedHops() {
		return guaranteedHops;
	}

	/**
	 * @param forgivenessThreshold
	 *            the forgivenessThreshold to set
	 */
	public void setForgivenessThreshold(int forgivenessThreshold) {
		this.forgivenessThreshold = forgivenessThreshold;
	}

	/**
	 * @return the forgivenessThreshold
	 */
	public int getForgivenessThreshold() {
		return forgivenessThreshold;
	}

	public static void main(String[] args) throws Exception {
		InetAddress addr = InetAddress.getByName("www.google.com");
		WinTraceroute tracer = new WinTraceroute(addr);
		List<TracerouteNode> results = tracer.trace();
		Iterator<TracerouteNode> it = results.iterator();
		while (it.hasNext()) {
			TracerouteNode result = it.next();
			System.out.println(result);
		}
	}
}
