package com.quavovel.common.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Caches the results of a Computable, computing each argument once even when asked from several
 * threads at once. Results that failed() are handed back but not kept, so the next call computes again.
 */
public class FailableMemoizer<A, V extends Failable> implements Computable<A, V> {
	private final ConcurrentHashMap<A, Future<V>> cache = new ConcurrentHashMap<A, Future<V>>();
	private final Computable<A, V> c;

	public FailableMemoizer(Computable<A, V> c) {
		this.c = c;
	}

	public V compute(final A arg) throws InterruptedException {
		Future<V> f = cache.get(arg);
		if (f == null) {
			FutureTask<V> ft = new FutureTask<V>(new Callable<V>() {
				public V call() throws InterruptedException {
					return c.compute(arg);
				}
			});
			f = cache.putIfAbsent(arg, ft);
			if (f == null) {
				f = ft;
				ft.run();
			}
		}
		try {
			V result = f.get();
			if (result == null || result.failed()) cache.remove(arg, f);
			return result;
		} catch (ExecutionException e) {
			cache.remove(arg, f);
			Throwable cause = e.getCause();
			if (cause instanceof InterruptedException) throw (InterruptedException) cause;
			if (cause instanceof RuntimeException) throw (RuntimeException) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw new IllegalStateException(cause);
		}
	}
}
