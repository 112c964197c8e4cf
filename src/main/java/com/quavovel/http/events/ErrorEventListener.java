/*
 * Listener contract notified of an assertion failure, given its message with the transaction, page
 * and request in progress.
 */
package com.quavovel.http.events;

import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.Transaction;

public interface ErrorEventListener extends EventListener 
{
	public void assertionError(String errorMsg, Transaction trans, PageRequest currentPage, Request currentReq);
}
