// Stand-in for the Quavovel server's own IP-to-city resolver, com.quavovel.common.modules.ipresolver.CityIPResolver:
// looks addresses up in the CSV file named by the server property "CityIPResolver.file", one block a line:
// lowIP,highIP,countryName,translatedCountryName,regionName,regionCode. Unknown addresses give null.
package com.quavovel.common.modules.ipresolver;

import com.quavovel.common.util.NetUtils;
import com.quavovel.common.util.Utils;
import com.quavovel.server.QuavovelProperties;

import java.util.ArrayList;
import java.util.List;

public class CityIPResolver {
	private static CityIPResolver myInstance = null;

	private final List<String[]> blocks = new ArrayList<String[]>();

	private CityIPResolver() {
		String text = Utils.readFile(QuavovelProperties.getInstance().getProperty("CityIPResolver.file", "cityip.csv"));
		if (text == null) return;
		for (String line : text.split("\r?\n")) {
			String[] cols = line.split(",");
			if (cols.length == 6) blocks.add(cols);
		}
	}

	public static synchronized CityIPResolver getInstance() {
		if (myInstance == null) myInstance = new CityIPResolver();
		return myInstance;
	}

	private String lookup(String ip, int column) {
		try {
			long n = NetUtils.ip2Long(ip);
			for (String[] b : blocks) {
				if (NetUtils.ip2Long(b[0]) <= n && n <= NetUtils.ip2Long(b[1])) return b[column].trim();
			}
		} catch (RuntimeException e) {
			// not an IPv4 address: unknown
		}
		return null;
	}

	public String getCountryName(String ip) {
		return lookup(ip, 2);
	}

	public String getTranslatedCountryName(String ip) {
		return lookup(ip, 3);
	}

	public String getRegionName(String ip) {
		return lookup(ip, 4);
	}

	public String getRegionCode(String ip) {
		return lookup(ip, 5);
	}
}
