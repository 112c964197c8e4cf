/*
 * Exposes a version number as a single public string constant.
 */
package com.quavovel.http;

public class GomezConstants
{
    public static final String VERSION = "3.1.3";
}
