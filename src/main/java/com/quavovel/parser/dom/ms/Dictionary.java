/*
 * Script-style keyed collection with capitalized method names, backed by one HashMap. Add on an
 * existing key replaces its value, Item on a missing key returns null, and Keys returns the map's
 * live key set.
 */
package com.quavovel.parser.dom.ms;

import java.util.HashMap;
import java.util.Set;

public class Dictionary {
	
	protected HashMap<Object, Object> internalHash = new HashMap<Object, Object>();
	
	public Dictionary() {
	}
	
	public void Add(Object key, Object val) {
		internalHash.put(key, val);
	}
	
	public boolean Exists(Object key) {
		return internalHash.containsKey(key);
	}
	
	public int getCount() {
		return internalHash.size();
	}
	
	public void Remove(Object key) {
		internalHash.remove(key);
	}
	
	public void RemoveAll() {
		internalHash.clear();
	}
	
	public Object Item(Object name) {
		return internalHash.get(name);
	}
	
	public Set<Object> Keys() {
		return internalHash.keySet();
	}
}
