package com.quavovel.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadFactory naming its threads prefix-1, prefix-2, ... so that pool threads can be told apart in the logs.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	}
}
