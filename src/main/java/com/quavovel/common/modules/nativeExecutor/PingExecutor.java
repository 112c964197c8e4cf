/*
 * Registers ping.exe as its native command and derives the response time from the command output,
 * using the number after "Average = " when it is found and otherwise keeping the value the parent
 * computes.
 */
package com.quavovel.common.modules.nativeExecutor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingExecutor extends NativeTransactionExecutor {

    public PingExecutor() {
        nativeCmds.add("ping.exe");
    }

    @Override
    protected long getSumResponseTime() {
        // try to get executation time from command executing result
        long responseTime = super.getSumResponseTime();
        if (null == transactionResult || transactionResult.contains("Average")) {
            try {
                // get average time
                Matcher m = Pattern.compile("(.*Average\\s=\\s)(\\d+)(ms)").matcher(transactionResult);
                if (m.find()) {
                    // The pattern has three groups, so groupCount() - 1 selects group 2, the
                    // digits; output containing "Average = 23ms" yields 23.
                    responseTime = Long.parseLong(m.group(m.groupCount() - 1).trim());
                }
            } catch (Exception e) {
                logger.warn("Cannot parse query time from dig result, default response time will be used, reason is " + e);
            }
        }
        return responseTime;
    }
}
