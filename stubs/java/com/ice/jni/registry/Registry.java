/*
 * Stand-in for com.ice.jni.registry.Registry (ICE JNI Registry, a native Windows
 * library not on Maven Central). This platform has no Windows registry: every
 * subkey is missing, so no Internet Explorer proxy settings are found.
 */
package com.ice.jni.registry;

public class Registry
{
	public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");

	/** The subkey keyName of topKey, or null if it does not exist (always, here). */
	public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access)
	{
		return null;
	}
}
