/*
 * Executes a transaction by handing it to a new TransactionExecutor and returning that executor's
 * result; it does not extend NativeBrowserAgent.
 */
package com.quavovel.agent;

import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.manager.TransactionExecutor;

public class UtaAgent implements IAgent {

	@Override
	public PutStatisticsRequest run(Transaction txn) throws InterruptedException {
		TransactionExecutor ts = new TransactionExecutor(txn);
		return ts.run();
	}
}
