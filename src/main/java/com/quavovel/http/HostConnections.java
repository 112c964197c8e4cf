/*
 * Pools connections for one key, with idle ones on a stack and handed-out ones in a set.
 * getConnection reuses the most recently returned live connection or opens a new one.
 * returnConnection keeps a connection only while it is still alive. After cleanup the pool hands
 * out null and closes both idle and later-returned connections. Every method synchronizes on the
 * instance.
 */
package com.quavovel.http;

import com.quavovel.http.manager.TransactionState;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

class HostConnections
{
    private static final Logger logger = Logger.getLogger(
                                            HostConnections.class.getName());

	Stack <HttpConnection> available;
	Set <HttpConnection> inUse;
	ConnectionPoolKey	connID;
	boolean shuttingDown;
	
	public HostConnections(ConnectionPoolKey id)
	{
		connID = id;
		available = new Stack<HttpConnection>();
		inUse = new HashSet<HttpConnection>();
		shuttingDown = false;
	}
	
	public synchronized void returnConnection(HttpConnection conn)
	{
		inUse.remove(conn);
		
		// Connections that were in use when cleanup ran get closed here, on their return, because
		// cleanup only reaches idle ones.
		if( shuttingDown )
		{
			conn.disconnect();
		}
		else if(conn.isAlive())
		{
			available.push(conn);
		}
	}
	
	//Get a connection. The protocol and proxy info should already be set up.
	public synchronized HttpConnection getConnection(TransactionState state,
                                                     String protocol, boolean useProxy )
	{
		if( shuttingDown )
			return null;
		
		HttpConnection cached = null;
		HttpConnection temp   = null;
		
		while(available.size() > 0) {
			temp = available.pop();
			// A dead idle connection is popped and dropped without a disconnect call, and the loop
			// keeps draining until it finds a live one or the stack is empty.
			if( null != temp && temp.isAlive() ) {
				cached = temp;
				break;
			}
			// else keep looking or fall through to new connection...
		}
		
		if(cached == null) {
			cached = new HttpConnection(connID, protocol, useProxy, state);
        }

		inUse.add(cached);
		return cached;
	}

	public synchronized void cleanup()
	{
		shuttingDown = true;
		
		//Close the connections.
		while(available.size() > 0)
		{
			try {
				HttpConnection conn = available.pop();
				conn.disconnect();
			} catch( Exception th ) {
				logger.error("Error while disconnecting", th);
			}

		}
	}

    public String toString() {
        return "Connections for " + connID +
               " inUse: " + inUse.size() +
               "; available: " + available.size();
    }
}
