package com.quavovel.parser.css.behaviors;

import org.apache.log4j.Logger;

/**
 * Creates the IE default behaviors the agent supports.
 */
public class BehaviorFactory {

	private static final Logger logger = Logger.getLogger(BehaviorFactory.class);

	private static final String DEFAULT = "#default#";

	/**
	 * @param behavior the behavior url, e.g. "#default#homePage" (possibly made absolute)
	 * @return the behavior, or null when it is not supported (e.g. an .htc file)
	 */
	public static Behavior create(String behavior) {
		int i = behavior == null ? -1 : behavior.toLowerCase().indexOf(DEFAULT);
		String name = i < 0 ? "" : behavior.substring(i + DEFAULT.length()).toLowerCase();
		if (name.equals("homepage")) {
			return new HomePage();
		} else if (name.equals("clientcaps")) {
			return new ClientCaps();
		}
		logger.debug("Unsupported behavior: " + behavior);
		return null;
	}

	/**
	 * #default#homePage: the agent's browser has no home page.
	 */
	public static class HomePage extends Behavior {
		public boolean isHomePage(String url) {
			return false;
		}

		public void setHomePage(String url) {
		}

		public void navigateHomePage() {
		}
	}

	/**
	 * #default#clientCaps: what the emulated IE desktop offers.
	 */
	public static class ClientCaps extends Behavior {
		public String getConnectionType() {
			return "lan";
		}

		public boolean getCookieEnabled() {
			return true;
		}

		public boolean getJavaEnabled() {
			return false;
		}

		public String getPlatform() {
			return "Win32";
		}

		public boolean isComponentInstalled(String id, String type) {
			return false;
		}

		public String getComponentVersion(String id, String type) {
			return null;
		}
	}
}
