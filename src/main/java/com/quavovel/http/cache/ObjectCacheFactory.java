/*
 * Maps a type constant to a cache: default and heuristic both give HeuristicObjectCache, basic
 * gives BasicObjectCache, and any other value gives null.
 */
package com.quavovel.http.cache;

public class ObjectCacheFactory {

	public final static int DEFAULT_TYPE = 0;
	public final static int HEURISTIC_TYPE = 1;
	public final static int BASIC_TYPE = 2;

	public static ObjectCache createCache(final int type) {
		switch (type) {
		case DEFAULT_TYPE:
		case HEURISTIC_TYPE:
			return new HeuristicObjectCache();
		case BASIC_TYPE:
			return new BasicObjectCache();
		default:
			return null;
		}
	}

}
