/*
 * Supplies the current time in milliseconds; HeuristicObjectCache reads expiry and access times
 * through it.
 */
package com.quavovel.http.cache;

interface Clock {
	
	long getCurrentTimeMillis();

}
