/*
 * Changes the city on the account screen and checks that the save shows the saved message and
 * updates the signed-in user; a finally block then saves Phoenix as the city.
 */
package com.pelvizo.companion.features.more.account;

import android.app.Activity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Your account from the drawer: a changed detail is saved and the screen says so. */
@RunWith(RobolectricTestRunner.class)
public class AccountInformationTest {

    /** Types the city on the account screen, saves and answers the confirmation; returns its message. */
    private static String saveCity(String city) {
        Activity account = AppTestSupport.openFromDrawer(R.id.view_your_account);
        assertTrue(String.valueOf(account), account instanceof YourAccountActivity);
        ((TextView) account.findViewById(R.id.editText_city)).setText(city);
        AppTestSupport.tap(account, "Save", 0);

        // The save goes through a remote call, so the dialog is polled for up to 20 seconds and
        // must be an AlertDialog that is showing.
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Answering OK closes the dialog before the screen is used again.
        AppTestSupport.tapInDialog("OK", 0);
        return message;
    }

    @Test
    public void aSavedChangeSaysItWasSaved() {
        PelvizoApp app = PelvizoApp.getInstance();
        AppTestSupport.signIn("jordan.lee@example.com", "Canyon#77");
        try {
            assertEquals("Your account information has been saved.", saveCity("Tempe"));
            // The user's city is checked separately, because the message alone does not show that
            // the change reached the current user.
            assertTrue(AppTestSupport.runUntil(() -> "Tempe".equals(app.getCurrentUser().getUserCity()), 10000));
        } finally {
            // Runs even when the test fails, saving Phoenix as the city so the account ends with
            // that value.
            saveCity("Phoenix");
        }
    }
}
