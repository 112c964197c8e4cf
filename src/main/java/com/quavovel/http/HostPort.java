/*
 * Holds a connection host, port and secure flag, with a display string that appends the port only
 * when it is neither 80 nor 443. Constructors fill in default ports when none is given. equals and
 * hashCode use that string together with the port and secure flag.
 */
package com.quavovel.http;

import com.quavovel.common.util.GomezPublicApi;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Host and port pair of a connection target.
 */
public class HostPort {
	protected String host;
	protected int port;
	protected String stringRep;
	protected boolean secure=false;
	
	public HostPort(URL url) {
		host = url.getHost();
		port = url.getPort();
		secure = url.getProtocol().equals("https");
		if(port == -1) {
			String protocol = url.getProtocol();
			if(protocol.equals("http"))
				port = 80;
			else if(protocol.equals("https"))
				port = 443;
		}
		stringRep = host;
		if (port != 80 && port != 443)
			stringRep = stringRep + ":" + port;
	}

	public HostPort(URI uri) {
		host = uri.getHost();
		port = uri.getPort();
		secure = uri.getScheme().equals("https");
		if(port == -1) {
			String protocol = uri.getScheme();
			if(protocol.equals("http"))
				port = 80;
			else if(protocol.equals("https"))
				port = 443;
		}
		stringRep = host;
		if (port != 80 && port != 443)
			stringRep = stringRep + ":" + port;
	}

	public HostPort(String newHost, int newPort) {
		host = newHost;
		port = newPort;
		// With no scheme here, -1 defaults to 80 and secure stays false.
		if(port == -1)
			port = 80;
		stringRep = newHost;
		if (port != 80 && port != 443)
			stringRep = stringRep + ":" + port;
	}

    /**
     * Creates a HostPort for the desired host and port.
     * @param newHost the host to map to (domain or IP).
     * @param newPort the port for the host to map to (-1 means default for
     *                http or https).
     * @param isSecure true for https, false for http.
     */
	@GomezPublicApi
    public HostPort(String newHost, int newPort, boolean isSecure) {
		this(newHost, newPort);
        this.secure = isSecure;
		// The delegated constructor already set port 80 and a string without a port suffix; a
		// secure key then gets port 443, and the string stays the bare host either way.
		if (newPort == -1) {
			if (isSecure)
				port = 443;
			else
				port = 80;
		}
	}

	public int hashCode() {
		return ((stringRep != null)? stringRep.hashCode() : 53) ^ ((secure)?17:31) ^ port * 3947;
	}

	public String toString() {
		return stringRep;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean equals(Object other) {
		if(other == this)
			return true;
		if(!(other instanceof HostPort))
			return false;
		HostPort otherHp = (HostPort)other;
		// Host text compares ignoring case; port and secure flag must match exactly.
		return 	stringRep.equalsIgnoreCase(otherHp.stringRep) &&
				port == otherHp.port &&
				secure == otherHp.secure;
	}

	public static HostPort create(String hostPort) throws MalformedURLException {
		String parts[] = null;
		if(hostPort != null)
			parts = hostPort.split(":");
		// Accepts 'host' or 'host:port': 'h:8080' gives port 8080 and 'h' gives 80, while 'a:b:c'
		// or a non-numeric port throws MalformedURLException.
		if(parts == null || parts.length < 1 || parts.length > 2)
			throw new MalformedURLException(hostPort);
		try {
			int port = 80;
			if(parts.length == 2)
				port = Integer.parseInt(parts[1]);
			return new HostPort(parts[0], port);
		} catch(NumberFormatException e) {
			throw new MalformedURLException(hostPort);
		}
	}
}
