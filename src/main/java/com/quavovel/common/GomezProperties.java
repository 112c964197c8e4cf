package com.quavovel.common;

import java.util.HashMap;

/**
 * Utility class that consolidates places where the Java environment is set
 * up and read from.
 *
 */
public class GomezProperties {
	
	 /* The defaults. */
 	private static HashMap<String,String> defaults = null;

	/**
	 * Returns the hash map that has the defaults in it.  This is
	 * called the first time that a property value is needed to be
	 * read.

	 * @return the defaults
	 */
	private static HashMap<String,String> getDefaults() {
		if (defaults == null) {
			defaults = new HashMap <String,String>();
			defaults.put(GomezProperties.ENVIRONMENT,"production");
			defaults.put(USE_THREAD_CRUMB_TRAIL, "false");
			defaults.put(PROCESS_TIME_WARN, "30000");
		}
		return defaults;
	}

	/**
	 * The Constant ENVIRONMENT. The dev, stage, or production
	 * setting.
	 */
	public final static String ENVIRONMENT = "gomez.environment";

	/** 
	 * The Constant USE_THREAD_CRUMB_TRAIL. A flag to indicate
	 * that we're saving the crumb trail in a thread-local space.
	 */
	public final static String USE_THREAD_CRUMB_TRAIL = 
		"gomez.use_thread_crumb_trail";

	/**
	 * The Constant RHINO_DEBUGGER. A flag to indicate if we are
	 * using the Rhino debugger.
	 */
	public final static String RHINO_DEBUGGER =
		"gomez.rhino.debugger";

	/**
	 * The Constant RHINO_BREAKPOINT. A flag to indicate if we are
	 * wanting to break at the next statement.
	 */
	public final static String RHINO_BREAKPOINT =
		"gomez.rhino.breakpoint";

	/**
	 * The Constant NO_DEADLINE. Indicates if we don't want to
	 * have a deadline.
	 */
	public final static String NO_DEADLINE =
		"gomez.no_deadline";

	/**
	 * The Constant WINUTILS_SERVER. The winutils server setting.
	 */
	public final static String WINUTILS_SERVER =
		"gomez.winutils.server";

	public final static String IE_PREPARSE = "gomez.parser.ie_preparse";
	public final static String WTS_PER_WINDOW = "gomez.wts_per_window";


	/** The maximum time that we allow a thread to spend on a process (default 30000) */
	public final static String PROCESS_TIME_WARN = "gomez.process_time_warn";

	
	/**
	 * The Constant DISABLE_BASIC_AUTH. Set if we don't want to support
	 * the basic authentication scheme.
	 */
	public final static String DISABLE_BASIC_AUTH = "gomez.auth.no_basic";
	
	/**
	 * The Constant DISABLE_DIGEST_AUTH. Set if we don't want to support
	 * the digest authentication scheme.
	 */
	public final static String DISABLE_DIGEST_AUTH = "gomez.auth.no_digest";
	
	/**
	 * The Constant DISABLE_NTLM_AUTH. Set if we don't want to support
	 * the NTLM authentication scheme.
	 */
	public final static String DISABLE_NTLM_AUTH = "gomez.auth.no_ntlm";

	/**
	 * The Constant ENABLE_VERBOSE. Enables verbose metrics.
     */
	public final static String ENABLE_VERBOSE = "gomez.enable.verbose";

	/**
     * The Constant ENABLE_VISUAL. Set when we want to enable visual scripts.
     */
	public final static String ENABLE_VISUAL = "gomez.enable.visual";
	
	/**
     * The Constant ENABLE_SCOE. Set when we want to enable SCOE script processing.
     */
	public final static String ENABLE_SCOE = "gomez.enable.scoe";

	/**
	 * This method gets a string value from the system properties,
	 * falling back to the defaults.
	 * @param key the name of the property we're looking for
	 * @return the property.  If it can not be found, return null
	 */
	public static String get(final String key) {
		String value = System.getProperties().getProperty(key);
		if (value == null) {
			value = GomezProperties.getDefaults().get(key);
		}
		return value;
	}

	/**
	 * Tries to return an integer if possible.  If this is not 
	 * possible, then it returns -1.
	 * 
	 * @param key the property name we're looking for
	 * @return the return value.  if it's not there or if
	 * it is not a number, it returns -1.
	 */
	public static int getInt(final String key) {
		int rv = -1;
		String prop = GomezProperties.get(key);
		try {
			rv = Integer.parseInt(prop);
		} catch (NumberFormatException nfe) {
			// rv already set to -1 intially
		}
		return rv;
	}
	
	/**
	 * Returns true if and only if they key looked up is exactly
	 * the value given.  If the key does not exist, it returns
	 * false.
	 * @param key the property we'ere looking for
	 * @param value the value they want to exist
	 * @return returns true or false
	 */
	public static boolean includes(final String key, final String value) {
		boolean rv = false;
		final String prop = GomezProperties.get(key);
		if (prop != null) { // we found it
			rv = prop.equals(value);
		}
		return rv;
	}
	
	/**
	 * Says if the key exists in our properties or defaults.
	 * @param key the property we're looking for
	 * @return returns true or false
	 */
	public static boolean exists(final String key) {
		return GomezProperties.get(key) != null;
	}

}
