/*
 * Keeps one store per thread group and hands each assertion failure to every registered listener,
 * cast to ErrorEventListener.
 */
package com.quavovel.http.events;

import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.Transaction;

import java.util.Hashtable;

public class ErrorEventListenerStore extends EventListenerStore
{
	protected static final Hashtable<ThreadGroup, ErrorEventListenerStore> myInstances = new Hashtable<ThreadGroup, ErrorEventListenerStore>();

	synchronized public static ErrorEventListenerStore getInstance()
	{
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		// Lookup and insert run under the class lock, so threads of one group always share one
		// store.
		ErrorEventListenerStore store = myInstances.get(tg);
		if (store == null)
		{
			store = new ErrorEventListenerStore();
			myInstances.put(tg, store);
		}
		return store;	
	}

	
	public void assertionError(String errorMsg, Transaction trans, PageRequest currentPage, Request currentReq) 
	{
		if (!doSendEvents()) return;
		
		// Unlike fireEvent, this loop skips enter/exit and stale checks, and a listener's
		// exception reaches the caller.
		for (EventListener ev : snapshot())
		{
			((ErrorEventListener) ev).assertionError(errorMsg, trans, currentPage, currentReq);
		}
	}
}
