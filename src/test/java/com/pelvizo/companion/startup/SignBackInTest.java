/*
 * Signs in, opens the main screen and stops it, then revokes the refresh token through
 * FCAVADBClient and backdates both token timestamps by the token lifetime. Resuming the main
 * screen must bring up ActionSheetSignBackIn. Entering the password there must finish the sheet,
 * leave the main screen running and give the user a different refresh token.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.widget.TextView;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.AppTestSupport;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A session the backend revoked: back in the app the user is asked to sign back in, and doing so goes on with the session. */
@RunWith(RobolectricTestRunner.class)
public class SignBackInTest {

    @Test
    public void aRevokedSessionAsksToSignBackInAndSigningBackInContinuesIt() {
        PelvizoApp app = PelvizoApp.getInstance();
        UserManagerInterface user = AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Pausing and stopping leaves the screen in the background before the session is revoked.
        controller.pause().stop(); // the user leaves the app
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen started on its own
        }

        // Meanwhile the backend revokes the session, and an hour later the access token has run out.
        UserOAuthCredentials credentials = user.getVADBOauthCredentials();
        // Kept so it can be compared with the refresh token after signing back in.
        String revoked = credentials.getRefreshToken();
        AtomicBoolean done = new AtomicBoolean();
        // Only complete is acted on, so the test waits for the call to end but does not check
        // whether the revocation succeeded.
        FCAVADBClient.revokeRefreshToken(app.getFCAEnvironment(), app, "test", credentials, new FCAAsyncCallback<String, FCAClientException>() {
            public void start() {
            }

            public void success(String result) {
            }

            public void failure(FCAClientException e) {
            }

            public void complete() {
                done.set(true);
            }
        });
        // Allows up to 10000 ms for the revocation call to complete.
        assertTrue(AppTestSupport.waitFor(done::get, 10000));
        // getTokenExpiry is treated as seconds; for 3600, both acquired times move 3,600,000 ms
        // into the past, so the access token looks expired on resume.
        long anHourAgo = System.currentTimeMillis() - credentials.getTokenExpiry() * 1000L;
        credentials.setAccessRefreshTokenAcquiredDateMillis(anHourAgo);
        credentials.setRefreshTokenAcquiredDateMillis(anHourAgo);

        controller.restart().resume(); // the user comes back
        // The sheet must be the first screen the main screen starts after resuming, within 20000
        // ms.
        Activity sheet = AppTestSupport.nextScreen(main, 20000);
        assertTrue(String.valueOf(sheet), sheet instanceof ActionSheetSignBackIn);
        assertTrue(AppTestSupport.visibleTexts(sheet).contains("Your session has expired. Please sign in again."));

        ((TextView) sheet.findViewById(com.pelvizo.companion.R.id.sign_back_in_pwd)).setText("Drive2024!");
        // The password is typed into sign_back_in_pwd first; the button is then tapped by its
        // label.
        AppTestSupport.tap(sheet, "Sign back in", 0);

        assertTrue(AppTestSupport.runUntil(sheet::isFinishing, 20000));
        // The main screen must stay, so signing back in continues the session instead of
        // restarting the app.
        assertFalse(main.isFinishing());
        assertEquals("alex.rivera@example.com", app.getCurrentUser().getUserEmail());
        // A refresh token equal to the revoked one would mean no new sign-in took place.
        assertNotEquals(revoked, app.getCurrentUser().getVADBOauthCredentials().getRefreshToken());
    }
}
