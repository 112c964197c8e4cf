/*
 * Stand-in for com.ice.jni.registry.RegDWordValue (ICE JNI Registry, a native Windows
 * library not on Maven Central): a DWORD value of a registry key.
 */
package com.ice.jni.registry;

public class RegDWordValue extends RegistryValue
{
	/**
	 * data is never set in this stub, so getData always gives 0, unlike the library, whose value
	 * holds the DWORD read from the registry.
	 */
	private int data;

	public int getData()
	{
		return data;
	}
}
