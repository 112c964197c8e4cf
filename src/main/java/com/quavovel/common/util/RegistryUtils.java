package com.quavovel.common.util;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import org.apache.log4j.Logger;

/**
 * Reads values of the Windows registry.
 */
public class RegistryUtils {
	static Logger logger = Logger.getLogger(RegistryUtils.class.getName());

	/** The string value name of key, or null if the key or value is missing. */
	public static String getRegistryStringValue(RegistryKey key, String name) {
		if (key == null) return null;
		try {
			return key.getStringValue(name);
		} catch (Exception e) {
			logger.debug("No registry value " + name + ": " + e);
			return null;
		}
	}

	/** The DWORD value name of key, or 0 if the key or value is missing. */
	public static int getRegistryIntValue(RegistryKey key, String name) {
		if (key == null) return 0;
		try {
			RegistryValue value = key.getValue(name);
			return (value instanceof RegDWordValue) ? ((RegDWordValue) value).getData() : 0;
		} catch (Exception e) {
			logger.debug("No registry value " + name + ": " + e);
			return 0;
		}
	}
}
