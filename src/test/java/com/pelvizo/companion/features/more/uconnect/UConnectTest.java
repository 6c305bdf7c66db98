/*
 * Checks the drawer screen reached through R.id.vw_u_connect after a sign-in. Tapping its app
 * entry must start WebviewActivity with a store page address in the webview_activity_arg_url
 * extra, and tapping its disclaimer entry must start MoreActivityUConnectDisclaimer.
 */
package com.pelvizo.companion.features.more.uconnect;

import android.app.Activity;
import android.content.Intent;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UConnectTest {

    @Test
    public void opensTheUconnectAppPageAndTheDisclaimer() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        Activity uconnect = AppTestSupport.openFromDrawer(R.id.vw_u_connect);

        AppTestSupport.tap(uconnect, "Uconnect app", 0);
        // getNextStartedActivity takes the oldest intent still queued on the screen's shadow, so
        // the two checks read the intents in the order of the taps.
        Intent web = shadowOf(uconnect).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=com.fcagroup.us.uconnect&hl=en_US",
                web.getStringExtra("webview_activity_arg_url"));

        // The first intent was already taken off the queue above, so the next one read is the one
        // started by this tap.
        AppTestSupport.tap(uconnect, "Disclaimer", 0);
        assertEquals(MoreActivityUConnectDisclaimer.class.getName(),
                shadowOf(uconnect).getNextStartedActivity().getComponent().getClassName());
    }
}
