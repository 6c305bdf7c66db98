/*
 * Tests Facebook sign-in. accountSetup walks from the launcher through the landing screen,
 * sign-in, the Facebook button and the terms to AccountSetupActivity. One test creates a new
 * account there and the other links an existing one; each then checks the next screen and the
 * current user. setUp signs out the sign-in singleton and tearDown signs out the app's current
 * user, which also ends the social session. The linking test goes on to reuse SignInTest.signOut
 * and checks that a second Facebook sign-in skips both the terms and the account setup.
 */
package com.pelvizo.companion.startup.social;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.SignInActivity;
import com.pelvizo.companion.startup.SignInTest;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.startup.TermsAndConditionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in with Facebook: the account setup screen creates a new account or links an existing one. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    /**
     * The app singleton, set in setUp and used by tearDown to sign the user out.
     */
    private PelvizoApp app;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
    }

    @After
    public void tearDown() {
        app.signOutCurrentUser(); // also ends the social session, which outlives the test
    }

    /** From the launcher to sign in, Facebook there and the terms accepted: the account setup screen. */
    private Activity accountSetup() {
        Activity splash = AppTestSupport.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity landing = AppTestSupport.nextScreen(splash, 10000);
        assertTrue(String.valueOf(landing), landing instanceof LandingActivity);
        landing.findViewById(R.id.button_signin).performClick();
        Activity signIn = AppTestSupport.nextScreen(landing, 5000);
        assertTrue(String.valueOf(signIn), signIn instanceof SignInActivity);
        View facebook = signIn.findViewById(R.id.facebook);
        // The Facebook button must be visible before it is clicked.
        assertTrue(facebook.isShown());
        facebook.performClick();
        Activity terms = AppTestSupport.nextScreen(signIn, 5000);
        assertTrue(String.valueOf(terms), terms instanceof TermsAndConditionsActivity);
        // The terms container is clicked before the accept button, in the same tick-then-accept
        // order as SignInTest.signIn.
        terms.findViewById(R.id.terms_and_conditions_container).performClick();
        terms.findViewById(R.id.cta_accept_terms_and_conditions).performClick();
        // The account setup screen is expected as the next screen started by the sign-in screen,
        // not by the terms screen.
        Activity setup = AppTestSupport.nextScreen(signIn, 5000);
        assertTrue(String.valueOf(setup), setup instanceof AccountSetupActivity);
        return setup;
    }

    @Test
    public void createAccountMakesTheAccountAndSignsIn() {
        // The nanosecond clock makes the address new on each run, so the create request does not
        // meet an account that already exists.
        String email = "social." + System.nanoTime() + "@example.com";
        Activity setup = accountSetup();
        ((TextView) setup.findViewById(R.id.edittext_first_name)).setText("Robin");
        ((TextView) setup.findViewById(R.id.edittext_last_name)).setText("Hale");
        ((TextView) setup.findViewById(R.id.edittext_email_create)).setText(email);
        AppTestSupport.tap(setup, "Create account", 0);

        Activity next = AppTestSupport.nextScreen(setup, 20000);
        // On failure, the message also lists the texts visible on the setup screen to show what it
        // displayed instead.
        assertTrue(String.valueOf(next) + AppTestSupport.visibleTexts(setup), next instanceof AddVehicleActivity);
        assertEquals(email, app.getCurrentUser().getUserEmail());
        // The new account is checked to carry social state from the Facebook session, not only the
        // typed e-mail.
        assertTrue(app.getCurrentUser().hasSocialState());
    }

    @Test
    public void linkingAnExistingAccountNeedsItsPasswordThenSignsIn() {
        Activity setup = accountSetup();
        ((TextView) setup.findViewById(R.id.edittext_email_link)).setText("jordan.lee@example.com");
        TextView password = setup.findViewById(R.id.edittext_pass_link);
        TextView error = setup.findViewById(R.id.link_account_error_text);
        // No link error shows before the first attempt.
        assertFalse(error.isShown());
        password.setText("Wrong-1");
        AppTestSupport.tap(setup, "Link existing account", 0);
        String wrongPassword = app.getString(R.string.forgot_password_invalid_password_error);
        // Waits up to ten seconds for the invalid-password text to become visible; on failure, the
        // message shows the error view's current text.
        assertTrue(error.getText().toString(), AppTestSupport.runUntil(() -> AppTestSupport.visibleTexts(setup).contains(wrongPassword), 10000));
        AppTestSupport.tap(setup, "Forgot password?", 0);
        // Forgot password opens its own screen, but the setup screen and its password field stay
        // in use for the retry below.
        Activity forgot = AppTestSupport.nextScreen(setup, 2000);
        assertTrue(String.valueOf(forgot), forgot instanceof com.pelvizo.companion.startup.ForgotPasswordActivity);

        password.setText("Canyon#77");
        AppTestSupport.tap(setup, "Link existing account", 0);
        // the loader, past its least showing time, stays until the linked user is signed in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits up to twenty seconds for the full-page progress to hide.
        assertTrue(AppTestSupport.waitFor(() -> !((ToolbarFragmentActivity) setup).fullPageProgressVisible(), 20000));
        // peek leaves the started activity in the queue, so nextScreen below still finds it.
        assertNotNull(shadowOf(setup).peekNextStartedActivity());

        Activity next = AppTestSupport.nextScreen(setup, 20000);
        assertTrue(String.valueOf(next) + AppTestSupport.visibleTexts(setup), next instanceof MainActivity);
        assertEquals("jordan.lee@example.com", app.getCurrentUser().getUserEmail());
        // The linked account's two vehicles show that the session now belongs to the existing
        // user.
        assertEquals(2, app.getCurrentUser().getGarage().size());

        // Signed out, Facebook signs the linked user in again: no terms, no account setup.
        Activity landing = SignInTest.signOut(next);
        AppTestSupport.tap(landing, "Sign in", 0);
        Activity signIn = AppTestSupport.nextScreen(landing, 5000);
        AppTestSupport.tap(signIn, "Facebook", 0);
        // Once linked, the sign-in screen finishes without starting the terms or the account
        // setup.
        assertTrue(AppTestSupport.runUntil(signIn::isFinishing, 15000));
        // As in signInFromLanding, the OK result is handed to the landing screen by hand so that
        // it moves on to the main screen.
        shadowOf(landing).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        Activity main = AppTestSupport.nextScreen(landing, 5000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("jordan.lee@example.com", app.getCurrentUser().getUserEmail());
        assertEquals(2, app.getCurrentUser().getGarage().size());
    }
}
