/*
 * Tests that a how-to video request and a maintenance chart request each reach their callback
 * once, with the answer first and completion after it. The first test runs against the backends
 * that AppTestSupport starts. The second runs against a local server bound in place of the vehicle
 * kit host, which is swapped in through TweddleAuthPasswordTest.withHost. Both tests record every
 * callback in a list, in arrival order, and compare the whole list at the end.
 */
package com.obdaren.tweddleclient;

import android.content.Context;

import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.obdaren.tweddleclient.data.MSXIMaintenanceResponse;
import com.pelvizo.companion.AppTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How-to videos of a vehicle kit: the caller hears one answer, the videos, and one completion. */
@RunWith(RobolectricTestRunner.class)
public class MSXIVideosTest {

    @Test
    public void videosAreReportedOnce() {
        AppTestSupport.startBackends();
        List<Object> heard = new ArrayList<>();
        TweddleClient.getInstance().getMSXIVideos(RuntimeEnvironment.getApplication(), "videos", "2021", "Jeep", "Grand Cherokee",
                new TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception>() {
                    public void start() {
                    }

                    public void success(HowToVideoMSXIYoutubeResponse videos) {
                        heard.add(videos == null ? "no videos" : videos.getVideos().size() + " videos");
                    }

                    public void failure(Exception e) {
                        heard.add(e);
                    }

                    public void complete() {
                        heard.add("complete");
                    }
                });
        // Waits up to ten seconds for a success that reports four videos.
        assertTrue(AppTestSupport.waitFor(() -> heard.contains("4 videos"), 10000));
        // A condition that never holds just pumps the main looper for 300 ms more, so a second
        // success, failure or completion that arrives late shows up in the list checked next.
        AppTestSupport.waitFor(() -> false, 300);
        assertEquals("[4 videos, complete]", heard.toString());
    }

    @Test
    public void aKitWithoutAMaintenanceChartIsReportedOnce() throws Exception {
        // A kit that only has videos, from a local server in place of the vehicle kit host.
        final String authority = "127.1.2.4";
        HttpServer server = HttpServer.create(new InetSocketAddress(authority, 80), 0);
        server.createContext("/", exchange -> {
            // The same body is sent for every path, including the videos.json URL it names, and it
            // lists only a VIDEO publication.
            byte[] body = "{\"publications\":[{\"itemtype\":\"VIDEO\",\"payload\":\"http://127.1.2.4/videos.json\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Context context = TweddleAuthPasswordTest.withHost(R.string.authority_msxi_production, authority);
            List<Object> heard = new ArrayList<>();
            TweddleClient.getInstance().getMSXIMaintenanceChart(context, "charts", "2021", "Jeep", "Grand Cherokee",
                    new TweddleAsyncCallback<ArrayList<MSXIMaintenanceResponse>, Exception>() {
                        public void start() {
                        }

                        public void success(ArrayList<MSXIMaintenanceResponse> charts) {
                            heard.add(charts == null ? "no chart" : charts.size() + " charts");
                        }

                        public void failure(Exception e) {
                            heard.add(e);
                        }

                        public void complete() {
                            heard.add("complete");
                        }
                    });
            // Waits on completion rather than success, and puts the list in the message so a
            // timeout shows what did arrive.
            assertTrue(heard.toString(), AppTestSupport.waitFor(() -> heard.contains("complete"), 10000));
            AppTestSupport.waitFor(() -> false, 300);
            assertEquals("[no chart, complete]", heard.toString());
        } finally {
            // Stopped in finally, because this test holds the server in a local variable that no
            // @After step can reach.
            server.stop(0);
        }
    }
}
