// Stand-in for the Quavovel server's own com.quavovel.server.http.TransactionDB: loads the transaction of a
// monitor from <TransactionDB.dir>/<monitorId>.xml (a <Transaction>, bare or inside a <Message>) instead of
// the server's database.
package com.quavovel.server.http;

import com.quavovel.http.Transaction;
import com.quavovel.server.QuavovelProperties;

import java.io.File;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class TransactionDB {
	static Logger logger = Logger.getLogger(TransactionDB.class.getName());

	public static Transaction load(int monitorId) {
		File file = new File(QuavovelProperties.getInstance().getProperty("TransactionDB.dir", "transactions"), monitorId + ".xml");
		try {
			Element root = new SAXBuilder().build(file).getRootElement();
			if (root.getName().equals("Message")) root = (Element) root.getChildren().get(0);
			Transaction txn = new Transaction();
			txn.populate(root);
			return txn;
		} catch (Exception e) {
			logger.error("Unable to load transaction " + file + ": " + e);
			return null;
		}
	}
}
