/*
 * Dispatches TransactionEventListener callbacks. Each signal method wraps its arguments in an
 * Event, and the inherited fireEvent delivers it; the Event's fireEvent casts the listener and
 * calls the matching method. getInstance chooses the store the same way the HTTP store does.
 * Threads in a download group get a per-thread store, and other threads get the store in the
 * active window's transaction state. When there is no active window, it logs an error and returns
 * null. Unlike the HTTP store, the signal methods here are not synchronized.
 */
package com.quavovel.http.events;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.PageRequest;
import com.quavovel.http.Request;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.http.manager.ITransactionRunner;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JSUtils;

public class TransactionEventListenerStore extends EventListenerStore
{
	/**
	 * Lazily creates one store per thread; consulted only for download-group threads.
	 */
	private static ThreadLocal<TransactionEventListenerStore> instance =new ThreadLocal<TransactionEventListenerStore>() 
	{
		@Override
		protected TransactionEventListenerStore initialValue() 
		{
			return new TransactionEventListenerStore();
		}
	};
	
	/**
	 * The class-level lock serializes lookups from all threads; callers must handle a null result
	 * when no window is active.
	 */
	@GomezPublicApi
	public synchronized static TransactionEventListenerStore getInstance() 
	{
		//Get the threadGroup the thread belongs to
		if (Thread.currentThread().getThreadGroup().getName().startsWith("downloadGroup"))
		{
			// Prefix match, so any thread-group name beginning with downloadGroup qualifies.
			return instance.get();
		}
		
		Window w = JSUtils.getActiveWindow();
		
		if (w == null)
		{
			logger.error("The Active Window is null so the TransactionEventListenerStore can not be retrieved");
			return null;
		}
		
		// Returns the store held by the active window's transaction state; JSUtils decides which
		// window is active.
		return (w.getTransactionState().getTransactionEventListenerStore());
	}
	
	
	static class PageStartedEvent implements Event
	{
		private PageRequest pr;
		
		public PageStartedEvent(PageRequest _pr) 
		{
			pr=_pr;
		}

		/**
		 * Throws ClassCastException if a listener in this store is not a TransactionEventListener.
		 */
		@Override
		public void fireEvent(EventListener el) 
		{
			((TransactionEventListener) el).pageStarted(pr);
		}
	}
	
	public void signalPageStarted(PageRequest pr)
	{
		fireEvent(new PageStartedEvent(pr));
	}

	
	/**
	 * Holds both the original and the destination request so listeners receive the redirect pair
	 * together.
	 */
	static class PageRedirectEvent implements Event
	{
		private Request orig;
		private Request dest;
		
		public PageRedirectEvent(Request _o, Request _d) 
		{
			orig=_o;
			dest=_d;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((TransactionEventListener) el).pageRedirect(orig, dest);
		}
	}
	
	public void signalPageRedirect(Request orig, Request dest)
	{
		fireEvent(new PageRedirectEvent(orig, dest));
	}

	static class PageObjectsCompletedEvent implements Event
	{
		private PageRequest pr;
		
		public PageObjectsCompletedEvent(PageRequest _pr) 
		{
			pr=_pr;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((TransactionEventListener) el).pageObjectsCompleted(pr);
		}
	}
	
	public void signalPageObjectsCompleted(PageRequest pr)
	{
		fireEvent(new PageObjectsCompletedEvent(pr));
	}

	/**
	 * Pairs the page with its summary for the completion callback.
	 */
	static class PageCompletedEvent implements Event
	{
		private PageRequest pr;
		private PageSummary sum;
		
		public PageCompletedEvent(PageRequest _pr, PageSummary _s) 
		{
			pr = _pr;
			sum = _s;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((TransactionEventListener) el).pageCompleted(pr, sum);
		}
	}

	public void signalPageCompleted(PageRequest pr, PageSummary ps)
	{
		fireEvent(new PageCompletedEvent(pr, ps));
	}
	

	static class AllPagesCompletedEvent implements Event
	{
		private ITransactionRunner t;
		
		public AllPagesCompletedEvent(ITransactionRunner _t) 
		{
			t = _t;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((TransactionEventListener) el).allPagesCompleted(t);
		}
	}

	public void signalAllPagesCompleted(ITransactionRunner t)
	{
		fireEvent(new AllPagesCompletedEvent(t));
	}

	/**
	 * Carries the runner together with the statistics request for the transaction-completed
	 * callback.
	 */
	static class TransactionCompletedEvent implements Event
	{
		private ITransactionRunner t;
		private PutStatisticsRequest psr;
		
		public TransactionCompletedEvent(ITransactionRunner _t, 
										PutStatisticsRequest _psr) 
		{
			t = _t;
			psr = _psr;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((TransactionEventListener) el).transactionCompleted(t, psr);
		}
	}

	/**
	 * Creates a new event per call; the statistics request is passed by reference, so listeners
	 * see the caller's object.
	 */
	public void signalTransactionCompleted(ITransactionRunner t, PutStatisticsRequest psr)
	{
		fireEvent(new TransactionCompletedEvent(t, psr));
	}
}
