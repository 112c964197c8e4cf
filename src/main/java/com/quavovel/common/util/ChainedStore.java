/*
 * Keeps an insertion-ordered set of values for each key in a concurrent map, creating a key's set
 * on its first add. Add, remove and contains each lock the set itself. getChain returns the live
 * set, so callers that read it should lock it the same way.
 */
package com.quavovel.common.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChainedStore<K, V> {

	private ConcurrentHashMap<K, HashSet<V>> myHash = new ConcurrentHashMap<K, HashSet<V>>();

	public HashSet<V> getChain(K key) {
		return myHash.get(key);
	}

	public void addToChain(K key, V val) {
		HashSet<V> lst = getChain(key);
		if (lst == null) {
			HashSet<V> newLst = new LinkedHashSet<V>();
			// If two threads add the first value for a key at once, putIfAbsent keeps one set and
			// the other thread adopts it, so neither value is lost.
			lst = myHash.putIfAbsent(key, newLst);
			if (lst == null) {
				lst = newLst;
			}
		}
		synchronized (lst) {
			lst.add(val);
		}
	}

	public boolean removeSpecificObject(K key, V value) {
		HashSet<V> lst = getChain(key);
		if (lst != null) {
			synchronized (lst) {
				return lst.remove(value);
			}
		}
		return false;
	}

	public boolean containsSpecificObject(K key, V value) {
		HashSet<V> lst = getChain(key);
		if (lst != null) {
			synchronized (lst) {
				return lst.contains(value);
			}
		}
		return false;
	}

	public Set<K> getKeys() {
		return myHash.keySet();
	}

	/**
	 * Adds all chains of the given map, overwriting any chain of the same id
	 */
	public void addAllChains(ChainedStore<K, V> map) {
		for (K key : map.getKeys()) {
			// Stores the other store's set objects rather than copies, so later changes through
			// either store show in both.
			myHash.put(key, map.getChain(key));
		}
	}

	public void clear() {
		myHash.clear();
	}

	public void removeChain(K key) {
		myHash.remove(key);
	}

}
