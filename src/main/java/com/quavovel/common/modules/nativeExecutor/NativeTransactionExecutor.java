/*
 * Runs an external diagnostic command for a transaction and turns its outcome into a
 * PutStatisticsRequest built from a jdom XML tree. run() assembles the argument list from the
 * first request's substitutions, runs execute() on a worker thread with a three-minute limit, then
 * calls buildResult(), which nests PageSummary, ObjectSummary, Host and Connection elements.
 * Subclasses chosen by getExecutor() seed nativeCmds with an executable and may override the
 * target token, working directory, execution, object list or response time. startTime, endTime,
 * transactionResult and targetHost are written during run() and read by the builders, so the
 * builders give meaningful values only after run().
 */
package com.quavovel.common.modules.nativeExecutor;

import com.quavovel.common.include.XMLParseException;
import com.quavovel.common.util.Base64;
import com.quavovel.common.util.Utils;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Substitution;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.project.peerreview.UnifiedJobInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class NativeTransactionExecutor {

    /**
     * Logger is named after the runtime subclass, not this base class.
     */
    protected Logger logger = Logger.getLogger(this.getClass());

    /**
     * Argument list handed to ProcessBuilder; subclass constructors put the executable first and
     * run() appends the arguments after it.
     */
    protected List<String> nativeCmds = new ArrayList<String>();

    /**
     * Set from the substitution whose token matches getTargetTag(); used for the Host ip lookup
     * and as urlHost.
     */
    protected String targetHost;

    /**
     * Written by the worker thread and read by run() after join.
     */
    private boolean succeed = true;

    /**
     * Volatile so the timeout path in run(), on the calling thread, sees the process started by
     * the worker thread and can destroy it.
     */
    private volatile Process process;

    /**
     * Holds the captured output, or an error message when execute() throws;
     * buildObjectSummaryList() encodes it into the single ObjectSummary.
     */
    protected String transactionResult = "";

    /**
     * Epoch milliseconds taken around the worker thread's run; their difference is the default
     * response time.
     */
    private long startTime, endTime;


   /**
    * Maps a pod type to its executor; any other type gets null, so callers must check the result.
    */
   public static NativeTransactionExecutor getExecutor(UnifiedJobInfo.PodType type) {
        NativeTransactionExecutor executor = null;
        switch(type) {
            case TRACEROUTE:
                executor = new TraceRouteExecutor();
                break;
            case DIG:
                executor = new DigExecutor();
                break;
            case NSLOOKUP:
                executor = new NslookupExecutor();
                break;
            case PING:
                executor =  new PingExecutor();
                break;
            default:
                break;
        }
       return executor;
    }


    /**
     * Token name, compared case-insensitively, whose substitution supplies the target host.
     */
    protected String getTargetTag() {
        return "targetHost";
    }

    /**
     * Returning null makes ProcessBuilder use the JVM's current directory.
     */
    protected File currentWorkDir() {
        return null;
    }

    public PutStatisticsRequest run(final Transaction txn) throws InterruptedException {
        // Construct command line options
        Iterator<Substitution> subsItr = txn.getRequests().get(0).getSubstitutions().iterator();
        // Only the first request's substitutions are read, in iteration order, each appending to
        // nativeCmds after what is already there.
        while(subsItr.hasNext()){
            Substitution targetSub = subsItr.next();
            logger.debug("Substitution token is:" + targetSub.getToken());
            // The target value stays one argument; any other value is split on single spaces, so
            // "-t MX" becomes "-t" and "MX".
            if(targetSub.getToken().equalsIgnoreCase(getTargetTag())){
                targetHost = targetSub.getValue();
                nativeCmds.add(targetHost);
            }
            else {
                  nativeCmds.addAll(Arrays.asList(targetSub.getValue().split(" ")));
            }
        }

        // System test
        startTime = System.currentTimeMillis();
        // The worker runs execute(); on an exception it flags failure and puts the error text into
        // transactionResult, so the report still carries a reason.
        Thread txnThread = new Thread(new Runnable() {
            public void run() {
                try {
                    execute(txn);
                    succeed = true;
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    succeed = false;
                    transactionResult = "Failed to execute system test,detailed reason is :" +e;
                }
            }
        }, Thread.currentThread().getName() + " - " + txn.getName());
        txnThread.start();
        // No test should take more than 3 minutes
        txnThread.join(TimeUnit.MINUTES.toMillis(3));
        // endTime is taken after join returns, so the default time includes thread start-up and is
        // about three minutes when the worker hangs.
        endTime = System.currentTimeMillis();
        // succeed is copied before the liveness check; a timeout then forces completed to false
        // regardless of its value.
        boolean completed = succeed;
        if (txnThread.isAlive()) {
            logger.error("Native transaction timed out: " + nativeCmds);
            // Read once into a local; destroying the process closes its output, so the blocked
            // readLine() in execute() returns.
            Process running = process;
            if (running != null) {
                running.destroy();
            }
            // For executors whose execute() starts no Process, process stays null and only this
            // interrupt is sent.
            txnThread.interrupt();
            completed = false;
        }

        //  Turn results into PutStatisticsRequest object
        PutStatisticsRequest psr = null;
        try {
            // Any exception while building is logged, and run() then returns null.
            psr = buildResult(completed);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return psr;
    }

    protected void execute(Transaction txn) throws Exception {
        logger.debug("Execute native transaction Command:"+ nativeCmds);
        ProcessBuilder p = new ProcessBuilder(nativeCmds);
        // Merging stderr into stdout lets one reader drain both, so the child cannot stall on an
        // unread error pipe and its error text lands in the output.
        p.redirectErrorStream(true);
        p.directory(currentWorkDir());
        Process ps = p.start();
        // Published to the volatile field so run() can destroy it on timeout.
        process = ps;
        BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()));
        StringBuffer out = new StringBuffer();
        String line;
        // Reads until the process closes its output; each line is re-joined with the platform line
        // separator.
        while ((line = reader.readLine()) != null) {
            logger.trace("[output]=> " + line);
            out.append(line).append(System.getProperty("line.separator"));
        }
        transactionResult = out.toString();
        logger.debug("Excute command result:" + transactionResult);
        ps.destroy();
    }

    /**
     * Success gives numPages 1 with one success; failure gives one failed page and an empty
     * PageSummary with no Host element.
     */
    protected PutStatisticsRequest buildResult(boolean succeed) throws XMLParseException {
        // PutStatisticsRequest
        Element xml = new Element("PutStatisticsRequest");
        xml.setAttribute("browserType", "0");
        xml.setAttribute("numPages", "1");
        xml.setAttribute("numPagesFailed", succeed ? "0" : "1");
        xml.setAttribute("numPagesSuccess", succeed ? "1" : "0");

        // PageSummary
        Element pageSummary = buildPageSummary(succeed);
        if (succeed) {
            // These come from the page summary just built, so the top-level, Host and Connection
            // object counts all match the object list size.
            String numObjects = pageSummary.getAttributeValue("numObjects");
            String responseTime = pageSummary.getAttributeValue("responseTime");
            xml.setAttribute("numObjects", numObjects);
            xml.setAttribute("numObjectsSuccess", numObjects);
            xml.setAttribute("numObjectsFailed", "0");
            xml.setAttribute("doPageSummary", "true");
            xml.setAttribute("numBytes", "4096");
            // getSumResponseTime() is called again rather than reusing the page value; both read
            // the same fields, so they agree.
            xml.setAttribute("responseTime", String.valueOf(getSumResponseTime()));
            xml.addContent(buildHost(responseTime, numObjects));
        }
        xml.addContent(pageSummary);
        logger.debug("PutStatisticsRequest=>" + Utils.toString(xml));
        PutStatisticsRequest psr = new PutStatisticsRequest();
        psr.populate(xml);
        return psr;
    }

    /**
     * Only on success is the summary filled in; failure returns a bare PageSummary element.
     */
    protected Element buildPageSummary(boolean succeed) {
        Element element = new Element("PageSummary");
        if (succeed) {
            element.setAttribute("numHosts", "1");
            element.setAttribute("numConnections", "1");
            element.setAttribute("RC300Objs", "0");
            element.setAttribute("RC400Objs", "0");
            element.setAttribute("RC500Objs", "0");
            element.setAttribute("RCNetErrObjs", "0");
            element.setAttribute("InternalErrObjs", "0");
            element.setAttribute("numBytes", "4096");
            element.setAttribute("dnsCount", "1");
            element.setAttribute("dnsSum", "0");
            element.setAttribute("connectCount", "1");
            element.setAttribute("connectSum", "0");
            element.setAttribute("sslCount", "0");
            element.setAttribute("sslSum", "0");
            element.setAttribute("firstByteCount", "");
            element.setAttribute("firstByteSum", "0");
            element.setAttribute("contentCount", "");
            element.setAttribute("connectSum", "");
            element.setAttribute("processingTime", "0");
            element.setAttribute("pageID", "0");
            element.setAttribute("pageSummaryMode", "false");
            element.setAttribute("timeoutStatus", "0");
            element.setAttribute("userscriptStatus", "0");
            element.setAttribute("byteLimitExceeded", "0");
            element.setAttribute("softDeadlineStatus", "0");
            // add child ,the object list
            List<Element> objList = buildObjectSummaryList();
            // use sumResult
            element.setAttribute("responseTime", String.valueOf(getSumResponseTime()));
            // numObjects and RC200Objs are both the object count, because every ObjectSummary is
            // recorded with response code 200.
            element.setAttribute("numObjects", String.valueOf(objList.size()));
            element.setAttribute("RC200Objs", String.valueOf(objList.size()));
            element.addContent(objList);
        }
        return element;
    }

    protected List<Element> buildObjectSummaryList(){

    	List<Element> objList = new ArrayList<Element>();
    	// The whole command output, passed through Base64.encode and prefixed with "/", becomes
    	// the urlPage of the single object, which has id 0.
    	objList.add(buildObjectSummary("0","/" + Base64.encode(transactionResult)));

        return objList;
    }

    /**
     * Per-object timing comes from startTime and getSumResponseTime(); subclasses may overwrite
     * the time attributes for each object afterwards.
     */
    protected Element buildObjectSummary(String objId, String urlPage){
         // ObjectSummary
	      Element element = new Element("ObjectSummary");
          element.setAttribute("responseCode", "200");
          element.setAttribute("contentType", "text/html");
          element.setAttribute("objId", objId);
          element.setAttribute("connectionId", "0");
          element.setAttribute("hostId", "0");
          element.setAttribute("numBytes", "1024");
          element.setAttribute("firstByteStart", String.valueOf(startTime));
          element.setAttribute("firstByteTime", "0");
          element.setAttribute("contentStart", String.valueOf(startTime));
          element.setAttribute("contentTime", String.valueOf(getSumResponseTime()));
          element.setAttribute("responseTime", String.valueOf(getSumResponseTime()));
          element.setAttribute("urlHost", "http://" + targetHost);
          element.setAttribute("urlPage", urlPage);
          return element;
    }

    /**
     * Resolves targetHost through InetAddress; if that fails, the error is logged and the Host
     * element is emitted without an ip attribute.
     */
    protected Element buildHost(String responseTime, String numObjects) {
        Element element = new Element("Host");
        try {
            element.setAttribute("ip", InetAddress.getByName(targetHost).getHostAddress());
        } catch (UnknownHostException e) {
            logger.error("Unable to resolve target name for " + targetHost, e);
        }
        element.setAttribute("id", "0");
        element.setAttribute("pageId", "0");
        element.setAttribute("DNSStart", String.valueOf(startTime));
        element.setAttribute("numErrors", "0");
        element.setAttribute("numConnections", "1");
        element.setAttribute("numObjects", numObjects);
        element.addContent(buildConnection(responseTime, numObjects));
        return element;
    }

    protected Element buildConnection(String responseTime, String numObjects) {
        Element element = new Element("Connection");
        element.setAttribute("id", "0");
        element.setAttribute("pageId", "0");
        element.setAttribute("endPageId", "0");
        element.setAttribute("connectStart", String.valueOf(startTime));
        // Connection time and response time both take the page response time passed down from
        // buildResult().
        element.setAttribute("connectTime", responseTime);
        element.setAttribute("responseTime", responseTime);
        element.setAttribute("numErrors", "0");
        element.setAttribute("numBytes", "4096");
        element.setAttribute("numObjects", numObjects);
        return element;
    }

    /**
     * Both fields are epoch milliseconds, so the result is elapsed milliseconds; it is 0 before
     * run() sets them.
     */
    protected long getSumResponseTime() {
        return endTime - startTime;
    }

}
