/*
 * Callbacks for the progress of a transaction: a page starting, redirecting, finishing its objects
 * and completing with a summary, then all pages completing and the transaction completing with its
 * statistics request.
 */
package com.quavovel.http.events;

import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.manager.ITransactionRunner;

public interface TransactionEventListener extends EventListener
{
	void pageStarted(PageRequest pr);

	void pageRedirect(Request orig, Request dest);

	void pageObjectsCompleted(PageRequest pr);

	void pageCompleted(PageRequest pr, PageSummary ps);

	void allPagesCompleted(ITransactionRunner t);

	void transactionCompleted(ITransactionRunner t, PutStatisticsRequest prs);
	
}
