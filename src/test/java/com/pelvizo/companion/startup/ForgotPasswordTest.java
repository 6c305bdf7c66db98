/*
 * Opens the sign-in screen directly, follows its forgot-password link to ForgotPasswordActivity,
 * submits an address and waits for the request confirmation, which must repeat the address in
 * txvEmail.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reset a forgotten password from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    @Test
    public void resetIsRequestedAndConfirmed() {
        AppTestSupport.startBackends();
        PelvizoApp app = PelvizoApp.getInstance();
        // The sign-in screen is launched on its own, with no landing screen or signed-in user
        // before it.
        Activity signIn = AppTestSupport.launch(new Intent(app, SignInActivity.class));
        signIn.findViewById(R.id.sign_in_forgot_password).performClick();
        Activity forgot = AppTestSupport.nextScreen(signIn, 5000);
        // The failure message names whatever screen did start, if it was not the expected one.
        assertTrue(String.valueOf(forgot), forgot instanceof ForgotPasswordActivity);

        ((TextView) forgot.findViewById(R.id.text_edit_password)).setText("alex.rivera@example.com");
        forgot.findViewById(R.id.btn_reset_password).performClick();

        // Allows up to 10000 ms for the reset request to return and for the confirmation string to
        // be shown as one whole visible text.
        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(forgot)
                .contains(app.getString(R.string.ets_pg_confirmation_desc_password_request)), 10000));
        assertEquals("alex.rivera@example.com", ((TextView) forgot.findViewById(R.id.txvEmail)).getText().toString());
    }
}
