/*
 * Runs one monitoring transaction for a peer-review job and packages its timing, bandwidth and
 * optional DNS data into a statistics request. execute decides whether a URL-based bandwidth test
 * may run, samples connection speed before and after the transaction, and runs the transaction
 * through a native executor or a browser agent chosen from the job info. The job's start and end
 * times are shifted so they reflect when the transaction really ran, not when the directive was
 * built. The result is left for getOutputRequest, which returns null until execute succeeds. main
 * runs one transaction from the command line and prints the request as XML.
 */
package com.quavovel.project.peerreview;

import com.quavovel.agent.AgentFactory;
import com.quavovel.agent.IAgent;
import com.quavovel.common.include.IDirective;
import com.quavovel.common.include.Request;
import com.quavovel.common.modules.bandwidth.BandwidthManager;
import com.quavovel.common.modules.bandwidth.NoBandwidthDataException;
import com.quavovel.common.modules.nativeExecutor.NativeTransactionExecutor;
import com.quavovel.common.state.MachineInfo;
import com.quavovel.common.state.UserInfo;
import com.quavovel.common.util.BandwidthType;
import com.quavovel.common.util.SubmitDebugRequest;
import com.quavovel.common.util.Utils;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.manager.TransactionExecutor;
import com.quavovel.kernel.Kernel;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import sun.net.dns.ResolverConfiguration;

public class UnifiedTestHttpRequestDirective implements IDirective {

    static Logger logger = Logger.getLogger(UnifiedTestHttpRequestDirective.class.getName());

    /**
     * Reference point for the delay before execution; set at construction unless the last
     * constructor supplies it, then replaced by the real start inside execute.
     */
    private Date startTime;

    private Transaction txn = null;

    private TransactionExecutor ts = null;
    private UnifiedJobInfo jobInfo = null;
    private BandwidthManager bm = null;

    /**
     * Copied onto the output request; true unless a constructor passes false.
     */
    private boolean isLastWork = true;

    /**
     * Starts true and is only ever cleared by execute's checks; main clears it directly to skip
     * the test.
     */
    private boolean doBandwidthTest = true;

    public UnifiedTestHttpRequestDirective(Transaction txn, UnifiedJobInfo jobInfo) {
        this.txn = txn;
        this.jobInfo = jobInfo;
        // Without explicit user and machine info, both come from the Kernel singleton, so that
        // kernel must be available here.
        myMachineInfo = Kernel.getInstance().getMachineInfo();
        myUserInfo = Kernel.getInstance().getUserInfo();
        this.startTime = new Date();
    }

    public UnifiedTestHttpRequestDirective(Transaction txn, UnifiedJobInfo jobInfo, UserInfo ui, MachineInfo mi) {
        this.txn = txn;
        this.jobInfo = jobInfo;
        myMachineInfo = mi;
        myUserInfo = ui;
        this.startTime = new Date();
    }

    public UnifiedTestHttpRequestDirective(Transaction txn, UnifiedJobInfo jobInfo, UserInfo ui, MachineInfo mi,
            boolean isLastWork) {
        this.txn = txn;
        this.jobInfo = jobInfo;
        myMachineInfo = mi;
        myUserInfo = ui;
        this.isLastWork = isLastWork;
        this.startTime = new Date();
    }

    /**
     * Accepting a start time lets the caller count the delay from an earlier moment than
     * construction.
     */
    public UnifiedTestHttpRequestDirective(Transaction txn, UnifiedJobInfo jobInfo, UserInfo ui, MachineInfo mi,
            boolean isLastWork, Date startTime) {
        this.txn = txn;
        this.jobInfo = jobInfo;
        myMachineInfo = mi;
        myUserInfo = ui;
        this.isLastWork = isLastWork;
        this.startTime = startTime;
    }

    @Override
    public void execute() throws InterruptedException {
        PutStatisticsRequest req = null;
        // disable bandwidth test for proxied traffic
        Kernel kernel = Kernel.getInstance();
        // Each link is null-checked so a missing kernel or proxy info leaves the test enabled;
        // only an enabled proxy turns it off.
        if ((kernel != null) && (kernel.getKernelState() != null) && (kernel.getKernelState().getProxyInfo() != null)
                && kernel.getKernelState().getProxyInfo().isProxyEnabled())
            this.doBandwidthTest = false;
        //check override
        String bwTestOverride = myMachineInfo.get("bandwidthTesting");
        // Any override other than "Standard" (case-insensitive) disables the test; an absent key
        // changes nothing. "Fixed" is also checked later to force the default rate.
        if (null != bwTestOverride && !"Standard".equalsIgnoreCase(bwTestOverride))
            this.doBandwidthTest = false;

        if (jobInfo.getBandwidthURLs() == null || jobInfo.getBandwidthURLs().size() == 0)
            this.doBandwidthTest = false;
        boolean bandwidthTestFailure = false;

        // Minus one means not measured; these stay -1 only if the test runs and that reading fails
        // without the fallback replacing it.
        long preTestRate = -1;
        long postTestRate = -1;
        long actualBandwidth = -1;
        long avgBandwidth = -1;

        if (canExecute() && txn != null) {
            if (doBandwidthTest) {
                // The manager is picked by connection_type from the kernel's machine info, not
                // from myMachineInfo.
                bm = BandwidthManager.getInstance(Kernel.getInstance().getMachineInfo().get("connection_type"));
                bm.setBandwidthURLs(jobInfo.getBandwidthURLs());
                try {
                    preTestRate = bm.getConnectionSpeed();
                } catch (NoBandwidthDataException nbde) {
                    // A failed pre-test reading is not fatal; it routes execution to the estimate
                    // branch after the transaction.
                    bandwidthTestFailure = true;
                }
            }
            // shift the job start time by the delay until the actual start
            Date actualStartTime = new Date();
            // Example: job start 10:00:00.000, directive built at T and execute reaching here at
            // T+2000 ms gives a job start of 10:00:02.000. startTime then becomes the real start
            // so the end time below measures only the run.
            jobInfo.setStartTime(new Date(jobInfo.getStartTime().getTime() + actualStartTime.getTime() - startTime.getTime()));
            startTime = actualStartTime;
            //issue transaction request
            if (!(jobInfo.getPodType().equals(UnifiedJobInfo.PodType.HTTP))) {
                logger.debug("Got diagnosis type of instance test =>" + jobInfo.getPodType());
                req = NativeTransactionExecutor.getExecutor(jobInfo.getPodType()).run(txn);
            } else {
                int agentType = jobInfo.getBrowserAgent();
                logger.info(">>>>>Browser Agent from test job info is " + agentType);
                IAgent agent = AgentFactory.getAgent(agentType);
                req = agent.run(txn);
            }

            // No result means no end time, no bandwidth figures and a null output request.
            if (req == null) {
                logger
                        .error(">>>>>>>Cannot retrieve the transaction result from specified agent, transaction name is ]"
                                + txn.getName() + "].");
                outputRequest = null;

                return;
            }
            // following compute bandwidth only when doBandwidthTest= true
            if (doBandwidthTest) {
                try {
                    // Reusing the last bandwidth URL, when one exists, keeps the post-test reading
                    // against the same endpoint as the pre-test.
                    postTestRate = (bm.getLastUsedBandwidthURL() == null ? bm.getConnectionSpeed() : bm
                            .getConnectionSpeed(bm.getLastUsedBandwidthURL()));
                    avgBandwidth = bm.getNormalizedAverage();
                    actualBandwidth = bm.getHistoricalPeakRate();
                } catch (NoBandwidthDataException nbde) {
                    bandwidthTestFailure = true;
                }
                // Publishes the average into the shared kernel machine info under avg_bandwidth,
                // where later work can read it.
                Kernel.getInstance().getMachineInfo().put("avg_bandwidth", Long.toString(bm.getNormalizedAverage()));
                jobInfo.setInvalidURLs(bm.getInvalidURLs());
                jobInfo.setUsedURLs(bm.getUsedURLs());
                jobInfo.setActualTestBandwidth(bm.getHistoricalPeakRate());
                logger.warn("Bandwith Test Result was: preTest=" + String.valueOf(preTestRate) + ";postTest="
                        + String.valueOf(postTestRate) + ";Actual="
                        + String.valueOf(jobInfo.getActualTestBandwidth()));
            }
        } else {
            logger.debug("Couldn't execute...");
            logger.debug("canExecute() = " + canExecute());
            logger.debug("txn " + (txn == null ? "is" : "is not") + " null");
            outputRequest = null;
            return;
        }
        Date currentTime = new Date();
        // End time is the shifted job start plus the time elapsed since the real start.
        jobInfo.setEndTime(new Date(jobInfo.getStartTime().getTime() + currentTime.getTime() - startTime.getTime()));
        // if bandwidth test is failure or doBandwidthTest is false
        if (bandwidthTestFailure || !doBandwidthTest) {
            // Example: 250,000 bytes in 2000 ms gives 2,000,000 bits over 2.0 s, so 1,000,000 bits
            // per second.
            long bitsReceived = req.getTotalBytes() * 8L;
            double secsDownloading = (double) req.getResponseTime() / 1000d;
            long approxBandwidth = 1L;
            // try getting overide for fixed bandwidth type
            if (secsDownloading > 0.0 && !"Fixed".equalsIgnoreCase(bwTestOverride)) {
                approxBandwidth = (long) (bitsReceived / secsDownloading);
            } else {
                // get connection type from myMachine info
                BandwidthType bwt = BandwidthType.fromDescription(myMachineInfo.get("connection_type"));
                if (null == (bwt)) {
                    logger
                            .error("[ERROR]: Cannot get connectionType from MachineInfo, '-1' will be used for bandwidth value.");
                } else {
                    approxBandwidth = bwt.defaultRate();
                }

            }

            // With no measured test, all four figures report the same estimate.
            preTestRate = approxBandwidth;
            postTestRate = approxBandwidth;
            actualBandwidth = approxBandwidth;
            avgBandwidth = approxBandwidth;
            logger.debug("Bandwith data which is not bandwidth URL test: preTest=" + preTestRate + ";postTest="
                    + postTestRate + ";ActualBandwidth=" + actualBandwidth + ";AvgBandwidth=" + avgBandwidth);
        }
        // These setters run for both the measured and the estimated path, so the job info always
        // carries the final figures.
        jobInfo.setPreTestBandwidth(preTestRate);
        jobInfo.setPostTestBandwidth(postTestRate);
        jobInfo.setActualTestBandwidth(actualBandwidth);

        outputRequest = new UnifiedPutStatsRequest(myUserInfo, myMachineInfo, jobInfo, req);
        outputRequest.setIsLastWork(isLastWork);

        // Add the Local DNS servers
        if (txn.getConfigurationManager().getDefaultConfiguration()
                .containsKey("http://www.gomez.com/capabilities/enable_dns_config_capture")) {
            List<String> dnsList = ResolverConfiguration.open().nameservers();
            logger.debug("Local DNS servers are " + dnsList);
            com.quavovel.http.data.CapturedDns capturedDns = new com.quavovel.http.data.CapturedDns();
            capturedDns.setDnsList(dnsList);
            outputRequest.setCapturedDns(capturedDns);
        }
    }

    /**
     * Null until execute finishes; each early return in execute sets it back to null.
     */
    private UnifiedPutStatsRequest outputRequest = null;

    public UnifiedPutStatsRequest getOutputRequest() {
        return outputRequest;
    }

    /**
     * Supplied by the constructors; execute reads the bandwidth override and connection type from
     * the machine info.
     */
    private MachineInfo myMachineInfo = null;
    private UserInfo myUserInfo = null;

    /**
     * execute checks this before running and again to log its value when it declines to run.
     */
    public boolean canExecute() throws InterruptedException {
        boolean ret = true;

        if (!ret) {
            String debugMessage = "PeerReview tossed data";
            logger.debug("SubmitDebugRequest message: " + debugMessage);
            Kernel kernel = Kernel.getInstance();
            if (kernel != null)
                kernel.issueRequest(new SubmitDebugRequest(kernel.getMachineInfo(), debugMessage));
        }

        return ret;
    }

    /**
     * One argument is a monitor ID loaded from the transaction database; two are an output mode
     * and an ID; three are a mode, an ignored word and a URL for a one-off transaction. Any other
     * count prints usage and carries on with an empty transaction.
     */
    public static void main(String[] args) {
        int txnToLoad = 100677;

        boolean outputPre = false;

        Transaction txn = new Transaction();
        if (args.length == 1) {
            txnToLoad = Integer.parseInt(args[0]);
            try {
                txn.populate(com.quavovel.server.http.TransactionDB.load(txnToLoad).toXML());
            } catch (com.quavovel.common.include.XMLParseException xmlpe) {
                logger.debug("Problem parsing", xmlpe);
            }
        } else if (args.length == 2) {
            outputPre = args[0].equals("outputPre");
            txnToLoad = Integer.parseInt(args[1]);
            try {
                txn.populate(com.quavovel.server.http.TransactionDB.load(txnToLoad).toXML());
            } catch (com.quavovel.common.include.XMLParseException xmlpe) {
                logger.debug("Problem parsing", xmlpe);
            }
        } else if (args.length == 3) {
            outputPre = args[0].equals("outputPre");
            try {
                txn = new Transaction(new PageRequest(args[2]));
            } catch (Exception e) {
                logger.debug("Problem creating one-off Transaction", e);
                System.out
                        .println("Usage: java UnifiedHttpTestRequestDirective <'outputPre'|'outputPost'> [<monitorID# | 'URL' urlToTest>]\n\r\n\r");
                System.exit(1);
            }
        } else {
            System.out
                    .println("Usage: java UnifiedHttpTestRequestDirective <'outputPre'|'outputPost'> [<monitorID# | 'URL' urlToTest>]\n\r\n\r");
        }

        System.out.println("Transaction found:\n" + txn.toString());

        // Fixed sample machine and user values let execute build a request without kernel-supplied
        // info.
        UserInfo ui = new UserInfo();
        MachineInfo mi = new MachineInfo();
        mi.put("avg_bandwidth", "500000");
        mi.put("network_alpha", "T1");
        mi.put("os_alpha", "Windows XP");
        mi.put("sysid", "35355");
        mi.put("isp_ip", "203.0.113.10");
        mi.put("isp", "Cable & Wireless");
        mi.put("region_alpha", "Massachusetts");
        mi.put("ram", "127");
        mi.put("machineName", "CLI-RUN-TEST");
        mi.put("location_alpha", "Work");
        mi.put("usage_threshold", "0");
        mi.put("cpu_alpha", "Pentium III");
        ui.put("country", "Luxembourg");
        ui.put("login", "sampleuser");

        UnifiedJobInfo ji = new UnifiedJobInfo();
        ji.setMonitorID(txnToLoad);

        UnifiedTestHttpRequestDirective tmp = new UnifiedTestHttpRequestDirective(txn, ji, ui, mi);
        // With the test off, bandwidth is estimated from response size and time.
        tmp.doBandwidthTest = false;

        try {
            tmp.execute();
        } catch (InterruptedException ie) {
            logger.debug("Problem executing directive");
        }

        Request req = tmp.getOutputRequest();

        // "outputPre" prints the request as built; any other mode round-trips it through XML into
        // a new request to check that populate and toXML agree.
        if (outputPre) {
            if (req != null) {
                System.out.println("\n\nPre-reconstruction\n\n");
                System.out.println(Utils.toString(req.toXML()));
            }
        } else {
            UnifiedPutStatsRequest newReq = new UnifiedPutStatsRequest();
            try {
                newReq.populate(req.toXML());
            } catch (com.quavovel.common.include.XMLParseException xmlpe) {
                logger.debug("Problem parsing", xmlpe);
            }
            if (newReq != null) {
                System.out.println("\n\nPost-reconstruction\n\n");
                System.out.println(Utils.toString(newReq.toXML()));
            } else
                System.out.println("Null request return!");
        }
        System.exit(0);
    }
}
