/*
 * Clock backed by System.currentTimeMillis, used by HeuristicObjectCache's no-argument
 * constructor.
 */
package com.quavovel.http.cache;

class SystemClock implements Clock {

	@Override
	public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
	}
}
