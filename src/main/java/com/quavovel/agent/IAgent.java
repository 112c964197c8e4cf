/*
 * Contract for agents that execute a Transaction and return its statistics request.
 */
package com.quavovel.agent;

import com.quavovel.http.Transaction;
import com.quavovel.http.data.PutStatisticsRequest;

public interface IAgent {
	public PutStatisticsRequest run(Transaction txn) throws InterruptedException;
}
