/*
 * Tests the Kernel singleton against one shared PeerFixture. It covers a second start signalling
 * the running peer, login with a known and an unknown user, a failing project reporting itself,
 * and requests made while the server is down. All tests change the same Kernel and state file, so
 * a test that alters the login restores it, and the outage test restarts the server.
 */
package com.quavovel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.common.util.SubmitDebugRequest;
import com.quavovel.project.Project;
import com.quavovel.project.heartbeat.HeartBeatRequest;
import com.quavovel.project.peerreview.UnifiedWorkUnitRequest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Boot, login, failure reports and server outages of the Kernel, against the server stand-in. */
public class KernelJobsTest {
    /**
     * Created once for the class; every test works on the Kernel and server it sets up.
     */
    private static PeerFixture peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new PeerFixture("alice", "alice-secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        peer.stop();
    }

    /**
     * Loads the state file from disk again, so assertions see what the Kernel actually saved.
     */
    private static KernelState saved() {
        return new StateFile(peer.home.getPath(), "peer.state").loadState();
    }

    @Test(timeout = 10000)
    public void aSecondStartShowsTheRunningPeer() throws Exception {
        // Port 0 takes any free port, with a backlog of 1 on loopback only.
        ServerSocket running = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(new SocketListener(running));
        listener.setDaemon(true);
        listener.start();
        try (Socket second = new Socket(running.getInetAddress(), running.getLocalPort())) {
            // The connection sends the SHOW_GUI code and then closes. The loop below waits until
            // the listener has brought the GUI to the front, and the test timeout bounds the wait.
            second.getOutputStream().write(SocketListener.SHOW_GUI);
        }
        while (!peer.guiCalls.contains("toFront")) {
            Thread.sleep(50);
        }
        assertTrue(peer.guiCalls.contains("setVisible true"));
    }

    @Test(timeout = 20000)
    public void aKnownLoginGetsASysidKeptInTheStateFile() {
        Kernel.getInstance().getUserInfo().put("pwd", "alice-secret");
        // A sysid of -1 marks the machine as not yet registered, so the login must obtain one.
        Kernel.getInstance().getMachineInfo().put("sysid", "-1");
        assertTrue(KernelUtils.sendUserInfoToServer());
        assertTrue(KernelUtils.isAuthenticated());
        // The sysid the server gave is saved to the state file, but the password is not.
        assertEquals(Kernel.getInstance().getMachineInfo().get("sysid"), saved().getMachineInfo().get("sysid"));
        assertNull(saved().getUserInfo().get("pwd"));
        // the next update, without password, keeps the login
        assertTrue(KernelUtils.sendUserInfoToServer());
        assertTrue(KernelUtils.isAuthenticated());
    }

    @Test(timeout = 20000)
    public void anUnknownLoginIsRefusedOnEveryTry() {
        // An unknown user: the call still returns true, because the request went through, but the
        // user is not authenticated and the sysid stays -1.
        Kernel.getInstance().getUserInfo().put("login", "mallory");
        Kernel.getInstance().getUserInfo().put("pwd", "guess");
        Kernel.getInstance().getMachineInfo().put("sysid", "-1");
        try {
            assertTrue(KernelUtils.sendUserInfoToServer());
            assertFalse(KernelUtils.isAuthenticated());
            assertEquals("-1", saved().getMachineInfo().get("sysid"));
            // the password is gone from the state now: the next try is refused all the same
            assertTrue(KernelUtils.sendUserInfoToServer());
            assertFalse(KernelUtils.isAuthenticated());
        } finally {
            // The fixture is shared, so the known login is put back for the other tests.
            Kernel.getInstance().getUserInfo().put("login", "alice");
        }
    }

    /**
     * A project whose run always throws, so that ProjectThread's failure path runs.
     */
    public static class FailingProject implements Project {
        public void init() {
        }

        public void run() {
            throw new IllegalStateException("project failed on purpose");
        }

        public void stop() {
        }
    }

    @Test(timeout = 20000)
    public void aFailingProjectSendsASubmitDebugRequest() throws Exception {
        Parameters.getInstance().setParam("kernel.ProjectThread.SubmitDebugDelay", "600000");
        ProjectThread t = new ProjectThread(FailingProject.class.getName());
        t.initialize();
        t.start();
        try {
            File[] reports;
            // Polls the server's received folder until a file ending in SubmitDebugRequest.xml
            // appears; the test timeout ends the wait if none comes.
            while ((reports = new File(peer.out, "received").listFiles((d, n) -> n.endsWith("SubmitDebugRequest.xml"))).length == 0) {
                Thread.sleep(100);
            }
            assertTrue(new String(Files.readAllBytes(reports[0].toPath())).contains("project failed on purpose"));
            assertTrue(peer.server.getReceived().stream().anyMatch(r -> r instanceof SubmitDebugRequest));
        } finally {
            // Both calls are made so the project thread does not outlive the test.
            t.kill();
            t.interrupt();
        }
    }

    @Test(timeout = 20000)
    public void aServerThatIsDownIsRetriedWithoutKillingThePeer() throws Exception {
        peer.server.stop();
        try {
            // a heartbeat gives up at once ...
            Kernel k = Kernel.getInstance();
            // With the server stopped, a heartbeat returns null at once.
            assertNull(k.issueRequest(new HeartBeatRequest(k.getUserInfo(), k.getMachineInfo())));
            // ... other requests wait and try again
            Globals.setNeedToUpdateUser(false);
            final boolean[] interrupted = { false };
            // This request keeps waiting and retrying, so the thread is still alive after a
            // second. Interrupting it makes issueRequest throw InterruptedException, which sets
            // the flag.
            Thread t = new Thread(() -> {
                try {
                    k.issueRequest(new UnifiedWorkUnitRequest());
                } catch (InterruptedException e) {
                    interrupted[0] = true;
                }
            });
            t.start();
            Thread.sleep(1000);
            assertTrue(t.isAlive());
            t.interrupt();
            t.join(5000);
            assertTrue(interrupted[0]);
        } finally {
            // The web port is 0 again, so a new port may be picked, and the web server URL has to
            // follow it.
            peer.server.start(2001, 0);
            Globals.setWebServer("http://localhost:" + peer.server.getWebPort());
        }
    }
}
