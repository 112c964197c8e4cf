// Stand-in for the Quavovel server's own com.quavovel.server.http.PODSingleUrlTransaction: the one-page
// transaction of a POD, for the URL given by the server property "pod.<podId>.url".
package com.quavovel.server.http;

import com.quavovel.http.PageRequest;
import com.quavovel.http.Transaction;
import com.quavovel.server.QuavovelProperties;

import org.apache.log4j.Logger;

public class PODSingleUrlTransaction {
	static Logger logger = Logger.getLogger(PODSingleUrlTransaction.class.getName());

	public static Transaction load(long podId) {
		String url = QuavovelProperties.getInstance().getProperty("pod." + podId + ".url", null);
		try {
			return url == null ? null : new Transaction(new PageRequest(url));
		} catch (Exception e) {
			logger.error("Bad URL for pod " + podId + ": " + url);
			return null;
		}
	}
}
