package com.quavovel.common.modules.nativeExecutor;

import com.quavovel.common.modules.traceroute.TracerouteNode;
import com.quavovel.common.modules.traceroute.WinTraceroute;
import com.quavovel.http.Transaction;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class TraceRouteExecutor extends NativeTransactionExecutor {

    private List<TracerouteNode> traceList;

    private long totalResponseTime;

    @Override
    protected String getTargetTag() {
        return "traceTargetHost";
    }

    @Override
    protected void execute(Transaction txn) throws Exception {
        logger.info("Start Trace route target host:" + targetHost);
        //  IP address to traceroute
        InetAddress hopIP = InetAddress.getByName(targetHost);

        //  create a traceroute object
        WinTraceroute trouteRoute = new WinTraceroute(hopIP);

        //  some configurations you can make:
        trouteRoute.setMaxHops(30);                     //  set the maximum number of hops
        trouteRoute.setGuaranteedHops(15);              //  guaranteed international hop minimum
        trouteRoute.setForgivenessThreshold(15);        //  maximum forgiven dropped packet in a row

        //  execute the tracroute and save the returned results
        traceList = trouteRoute.trace();

        logger.info("Trace route done.");

    }

    @Override
    protected List<Element> buildObjectSummaryList() {
        List<Element> objList = new ArrayList<Element>();

        // one object summary per hop
        for (int i = 0; i < traceList.size(); i++) {
            TracerouteNode traceInfo = traceList.get(i);
            String urlPage = "/hop_" + i + "_" + traceInfo.ipaddr + "_" + traceInfo.ipaddr;
            Element objSummary = buildObjectSummary(String.valueOf(i), urlPage);
            objSummary.setAttribute("responseTime",String.valueOf((long)traceInfo.avgPingTime));
            objSummary.setAttribute("contentTime",String.valueOf((long)traceInfo.avgPingTime));
            objList.add(objSummary);
            totalResponseTime += traceInfo.avgPingTime;
        }
        return objList;
    }

    @Override
    protected long getSumResponseTime() {
        return totalResponseTime;
    }

}
