/*
 * Covers registration from the landing screen. register opens RegisterActivity, types the address
 * and presses its register button. An address never used before must lead to the e-mail
 * confirmation text, which repeats the address. The address of an existing account must show
 * error_email_in_use under the field.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Register a new account with an e-mail address, from the landing screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private PelvizoApp app;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
    }

    /**
     * Both screens use the id button_register: the first click is on the landing screen, and the
     * second is on the register screen after the address is typed.
     */
    private Activity register(String email) {
        Activity landing = AppTestSupport.launch(new Intent(app, LandingActivity.class));
        landing.findViewById(R.id.button_register).performClick();
        Activity register = AppTestSupport.nextScreen(landing, 5000);
        assertTrue(String.valueOf(register), register instanceof RegisterActivity);
        ((TextView) register.findViewById(R.id.email)).setText(email);
        register.findViewById(R.id.button_register).performClick();
        return register;
    }

    @Test
    public void newEmailIsRegisteredAndAskedToConfirm() {
        String email = "new.driver." + System.nanoTime() + "@example.com";
        Activity register = register(email);

        assertTrue(AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(register)
                .contains(app.getString(R.string.ets_pg_confirmation_desc_confirm_email)), 10000));
        // The confirmation screen must show the same address that was typed.
        assertEquals(email, ((TextView) register.findViewById(R.id.txvEmail)).getText().toString());
    }

    @Test
    public void emailInUseShowsItsError() {
        // Reuses the address the other tests sign in with, so the account already exists.
        Activity register = register("alex.rivera@example.com");

        TextView error = register.findViewById(R.id.email_error);
        // isShown is true only when the view and every ancestor are visible and attached, so the
        // error must really appear on screen.
        assertTrue(AppTestSupport.runUntil(error::isShown, 10000));
        assertEquals(app.getString(R.string.error_email_in_use), error.getText().toString());
    }
}
