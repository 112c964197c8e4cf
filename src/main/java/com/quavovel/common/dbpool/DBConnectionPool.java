package com.quavovel.common.dbpool;

import com.quavovel.server.QuavovelProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A plain JDBC connection pool per database, keyed by pool name. A pool named N connects with the
 * server properties DBConnectionPool.N.url, DBConnectionPool.N.user and DBConnectionPool.N.password;
 * getPoolInstance() (or an empty name) is the pool named "default".
 */
public class DBConnectionPool {
	static Logger logger = Logger.getLogger(DBConnectionPool.class.getName());

	public static final String DEFAULT_POOL = "default";

	private static final Map<String, DBConnectionPool> pools = new HashMap<String, DBConnectionPool>();

	private final String name;
	private final LinkedList<Connection> idle = new LinkedList<Connection>();

	private DBConnectionPool(String name) {
		this.name = name;
	}

	public static DBConnectionPool getPoolInstance() {
		return getPoolInstance(DEFAULT_POOL);
	}

	public static synchronized DBConnectionPool getPoolInstance(String name) {
		if (name == null || name.length() == 0) name = DEFAULT_POOL;
		DBConnectionPool pool = pools.get(name);
		if (pool == null) {
			pool = new DBConnectionPool(name);
			pools.put(name, pool);
		}
		return pool;
	}

	/** An idle connection that is still open, else a new one. */
	public Connection obtainConnection() throws SQLException {
		synchronized (idle) {
			while (!idle.isEmpty()) {
				Connection c = idle.removeFirst();
				if (!c.isClosed()) return c;
			}
		}
		QuavovelProperties p = QuavovelProperties.getInstance();
		String url = p.getProperty("DBConnectionPool." + name + ".url", null);
		if (url == null) throw new SQLException("No database configured for pool " + name);
		return DriverManager.getConnection(url, p.getProperty("DBConnectionPool." + name + ".user", null),
				p.getProperty("DBConnectionPool." + name + ".password", null));
	}

	/** Gives a connection back to the pool; closed connections are dropped. */
	public void putConnection(Connection c) {
		if (c == null) return;
		try {
			if (c.isClosed()) return;
		} catch (SQLException e) {
			logger.warn("Dropping connection of pool " + name + ": " + e.getMessage());
			return;
		}
		synchronized (idle) {
			idle.addLast(c);
		}
	}
}
