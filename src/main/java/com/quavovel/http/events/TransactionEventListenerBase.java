/*
 * Gives an empty body for every TransactionEventListener callback, so a listener can subclass it
 * and override only the callbacks it needs. Two methods carry a public-API annotation. Because
 * every body is empty, any callback left unoverridden does nothing when fired.
 */
package com.quavovel.http.events;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.manager.ITransactionRunner;

public class TransactionEventListenerBase implements TransactionEventListener 
{

	public void pageObjectsCompleted(PageRequest pr) {};
	public void pageStarted(PageRequest pr) {};
	public void pageRedirect(Request orig, Request dest) {};
	
	@GomezPublicApi
	public void pageCompleted(PageRequest pr, PageSummary ps) {};
	
	public void allPagesCompleted(ITransactionRunner t) {};
	
	@GomezPublicApi
	public void transactionCompleted(ITransactionRunner t, PutStatisticsRequest prs)  {};

}
