/*
 * Covers the app's offline path. One test grants storage permissions, signs in and opens the main
 * screen, then polls the shadow download manager until three distinct files are queued and all
 * have finished. It then cuts connectivity with a broadcast and expects OfflineActivity to list
 * the stored manual. The other test pauses the AsyncTask executor, so that an OfflineActivity can
 * be stopped and restarted around its background file scan, and checks that its manual button
 * still appears.
 */
package com.pelvizo.companion.features.offline;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineManualsTest {

    @Test
    public void manualsAndJackVideosAreKeptAtStartAndManualsReadOffline() {
        PelvizoApp app = PelvizoApp.getInstance();
        // Both storage permissions are granted on the application before any screen exists, so
        // every later permission check sees them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the main screen queues the garage's manuals and videos (those about the jack, with their
        // thumbnails) with the device's download service
        ShadowDownloadManager service = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Keyed by destination file name, so a request that is seen again on a later poll replaces
        // its entry instead of being counted twice.
        Map<String, ShadowDownloadManager.ShadowRequest> queued = new HashMap<>();
        assertTrue(AppTestSupport.runUntil(() -> {
            // Ids are scanned from 0 up to and including getRequestCount, which covers both
            // 0-based and 1-based numbering; an id with no request gives null and is skipped.
            for (long id = 0; id <= service.getRequestCount(); id++) {
                if (service.getRequest(id) != null) {
                    ShadowDownloadManager.ShadowRequest request = Shadow.extract(service.getRequest(id));
                    queued.put(new File(request.getDestination().getPath()).getName(), request);
                }
            }
            // The poll ends once three distinct destination names have been seen, or fails after
            // 10000 ms.
            return queued.size() == 3;
        }, 10000));
        // One more second of running lets any repeated enqueue happen before the count below is
        // compared.
        AppTestSupport.runUntil(() -> false, 1000);
        // Unlike the map, the request count includes repeats, so enqueueing an already-seen file a
        // second time makes it 4 and fails here.
        assertEquals("each file is queued once", 3, service.getRequestCount());
        // Destination names are this vehicle prefix followed by the file's hyphenated title and
        // extension.
        String vehicle = "2021-Jeep-Grand-Cherokee-Limited-4X4-";
        assertTrue(queued.keySet().toString(), queued.containsKey(vehicle + "Using-the-jack.mp4")
                && queued.containsKey(vehicle + "Using-the-jack-Thumbnail.jpg"));
        // Every queued request must reach STATUS_SUCCESSFUL within 10000 ms before the connection
        // is cut.
        assertTrue(AppTestSupport.runUntil(() -> queued.values().stream()
                .allMatch(download -> download.getStatus() == DownloadManager.STATUS_SUCCESSFUL), 10000));
        // Empties the started-intent queue, so the next intent read from main is one started after
        // the connection drops.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens the main screen started before
        }

        // the connection drops
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to a disconnected Wi-Fi network before the broadcast, so any
        // code that queries ConnectivityManager agrees with EXTRA_NO_CONNECTIVITY.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Allows up to 3000 ms for the main screen to start its next screen, which must be
        // OfflineActivity.
        Activity offline = AppTestSupport.nextScreen(main, 3000);
        assertTrue(String.valueOf(offline), offline instanceof OfflineActivity);
        // The button is looked up only after it is in the layout; clicking before then would mean
        // calling performClick on null.
        assertTrue(AppTestSupport.runUntil(() -> offline.findViewById(R.id.manual_button) != null, 5000));
        offline.findViewById(R.id.manual_button).performClick();
        // A 300 ms pause lets the manual list appear; the expected title is the vehicle prefix
        // with spaces in place of hyphens.
        AppTestSupport.runUntil(() -> false, 300);
        assertTrue(AppTestSupport.visibleTexts(offline).toString(),
                AppTestSupport.visibleTexts(offline).toString().contains("2021 Jeep Grand Cherokee Limited 4X4"));
    }

    @Test
    public void offlineScreenShowsWhenThePersonReturnsDuringTheFileScan() {
        // Tasks given to this executor wait until runAll, so the test decides when the scan runs
        // relative to the lifecycle calls.
        PausedExecutorService scans = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(scans);
        ActivityController<OfflineActivity> offline = Robolectric.buildActivity(OfflineActivity.class).setup();
        // the person leaves the app while the stored files are still being scanned, then comes back
        offline.pause().stop();
        // The first runAll completes the scan while the screen is stopped, so its result arrives
        // with nothing visible.
        scans.runAll();
        offline.restart().resume();
        // A second runAll runs whatever the restart and resume queued.
        scans.runAll();
        assertTrue(AppTestSupport.runUntil(() -> offline.get().findViewById(R.id.manual_button) != null, 5000));
    }
}
