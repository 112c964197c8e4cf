/*
 * Hands out one shared IAgent per agent type, created on first request and cached in a static map.
 * The int and String overloads convert their argument to an AgentEnum and delegate to the enum
 * overload. All three are synchronized on the class, so the check-then-create step runs at most
 * once per type.
 */
package com.quavovel.agent;

import com.quavovel.common.util.AgentEnum;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgentFactory {

  private static Logger logger = Logger.getLogger(AgentFactory.class);
  private static Map<AgentEnum, IAgent> agentMap = new HashMap<AgentEnum, IAgent>();

  private AgentFactory() {}

  public static synchronized IAgent getAgent(int agentId) {
    return getAgent(AgentEnum.fromId(agentId));
  }

  public static synchronized IAgent getAgent(String agentType) {
    return getAgent(AgentEnum.fromType(agentType));
  }

  public static synchronized IAgent getAgent(AgentEnum agentType) {
    IAgent agent = agentMap.get(agentType);
    if (agent == null) {
      switch (agentType) {
        case UTA:
          agent = new UtaAgent();
          break;
        case FF:
          agent = new FFAgent();
          break;
        // Any type without its own case, such as IE, gets a UtaAgent, cached under that type's own
        // key.
        default:
          logger.warn("Cannot recognize this agent type, agent type is " + agentType
              + ", UtaAgent will be returned by default.");
          agent = new UtaAgent();
          break;
      }
      agentMap.put(agentType, agent);
    }
    return agent;
  }
}
