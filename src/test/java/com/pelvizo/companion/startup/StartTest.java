/*
 * Tests the app start from the manifest's launcher intent. Each launch must open SplashActivity.
 * The screen the splash moves to is then checked: the landing screen when no one is signed in, or
 * the main screen with its tabs and vehicle for a user kept on the device. A splash that is left
 * and resumed within its delay must start the landing screen only once. setUp signs out the
 * sign-in singleton, so each test begins with no user.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the manifest's launcher: a new user reaches the landing screen, a stored one the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private PelvizoApp app;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
    }

    private Activity launchApp() {
        // The package manager resolves the launcher intent, so the start activity declared in the
        // manifest is the one under test.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = AppTestSupport.launch(launcher);
        assertTrue(splash instanceof SplashActivity);
        return splash;
    }

    @Test
    public void newUserGoesFromSplashToLanding() {
        // Allows the splash up to ten seconds to move on.
        Activity landing = AppTestSupport.nextScreen(launchApp(), 10000);

        assertTrue(landing instanceof LandingActivity);
        // containsAll allows other texts on the screen as long as register, sign in and guest are
        // all visible.
        assertTrue(AppTestSupport.visibleTexts(landing).containsAll(Arrays.asList(
                app.getString(R.string.register_button), app.getString(R.string.sign_in_button),
                app.getString(R.string.landing_guest))));
    }

    @Test
    public void storedUserIsSignedInAgainAndReachesMainWithItsTabs() {
        UserManagerInterface before = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");

        app.onCreate(); // the app starts again and takes the user it kept on the device
        // After onCreate the current user is a different object but has the same id, so it was
        // rebuilt from what the device kept and not carried over in memory.
        assertNotSame(before, app.getCurrentUser());
        assertEquals(before.getUserId(), app.getCurrentUser().getUserId());

        // Thirty seconds gives the kept user time to be signed in again before the main screen
        // opens.
        Activity main = AppTestSupport.nextScreen(launchApp(), 30000);

        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The expected tab count comes from the default tabs of the app's flavour brand.
        int[] tabs = NavigationBar.getDefTabs(app.getAppFlavorBrand());
        assertEquals(tabs.length, ((MainActivity) main).getTabs().size());
        assertEquals("1C4RJFBG5MC512345", app.getCurrentUser().getCurrentVehicle().getVIN());
    }

    @Test
    public void leavingTheSplashAndComingBackWithinItsDelayOpensLandingOnce() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the splash through create, start and resume, so its delay is already
        // running before the pause below.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // the person switches to another app and back before the splash's two seconds are up
        splash.pause().stop().restart().start().resume();
        // Advances the main looper five seconds, well past the delay, so that any start the splash
        // posted has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        ShadowActivity screen = shadowOf(splash.get());
        assertEquals(LandingActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        // The queue is empty after the landing screen, so resuming did not schedule a second
        // start.
        assertNull(screen.getNextStartedActivity());
    }
}
