package com.quavovel.http.events;

import com.quavovel.common.util.GomezPublicApi;

import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

/**
 * Listeners removed or cleared while any thread is between enter() and exit() are only marked
 * stale. They leave the set when the last such thread exits.
 */
public class EventListenerStore
{
	protected static final Logger logger = Logger.getLogger(EventListenerStore.class.getName());
	
	protected HashSet<EventListener> listeners = new LinkedHashSet<EventListener>();  // LinkedHashSet keeps the order the items went in.  
	protected HashSet<EventListener> staleListeners = new HashSet<EventListener>();
	protected HashSet<Thread> activeThreads = new HashSet<Thread>();
	protected boolean active=true;
		
	@GomezPublicApi
	synchronized public void addNewListener(EventListener rl)
	{
		if (listeners.contains(listeners)) return; 
		listeners.add(rl);
	}
	
	synchronized public void clear()
	{
		// Without threads inside fireEvent the set can be emptied at once. Otherwise all current
		// listeners are marked stale instead.
		if (activeThreads.isEmpty())
		{
			listeners.clear();
			// Be sure to clear any pending marked for delete! This is a bit paranoid, since
			// this isn't likely to ever happen...
			if (!staleListeners.isEmpty()) clearStaleListeners();
		}
		else
		{
			// Someone is using us.  Must mark for delete
			staleListeners.addAll(listeners);
		}
	}
	
	private void clearStaleListeners()
	{
		for (EventListener el : staleListeners) listeners.remove(el);
		staleListeners.clear();
	}
	
	@GomezPublicApi
	synchronized public void remove(EventListener el) 
	{
		if (!listeners.contains(el)) return;
		
		// Removing during a running fireEvent would change what that thread still expects, so
		// removal waits for the last exit().
		if (activeThreads.isEmpty())
		{
			listeners.remove(el);
		}
		else
		{
			staleListeners.add(el);
		}
	}
	
	// All active threads must be 'exited' before we actually delete any listener
	// since we don't know where in the thread list we might be...

	synchronized public void enter() 
	{
		activeThreads.add(Thread.currentThread());
	}
	
	synchronized public void exit() 
	{
		assert  (activeThreads.contains(Thread.currentThread()));
		activeThreads.remove(Thread.currentThread());
		// Only the last thread to leave applies the pending removals.
		if (activeThreads.isEmpty() && !staleListeners.isEmpty()) clearStaleListeners();
	}
	
	public void fireEvent(Event ev)
	{
		if (!doSendEvents()) return;

		try
		{
			enter();
			for(EventListener el : snapshot()) 
			{
				// The snapshot may still hold listeners removed or marked stale since it was
				// taken. These get no event.
				if (isStale(el) || !contains(el)) continue;
					
				try
				{
					ev.fireEvent(el);
				}
				catch (Throwable t)
				{
					logger.fatal("Error from event handler", t);
				}
			}
		}
		finally
		{
			exit();
		}
	}
	
	/** The listeners as they are now, to loop over while listeners add or remove others. */
	synchronized protected EventListener[] snapshot()
	{
		return listeners.toArray(new EventListener[0]);
	}
	
	synchronized public boolean contains(EventListener rl)
	{
		return listeners.contains(rl);
	}

	synchronized public boolean isStale(EventListener rl)
	{
		return staleListeners.contains(rl);
	}
	
	synchronized public boolean isEmpty()
	{
		return listeners.isEmpty();
	}

	synchronized public void setActive(boolean tf) 
	{
		active = tf;
	}

	synchronized public boolean isActive() 
	{
		return active;
	}
	
	synchronized public int size() 
	{
		return listeners.size();
	}
	
	protected synchronized boolean doSendEvents() 
	{
		return (active && !listeners.isEmpty());
	}
}
