package com.pelvizo.companion;

import com.solbelia.networkingclient.VolleyRequestQueue;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Before each test's application starts: the app's Volley queue outlives a test, so what an
 * earlier test left in flight is cancelled; its late answers then reach no screen of a test
 * that has ended (Volley delivers nothing for a cancelled request).
 */
public class LeftoverRequests implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        VolleyRequestQueue queue = ReflectionHelpers.getStaticField(VolleyRequestQueue.class, "mInstance");
        if (queue != null) {
            queue.cancelAllRequests();
        }
    }
}
