/*
 * Checks that the add-vehicle screen's contact-info tab finds the vehicle registered to the
 * signed-in account's own details. That vehicle must then open on the owner's found page and be
 * added to the garage. PACIFICA_VIN is removed before the steps and again in a finally block, so
 * the garage neither starts nor ends with it.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.app.Activity;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Finding the vehicles registered to the person's contact details (the "By contact info" tab). */
@RunWith(RobolectricTestRunner.class)
public class AddVehicleContactInfoTest {

    /** A 2022 Chrysler Pacifica registered to a Rivera in 48226, as the account's own details say. */
    private static final String PACIFICA_VIN = "2C4RC1BG7NR111222";

    @Test
    public void savedContactDetailsFindTheVehicleRegisteredToThemAndOpenItsPage() {
        // This class has no @Before of its own, so it calls AddVehicleTest's setup method directly
        // to install the downloads provider package.
        new AddVehicleTest().deviceHasItsDownloadsProvider(); // the found page downloads the manuals
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        AddVehicleTest.remove(user, PACIFICA_VIN);
        try {
            AddVehicleActivity add = Robolectric.buildActivity(AddVehicleActivity.class).setup().get();
            add.findViewById(R.id.tab_text_contact_info).performClick();
            // Switching to the contact-info tab brings up a form whose save button may not exist
            // yet, so the test waits up to 2000 ms for it before clicking.
            AppTestSupport.waitFor(() -> add.findViewById(R.id.save_button) != null, 2000);
            add.findViewById(R.id.save_button).performClick();

            // The found page must come up within 20 seconds and receive the VIN through its
            // vin_key extra.
            Activity found = AppTestSupport.nextScreen(add, 20000);
            assertTrue(String.valueOf(found), found instanceof AddVehicleFoundActivityVinOwner);
            assertEquals(PACIFICA_VIN, found.getIntent().getStringExtra("vin_key"));
            assertTrue(user.getGarage().containsKey(PACIFICA_VIN));
        } finally {
            AddVehicleTest.remove(user, PACIFICA_VIN);
        }
    }
}
