package com.obdaren.tweddleclient;

import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.pelvizo.companion.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(AppTestSupport.waitFor(() -> heard.contains("4 videos"), 10000));
        AppTestSupport.waitFor(() -> false, 300);
        assertEquals("[4 videos, complete]", heard.toString());
    }
}
