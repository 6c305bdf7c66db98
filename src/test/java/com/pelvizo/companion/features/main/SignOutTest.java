package com.pelvizo.companion.features.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.startup.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign out from the main screen's drawer: confirmed, the user is forgotten and the landing screen shows. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signOutForgetsTheUserAndShowsTheLanding() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        PelvizoApp app = PelvizoApp.getInstance();
        Activity main = AppTestSupport.launch(new Intent(app, MainActivity.class));

        main.findViewById(R.id.vw_sign_out).performClick();
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 2000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity landing = AppTestSupport.nextScreen(main, 5000);

        assertTrue(String.valueOf(landing), landing instanceof LandingActivity);
        assertNull(app.getCurrentUser());
        assertFalse(app.getSharedPreferences("pelvizo_app_state", Context.MODE_PRIVATE).contains("current_user"));
    }
}
