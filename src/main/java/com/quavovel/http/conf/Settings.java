package com.quavovel.http.conf;

import org.apache.log4j.Logger;

/**
 * Read view of the settings of a ConfigurationManager; a later configuration
 * (the page's, once merged) wins over an earlier one (the transaction's).
 */
public class Settings
{
    private static final Logger logger = Logger.getLogger(Settings.class);

    private ConfigurationManager manager;

    Settings(ConfigurationManager manager)
    {
        this.manager = manager;
    }

    public boolean hasSetting(String name)
    {
        return manager.find(name) != null;
    }

    public String getSetting(String name)
    {
        Configuration c = manager.find(name);
        return c != null ? c.get(name) : null;
    }

    public int getIntSetting(String name)
    {
        return getIntSetting(name, -1);
    }

    public int getIntSetting(String name, int defaultValue)
    {
        String val = getSetting(name);
        if (val != null) {
            try {
                return Integer.parseInt(val.trim());
            } catch (NumberFormatException e) {
                logger.error("Failed to parse setting " + name + ": " + val);
            }
        }
        return defaultValue;
    }
}
