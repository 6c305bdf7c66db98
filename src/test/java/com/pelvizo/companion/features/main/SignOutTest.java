package com.pelvizo.companion.features.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.startup.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign out from the main screen's drawer: asked first; staying keeps the user, signing out forgets the user and shows the landing. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /** Taps Sign out in the open drawer and returns the question it asks. */
    private static AlertDialog askToSignOut(Activity main) {
        AppTestSupport.tap(main, "Sign out", 0);
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 2000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSignedInUserIsAskedAndCanStayOrSignOut() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        PelvizoApp app = PelvizoApp.getInstance();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.toolbarLeftButtonIcon).performClick();
        // the drawer slides as frames are drawn, which Robolectric does not do: end the slide
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        AlertDialog question = askToSignOut(main);
        assertEquals("Do you want to sign out of your account? You can sign in again at any time.",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        Button stay = question.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("CANCEL", stay.getText().toString());
        stay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertNotNull(app.getCurrentUser());

        askToSignOut(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity landing = AppTestSupport.nextScreen(main, 5000);

        assertTrue(String.valueOf(landing), landing instanceof LandingActivity);
        assertNull(app.getCurrentUser());
        assertFalse(app.getSharedPreferences("pelvizo_app_state", Context.MODE_PRIVATE).contains("current_user"));
    }
}
