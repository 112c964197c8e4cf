/*
 * Loads per-agent requirement settings from an XML document and serves them by agent type string.
 * load fetches the document from a controller URL and falls back to a copy under the home
 * directory, and loadInternal parses it into static AgentConfig entries keyed by each element's
 * type attribute. getAgentConfig reads that shared map, first trying the local copy while no parse
 * has succeeded. Installation and runtime children fill their integer fields reflectively from
 * child elements named after the fields, keeping -1 when a value is missing.
 */
package com.quavovel.agent;

import com.quavovel.common.Globals;
import com.quavovel.common.util.AgentEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Configuration loader of agents.
 * 
 */
public class ConfigLoader {

  private static Logger logger = Logger.getLogger(ConfigLoader.class);
  /**
   * Rebuilt on each successful parse and keyed by the type attribute, so a later element with the
   * same type replaces an earlier one.
   */
  private static Map<String, AgentConfig> agentMap = new HashMap<String, AgentConfig>();
  /**
   * Relative path that is appended to the controller base URL and also resolved against the home
   * directory for the local fallback.
   */
  private static String configFile = "agents/agents.xml";
  /**
   * Set only after a document parses fully; until then getAgentConfig rereads the local file on
   * every call.
   */
  private static boolean isInitialized = false;

  /**
   * Returns null instead of throwing when the connection or stream cannot be opened, and load
   * treats that null as the cue to switch to the local file.
   */
  private static InputStream getInputStream(URL u) {
    URLConnection conn = null;
    InputStream myStream = null;
    try {
      conn = u.openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(30000);
      myStream = conn.getInputStream();
    } catch (Exception ex) {
      logger.error("error happend to getting version file --" + ex.getMessage() + "");
      System.out.println(ex.getMessage());
    }
    return myStream;
  }

  /**
   * Load the configuration of agents from controller.
   * 
   * @param baseURL base URL of controller
   */
  public static void load(String baseURL) {
    // Download agents config file from controller
    String configFileURL = baseURL + configFile;
    // The base URL is joined by plain concatenation, so it must end in a slash: a base ending in
    // kernel/ yields kernel/agents/agents.xml, while one ending in kernel yields
    // kernelagents/agents.xml.
    logger.debug("Agents configuration file:" + configFileURL);
    try {
      InputStream in = getInputStream(new URL(configFileURL));
      // A null stream means the remote fetch failed; if the local file is also missing, the
      // resulting exception is only logged and the map stays as it was.
      if (in == null) {
        logger.error("PEER cannot open remote '" + configFileURL + "', now try to load local file");
        in = new FileInputStream(new File(Globals.getHomeDirectory(), configFile));
      }
      loadInternal(in);
      in.close();
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Parse failures are caught and logged here, so callers learn of them only through isInitialized
   * staying false.
   */
  private static void loadInternal(InputStream in) {
    try {
      SAXBuilder builder = new SAXBuilder();
      // Do not resolve external entities from the downloaded configuration
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Element root = builder.build(in).getRootElement();
      // Clearing only after the build succeeds means a malformed document leaves the previous
      // entries in place.
      agentMap.clear();
      for (Object child : root.getChildren()) {
        AgentConfig agent = new AgentConfig();
        agent.populate((Element) child);
        logger.trace("Agent=>" + agent);
        agentMap.put(agent.getAgentType(), agent);
      }
      logger.info("Load configuration information of NBAgents successfully.");
      isInitialized = true;
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("Load agents configuration infomation failure", e);
    }
  }

  /**
   * Get agent configuration with specified agent type.
   * 
   * @param agentType agent type
   * @return agent configuration
   */
  public static AgentConfig getAgentConfig(String agentType) {
    // While this flag is unset, every call reads and parses the local file again, even if that
    // file keeps failing.
    if (!isInitialized) {
      logger.warn("Configuration file is not loaded yet, try to load local.");
      // Config file is not loaded yet, load local config file
      try {
        InputStream in = new FileInputStream(new File(Globals.getHomeDirectory(), configFile));
        loadInternal(in);
        
        in.close();
      } catch (Exception e) {
        logger.error(e.getMessage(), e);
      }
    }
    return agentMap.get(agentType);
  }

  /**
   * Demonstration run against a fixed controller base; it prints null for a type that has no
   * entry.
   */
  public static void main(String[] args) {
    ConfigLoader.load("http://controller.example/p3/kernel/");
    System.out.println(ConfigLoader.getAgentConfig(AgentEnum.FF.type));
    System.out.println(ConfigLoader.getAgentConfig(AgentEnum.IE.type));
  }

  // --------------------------inner class
  // ---------------------------------//
  static class AgentConfig {
    /**
     * Names the attribute that populate reads and toString matches; because it is static, the
     * reflective field loop skips it.
     */
    public static String TYPE_ATTR_TAG = "type";
    private String type;
    private InstallRequirementConfig installation;
    private RuntimeRequirementConfig runtime;

    /**
     * A missing installation or runtime child leaves the matching field null, so callers of the
     * getters must handle null.
     */
    public void populate(Element xml) {
      if (xml != null) {
        type = xml.getAttributeValue(TYPE_ATTR_TAG);
        Element child = xml.getChild(InstallRequirementConfig.ROOT_TAG);
        if (child != null) {
          installation = new InstallRequirementConfig();
          installation.populate(child);
        }

        child = xml.getChild(RuntimeRequirementConfig.ROOT_TAG);
        if (child != null) {
          runtime = new RuntimeRequirementConfig();
          runtime.populate(child);
        }
      } else {
        logger.warn("AgentConfig configuration element cannot be empty!!!");
      }
    }

    public String getAgentType() {
      return type;
    }

    public InstallRequirementConfig getInstallConfig() {
      return installation;
    }

    public RuntimeRequirementConfig getRuntimeConfig() {
      return runtime;
    }

    /**
     * Walks the instance fields reflectively: the type field becomes the opening tag's attribute,
     * and each non-null nested config adds its own XML through its toString. Field order comes
     * from getDeclaredFields, which the JDK does not promise to keep in declaration order.
     */
    public String toString() {
      StringBuilder sb = new StringBuilder();
      try {
        Class<? extends AgentConfig> clazz = getClass();
        sb.append("\r\n<agent ");
        for (Field field : clazz.getDeclaredFields()) {
          if ((field.getModifiers() & Modifier.STATIC) == 0) {
            String name = field.getName();
            Object value = field.get(this);
            if (value != null) {
              if (name.equals(TYPE_ATTR_TAG)) {
                sb.append("type=\"" + value).append("\">\r\n");
              } else {
                sb.append(value);
              }
            }
          }
        }
        sb.append("</agent>");
      } catch (Exception e) {
        e.printStackTrace();
        logger.error(e.getMessage());
      }

      return sb.toString();
    }
  }

  /**
   * Minimum resource levels and a CPU ceiling, where -1 is the default kept whenever no usable
   * value was supplied.
   */
  static class InstallRequirementConfig {
    public static String ROOT_TAG = "installation";
    int minTotalMemory;
    int minAvailMemory;
    int minAvailDiskSpace;
    int maxCpuUtilization = -1;
    {
      minAvailDiskSpace = -1;
      minAvailMemory = -1;
      minTotalMemory = -1;
    }

    /**
     * Each instance field is read from the child element of the same name, so a minAvailMemory
     * child with text 512 sets that field to 512. A missing child yields null text, which makes
     * parseInt throw, and the field keeps -1. Static fields are skipped, so ROOT_TAG is never
     * written.
     */
    public void populate(Element xml) {
      if (xml != null) {
        Class<? extends InstallRequirementConfig> clazz = getClass();
        for (Field field : clazz.getDeclaredFields()) {
          String name = field.getName();
          if ((field.getModifiers() & Modifier.STATIC) == 0) {
            String value = xml.getChildText(name);
            try {
              field.setInt(this, Integer.parseInt(value));
            } catch (Exception e) {
              logger.warn("parse error for '" + field.getName() + "' ,default value will be used.");
            }
          }
        }
      }

    }

    /**
     * Emits one child element per instance field with its current int value, so defaults print as
     * -1; element order follows getDeclaredFields.
     */
    public String toString() {
      StringBuilder sb = new StringBuilder();
      try {
        Class<? extends InstallRequirementConfig> clazz = getClass();
        sb.append("<").append(ROOT_TAG).append(">\r\n");
        for (Field field : clazz.getDeclaredFields()) {
          String name = field.getName();
          if ((field.getModifiers() & Modifier.STATIC) == 0) {
            sb.append("\t<").append(name).append(">");
            sb.append(field.getInt(this));
            sb.append("</").append(name).append(">\r\n");
          }
        }
        sb.append("</").append(ROOT_TAG).append(">\r\n");
      } catch (Exception e) {
        e.printStackTrace();
        logger.error(e.getMessage());
      }
      return sb.toString();
    }

    /**
     * @return minTotalMemory
     */
    public int getMinTotalMemory() {
      return minTotalMemory;
    }

    /**
     * @return minAvailMemory
     */
    public int getMinAvailMemory() {
      return minAvailMemory;
    }

    /**
     * @return minAvailDiskSpace
     */
    public int getMinAvailDiskSpace() {
      return minAvailDiskSpace;
    }

    /**
     * @return maxCpuUtilization
     */
    public int getMaxCpuUtilization() {
      return maxCpuUtilization;
    }
  }

  /**
   * Runtime limits, a minimum free memory and a CPU ceiling, each -1 until a parsed value replaces
   * it.
   */
  static class RuntimeRequirementConfig {
    public static String ROOT_TAG = "runtime";
    int minAvailMemory;
    int maxCpuUtilization = -1;
    {
      minAvailMemory = -1;
    }

    public void populate(Element xml) {
      if (xml != null) {
        Class<? extends RuntimeRequirementConfig> clazz = getClass();
        for (Field field : clazz.getDeclaredFields()) {
          if ((field.getModifiers() & Modifier.STATIC) == 0) {
            String value = xml.getChildText(field.getName());
            try {
              // The Integer that parseInt returns is unboxed by Field.set into the int field; a
              // non-numeric or missing value throws here and leaves -1 in place.
              field.set(this, Integer.parseInt(value));
            } catch (Exception e) {
              logger.warn("parse error for '" + field.getName() + "' ,default value will be used.");
            }
          }
        }
      }

    }

    public String toString() {
      StringBuilder sb = new StringBuilder();
      try {
        Class<? extends RuntimeRequirementConfig> clazz = getClass();
        sb.append("<").append(ROOT_TAG).append(">\r\n");
        for (Field field : clazz.getDeclaredFields()) {
          if ((field.getModifiers() & Modifier.STATIC) == 0) {
            String name = field.getName();
            sb.append("\t<").append(name).append(">");
            sb.append(field.getInt(this));
            sb.append("</").append(name).append(">\r\n");
          }
        }
        sb.append("</").append(ROOT_TAG).append(">\r\n");
      } catch (Exception e) {
        e.printStackTrace();
        logger.error(e.getMessage());
      }
      return sb.toString();
    }

    /**
     * @return minAvailMemory
     */
    public int getMinAvailMemory() {
      return minAvailMemory;
    }

    /**
     * @return maxCpuUtilization
     */
    public int getMaxCpuUtilization() {
      return maxCpuUtilization;
    }
  }

}
