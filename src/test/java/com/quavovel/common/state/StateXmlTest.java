package com.quavovel.common.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.include.ITransportable;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.TransportableInputStream;
import com.quavovel.common.util.TransportableOutputStream;
import com.quavovel.project.heartbeat.HeartBeatResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jdom.Element;
import org.junit.Test;

public class StateXmlTest {

	/** Sends obj as the peer does and reads it back as the other side does. */
	private static ITransportable send(ITransportable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new TransportableOutputStream(bytes).writeTransportable(obj);
		return new TransportableInputStream(new ByteArrayInputStream(bytes.toByteArray())).readTransportable();
	}

	@Test
	public void machineInfoKeepsItsKeysAndAgentPreferences() throws Exception {
		MachineInfo mi = new MachineInfo();
		mi.put("sysid", "42");
		mi.put("machineName", "box & co");
		mi.getAgentInfo().setUserPrefer(AgentEnum.FF.type, true);
		mi.getAgentInfo().setSystemPrefer(AgentEnum.IE.type, true);

		MachineInfo copy = new MachineInfo(mi.toXML());
		MachineInfo sent = (MachineInfo) send(mi);
		for (MachineInfo m : new MachineInfo[] { copy, sent }) {
			assertEquals(mi, m);
			assertTrue(m.getAgentInfo().getUserPrefer("FF"));
			assertFalse(m.getAgentInfo().getSystemPrefer("FF"));
			assertTrue(m.getAgentInfo().getSystemPrefer("IE"));
			assertFalse(m.getAgentInfo().getUserPrefer("IE"));
		}
		assertFalse(new MachineInfo(null).getAgentInfo().getUserPrefer("FF"));
	}

	@Test
	public void proxyInfoIsOffUnlessItsModeSaysOtherwise() throws Exception {
		assertFalse(new ProxyInfo().isProxyEnabled());
		assertFalse(new ProxyInfo(new Element("ProxyInfo")).isProxyEnabled());

		ProxyInfo pi = new ProxyInfo();
		pi.put("mode", "1");
		pi.put("proxyHost", "proxy.example");
		pi.put("proxyPort", "3128");
		ProxyInfo sent = (ProxyInfo) send(pi);
		assertTrue(sent.isProxyEnabled());
		assertEquals(pi, sent);
		assertEquals(pi, new ProxyInfo(pi.toXML()));
	}

	@Test
	public void userInfoKeepsOnlyItsOwnKeys() throws Exception {
		Element xml = new Element("UserInfo");
		xml.addContent(new Element("login").setText(" joe "));
		xml.addContent(new Element("shoeSize").setText("44"));
		UserInfo sent = (UserInfo) send(new UserInfo(xml));
		assertEquals("joe", sent.get("login"));
		assertNull(sent.get("shoeSize"));
		assertEquals(1, sent.size());
	}

	@Test
	public void heartBeatReplyCarriesTheEarnings() throws Exception {
		EarningsInfo ei = new EarningsInfo();
		ei.put("USR_PAYMENT_STATE", "Active");
		ei.put("RANK_AVAIL_SECONDS", "12");
		Element reply = new Element("HeartBeatResponse");
		reply.addContent(ei.toXML());
		reply.addContent(new UserInfo().toXML());
		reply.addContent(new MachineInfo().toXML());
		HeartBeatResponse hb = new HeartBeatResponse();
		hb.populate(reply);
		HeartBeatResponse sent = (HeartBeatResponse) send(hb);
		assertEquals(ei, sent.getEarningsInfo());
	}
}
