/*
 * Reads the current user's Windows Internet Settings registry key to report the proxy auto-config
 * URL, the manual proxy server string and whether the manual proxy is switched on; each method
 * opens the key afresh and leaves value reading to RegistryUtils.
 */
package com.quavovel.http.proxy;

import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;
import com.quavovel.common.util.RegistryUtils;

import org.apache.log4j.Logger;

public class ProxyRegistryUtils
{
    protected static final Logger logger = Logger.getLogger(ProxyRegistryUtils.class);

    /**
     * Path below HKEY_CURRENT_USER, shared by all three readers.
     */
    private static String INET_SETTINGS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    
    public static String getAutoConfigUrl()
    {
        RegistryKey k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,
                INET_SETTINGS_KEY,
                1);
        return RegistryUtils.getRegistryStringValue(k, "AutoConfigURL");
    }
    
    public static String getProxyServer()
    {
        RegistryKey k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,
                INET_SETTINGS_KEY,
                1);

        return RegistryUtils.getRegistryStringValue(k, "ProxyServer");
    }
    public static boolean isProxyEnabled()
    {
        RegistryKey k = Registry.openSubkey(Registry.HKEY_CURRENT_USER,
                INET_SETTINGS_KEY,
                1);

        int value = RegistryUtils.getRegistryIntValue(k, "ProxyEnable");
        // Only a ProxyEnable value of exactly 1 counts as enabled, so 0 or any other number gives
        // false.
        return value == 1; 
    }

}
