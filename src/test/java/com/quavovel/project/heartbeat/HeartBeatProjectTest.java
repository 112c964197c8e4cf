/*
 * Checks the heartbeat project against a peer fixture started once for user alice. init runs with
 * System.out captured, and its console output must show the payment state. A heartbeat request
 * with a blank token is then issued through the Kernel singleton, and its response directive is
 * executed. The test checks that the sysid comes back, a token is filled in and the fixture saw
 * two earnings updates.
 */
package com.quavovel.project.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.state.MachineInfo;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.KernelUtils;
import com.quavovel.kernel.PeerFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HeartBeat: earnings from the server stand-in shown on the console, heartbeats answered. */
public class HeartBeatProjectTest {
    private static PeerFixture peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new PeerFixture("alice", "alice-secret");
        KernelUtils.sendUserInfoToServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        peer.stop();
    }

    @Test(timeout = 20000)
    public void earningsAreShownAndHeartbeatsAnswered() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Output is captured with autoflush on, and the finally block restores the console even if
        // init throws.
        System.setOut(new PrintStream(shown, true));
        try {
            new HeartBeatProject().init();
        } finally {
            System.setOut(console);
        }
        assertTrue(shown.toString(), shown.toString().contains("Current Payment State  : Inactive"));

        MachineInfo mi = Kernel.getInstance().getMachineInfo();
        // The token is blanked before the request, and the response must still carry a non-null
        // token.
        mi.put("token", "");
        HeartBeatResponse res = (HeartBeatResponse) Kernel.getInstance().issueRequest(new HeartBeatRequest(Kernel.getInstance().getUserInfo(), mi));
        new HeartBeatDirective(res).execute();
        assertEquals(mi.get("sysid"), res.machineinfo.get("sysid"));
        assertNotNull(res.machineinfo.get("token"));
        // Counts fixture GUI calls by the prefix updateEarningsInfo; exactly two are expected.
        assertTrue(peer.guiCalls.stream().filter(c -> c.startsWith("updateEarningsInfo")).count() == 2);
    }
}
