/*
 * Runs the peer-review project against a peer fixture and inspects what the fixture's server
 * received. Before any run, one work-unit file is deleted and the initial pause parameter is set
 * to "0". The first test runs the project three times and expects two statistics reports with
 * their page counts and byte totals. The second turns on Kernel.debug, sends one PauseResponse on
 * port 8888 and checks the pause reaches the GUI calls.
 */
package com.quavovel.project.peerreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovel.common.Parameters;
import com.quavovel.common.util.TransportableOutputStream;
import com.quavovel.http.data.PageSummary;
import com.quavovel.http.data.PutStatisticsRequest;
import com.quavovel.kernel.Kernel;
import com.quavovel.kernel.PeerFixture;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PeerReview: work units from the server stand-in run against its test pages. */
public class PeerReviewProjectTest {
    private static PeerFixture peer;

    @BeforeClass
    public static void start() throws Exception {
        peer = new PeerFixture("alice", "alice-secret");
        // the FF work unit needs the agent that versioning installs (UpdateHandlerTest)
        new File(peer.data, "work/3-shop-ff.xml").delete();
        // Parameters are global, so this value holds for every test in the class.
        Parameters.getInstance().setParam("pRInitialExtendedPause", "0");
    }

    @AfterClass
    public static void stop() throws Exception {
        peer.stop();
    }

    private static long size(String page) {
        // Length in bytes of a file in the fixture's www folder. File.length gives 0 for a missing
        // file.
        return new File(peer.data, "www/" + page).length();
    }

    @Test(timeout = 120000)
    public void twoWorkUnitsAreRunAndReportedThenThePeerPauses() throws Exception {
        PeerReviewProject project = new PeerReviewProject();
        // Three runs produce only two reports, after which the GUI is expected to show
        // setNextJobUpdate 0.
        project.run();
        project.run();
        project.run();
        // Keeps only the statistics requests, in the order the server received them, so index 0 is
        // the shop unit and index 1 the news unit.
        List<UnifiedPutStatsRequest> stats = peer.server.getReceived().stream().filter(r -> r instanceof UnifiedPutStatsRequest)
                .map(r -> (UnifiedPutStatsRequest) r).collect(Collectors.toList());
        assertEquals(2, stats.size());

        PutStatisticsRequest shop = stats.get(0).getPutStatisticsRequest();
        assertEquals(1, shop.getTotalPagesTested());
        PageSummary home = shop.getPageSummaries().get(0);
        // The home page counts three 200 responses, and its byte total is the sum of the three
        // served files: index.html, shop.css and shop.js.
        assertEquals(3, home.getNum200());
        assertEquals(size("shop/index.html") + size("shop/shop.css") + size("shop/shop.js"), home.getNumBytes());

        PutStatisticsRequest news = stats.get(1).getPutStatisticsRequest();
        // The news unit tests two pages: the first has one 400 response and the second one 200.
        assertEquals(2, news.getTotalPagesTested());
        assertEquals(1, news.getPageSummaries().get(0).getNum400());
        assertEquals(1, news.getPageSummaries().get(1).getNum200());
        assertTrue(peer.guiCalls.contains("setNextJobUpdate 0"));
    }

    @Test(timeout = 30000)
    public void hackedModeReadsOneResponseFromPort8888() throws Exception {
        // Kernel.debug is static, so the finally block resets it for the other tests.
        Kernel.debug = true;
        try {
            Thread peerReview = new Thread(() -> {
                try {
                    new PeerReviewProject().run();
                } catch (InterruptedException e) {
                }
            });
            peerReview.start();
            Socket s = null;
            // The project thread opens port 8888 at some later point, so connecting is retried
            // every 50 ms until it succeeds or the 30 s test timeout fires.
            while (s == null) {
                try {
                    s = new Socket("127.0.0.1", 8888);
                } catch (IOException notYet) {
                    Thread.sleep(50);
                }
            }
            // A pause of 2000 is expected to appear in the GUI call as setNextJobUpdate 2.
            new TransportableOutputStream(s.getOutputStream()).writeTransportable(new PauseResponse(2000));
            s.close();
            peerReview.join();
            assertTrue(peer.guiCalls.contains("setNextJobUpdate 2"));
        } finally {
            Kernel.debug = false;
        }
    }
}
