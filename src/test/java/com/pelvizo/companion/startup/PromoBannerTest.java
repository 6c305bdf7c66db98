/*
 * Signs in once, then starts the main screen four times in a row. Each of the first three starts
 * must start DirectConnectionActivity as a banner, which the test then closes; the fourth must
 * not. startMainScreen pulls the intents a fresh main screen started and launches the banner's
 * intent.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.social.DirectConnectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promo banner the main screen brings up at its start, and how often it comes back. */
@RunWith(RobolectricTestRunner.class)
public class PromoBannerTest {

    /** Starts the main screen and opens the banner it brought up; null if none. */
    private static Activity startMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes intents in order and skips any that do not name DirectConnectionActivity,
        // including intents with no component.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && DirectConnectionActivity.class.getName().equals(next.getComponent().getClassName())) {
                return AppTestSupport.launch(next);
            }
        }
        // Null means no banner was among the started intents.
        return null;
    }

    @Test
    public void theBannerComesUpAtEachStartUntilItWasClosedThreeTimes() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // Each pass builds a new main screen, so the banner's reappearance depends on state that
        // outlives a single screen.
        for (int start = 1; start <= 3; start++) {
            Activity banner = startMainScreen();
            assertNotNull("start " + start, banner);
            AppTestSupport.tap(banner, "Close", 100);
            // Close must finish the banner screen itself.
            assertTrue(banner.isFinishing());
        }
        // After three closes, a new main screen starts no banner, so the number of closes is kept
        // across main screen instances.
        assertNull(startMainScreen());
    }
}
