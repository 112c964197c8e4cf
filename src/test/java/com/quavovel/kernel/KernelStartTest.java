/*
 * Starts the peer's Kernel.main in a child JVM against a QuavovelServerStandIn, with a state file
 * that names a user but no password. It waits until the server has received a
 * UnifiedPutStatsRequest and checks it and the login. A second JVM then runs the shutdown command,
 * and the peer must exit within 30 seconds. The finally block kills the peer process and stops the
 * server either way.
 */
package com.quavovel.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.state.UpdateUserInfoRequest;
import com.quavovel.project.peerreview.UnifiedPutStatsRequest;
import com.quavovel.standin.QuavovelServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The peer as `stubs/start-peer.sh --console --no-versioning` starts it: Kernel.main in a JVM of its
 * own, with the script's properties, against the server stand-in; then `Kernel shutdown`.
 */
public class KernelStartTest {

    /**
     * Builds a java command line with the test's classpath and the flags listed below, then Kernel
     * as the main class; args follow the class name.
     */
    private static List<String> java(String... args) {
        // The flags export sun.net.dns, read host names from stubs/hosts, choose http, set the
        // native library path and development environment, give a bandwidth benchmark URL, turn
        // versioning off and run headless.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.net.dns=ALL-UNNAMED", "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(),
                "-Dhttp.protocol=http", "-Djava.library.path=" + new File("target/native").getAbsolutePath(),
                "-Dgomez.environment=development", "-DBandwidthManager.benchmark=http://127.0.0.1/bandwidth/large.bin",
                "-Ddisable_versioning=true", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                Kernel.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    @Test(timeout = 120000)
    public void thePeerLogsInReportsAWorkUnitAndShutsDown() throws Exception {
        File root = Files.createTempDirectory("peerstart").toFile();
        File home = new File(root, "home");
        // The jre/lib/ext folder is created inside home for the peer's install check.
        new File(home, "jre/lib/ext").mkdirs();
        Files.write(new File(home, "peer.state").toPath(), ("<Message ClassName=\"com.quavovel.kernel.KernelState\">"
                + "<QuavovelPeerMetaData><UserInfo><login>alice</login></UserInfo>"
                + "<MachineInfo><sysid>-1</sysid><machineName>testbox</machineName></MachineInfo>"
                + "</QuavovelPeerMetaData></Message>").getBytes());
        QuavovelServerStandIn server = new QuavovelServerStandIn(new File("stubs/server-data"), new File(root, "out"));
        // Port 2001 and web port 80; binding port 80 can need extra rights on some systems.
        server.start(2001, 80);
        // The peer gets its home, state file name and console mode; its output goes to
        // console.txt.
        Process peer = new ProcessBuilder(java(home.getPath(), "peer.state", "console")).redirectErrorStream(true)
                .redirectOutput(new File(root, "console.txt")).start();
        try {
            UnifiedPutStatsRequest stats = null;
            // Polls every 200 ms until a UnifiedPutStatsRequest arrives, with the test timeout as
            // the only bound.
            while (stats == null) {
                Thread.sleep(200);
                stats = (UnifiedPutStatsRequest) server.getReceived().stream().filter(r -> r instanceof UnifiedPutStatsRequest)
                        .findFirst().orElse(null);
            }
            assertTrue(server.getReceived().stream().anyMatch(r -> r instanceof UpdateUserInfoRequest));
            // The statistics carry sysid 1001 instead of the state file's -1, and exactly one
            // successful page.
            assertEquals("1001", stats.getMachineInfo().get("sysid"));
            assertEquals(1, stats.getPutStatisticsRequest().getTotalPageSuccess());

            // The shutdown JVM must exit with 0, and the peer must then stop within 30 seconds.
            assertEquals(0, new ProcessBuilder(java("shutdown")).inheritIO().start().waitFor());
            assertTrue(peer.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Kills the peer if it is still running, whatever happened above.
            peer.destroyForcibly();
            server.stop();
        }
    }
}
