/*
 * Dispatches HttpEventListener callbacks. Each public method wraps its arguments in a small Event
 * object and passes it to the inherited fireEvent. Event.fireEvent then casts the listener and
 * calls the matching method. getInstance chooses the store a caller reaches: threads in a download
 * thread group get their own per-thread store, and other threads get the store held in the active
 * window's transaction state. The event methods are synchronized on the store, so events fired
 * through them on the same store do not interleave.
 */
package com.quavovel.http.events;

import com.quavovel.common.util.GomezPublicApi;
import com.quavovel.http.Reply;
import com.quavovel.http.Request;
import com.quavovel.http.data.HostData;
import com.quavovel.http.data.HttpConnectionData;
import com.quavovel.http.data.RequestData;
import com.quavovel.parser.dom.w3c.html.Window;
import com.quavovel.parser.js.JSUtils;

import org.apache.log4j.Logger;

/**
 * This is the class that holds the HttpListeners and fires the events
 */
public class HttpEventListenerStore extends EventListenerStore
{
	private static final Logger logger = Logger.getLogger(HttpEventListenerStore.class);
	
	/**
	 * One store per thread, created lazily on that thread's first get(); consulted only for
	 * download-group threads.
	 */
	private static ThreadLocal<HttpEventListenerStore> instance =new ThreadLocal<HttpEventListenerStore>() 
	{
		@Override
		protected HttpEventListenerStore initialValue() 
		{
			return new HttpEventListenerStore();
		}
	};
	
	/**
	 * Synchronized on the class, so lookups from all threads are serialized. Returns null, after
	 * logging an error, when the caller is not a download-group thread and there is no active
	 * window; callers must handle that.
	 */
	@GomezPublicApi
	public synchronized static HttpEventListenerStore getInstance() 
	{
		//Get the threadGroup the thread belongs to
		if (Thread.currentThread().getThreadGroup().getName().startsWith("downloadGroup"))
		{
			// Matched by thread-group name prefix, so a group named downloadGroup-2 also
			// qualifies.
			return instance.get();
		}
		
		Window w = JSUtils.getActiveWindow();
		
		if (w == null)
		{
			logger.error("The Active Window is null so the HttpEventListenerStore can not be retrieved");
			return null;
		}
		
		// Threads outside download groups share whichever store the active window's transaction
		// state holds.
		return (w.getTransactionState().getHttpEventListenerStore());
	}
	
	/**
	 * Captures the DNS result arguments so the same values reach each listener the event is fired
	 * to.
	 */
	static class DNSResolvedEvent implements Event
	{
		private String hostname;
		private String ip;
		private HostData hd;
		private HttpConnectionData cd;
		
		public DNSResolvedEvent(String _h, String _ip, HostData _hd, HttpConnectionData _cd) 
		{
			hostname = _h;
			ip=_ip;
			hd=_hd;
			cd=_cd;
		}

		/**
		 * The cast throws ClassCastException if a listener in this store is not an
		 * HttpEventListener.
		 */
		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).dnsResolved(hostname, ip, hd, cd);
		}
	}
	
	/**
	 * Synchronized like the other event methods, so listeners receive this store's events one at a
	 * time.
	 */
	synchronized public void dnsResolved(String hostName, String ip, HostData hd, HttpConnectionData cd)
	{
		fireEvent(new DNSResolvedEvent(hostName, ip, hd, cd));
	}

	/**
	 * Same pattern as DNSResolvedEvent, carrying only the connection data.
	 */
	static class SocketConnectedEvent implements Event
	{
		private HttpConnectionData cd;
		
		public SocketConnectedEvent(HttpConnectionData _cd) 
		{
			cd=_cd;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).socketConnected(cd);
		}
	}
	
	synchronized public void socketConnected(HttpConnectionData cd)
	{
		fireEvent(new SocketConnectedEvent(cd));
	}

	static class FirstByteReceivedEvent implements Event
	{
		private RequestData cd;
		
		public FirstByteReceivedEvent(RequestData _cd) 
		{
			cd=_cd;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).firstByteReceived(cd);
		}
	}
	
	synchronized public void firstByteReceived(RequestData cd)
	{
		fireEvent(new FirstByteReceivedEvent(cd));
	}

	
	static class ContentReceivedEvent implements Event
	{
		private RequestData cd;
		
		public ContentReceivedEvent(RequestData _cd) 
		{
			cd=_cd;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).contentReceived(cd);
		}
	}
	
	synchronized public void contentReceived(RequestData cd)
	{
		fireEvent(new ContentReceivedEvent(cd));
	}

	
	/**
	 * This and the reply events below differ only in which HttpEventListener method they call with
	 * the held Reply.
	 */
	static class ReplyCreatedEvent implements Event
	{
		private Reply rep;
		
		public ReplyCreatedEvent(Reply _rep) 
		{
			rep = _rep;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).replyCreated(rep);
		}
	}

	synchronized public void replyCreated(Reply reply)
	{
		fireEvent(new ReplyCreatedEvent(reply));
	}


	static class ReplyReceivedEvent implements Event
	{
		private Reply rep;
		
		public ReplyReceivedEvent(Reply _rep) 
		{
			rep = _rep;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).replyReceived(rep);
		}
	}

	synchronized public void replyReceived(Reply reply)
	{
		fireEvent(new ReplyReceivedEvent(reply));
	}


	static class ReplyPreparsedEvent implements Event
	{
		private Reply rep;
		
		public ReplyPreparsedEvent(Reply _rep) 
		{
			rep = _rep;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).replyPreparsed(rep);
		}
	}

	synchronized public void replyPreparsed(Reply reply)
	{
		fireEvent(new ReplyPreparsedEvent(reply));
	}

	
	static class ReplyHandledEvent implements Event
	{
		private Reply rep;
		
		public ReplyHandledEvent(Reply _rep) 
		{
			rep = _rep;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).replyHandled(rep);
		}
	}
	
	synchronized public void replyHandled(Reply reply)
	{
		fireEvent(new ReplyHandledEvent(reply));
	}


	static class SendingRequestEvent implements Event
	{
		private Request req;
		
		public SendingRequestEvent(Request _req) 
		{
			req = _req;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).sendingRequest(req);
		}
	}
	
	synchronized public void sendingRequest(Request req)
	{
		fireEvent(new SendingRequestEvent(req));
	}

	static class HeadersReceivedEvent implements Event
	{
		private Reply rep;
		
		public HeadersReceivedEvent(Reply _rep) 
		{
			rep = _rep;
		}

		@Override
		public void fireEvent(EventListener el) 
		{
			((HttpEventListener) el).headersReceived(rep);
		}
	}
	
	/**
	 * Like every method here, it builds a fresh event object per call, so no event state is shared
	 * between fires.
	 */
	synchronized public void headersReceived(Reply rep)
	{
		fireEvent(new HeadersReceivedEvent(rep));
	}
}
