/*
 * Identifies a pooled connection by target, optional proxy and SSL flag, so keys that reach the
 * same physical endpoint compare equal and hash alike.
 */
package com.quavovel.http;

public class ConnectionPoolKey {
	private HostPort targetHP;
	private HostPort proxyHP;
	private boolean useSSL;

	public ConnectionPoolKey(HostPort targetHP, HostPort proxyHP, boolean useSSL) {
		this.targetHP = targetHP;
		this.proxyHP = proxyHP;
		this.useSSL = useSSL;
	}
	public HostPort getTarget() {
		return targetHP;
	}
	public HostPort getProxy() {
		return proxyHP;
	}
	public boolean getSSL() {
		return useSSL;
	}
	
	/**
	 * The host actually connected to: the proxy when one is set, else the target.
	 */
	public HostPort getPhysicalHP() {
		if (proxyHP == null) {
			return targetHP;
		} else {
			return proxyHP;
		}
	}

	public String toString() {
		if (proxyHP == null) {
			return targetHP.toString();
		} else {
			return targetHP.toString() + " (via " + proxyHP + ", ssl: " + useSSL + ")";
		}
	}
	public boolean usesProxy() {
		return proxyHP != null;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConnectionPoolKey)) {
			return false;
		}

		ConnectionPoolKey targ = (ConnectionPoolKey) obj;
		if (useSSL != targ.useSSL) {
			return false;
		}
		// Without SSL, proxied keys differ only by proxy, so two targets behind one proxy share a
		// key; with SSL the target must also match.
		if (usesProxy() != targ.usesProxy()) {
			return false;
		}
		if (usesProxy()) {
			if (useSSL) {
				return targetHP.equals(targ.targetHP) &&
					   proxyHP.equals(targ.proxyHP);
			} else {
				return proxyHP.equals(targ.proxyHP);
			}
		} else {
			return targetHP.equals(targ.targetHP);
		}
	}
	public int hashCode() {
		return getPhysicalHP().hashCode();
	}
}
