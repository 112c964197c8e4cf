// Stand-in for the Quavovel server's own com.quavovel.server.QuavovelProperties (the server is not part
// of this repository): the server's settings, read from the file named by -Dquavovel.properties
// (default quavovel.properties in the working directory); system properties take precedence.
package com.quavovel.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class QuavovelProperties {
	static Logger logger = Logger.getLogger(QuavovelProperties.class.getName());

	private static QuavovelProperties myInstance = null;

	private final Properties props = new Properties();

	private QuavovelProperties() {
		String file = System.getProperty("quavovel.properties", "quavovel.properties");
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			logger.info("No server properties read from " + file + ": " + e.getMessage());
		}
	}

	public static synchronized QuavovelProperties getInstance() {
		if (myInstance == null) {
			myInstance = new QuavovelProperties();
		}
		return myInstance;
	}

	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, props.getProperty(key, defaultValue));
	}
}
