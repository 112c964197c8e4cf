/*
 * Stand-in for com.ice.jni.registry.RegistryValue (ICE JNI Registry, a native Windows
 * library not on Maven Central): a value of a registry key.
 */
package com.ice.jni.registry;

public class RegistryValue
{
}
