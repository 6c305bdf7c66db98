/*
 * setUp gives each test a device with fingerprint hardware, one enrolled print and a secure
 * keyguard, and it also signs out the sign-in singleton. signInAndSetUpFingerprint then signs in
 * from the landing screen, accepts the fingerprint offer with a simulated touch and returns the
 * main screen. The tests build on that. They check that credentials are stored, that a later
 * sign-in completes with a touch, and that switching the drawer setting off clears the credentials
 * so the sign-in screen reports fingerprint sign-in as not set up. Every touch comes from the
 * shadow fingerprint manager kept in sensor.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.util.SecurityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fingerprint sign-in on a phone with a sensor, one finger enrolled and a screen lock: set up by
 * the offer after sign-in, used on the sign-in screen, turned off in the drawer's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintSignInTest {

    private static final String EMAIL = "alex.rivera@example.com";

    private PelvizoApp app;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Shadow.extract reaches Robolectric's ShadowFingerprintManager behind the system service;
        // it is kept in a field so tests can call authenticationSucceeds later.
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // Exactly one fingerprint is enrolled.
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    /** Signs in from the landing screen and takes the offer with a touch; returns the main screen. */
    private Activity signInAndSetUpFingerprint() {
        Activity landing = AppTestSupport.launch(new Intent(app, LandingActivity.class));
        // The screen returned after signing in must be the fingerprint offer in the
        // startup.fingerprint package; the fully qualified name tells it apart from the drawer's
        // FingerprintAuthenticationActivity imported above.
        Activity offer = SignInTest.signInFromLanding(landing, EMAIL, "Drive2024!", true);
        assertTrue(String.valueOf(offer), offer instanceof com.pelvizo.companion.startup.fingerprint.FingerprintAuthenticationActivity);

        // Reports a successful touch to the callback the offer passed when it began
        // authenticating, so the offer must already be listening.
        sensor.authenticationSucceeds();
        AppTestSupport.tapInDialog("OK", 0); // Fingerprint sign-in is now set up.
        // Allows up to 5000 ms for the offer to start the main screen once the confirmation is
        // dismissed.
        Activity main = AppTestSupport.nextScreen(offer, 5000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        AppTestSupport.tapInDialog("OK", 0); // the main screen's first-visit roadside intro
        return main;
    }

    @Test
    public void theOfferAfterSignInStoresTheCredentialsOnATouch() {
        signInAndSetUpFingerprint();

        // Only checks that SecurityUtil reports stored credentials; what they hold is not
        // examined.
        assertTrue(new SecurityUtil(app).hasStoredLoginCredentials());
    }

    @Test
    public void afterSignOutAFingerprintSignsInToTheMainScreen() {
        // signOut is given the main screen and returns the landing screen the test goes on from.
        Activity landing = SignInTest.signOut(signInAndSetUpFingerprint());

        AppTestSupport.tap(landing, "Sign in", 0);
        Activity signIn = AppTestSupport.nextScreen(landing, 5000);
        // with credentials stored, the sign-in screen asks for the finger at once
        assertTrue(AppTestSupport.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        sensor.authenticationSucceeds();
        // 15000 ms allows for the sign-in made with the stored credentials to complete before the
        // screen finishes.
        assertTrue(AppTestSupport.runUntil(signIn::isFinishing, 15000));
        // Delivers RESULT_OK with no data for the sign-in intent to the landing screen's
        // onActivityResult, which must then start the main screen.
        shadowOf(landing).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        Activity main = AppTestSupport.nextScreen(landing, 5000);

        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The signed-in user must be the one whose credentials were stored by the offer.
        assertEquals(EMAIL, app.getCurrentUser().getUserEmail());
    }

    @Test
    public void theDrawersSwitchTurnedOffClearsThem() {
        Activity main = signInAndSetUpFingerprint();
        AppTestSupport.openDrawer(main);
        // The drawer entry is tapped by its visible label.
        AppTestSupport.tap(main, "Fingerprint sign-in", 0);
        Activity settings = AppTestSupport.nextScreen(main, 2000);
        assertTrue(String.valueOf(settings), settings instanceof FingerprintAuthenticationActivity);

        // Tapping the label turns the switch from on, as the offer left it, to off.
        AppTestSupport.tap(settings, "Use my fingerprint to sign in", 0);
        AppTestSupport.tapInDialog("OK", 0); // Fingerprint sign-in is off.
        // Credentials must already be gone once the dialog is dismissed, before the settings
        // screen is left.
        assertFalse(new SecurityUtil(app).hasStoredLoginCredentials());
        AppTestSupport.tap(settings, "Back", 0);
        assertTrue(settings.isFinishing());

        Activity landing = SignInTest.signOut(main);
        AppTestSupport.tap(landing, "Sign in", 0);
        Activity signIn = AppTestSupport.nextScreen(landing, 5000);
        // With nothing stored, this tap must fill err_body with the not-set-up header string.
        AppTestSupport.tap(signIn, "Fingerprint sign-in", 0);
        assertEquals(app.getString(R.string.sign_in_fingerprint_not_setup_header),
                ((TextView) signIn.findViewById(R.id.err_body)).getText().toString());
    }
}
