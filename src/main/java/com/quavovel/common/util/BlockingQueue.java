package com.quavovel.common.util;

import com.quavovel.common.modules.timer.Timer;

import java.util.Vector;

/** BlockingQueue implements a blocking, thread-safe queue in Java.
 All blocking occurs in the dequeue method call.  If the queue is empty
 then dequeue blocks until an item is enqueued.
 
 @param <T> The type of object stored in the queue 
 */
public class BlockingQueue<T> {
	
	private Vector<T> myQueue = new Vector<T>();
	private boolean myIsClosed = false;
	
	/**
	 * Sets the flag under the queue's lock and wakes every waiter, so each blocked dequeue
	 * rechecks and returns null once no items remain.
	 */
	public void close() {
		synchronized (myQueue) {
			myIsClosed = true;
			myQueue.notifyAll();
		}
	}

	
	public void enqueue(T obj) {
		if (!myIsClosed) {  // All data is ignored once the queue is closed.
			synchronized (myQueue) {
				myQueue.add(obj);
				// One item was added, so waking one waiter is enough.
				myQueue.notify();
			}
		}
	}

	
	public void clear() {
		synchronized (myQueue) {
			if (!myQueue.isEmpty()) {
				myQueue.clear();
			}
		}
	}

	
	@SuppressWarnings("unchecked")
	public T dequeue() throws InterruptedException {
		// A few simple cases
		synchronized (myQueue) {
			if (!myQueue.isEmpty()) {
				T head = myQueue.firstElement();
				myQueue.removeElementAt(0);  // Get the first element
				return head;
			}
		}
		// Items still queued at close are handed out first; null comes only when the queue is both
		// closed and empty.
		if (myIsClosed) {
			return null;
		}
		
		// Queue must be empty and not closed... wait.
		synchronized (myQueue) {
			while (myQueue.isEmpty() && !myIsClosed) {
				myQueue.wait();
			}
			// The lock is reentrant, so this call takes the new head, or returns null after close.
			return dequeue();
		}
	}

	
	public int size() {
		return myQueue.size();
	}
	
	
	/**
	 * Demonstrates the BlockingQueue object with a writer and a reader thread
	 */
	public static void main(String[] args) {
		final BlockingQueue<String> queue = new BlockingQueue<String>();
		Thread t1 = new Thread() {
			public void run() {
				long sleeptime;
				int i=0;
				while (true) {
					i++;
					System.out.println(getName() + ": Enqueued " + i);
					queue.enqueue("" + i);
					try {
						// Sleeps until the next multiple of 10 timer units, scaled by 1000: a
						// reading ending in 3 gives 7000 ms, and the range is 1000 to 10000 ms.
						sleeptime = (10 - (Timer.currentTimeMillis() % 10)) * 1000;  // Simulate a processing loop
						Thread.sleep(sleeptime);
					}
					catch (Exception e) {
						
					}
				}
			}
		};
		Thread t2 = new Thread() {
			public void run() {
				setName("reader");
				long sleeptime;
				while (true) {
					try {
						System.out.println(getName() + ": Dequeued " + queue.dequeue());
						sleeptime = (Timer.currentTimeMillis() % 10) * 1000;  // Simulate a processing loop
						Thread.sleep(sleeptime);
					}
					catch (Exception e) {
						
					}
				}
			}
		};
		t1.start();
		t2.start();
	}
  
}
