/*
 * Checks that state objects survive their transports: MachineInfo through toXML and back, and
 * UserInfo through the Transportable streams via send. Agent preferences must keep system and user
 * flags apart, ProxyInfo must start disabled with or without XML, and UserInfo must hold only the
 * keys it knows.
 */
package com.quavovel.common.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.TransportableOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jdom.Element;
import org.junit.Test;

public class StateXmlTest {

	/** Sends obj as the peer does and reads it back as the other side does. */
	private static ITransportable send(ITransportable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Everything goes through an in-memory buffer, so the whole object is written before the
		// reading side starts.
		new TransportableOutputStream(bytes).writeTransportable(obj);
		return new TransportableInputStream(new ByteArrayInputStream(bytes.toByteArray())).readTransportable();
	}

	@Test
	public void agentSystemAndUserPreferencesStayApart() throws Exception {
		MachineInfo mi = new MachineInfo();
		mi.getAgentInfo().setUserPrefer(AgentEnum.FF.type, true);
		mi.getAgentInfo().setSystemPrefer(AgentEnum.IE.type, true);

		// The copy is built from the XML alone, so each flag read below must have been written out
		// and parsed back.
		AgentInfo copy = new MachineInfo(mi.toXML()).getAgentInfo();
		assertFalse(copy.getSystemPrefer("FF"));
		assertTrue(copy.getSystemPrefer("IE"));
		assertFalse(copy.getUserPrefer("IE"));
		// A MachineInfo built from null XML still has an AgentInfo, with its flags off.
		assertFalse(new MachineInfo(null).getAgentInfo().getUserPrefer("FF"));
	}

	@Test
	public void proxyInfoIsOffByDefault() throws Exception {
		assertFalse(new ProxyInfo().isProxyEnabled());
		assertFalse(new ProxyInfo(new Element("ProxyInfo")).isProxyEnabled());
	}

	@Test
	public void userInfoKeepsOnlyItsOwnKeys() throws Exception {
		Element xml = new Element("UserInfo");
		xml.addContent(new Element("login").setText(" joe "));
		xml.addContent(new Element("shoeSize").setText("44"));
		// The login loses its surrounding spaces and shoeSize is gone, leaving one key.
		UserInfo sent = (UserInfo) send(new UserInfo(xml));
		assertEquals("joe", sent.get("login"));
		assertNull(sent.get("shoeSize"));
		assertEquals(1, sent.size());
	}
}
