/*
 * Reports the fixed version 3.2.45029 through one instance created at class load; getString
 * returns that dotted form, and main prints it.
 */
package com.quavovel.common;

public class Version {
    /**
     * These are compile-time constants, so classes that read them directly keep the inlined values
     * until they are recompiled.
     */
    public final static int major = 3;
    public final static int minor = 2;
    public final static int build = 45029;

    private static Version instance = new Version();

    private Version() {
    }

    public static Version getInstance() {
        return instance;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getBuildNumber() {
        return build;
    }

    public static String getString() {
        return instance.toString();
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }

    public static void main(String[] args) {
        System.out.println(getString());
    }
}
