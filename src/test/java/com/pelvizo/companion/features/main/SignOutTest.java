package com.pelvizo.companion.features.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.SignInUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign out from the main screen's drawer: confirmed, the user is forgotten and the landing screen shows. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signOutForgetsTheUserAndShowsTheLanding() {
        AppTestSupport.startBackends();
        PelvizoApp app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
        AtomicBoolean signedIn = new AtomicBoolean();
        SignInUtil.getInstance().pingToken("alex.rivera@example.com", "Drive2024!",
                Robolectric.buildActivity(Activity.class).setup().get(), false, new SignInUtil.SignInCallback() {
                    @Override
                    public void success() {
                        signedIn.set(true);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                    }
                });
        assertTrue(AppTestSupport.waitFor(signedIn::get, 10000));
        Activity main = AppTestSupport.launch(new Intent(app, MainActivity.class));

        main.findViewById(R.id.vw_sign_out).performClick();
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 2000);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity landing = AppTestSupport.nextScreen(main, 5000);

        assertTrue(String.valueOf(landing), landing instanceof LandingActivity);
        assertNull(app.getCurrentUser());
        assertFalse(app.getSharedPreferences("pelvizo_app_state", Context.MODE_PRIVATE).contains("current_user"));
    }
}
