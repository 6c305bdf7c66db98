/*
 * Walks the guest path from start to finish. The landing screen's guest button leads to the terms,
 * which need the acceptance statement and then Accept. A guest user then lands on
 * AddVehicleActivity and picks a make, year and model from list dialogs. A found-vehicle screen
 * follows, and finally the main screen's Maintenance section must show an interval text.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** Continue as guest: the terms first, then the app entry of a guest without a vehicle, who adds one by model. */
@RunWith(RobolectricTestRunner.class)
public class GuestEntryTest {

    @Test
    public void guestAcceptsTheTermsAddsAVehicleByModelAndSeesItsMaintenanceSchedule() {
        AppTestSupport.startBackends();
        PelvizoApp app = PelvizoApp.getInstance();
        Activity landing = AppTestSupport.launch(new Intent(app, LandingActivity.class));
        landing.findViewById(R.id.guest).performClick();
        Activity terms = AppTestSupport.nextScreen(landing, 5000);
        assertTrue(String.valueOf(terms), terms instanceof TermsAndConditionsActivity);

        // The acceptance statement is tapped first and Accept second, both found by their visible
        // text.
        AppTestSupport.tap(terms, "I have read and accept the terms and conditions.", 0);
        AppTestSupport.tap(terms, "Accept", 0);
        // The screen after the terms is read from the landing screen's started intents, not from
        // the terms screen's.
        Activity next = AppTestSupport.nextScreen(landing, 5000);

        // Accepting the terms must leave the current user marked as a guest.
        assertTrue(app.getCurrentUser().isGuestUser());
        assertTrue(String.valueOf(next), next instanceof AddVehicleActivity);

        AppTestSupport.tap(next, "By model", 0);
        AppTestSupport.tap(next, "Jeep", 0);
        // Each poll taps Year again and checks for a dialog, so taps made before the list can open
        // are simply retried for up to 20000 ms.
        assertTrue(AppTestSupport.runUntil(() -> { // the year list opens once the catalogue is in
            AppTestSupport.tap(next, "Year", 100);
            return ShadowDialog.getLatestDialog() != null;
        }, 20000));
        AppTestSupport.tapInDialog("2022", 0);
        // The model list is opened only after a year is chosen, and the choice is made in its
        // dialog by text.
        AppTestSupport.tap(next, "Model", 100);
        AppTestSupport.tapInDialog("Gladiator", 0);
        AppTestSupport.tap(next, "Finish", 0);
        // Allows up to 20000 ms for the found-vehicle screen after Finish; DONE on it must then
        // lead to the main screen.
        Activity found = AppTestSupport.nextScreen(next, 20000);
        AppTestSupport.tap(found, "DONE", 0);
        Activity main = AppTestSupport.nextScreen(found, 20000);
        AppTestSupport.tap(main, "Maintenance", 200);
        // The schedule text must appear as one whole visible text within 15000 ms.
        assertTrue(AppTestSupport.visibleTexts(main).toString(),
                AppTestSupport.waitFor(() -> AppTestSupport.visibleTexts(main).contains("10,000 Miles or 1 Year"), 15000));
    }
}
