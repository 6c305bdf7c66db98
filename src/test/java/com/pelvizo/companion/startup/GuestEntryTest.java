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

import static org.junit.Assert.assertTrue;

/** Continue as guest: the terms first, then the app entry of a guest without a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class GuestEntryTest {

    @Test
    public void guestAcceptsTheTermsAndIsAskedForAVehicle() {
        AppTestSupport.startBackends();
        PelvizoApp app = PelvizoApp.getInstance();
        Activity landing = AppTestSupport.launch(new Intent(app, LandingActivity.class));
        landing.findViewById(R.id.guest).performClick();
        Activity terms = AppTestSupport.nextScreen(landing, 5000);
        assertTrue(String.valueOf(terms), terms instanceof TermsAndConditionsActivity);

        AppTestSupport.tap(terms, "I have read and accept the terms and conditions.", 0);
        AppTestSupport.tap(terms, "Accept", 0);
        Activity next = AppTestSupport.nextScreen(landing, 5000);

        assertTrue(app.getCurrentUser().isGuestUser());
        assertTrue(String.valueOf(next), next instanceof AddVehicleActivity);
    }
}
