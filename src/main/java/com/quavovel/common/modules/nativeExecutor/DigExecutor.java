/*
 * Runs the dig tool from tools/bind, resolved against the JVM's working directory, as a native
 * transaction. It reuses the base executor for building the command, running it under a time limit
 * and building the report. Before each run it makes sure the executable exists, unpacking bind.zip
 * and, when that zip is also absent, first downloading it from beside the version file URL. The
 * reported response time is the query time dig prints when it can be parsed, and the base elapsed
 * time otherwise.
 */
package com.quavovel.common.modules.nativeExecutor;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Zipper;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.kernel.version.UpdateHandler;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigExecutor extends NativeTransactionExecutor {
    private static final String DIG_EXE = "tools/bind/dig.exe";
    private static final String BIND_ZIP = "tools/bind/bind.zip";


    public DigExecutor() {
        // The executable's absolute path goes first, so run() appends the target host and options
        // after it as arguments.
        nativeCmds.add(new File(DIG_EXE).getAbsolutePath());

    }

    @Override
    protected File currentWorkDir() {
        return new File(DIG_EXE).getParentFile();
    }

    @Override
    protected long getSumResponseTime() {
        // try to get executation time from command executing result
        long responseTime = super.getSumResponseTime();
        if (null == transactionResult || transactionResult.contains("Query time:")) {
            try {
                // Example: output containing "Query time: 12 msec" matches with groupCount() equal
                // to 3, so group 2 ("12 ") is read and trimmed to 12.
                Matcher m = Pattern.compile("(.*Query time:\\s)(\\d+\\s)(msec)").matcher(transactionResult);
                if (m.find()) {
                    responseTime = Long.parseLong(m.group(m.groupCount() - 1).trim());
                }
            } catch (Exception e) {
                // Any exception here leaves the elapsed wall-clock time from the base class as the
                // result.
                logger.warn("Cannot parse query time from dig result, default response time will be used, reason is " + e);
            }
        }
        return responseTime;
    }

    @Override
    public PutStatisticsRequest run(Transaction txn) throws InterruptedException {
        // When the tool cannot be prepared, no process is started and null is returned in place of
        // a statistics request.
        return checkPrerequisite() ? super.run(txn) : null;
    }


    private boolean checkPrerequisite() {
        if (!new File(DIG_EXE).exists()) {
            logger.warn("Cannot find " + DIG_EXE);
            File bindZipFile = new File(BIND_ZIP);
            bindZipFile.getParentFile().mkdirs();
            if (!bindZipFile.exists()) {
                logger.warn("Cannot find " + BIND_ZIP + " as well, now try to download it from versioning server...");
                String versioingURL = UpdateHandler.getInstance().getMyVersionFileURL().toString();
                // Cuts the version file URL back to its last slash, so the zip is fetched from
                // that directory plus tools/bind/bind.zip.
                String baseURL = versioingURL.substring(0, versioingURL.lastIndexOf("/"));
                NetUtils.downloadURL(baseURL + "/" + BIND_ZIP, bindZipFile.getAbsolutePath());
            }

            try {
                Zipper.unzip(bindZipFile, bindZipFile.getParentFile(), null);
            } catch (Exception e) {
                logger.error("Cannot unzip " + BIND_ZIP, e);
                // Returning false here makes run() skip the transaction entirely.
                return false;
            }
        }
        new File(DIG_EXE).setExecutable(true); // unzipped files lose the exec bit
        return true;
    }

}
