// Stand-in for the Quavovel server's own com.quavovel.server.Whitelist: the logins, or login:sysid pairs,
// listed comma-separated in the server property "Whitelist" are whitelisted.
package com.quavovel.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Whitelist {
	private static final Whitelist myInstance = new Whitelist();

	private final Set<String> entries = new HashSet<String>(
			Arrays.asList(QuavovelProperties.getInstance().getProperty("Whitelist", "").split("\\s*,\\s*")));

	public static Whitelist getInstance() {
		return myInstance;
	}

	public boolean isWhitelisted(String login, String sysid) {
		return entries.contains(login) || entries.contains(login + ":" + sysid);
	}
}
