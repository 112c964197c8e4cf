package com.quavovel.http.conf;

import com.quavovel.http.Transaction;
import com.quavovel.http.headers.Headers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Holds the configurations of a Transaction or a PageRequest and answers the
 * settings and capabilities they carry. Configurations in the header namespace
 * carry request headers and are no settings.
 */
public class ConfigurationManager
{
    private static final Logger logger = Logger.getLogger(ConfigurationManager.class);

    public static final String SETTINGS_PREFIX = "http://www.gomez.com/settings/";
    public static final String CAPABILITIES_PREFIX = "http://www.gomez.com/capabilities/";
    public static final String LEGACY_PREFIX = "QUAVOVEL_";

    private List<Configuration> configurations = new CopyOnWriteArrayList<Configuration>();
    private Settings settings = new Settings(this);
    private Capabilities capabilities = new Capabilities(this);

    public void addConfiguration(Configuration c)
    {
        configurations.add(c);
    }

    public Settings getSettings()
    {
        return settings;
    }

    public Capabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * The configuration that holds the given key; the last one added wins.
     */
    Configuration find(String name)
    {
        for (int i = configurations.size() - 1; i >= 0; i--) {
            Configuration c = configurations.get(i);
            if (!Headers.HEADER_NAMESPACE.equals(c.getNameSpace()) && c.containsKey(name)) {
                return c;
            }
        }
        return null;
    }

    public void setSetting(String name, String value)
    {
        getDefaultConfiguration().add(name, value);
    }

    /**
     * The configuration without a namespace, created if there is none yet.
     */
    public synchronized Configuration getDefaultConfiguration()
    {
        for (Configuration c : configurations) {
            if (c.getNameSpace() == null) {
                return c;
            }
        }
        Configuration c = new Configuration();
        configurations.add(c);
        return c;
    }

    /**
     * Adds one &lt;Configuration&gt; child per configuration, in the form
     * Configuration.populate reads.
     */
    public void convertToXML(Element parent)
    {
        for (Configuration c : configurations) {
            Element el = new Element(Configuration.ROOT_TAG);
            if (c.getNameSpace() != null) {
                el.setAttribute(Configuration.NAMESPACE, c.getNameSpace());
            }
            for (Map.Entry<String, String> e : c.entrySet()) {
                Element param = new Element(Configuration.PARAM);
                param.setAttribute(Configuration.NAME, e.getKey());
                param.setAttribute(Configuration.VALUE, e.getValue() != null ? e.getValue() : "");
                el.addContent(param);
            }
            parent.addContent(el);
        }
    }

    /**
     * The configuration in force while a page runs: the transaction's, with the
     * page's on top so that the page wins.
     */
    public static ConfigurationManager mergeConfigurationManagers(ConfigurationManager txnCM, ConfigurationManager pageCM)
    {
        ConfigurationManager merged = new ConfigurationManager();
        if (txnCM != null) {
            merged.configurations.addAll(txnCM.configurations);
        }
        if (pageCM != null) {
            merged.configurations.addAll(pageCM.configurations);
        }
        return merged;
    }

    /**
     * Turns the QUAVOVEL_ lines of a legacy header blob (lines separated by a
     * literal \r\n) into transaction configuration: "QUAVOVEL_NAME: value"
     * becomes the setting .../settings/name, "QUAVOVEL_NAME" without a value
     * the capability .../capabilities/name.
     */
    public static void parseLegacyConfiguration(Transaction txn, String legacyHeaders)
    {
        if (txn == null || legacyHeaders == null) {
            return;
        }
        for (String line : legacyHeaders.split("\\\\r\\\\n")) {
            int idx = line.indexOf(LEGACY_PREFIX);
            if (idx == -1) {
                continue;
            }
            String entry = line.substring(idx + LEGACY_PREFIX.length());
            int colon = entry.indexOf(':');
            String name = (colon == -1 ? entry : entry.substring(0, colon)).trim().toLowerCase();
            String value = colon == -1 ? "" : entry.substring(colon + 1).trim();
            if (name.length() == 0) {
                continue;
            }
            String key = (value.length() == 0 ? CAPABILITIES_PREFIX : SETTINGS_PREFIX) + name;
            logger.debug("Legacy configuration " + key + "=" + value);
            txn.getConfigurationManager().setSetting(key, value);
        }
    }
}
