package com.quavovel.common.util;

/**
 * Shared objects of the native browser agents.
 */
public class NBAService {
	private static final Object FF_JOB_PROTECT_LOCK = new Object();

	/** Lock held while a job runs on the FF agent, so only one runs at a time. */
	public static Object getFFJobProtectLock() {
		return FF_JOB_PROTECT_LOCK;
	}
}
