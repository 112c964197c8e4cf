/*
 * Resolves numeric agent ids and type strings to the three agent constants, falling back to UTA
 * with a logged warning whenever nothing matches.
 */
package com.quavovel.common.util;

import org.apache.log4j.Logger;

public enum AgentEnum {
	UTA(0, "UTA"), IE(1, "IE"), FF(2, "FF");
	private static Logger logger = Logger.getLogger(AgentEnum.class);

	public int id;
	public String type;

	AgentEnum(int agentId, String agentType) {
		this.id = agentId;
		this.type = agentType;
	}

	public static AgentEnum fromId(int id) {
		for (AgentEnum agent : AgentEnum.values()) {
			if (agent.id == id) {
				return agent;
			}
		}
		// An unrecognized id, such as 5, is not treated as an error; the caller silently gets UTA.
		logger.warn("Cannot recognize this agent id whose value is " + id + ", UtaAgent will be returned by default.");
		return UTA;
	}

	public static AgentEnum fromType(String name) {
		for (AgentEnum agent : AgentEnum.values()) {
			// A null name never matches here, so it also yields UTA.
			if (agent.type.equals(name)) {
				return agent;
			}
		}
		logger.warn("Cannot recognize this agent type whose value is " + name
				+ ", UtaAgent will be returned by default.");
		return UTA;
	}
}
