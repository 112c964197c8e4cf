// Stand-in for the Quavovel server's own com.quavovel.server.Blacklist: the logins, or login:sysid pairs,
// listed comma-separated in the server property "Blacklist" are blacklisted, whatever the version.
package com.quavovel.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Blacklist {
	private static final Blacklist myInstance = new Blacklist();

	private final Set<String> entries = new HashSet<String>(
			Arrays.asList(QuavovelProperties.getInstance().getProperty("Blacklist", "").split("\\s*,\\s*")));

	public static Blacklist getInstance() {
		return myInstance;
	}

	public boolean isBlacklisted(String login, String sysid, String version) {
		return entries.contains(login) || entries.contains(login + ":" + sysid);
	}
}
