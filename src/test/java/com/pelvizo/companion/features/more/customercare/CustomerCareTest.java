/*
 * Sends the customer-care contact form for the signed-in account and checks three things: the
 * fields filled in from the profile and the current vehicle, whether the chosen reason shows or
 * hides the VIN field, and which success message answers. Each test opens the form through
 * openContactForm and picks a reason with pickReason. It then calls send, which fills the
 * remaining fields, taps Send and returns the message of the dialog that appears.
 */
package com.pelvizo.companion.features.more.customercare;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomerCareTest {

    /** The signed-in owner opens customer care from the drawer and its contact form. */
    private static Activity openContactForm() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        Activity care = AppTestSupport.openFromDrawer(R.id.vw_customer_care);
        AppTestSupport.tap(care, "Contact us", 0);
        // Waits up to 2 seconds for the form after the tap, taking the first-name field as the
        // sign that it has loaded.
        AppTestSupport.waitFor(() -> care.findViewById(R.id.customer_care_contact_first_name) != null, 2000);
        return care;
    }

    /** Picks the reason by the words the list shows. */
    private static void pickReason(Activity care, String reason) {
        // The reason field opens an AlertDialog list rather than a spinner.
        care.findViewById(R.id.customer_care_contact_reason).performClick();
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < reasons.getCount(); i++) {
            // Matches on each item's toString, so the reason must be written exactly as the list
            // shows it.
            if (reason.equals(reasons.getItemAtPosition(i).toString())) {
                reasons.performItemClick(null, i, i);
                // Idling the main looper lets the form apply the choice, such as showing or hiding
                // the VIN field, before the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item matches, so a renamed reason fails here with its name.
        throw new AssertionError("no reason " + reason);
    }

    /** Sends the form and returns the message of the dialog that answers. */
    private static String send(Activity care) {
        ((EditText) care.findViewById(R.id.customer_care_contact_description)).setText("The radio resets itself.");
        // the profile's empty home number is the one the form takes, so the person types one
        ((EditText) care.findViewById(R.id.customer_care_contact_phone)).setText("313-555-0147");
        AppTestSupport.tap(care, "Send", 0);
        // Sending is remote, so this polls up to 10 seconds for a showing dialog that has a
        // message view.
        assertTrue(AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null, 10000));
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    @Test
    public void sendsTheContactForm() {
        Activity care = openContactForm();
        // First name and e-mail are filled in from the signed-in profile.
        assertEquals("Alex", ((EditText) care.findViewById(R.id.customer_care_contact_first_name)).getText().toString());
        assertEquals("alex.rivera@example.com", ((EditText) care.findViewById(R.id.customer_care_contact_email)).getText().toString());

        pickReason(care, "Vehicle issue");
        // A vehicle-issue reason shows the VIN field, filled with the current vehicle's VIN.
        assertTrue(care.findViewById(R.id.customer_care_contact_vin).isShown());
        assertEquals("1C4RJFBG5MC512345", ((EditText) care.findViewById(R.id.customer_care_contact_vin)).getText().toString());
        // This success message differs from the one the app-feedback tests expect.
        assertEquals(care.getString(R.string.customer_care_contact_submit_success_message), send(care));
    }

    @Test
    public void appFeedbackLeavesTheVehicleOut() {
        Activity care = openContactForm();
        pickReason(care, "App feedback");
        // App feedback hides the VIN field and is answered with the suggestion message.
        assertFalse(care.findViewById(R.id.customer_care_contact_vin).isShown());
        assertEquals(care.getString(R.string.customer_care_contact_submit_success_suggestion), send(care));
    }

    @Test
    public void sendsWithAnEmailWhoseDomainHasMoreThanOneDot() {
        Activity care = openContactForm();
        pickReason(care, "App feedback");
        ((EditText) care.findViewById(R.id.customer_care_contact_email)).setText("alex.rivera@mail.example.co.uk");
        assertEquals(care.getString(R.string.customer_care_contact_submit_success_suggestion), send(care));
    }
}
