package com.quavovel.http.conf;

/**
 * Read view of the capabilities of a ConfigurationManager: a capability is on
 * when any of its configurations names it.
 */
public class Capabilities
{
    private ConfigurationManager manager;

    Capabilities(ConfigurationManager manager)
    {
        this.manager = manager;
    }

    public boolean hasCapability(String name)
    {
        return manager.find(name) != null;
    }
}
