/*
 * Runs nslookup from tools/bind as a native transaction, using the base executor for building
 * arguments, the timed run and the statistics report. run() first checks for the executable. If it
 * is absent, bind.zip is unpacked into the same folder, and the zip is downloaded from beside the
 * version file URL when it is also missing. The response time stays the base elapsed wall-clock
 * time.
 */
package com.quavovel.common.modules.nativeExecutor;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Zipper;
import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.kernel.version.UpdateHandler;

import java.io.File;

public class NslookupExecutor extends NativeTransactionExecutor {
    private static final String NSLOOKUP_EXE = "tools/bind/nslookup.exe";
    private static final String BIND_ZIP = "tools/bind/bind.zip";


    public NslookupExecutor() {
        // The absolute path is the first argument; the target and options from the substitutions
        // follow it.
        nativeCmds.add(new File(NSLOOKUP_EXE).getAbsolutePath());

    }

    @Override
    protected File currentWorkDir() {
        return new File(NSLOOKUP_EXE).getParentFile();
    }


    @Override
    public PutStatisticsRequest run(Transaction txn) throws InterruptedException {
        return checkPrerequisite() ? super.run(txn) : null;
    }


    private boolean checkPrerequisite() {
        // Every call re-checks; when the executable exists, download and unzip are skipped and
        // only the executable flag is set.
        if (!new File(NSLOOKUP_EXE).exists()) {
            logger.warn("Cannot find " + NSLOOKUP_EXE);
            File bindZipFile = new File(BIND_ZIP);
            bindZipFile.getParentFile().mkdirs();
            if (!bindZipFile.exists()) {
                logger.warn("Cannot find " + BIND_ZIP + " as well, now try to download it from versioning server...");
                String versioingURL = UpdateHandler.getInstance().getMyVersionFileURL().toString();
                String baseURL = versioingURL.substring(0, versioingURL.lastIndexOf("/"));
                NetUtils.downloadURL(baseURL + "/" + BIND_ZIP, bindZipFile.getAbsolutePath());
            }

            try {
                Zipper.unzip(bindZipFile, bindZipFile.getParentFile(), null);
            } catch (Exception e) {
                logger.error("Cannot unzip " + BIND_ZIP, e);
                // A failed unzip makes run() return null without starting a process.
                return false;
            }
        }
        new File(NSLOOKUP_EXE).setExecutable(true); // unzipped files lose the exec bit
        return true;
    }

}
