package com.pelvizo.companion.startup;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with e-mail and password through the landing, sign-in and terms screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private PelvizoApp app;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
    }

    /** Types the e-mail and password and taps sign in; a first sign-in on the device accepts the terms. */
    static void signIn(Activity signIn, String email, String password) {
        ((TextView) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        Activity terms = AppTestSupport.nextScreen(signIn, 5000);
        assertTrue(String.valueOf(terms), terms instanceof TermsAndConditionsActivity);
        terms.findViewById(R.id.terms_and_conditions_container).performClick();
        terms.findViewById(R.id.cta_accept_terms_and_conditions).performClick();
        assertTrue(terms.isFinishing());
    }

    private Activity openSignIn() {
        return AppTestSupport.launch(new Intent(app, SignInActivity.class));
    }

    private String errorShown(Activity signIn) {
        TextView error = signIn.findViewById(R.id.err_body);
        AppTestSupport.runUntil(() -> error.isShown() && error.getText().length() > 0, 10000);
        return error.getText().toString();
    }

    @Test
    public void signInGoesThroughTheTermsToTheMainScreen() {
        Activity landing = AppTestSupport.launch(new Intent(app, LandingActivity.class));
        landing.findViewById(R.id.button_signin).performClick();
        Activity signIn = AppTestSupport.nextScreen(landing, 5000);

        signIn(signIn, "jordan.lee@example.com", "Canyon#77");
        assertTrue(AppTestSupport.runUntil(signIn::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        shadowOf(landing).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        Activity main = AppTestSupport.nextScreen(landing, 5000);

        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("jordan.lee@example.com", app.getCurrentUser().getUserEmail());
        assertEquals(2, app.getCurrentUser().getGarage().size());
    }

    @Test
    public void wrongPasswordShowsTheInvalidError() {
        Activity signIn = openSignIn();
        signIn(signIn, "alex.rivera@example.com", "Wrong-1");

        assertEquals(app.getString(R.string.sign_in_invalid_error), errorShown(signIn));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void lockedAccountShowsTheLockedErrorWithCustomerCare() {
        Activity signIn = openSignIn();
        signIn(signIn, "locked.user@example.com", "Locked#1");

        String error = errorShown(signIn);
        assertTrue(error, error.startsWith(app.getString(R.string.sign_in_account_locked_error)));
        assertFalse(signIn.isFinishing());
    }
}
