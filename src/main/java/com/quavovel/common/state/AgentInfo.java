/*
 * Keeps two separate maps from agent type to a Boolean, one for the user's preference and one for
 * the system's, and converts them to and from a JDOM element with one Agent child per type. The
 * XML constructor fills the maps from attributes. toXML merges both maps through the agent helper,
 * so a type set in either map gives exactly one Agent element. The getters, setters and toXML
 * synchronize on the instance.
 */
package com.quavovel.common.state;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * The user's and the system's preference for each browser agent, keyed by AgentEnum.type.
 * Kept inside MachineInfo as &lt;AgentInfo&gt;&lt;Agent type="FF" userPrefer="true" systemPrefer="false"/&gt;...
 */
public class AgentInfo {
	public static final String ROOT_TAG = "AgentInfo";
	private static final String AGENT = "Agent";
	private static final String TYPE = "type";
	private static final String USER_PREFER = "userPrefer";
	private static final String SYSTEM_PREFER = "systemPrefer";

	/**
	 * A type absent from a map reads as false in the getters but is left out of toXML, so an unset
	 * preference and an explicit false differ in the XML.
	 */
	private Map<String, Boolean> userPrefer = new HashMap<String, Boolean>();
	private Map<String, Boolean> systemPrefer = new HashMap<String, Boolean>();

	public AgentInfo() {
	}

	/**
	 * A null element yields empty maps. Agent children without a type are skipped, and each
	 * attribute is stored only when present. Boolean.valueOf turns any value other than a
	 * case-insensitive "true" into false. A type repeated in several children keeps the last value
	 * of each attribute.
	 */
	public AgentInfo(Element xml) {
		if (xml == null) return;
		for (Iterator it = xml.getChildren(AGENT).iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			String type = el.getAttributeValue(TYPE);
			if (type == null) continue;
			if (el.getAttributeValue(USER_PREFER) != null)
				userPrefer.put(type, Boolean.valueOf(el.getAttributeValue(USER_PREFER)));
			if (el.getAttributeValue(SYSTEM_PREFER) != null)
				systemPrefer.put(type, Boolean.valueOf(el.getAttributeValue(SYSTEM_PREFER)));
		}
	}

	public synchronized boolean getUserPrefer(String type) {
		return Boolean.TRUE.equals(userPrefer.get(type));
	}

	public synchronized void setUserPrefer(String type, boolean prefer) {
		userPrefer.put(type, Boolean.valueOf(prefer));
	}

	public synchronized boolean getSystemPrefer(String type) {
		return Boolean.TRUE.equals(systemPrefer.get(type));
	}

	public synchronized void setSystemPrefer(String type, boolean prefer) {
		systemPrefer.put(type, Boolean.valueOf(prefer));
	}

	public synchronized Element toXML() {
		Element rvalue = new Element(ROOT_TAG);
		HashMap<String, Element> agents = new HashMap<String, Element>();
		for (String type : userPrefer.keySet())
			agent(rvalue, agents, type).setAttribute(USER_PREFER, userPrefer.get(type).toString());
		for (String type : systemPrefer.keySet())
			agent(rvalue, agents, type).setAttribute(SYSTEM_PREFER, systemPrefer.get(type).toString());
		return rvalue;
	}

	/**
	 * Finds or creates the single Agent element for type and adds it to root on first use; the
	 * agents map lets both loops share it, so FF in both maps gives one Agent with both
	 * attributes.
	 */
	private static Element agent(Element root, Map<String, Element> agents, String type) {
		Element el = agents.get(type);
		if (el == null) {
			el = new Element(AGENT);
			el.setAttribute(TYPE, type);
			root.addContent(el);
			agents.put(type, el);
		}
		return el;
	}
}
