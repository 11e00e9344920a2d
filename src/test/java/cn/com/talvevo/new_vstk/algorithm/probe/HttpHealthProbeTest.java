/*
 * Tests HttpHealthProbe and client failover against one live SignServer and one URL whose port was
 * bound and then released. Setup shortens the probe interval, then builds the probe from a client
 * config that lists both URLs. The tests check three things: the liveness send succeeds only
 * against the live server, digest calls still succeed when earlier URLs are closed or unhandled,
 * and the probe drops the closed URL from its available list and restores it once something
 * listens on that port again.
 */
package cn.com.talvevo.new_vstk.algorithm.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import cn.com.talvevo.new_vstk.custom.cmbc.CMBCSignClient;
import cn.com.talvevo.new_vstk.custom.cmbc.CMBCSignClientTest;
import cn.com.talvevo.new_vstk.utils.SystemProperties;
import stub.SignServer;

public class HttpHealthProbeTest {

    private static HttpServer server;
    private static String serverUrl;
    private static String closedUrl;
    private static HttpHealthProbe probe;

    @BeforeClass
    public static void startServer() throws Exception {
        // Shortened before the server, probe and clients are built, so that probe changes show up
        // well within waitFor's 20-second limit.
        SystemProperties.probeIntervalTime = 100;
        server = SignServer.start(0, "sign01");
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Nothing listens on this port until probeDropsAClosedUrlAndAddsItBack starts a server
        // there.
        closedUrl = CMBCSignClientTest.closedUrl();
        probe = new HttpHealthProbe(CMBCSignClientTest.client(serverUrl + "," + closedUrl).getConfig());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void testSendIsTrueOnlyAgainstALiveServer() {
        assertTrue(new TestBusinessSend(serverUrl).send());
        assertFalse(new TestBusinessSend(closedUrl).send());
    }

    @Test
    public void callsFailOverToTheLiveServer() throws Exception {
        // Accepts connections but has no context, so every request to it gets an HTTP error
        // instead of a signing answer.
        HttpServer notFound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        notFound.start();
        try {
            CMBCSignClient client = CMBCSignClientTest.client(CMBCSignClientTest.closedUrl()
                    + ",http://127.0.0.1:" + notFound.getAddress().getPort() + "," + serverUrl);
            byte[] digest = client.digest("data".getBytes());
            // Every repeated call must still reach the live server and give the same digest,
            // whichever of the three URLs is tried first.
            for (int i = 0; i < 10; i++) {
                assertArrayEquals(digest, client.digest("data".getBytes()));
            }
        } finally {
            notFound.stop(0);
        }
    }

    @Test
    public void probeDropsAClosedUrlAndAddsItBack() throws Exception {
        waitFor(false);
        assertTrue(probe.getAvailableUrls().contains(serverUrl));
        HttpServer second = SignServer.start(Integer.parseInt(closedUrl.substring(closedUrl.lastIndexOf(':') + 1)));
        try {
            waitFor(true);
        } finally {
            second.stop(0);
        }
    }

    /**
     * Polls every 50 ms until closedUrl's presence in the available list matches the wanted state.
     * It fails the test if that takes longer than 20 seconds.
     */
    private void waitFor(boolean available) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (probe.getAvailableUrls().contains(closedUrl) != available) {
            assertTrue("probe did not change " + closedUrl, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
