package com.quavovel.common.modules.traceroute;

import com.quavovel.common.modules.nativeBinary.QuavovelProcess;
import com.quavovel.common.modules.nativeBinary.QuavovelRuntime;
import com.quavovel.common.modules.nativeBinary.ProcessCreationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * <p>Traceroute implementation that runs the native
 * traceroute command on Unix-like systems.
 */
public class UnixTraceroute extends Traceroute {

    // create a logger
    static Logger logger = Logger.getLogger(UnixTraceroute.class.getName());
    /**
     * proc and processInput are kept in fields so stopNativeTraceroute can close them while
     * parseOutput is reading.
     */
    private QuavovelProcess proc = null;
    private InputStream processInput = null;
    private String exec = null;
    private boolean bDone = false;

    public UnixTraceroute() {
    }

    public UnixTraceroute(String execname) {
        exec = execname;
    }

    /**
     * Closes the stream before destroying the process. Both fields are nulled, so a repeated call
     * does nothing.
     */
    protected void stopNativeTraceroute() {
        logger.warn("Closing inputstream");
        if (processInput != null) {
            try {
                processInput.close();
            } catch (IOException e) {
                logger.fatal("Failed to close input stream: " + e.getMessage());
            }

            processInput = null;
        }
        logger.warn("Stopping Traceroute thread");
        if (proc != null) {
            synchronized (proc) {
                // Checked again inside the lock so only one caller destroys the process.
                if (proc != null) {
                    logger.warn("Process is not null, setting to null");
                    proc.destroy();
                    proc = null;
                }
            }
        }
    }

    protected void getTracerouteNodes(String address) throws InterruptedException {
        try {
            parseOutput(callNativeTraceroute(address));
        } catch (InterruptedIOException e) {
            logger.error("Interrupted while reading trace data, moving on");
            throw new InterruptedException(e.getMessage());
        } catch (IOException e) {
            logger.error("IOException while running traceroute", e);
        } catch (ProcessCreationException e) {
            logger.error("Failed to create native process", e);
        }
    }

    /*Starts the native traceroute and returns a reader on its standard output.
    The process and its stream are kept so that stopNativeTraceroute can close them.
     */
    private InputStreamReader callNativeTraceroute(String address) throws ProcessCreationException {
        logger.warn("Calling native traceroute for " + address);
        if (exec == null) {
            // -n prints numeric addresses, -I sends ICMP probes, and -q 3 sends three probes per
            // hop.
            proc = QuavovelRuntime.exec("traceroute", "-n -I -q 3 " + address, true);
            logger.info("Got process");
        } else {
            logger.info("Calling debug trace");
            // A custom executable gets only the address, with no traceroute flags.
            proc = QuavovelRuntime.exec(exec, address);
        }
        processInput = proc.getStandardOutput();
        return new InputStreamReader(processInput);
    }

    /*This method parses the pure text output into 
    TracerouteNode instances, queued and collected as they are found
     */
    private void parseOutput(InputStreamReader nativeOut) throws IOException, InterruptedException {
        BufferedReader consoleOut = new BufferedReader(nativeOut);
        int numHops = 0;
        try {
            String currentLine = consoleOut.readLine();
            while (currentLine != null) {
                logger.warn("Got output from traceroute: " + currentLine);

                // Any line containing "trace complete", in any case, ends reading.
                if (currentLine.toLowerCase().indexOf("trace complete") != -1) {
                    logger.warn("Trace complete string found.  Stopping.");
                    break;
                }

                try {
                    TracerouteNode node = parseLine(currentLine);
                    queue.enqueue(node);
                    rvalue.add(node);
                    numHops++;
                } catch (DatalessLineException dle) {
                    numHops++;
                    logger.debug("Null node, not appended to traceroute data");
                    if (!keepRunning(numHops)) {
                        break;
                    }
                }
                currentLine = consoleOut.readLine();
            }
        } catch (IOException ioe) {
            //Throw an IOException because you don't know
            //what happened for sure... but it's probably bad news.
            throw ioe;
        }
        logger.info(Thread.currentThread().getName() + " is running in parseOutput");

        logger.warn("Finished traceroute line reading");
        // Reached only when reading ends without an IOException.
        queue.close();
    }

    /*
    This method parses one line of the traceroute output and tries to
    return the IP address and average ping time as a node.
     */
    private TracerouteNode parseLine(String line) throws DatalessLineException {
        TracerouteNode retVal = new TracerouteNode();
        double lowestPingTime = Double.MAX_VALUE;
        double totPingTime = 0;
        int i = 0;
        StringTokenizer tokenList = new StringTokenizer(line);
        // Starting at "0.0" means a leading "ms" token parses as a zero time.
        String prevToken = "0.0";
        while (tokenList.hasMoreTokens()) {
            String token = tokenList.nextToken();
            if (token.equals("*")) {
                /*
                If it's a failed hop, parse methods should know about it.
                Maybe roll that in later and send it off as a node that fails.
                 */
                //do nothing for now
            } else if (token.equals("ms")) {
                Double value;

                //A time reported with a '<' prefix is counted as 10
                if (prevToken.startsWith("<"))
                    value = new Double(10);
                else
                    value = new Double(prevToken);

                if (value < lowestPingTime)
                    lowestPingTime = value;
                totPingTime += value;
                i++;
            } else if (token.startsWith("(") || token.startsWith("[")) {
                token = token.substring(1, token.length() - 1);
                retVal.ipaddr = token;
            } else if (token.indexOf(".") != -1) {
                if (retVal.ipaddr == null) {
                    retVal.ipaddr = token;
                }
            }

            prevToken = token;
        }
        if (i > 0) {
            retVal.avgPingTime = totPingTime / (double) i;
        } else {
            retVal.avgPingTime = -1;
        }
        //Very important to catch the case where there's no alphanumeric data
        if (retVal.ipaddr == null || i == 0) {
            DatalessLineException dle = new DatalessLineException("No node found!");
            throw dle;
        }
        return retVal;
    }

    /**
     * args[0] is the executable run with the address, and args[1] is the target to trace.
     */
    public static void main(String args[]) throws Exception {
        com.quavovel.kernel.KernelUtils.verifyOS();
        Traceroute tracert = new UnixTraceroute(args[0]);
        tracert.trace(args[1]);
        System.out.println(tracert.getPublicAddresses());
    }
}
