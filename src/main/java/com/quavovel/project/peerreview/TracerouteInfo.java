package com.quavovel.project.peerreview;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.modules.traceroute.TracerouteNode;
import com.quavovel.common.state.State;
import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class TracerouteInfo implements State {

   static Logger logger = Logger.getLogger(TracerouteInfo.class.getName());

   public final static String ROOT_TAG = "TracerouteInfo";
   public final static String HOPS = "hops";
   public final static String LOW_LATENCY = "lowestLatency";
   public final static String AVG_LATENCY = "avgLatency";
   public final static String IP_ADDRS = "ipaddrs";

   private int hops = 0;
   private double lowestLatency = -1;
   private double avgLatency = 0;
   private List<TracerouteNode> ipAddrs;

   /**
    * Summarizes the given traceroute nodes.
    */
   public TracerouteInfo(List<TracerouteNode> nodes)
   {
      String finalAddress = null;
      ipAddrs = new LinkedList<TracerouteNode>();
      double totLatency = 0;
      int count = 0;
      boolean isPub = false;

      // keep every node from the first public IP address onwards
      for (TracerouteNode node : nodes) {
         if (isPub) {
            ipAddrs.add(node);
         } else {
            if (!NetUtils.isKnownPrivate(node.ipaddr)) {
               ipAddrs.add(node);
               isPub = true;
            }
         }
      }

      // the lowest and average latency are taken over the trailing nodes that share the
      //  final address.
      //
      // the hop count had better not run into cases where an intermediate router is either down
      //  or non compliant, though, or hops is going to be horribly off. so we track hops by
      //  counting starting from the last router until we find one that differs from the router
      //  we used to find the final address.
      for (int i=nodes.size()-1;i>=0;i--) {
         TracerouteNode node = nodes.get(i);
         if (finalAddress == null) {
            finalAddress = node.ipaddr;
            lowestLatency = node.avgPingTime;
            totLatency += node.avgPingTime;
            hops = 1;
            count++;
         } else if (!finalAddress.equals(node.ipaddr)) {
            hops = i + 2;
            break;
         } else {
            if (node.avgPingTime < lowestLatency) {
               lowestLatency = node.avgPingTime;
            }
            totLatency += node.avgPingTime;
            count++;
         }
      }
      if (count > 0) {
         avgLatency = totLatency / count;
      }
   }

   public TracerouteInfo()
   {
   }

   public void populate(Element xml) throws XMLParseException
   {
      if (xml != null) {
         hops = Integer.parseInt(xml.getAttributeValue(HOPS));
         lowestLatency = Double.parseDouble(xml.getAttributeValue(LOW_LATENCY));
         avgLatency = Double.parseDouble(xml.getAttributeValue(AVG_LATENCY));
         ipAddrs = new LinkedList<TracerouteNode>();
         Iterator it = xml.getChild(IP_ADDRS).getChildren("TracerouteNode").iterator();
         while(it.hasNext()) {
            TracerouteNode node = new TracerouteNode();
            node.populate((Element)it.next());
            ipAddrs.add(node);
         }
      }
   }

   public int getHops()
   {
      return hops;
   }

   public double getLowestLatency()
   {
      return lowestLatency;
   }

   public double getAvgLatency()
   {
      return avgLatency;
   }

   public List getPublicAddresses()
   {
      return ipAddrs;
   }

   public Element toXML() 
   {
      Element root = new Element(getRootTag());
      root.setAttribute(HOPS, Integer.toString(hops));
      root.setAttribute(LOW_LATENCY, Double.toString(lowestLatency));
      root.setAttribute(AVG_LATENCY, Double.toString(avgLatency));
      Element addrs = new Element(IP_ADDRS);
      for (TracerouteNode node : ipAddrs) 
         addrs.addContent(node.toXML());
      root.addContent(addrs);
      return root;
   }

   public String  toString()
   {
      return Utils.toString(toXML());
   }

   public String getRootTag()
   {
      return ROOT_TAG;
   }
}
