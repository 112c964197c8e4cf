/*
 * Stand-in for com.ice.jni.registry.RegistryKey (ICE JNI Registry, a native Windows
 * library not on Maven Central): a key of the (absent) Windows registry; it holds no values.
 */
package com.ice.jni.registry;

public class RegistryKey
{
	private String name;

	RegistryKey(String name)
	{
		this.name = name;
	}

	/** The value valueName, or null: this key holds no values. */
	public RegistryValue getValue(String valueName)
	{
		return null;
	}

	/** The string value valueName, or null: this key holds no values. */
	public String getStringValue(String valueName)
	{
		return null;
	}

	public String toString()
	{
		return name;
	}
}
