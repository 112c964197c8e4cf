/*
 * Serves DNS on a UDP port the system picks on loopback, from a daemon thread started by the
 * constructor. port() gives the number to hand to the client, and close() ends the loop because
 * the blocked receive then throws.
 */
package com.quavovel.common.modules.nativeExecutor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * A name server on an ephemeral loopback UDP port for the dig and nslookup pods: every A query
 * is answered with 127.0.0.1, other types with an empty answer.
 */
public class LoopbackDns extends Thread {

	private final DatagramSocket socket;

	public LoopbackDns() throws Exception {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void close() {
		socket.close();
	}

	public void run() {
		// 512 bytes is the plain UDP DNS message size, enough for any ordinary query.
		byte[] buf = new byte[512];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				// Only the received length is parsed, since buf is reused for every query.
				Message q = new Message(Arrays.copyOf(buf, p.getLength()));
				Record question = q.getQuestion();
				// The reply reuses the query's ID and echoes its question so the client can pair
				// them; QR marks it a response and AA an authoritative one.
				Message r = new Message(q.getHeader().getID());
				r.getHeader().setFlag(Flags.QR);
				r.getHeader().setFlag(Flags.AA);
				r.addRecord(question, Section.QUESTION);
				if (question.getType() == Type.A)
					r.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getLoopbackAddress()), Section.ANSWER);
				byte[] out = r.toWire();
				socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			}
		} catch (Exception e) {
			// closed
		}
	}
}
