/*
 * Signs a user in, opens the environment switcher directly, chooses staging and taps Done, then
 * checks that the app reports environment 2, holds no current user and moves on to the landing
 * screen.
 */
package com.pelvizo.companion.components;

import android.app.Activity;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.startup.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentSwitcherTest {

    @Test
    public void switchesToStagingAndSignsOut() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // the drawer's row for this screen is hidden in this build: the screen is started as the
        // row would start it
        Activity switcher = Robolectric.buildActivity(EnvironmentSwitcher.class).setup().get();
        switcher.findViewById(R.id.fca_staging).performClick();
        switcher.findViewById(R.id.done_button).performClick();

        // The switch signs the user out, so the sign-in before it is what makes the null check
        // mean anything.
        assertEquals(2, PelvizoApp.getInstance().getEnvironment());
        assertNull(PelvizoApp.getInstance().getCurrentUser());
        // The landing screen must be what the switcher starts within 2000 ms.
        Activity next = AppTestSupport.nextScreen(switcher, 2000);
        assertTrue(String.valueOf(next), next instanceof LandingActivity);
    }
}
