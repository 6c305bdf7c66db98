/*
 * Drives the e-mail and password sign-in under Robolectric: each test opens the landing or sign-in
 * screen, types credentials and checks the screen that follows, the signed-in user or the error
 * text. The static helpers chain together: signInFromLanding calls signIn when the terms are
 * expected, and signOut returns a landing screen that signInFromLanding can start from again.
 * SocialSignInTest also calls signOut. setUp starts the backends and signs out the sign-in
 * singleton, so every test begins signed out.
 */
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
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with e-mail and password through the landing, sign-in and terms screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The app singleton, fetched again in setUp so that each test works on the current instance.
     */
    private PelvizoApp app;

    @Before
    public void setUp() {
        // The backends are started first, so every screen the test opens later finds them running.
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
    }

    /** Types the e-mail and password and taps sign in; a first sign-in on the device accepts the terms. */
    static void signIn(Activity signIn, String email, String password) {
        ((TextView) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.sign_in_password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // The terms screen must be the next screen, so this helper fits only a first sign-in on
        // the device; with no terms, the assertion below fails.
        Activity terms = AppTestSupport.nextScreen(signIn, 5000);
        assertTrue(String.valueOf(terms), terms instanceof TermsAndConditionsActivity);
        // The acceptance text is tapped before Accept; the assertion below then checks that Accept
        // closed the terms screen.
        AppTestSupport.tap(terms, "I have read and accept the terms and conditions.", 0);
        AppTestSupport.tap(terms, "Accept", 0);
        assertTrue(terms.isFinishing());
    }

    /**
     * Opens the sign-in screen directly, skipping the splash and landing screens.
     */
    private Activity openSignIn() {
        return AppTestSupport.launch(new Intent(app, SignInActivity.class));
    }

    /**
     * Waits up to ten seconds for err_body to be shown with some text. The result of runUntil is
     * ignored, so on a timeout the current text is returned and the caller's comparison reports
     * the mismatch.
     */
    private String errorShown(Activity signIn) {
        TextView error = signIn.findViewById(R.id.err_body);
        AppTestSupport.runUntil(() -> error.isShown() && error.getText().length() > 0, 10000);
        return error.getText().toString();
    }

    /**
     * From the landing screen: Sign in, the e-mail and password, sign in again; the terms, when
     * they show, are accepted. Returns the screen the landing moves to once signed in.
     */
    static Activity signInFromLanding(Activity landing, String email, String password, boolean termsShow) {
        AppTestSupport.tap(landing, "Sign in", 0);
        Activity signIn = AppTestSupport.nextScreen(landing, 5000);
        // A first sign-in goes through signIn and its terms; a later one only types the
        // credentials and taps the "Sign in" text.
        if (termsShow) {
            signIn(signIn, email, password);
        } else {
            ((TextView) signIn.findViewById(R.id.sign_in_email)).setText(email);
            ((TextView) signIn.findViewById(R.id.sign_in_password)).setText(password);
            AppTestSupport.tap(signIn, "Sign in", 0);
        }
        // The sign-in screen finishing is the sign that it accepted the user; this waits up to
        // fifteen seconds.
        assertTrue(AppTestSupport.runUntil(signIn::isFinishing, 15000));
        assertNull("the sign-in screen started nothing more (no terms)", shadowOf(signIn).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Robolectric does not pass the result back on its own, so the OK result is handed to the
        // landing screen here, which lets it move on to the screen returned below.
        shadowOf(landing).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        return AppTestSupport.nextScreen(landing, 5000);
    }

    /** Sign out from the main screen's drawer, confirmed; returns the landing screen. */
    public static Activity signOut(Activity main) {
        AppTestSupport.openDrawer(main);
        AppTestSupport.tap(main, "Sign out", 0);
        // Each check guards the next: the latest dialog must exist and be showing before its decor
        // view is searched for the "SIGN OUT" button. The wait's result is not asserted; the tap
        // below acts on whatever dialog is there.
        AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppTestSupport.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "SIGN OUT") != null, 2000);
        AppTestSupport.tapInDialog("SIGN OUT", 0);
        Activity landing = AppTestSupport.nextScreen(main, 5000);
        // A confirmed sign-out must lead back to the landing screen, which callers reuse for the
        // next sign-in.
        assertTrue(String.valueOf(landing), landing instanceof LandingActivity);
        return landing;
    }

    @Test
    public void aSecondSignInSkipsTheTerms() {
        Activity landing = AppTestSupport.launch(new Intent(app, LandingActivity.class));
        // The first sign-in on this device shows the terms, hence true.
        Activity main = signInFromLanding(landing, "jordan.lee@example.com", "Canyon#77", true);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The account comes with two vehicles in its garage.
        assertEquals(2, app.getCurrentUser().getGarage().size());
        AppTestSupport.tapInDialog("OK", 0); // the main screen's first-visit roadside intro

        // The second sign-in passes false, so the helper asserts that the terms do not show again.
        main = signInFromLanding(signOut(main), "jordan.lee@example.com", "Canyon#77", false);

        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("jordan.lee@example.com", app.getCurrentUser().getUserEmail());
    }

    @Test
    public void wrongPasswordShowsTheInvalidError() {
        Activity signIn = openSignIn();
        // with nothing typed, the laid-out button still shows its disabled colour
        TextView label = (TextView) AppTestSupport.withText(signIn.findViewById(R.id.sign_in), "Sign in");
        // Waits until the button is laid out (non-zero width) before its colour is read.
        assertTrue(AppTestSupport.waitFor(() -> label.getWidth() > 0, 2000));
        assertEquals(signIn.getColor(R.color.brand_foreground_disabled_text), label.getCurrentTextColor());
        // The terms show and are accepted before the wrong password is reported, because signIn
        // asserts them.
        signIn(signIn, "alex.rivera@example.com", "Wrong-1");

        assertEquals(app.getString(R.string.sign_in_invalid_error), errorShown(signIn));
        // On an error the sign-in screen stays open.
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void lockedAccountShowsTheLockedErrorWithCustomerCare() {
        Activity signIn = openSignIn();
        signIn(signIn, "locked.user@example.com", "Locked#1");

        String error = errorShown(signIn);
        // Only the start of the message is compared, because the shown error carries more text
        // after the locked message.
        assertTrue(error, error.startsWith(app.getString(R.string.sign_in_account_locked_error)));
        assertFalse(signIn.isFinishing());
    }
}
