/*
 * Checks signing out from the main screen's drawer under Robolectric: the question shown,
 * cancelling it, and confirming it. askToSignOut taps the drawer entry and waits for the question
 * dialog, so the drawer must be open before it is called. Cancelling must leave the current user
 * in place; confirming must clear it, remove it from saved preferences and open the landing
 * screen.
 */
package com.pelvizo.companion.features.main;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.startup.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign out from the main screen's drawer: asked first; staying keeps the user, signing out forgets the user and shows the landing. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /** Taps Sign out in the open drawer and returns the question it asks. */
    private static AlertDialog askToSignOut(Activity main) {
        AppTestSupport.tap(main, "Sign out", 0);
        // Waits up to 2 s for the newest dialog to be an AlertDialog that is showing.
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 2000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSignedInUserIsAskedAndCanStayOrSignOut() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        // The app instance is held so the current user can be checked after each answer.
        PelvizoApp app = PelvizoApp.getInstance();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.openDrawer(main);

        AlertDialog question = askToSignOut(main);
        assertEquals("Do you want to sign out of your account? You can sign in again at any time.",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        AppTestSupport.tapInDialog("CANCEL", 100);
        // Cancelling closes the dialog and must leave the user signed in.
        assertFalse(question.isShowing());
        assertNotNull(app.getCurrentUser());

        // The drawer is still open, so the question can be asked again directly.
        askToSignOut(main);
        AppTestSupport.tapInDialog("SIGN OUT", 0);
        Activity landing = AppTestSupport.nextScreen(main, 5000);

        assertTrue(String.valueOf(landing), landing instanceof LandingActivity);
        assertNull(app.getCurrentUser());
        // Signing out must also remove the saved current_user entry from the pelvizo_app_state
        // preferences, not only from memory.
        assertFalse(app.getSharedPreferences("pelvizo_app_state", Context.MODE_PRIVATE).contains("current_user"));
    }
}
