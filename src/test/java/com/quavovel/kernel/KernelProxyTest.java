/*
 * Logs in through a local proxy named in the state file, then points ProxyManager at a port with
 * nothing listening and expects a heartbeat to return null. keytool makes a PKCS12 keystore first,
 * and its path is passed in a system property. The finally block resets the ProxyManager
 * singleton, clears the property and stops the fixture so no later test inherits them.
 */
package com.quavovel.kernel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.state.ProxyInfo;
import com.quavovel.http.proxy.ProxyManager;
import com.quavovel.project.heartbeat.HeartBeatRequest;
import com.quavovel.standin.LocalProxyStandIn;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/** Server requests through the proxy of the state file, over WebServiceConnection. */
public class KernelProxyTest {

    @Test(timeout = 60000)
    public void serverRequestsGoThroughTheProxyOfTheStateFile() throws Exception {
        // A temporary name with .p12 appended; keytool writes an RSA key pair there, and waitFor
        // blocks until it is done.
        File key = new File(File.createTempFile("standin", "").getPath() + ".p12");
        new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
                key.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-keypass", "standin", "-alias", "standin",
                "-keyalg", "RSA", "-dname", "CN=glm-ssl-s.quavovel.example").start().waitFor();
        System.setProperty("standin.keystore", key.getPath());
        // Port 0 lets the proxy take a free port, which the state file then names.
        LocalProxyStandIn proxy = new LocalProxyStandIn(0);
        PeerFixture peer = new PeerFixture("alice", "alice-secret", "<ProxyInfo><mode>1</mode><proxyHost>localhost</proxyHost>"
                + "<proxyPort>" + proxy.getPort() + "</proxyPort></ProxyInfo>");
        try {
            // The state's proxy settings are handed to ProxyManager before the first server
            // request.
            ProxyManager.getInstance().setProxyInfo(Kernel.getInstance().getKernelState().getProxyInfo());
            assertTrue(KernelUtils.sendUserInfoToServer());
            assertTrue(KernelUtils.isAuthenticated());

            // with the proxy gone the server is out of reach
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            // A ProxyInfo built from the state's XML, with only the port changed.
            ProxyInfo gone = new ProxyInfo(Kernel.getInstance().getKernelState().getProxyInfo().toXML());
            gone.put("proxyPort", Integer.toString(closed.getLocalPort()));
            ProxyManager.getInstance().setProxyInfo(gone);
            Kernel k = Kernel.getInstance();
            // With the proxy unreachable, the heartbeat returns null.
            assertNull(k.issueRequest(new HeartBeatRequest(k.getUserInfo(), k.getMachineInfo())));
        } finally {
            ProxyManager.reset();
            System.clearProperty("standin.keystore");
            peer.stop();
        }
    }
}
