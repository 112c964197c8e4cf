/*
 * Drives UpdateHandler against a PeerFixture whose data folder serves files under www/lm and
 * version.xml under www/<OS>. refresh installs a new UpdateHandler for that URL and runs one
 * refresh. The tests check files copied into the peer's home, parameters loaded, projects
 * registered in ProjectThreadHandler, a retry after a checksum mismatch, and the FF agent image
 * installed and used by a PeerReviewProject run. The peer, UpdateHandler.ourInstance and
 * background versioning are shared, so one test's refresh can still be at work in the next.
 */
package com.quavovel.kernel.version;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.Globals;
import com.quavovel.common.Parameters;
import com.quavovel.common.util.AgentEnum;
import com.quavovel.common.util.Utils;
import com.quavovel.kernel.KernelUtils;
import com.quavovel.kernel.PeerFixture;
import com.quavovel.kernel.ProjectThreadHandler;
import com.quavovel.project.peerreview.PeerReviewProject;
import com.quavovel.project.peerreview.UnifiedPutStatsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Versioning from the server stand-in's version.xml. */
public class UpdateHandlerTest {
    /**
     * One peer for the whole class, started in start and stopped in stop.
     */
    private static PeerFixture peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new PeerFixture("alice", "alice-secret");
        // the project jars, on the server and as the installer laid them out
        for (String jar : new String[] { "PeerReviewProject.jar", "HeartBeatProject.jar" }) {
            // Each jar gets the same bytes (its own name) on the server and in the home.
            Files.write(new File(peer.data, "www/lm/" + jar).toPath(), jar.getBytes());
            Files.write(new File(peer.home, jar).toPath(), jar.getBytes());
        }
        // the FF agent's image as stubs/start-peer.sh serves it: gozilla.zip (gozilla/gozilla.exe and
        // the template profile) and its one part file
        File image = new File(peer.data, "www/lm/agents/gozilla/image/gozilla.zip");
        // The .dir folder beside the zip holds its part files.
        new File(image + ".dir").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(image))) {
            // A directory entry, so the template profile folder exists after unpacking.
            zip.putNextEntry(new ZipEntry("gozilla/storage/FF35/agt_0_template/"));
            zip.putNextEntry(new ZipEntry("gozilla/gozilla.exe"));
            // The executable's bytes come from stubs/bin.
            zip.write(read(new File("stubs/bin"), "gozilla.exe"));
        }
        // The one part file is a byte copy of the whole zip.
        Files.copy(image.toPath(), new File(image + ".dir/1_gozilla.zip.part").toPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        // Clearing the static instance keeps this handler from leaking into later test classes.
        UpdateHandler.ourInstance = null;
        peer.stop();
    }

    private static void refresh() throws Exception {
        // The URL is built from the web server and OS that Globals reports; the second test edits
        // www/Linux/version.xml, so it expects the OS to be Linux.
        UpdateHandler.ourInstance = new UpdateHandler(new URL(Globals.getWebServer() + "/" + Globals.getOS() + "/version.xml"));
        UpdateHandler.getInstance().refresh();
    }

    private static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test(timeout = 30000)
    @SuppressWarnings("unchecked")
    public void changedFilesAreReplacedParametersLoadedAndProjectsRegistered() throws Exception {
        // A placeholder params.xml that the refresh must replace with the served one.
        Files.write(new File(peer.home, "params.xml").toPath(), "<Parameters/>".getBytes());
        refresh();
        File lm = new File(peer.data, "www/lm");
        assertArrayEquals(read(lm, "params.xml"), read(peer.home, "params.xml"));
        assertArrayEquals(read(lm, "country_list.txt"), read(peer.home, "country_list.txt"));
        // This value can only come from the served params.xml, so it shows the parameters were
        // reloaded.
        assertEquals("180000", Parameters.getInstance().getParam("kernel.Kernel.VersioningInterval"));
        // newThreads is private, so it is read by reflection; its keys are project class names.
        Field f = ProjectThreadHandler.class.getDeclaredField("newThreads");
        f.setAccessible(true);
        Map<String, ?> threads = (Map<String, ?>) f.get(ProjectThreadHandler.getInstance());
        assertTrue(threads.containsKey("com.quavovel.project.peerreview.PeerReviewProject"));
        assertTrue(threads.containsKey("com.quavovel.project.heartbeat.HeartBeatProject"));
    }

    @Test(timeout = 30000)
    public void aDownloadWithTheWrongChecksumIsTriedAgain() throws Exception {
        File served = new File(peer.data, "www/lm/country_list.txt");
        byte[] right = Files.readAllBytes(served.toPath());
        File versionXml = new File(peer.data, "www/Linux/version.xml");
        // Adds to version.xml the checksum of the correct country_list.txt, taken before the
        // served file is spoilt.
        Files.write(versionXml.toPath(), new String(Files.readAllBytes(versionXml.toPath()))
                .replace("name=\"country_list.txt\"", "name=\"country_list.txt\" checksum=\"" + Utils.getCheckSum(served) + "\"").getBytes());
        // The first download now has a different checksum.
        Files.write(served.toPath(), "Atlantis\n".getBytes());
        // With no local copy the refresh has to download the file.
        new File(peer.home, "country_list.txt").delete();
        // The refresh runs on its own thread because it keeps retrying until the checksum matches.
        Thread versioning = new Thread(() -> {
            try {
                refresh();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        versioning.start();
        File download = new File(peer.home, "country_list.txtnew");
        // country_list.txtnew appearing shows the first download has begun; only then are the
        // right bytes served again, so the retry can succeed.
        while (!download.exists()) {
            Thread.sleep(20);
        }
        Files.write(served.toPath(), right);
        versioning.join();
        // The file in the home ends up with the correct bytes, not "Atlantis".
        assertArrayEquals(right, read(peer.home, "country_list.txt"));
    }

    @Test(timeout = 60000)
    public void theFFImageIsInstalledByVersioningAndRunsItsWorkUnit() throws Exception {
        refresh(); // or an earlier test's refresh: versioning goes on in the background
        File runtime = new File(peer.home, "agents/gozilla/runtime/gozilla.exe");
        // Polls until versioning has unpacked gozilla.exe into the runtime folder; the test
        // timeout bounds the wait.
        while (!runtime.exists()) {
            Thread.sleep(100);
        }
        assertTrue(KernelUtils.isSystemPrefer(AgentEnum.FF.type));
        // the stand-in's FF work unit, handed out first
        for (File work : new File(peer.data, "work").listFiles((d, n) -> !n.contains("-ff"))) {
            work.delete();
        }
        // Drops the initial pause so the project run starts at once.
        Parameters.getInstance().setParam("pRInitialExtendedPause", "0");
        new PeerReviewProject().run();
        // The first statistics request the server received from the run.
        UnifiedPutStatsRequest stats = (UnifiedPutStatsRequest) peer.server.getReceived().stream()
                .filter(r -> r instanceof UnifiedPutStatsRequest).findFirst().get();
        assertEquals("2", stats.getPutStatisticsRequest().getBrowserType());
        assertEquals(1, stats.getPutStatisticsRequest().getTotalPageSuccess());
    }
}
