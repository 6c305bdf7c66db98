package com.pelvizo.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.startup.SplashActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The signed-in user is kept on the device and the launch screen logs it in again at start. */
@RunWith(RobolectricTestRunner.class)
public class StoredUserStartTest {

    private PelvizoApp app;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
        SignInUtil.getInstance().signOut(); // the sign-in singleton outlives the app of an earlier test
    }

    /** Signs in as the sign-in screens do; the signed-in user becomes current and is stored. */
    private void signIn(String email, String password) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> outcome = new AtomicReference<>();
        SignInUtil.getInstance().pingToken(email, password, screen, false, new SignInUtil.SignInCallback() {
            @Override
            public void success() {
                outcome.set("signed in");
            }

            @Override
            public void failure(FCAClientException exception) {
                outcome.set(exception.getMessage());
            }
        });
        AppTestSupport.waitFor(() -> outcome.get() != null, 15000);
        assertEquals("signed in", outcome.get());
    }

    /** Starts the app again on what the device keeps, then opens the launch screen. */
    private Activity restartAtLaunchScreen() {
        app.onCreate();
        Activity splash = AppTestSupport.launch(new Intent(app, SplashActivity.class));
        return AppTestSupport.nextScreen(splash, 20000);
    }

    @Test
    public void storedUserIsRestoredAndEntersTheApp() {
        signIn("alex.rivera@example.com", "Drive2024!");
        UserManagerInterface signedIn = app.getCurrentUser();

        Activity next = restartAtLaunchScreen();

        UserManagerInterface restored = app.getCurrentUser();
        assertNotSame(signedIn, restored);
        assertEquals("100000101", restored.getUserId());
        assertEquals("1C4RJFBG5MC512345", restored.getCurrentVehicle().getVIN());
        assertTrue(String.valueOf(next), next instanceof MainActivity);
    }

    @Test
    public void storedUserWhoseSessionCannotBeRenewedIsSignedOut() {
        signIn("alex.rivera@example.com", "Drive2024!");
        // The stored access token has run out and its refresh token is no longer known.
        SharedPreferences state = app.getSharedPreferences("pelvizo_app_state", Context.MODE_PRIVATE);
        JsonObject user = JsonParser.parseString(state.getString("current_user", "")).getAsJsonObject();
        JsonObject credentials = user.getAsJsonObject("VADBOauthCredentials");
        credentials.addProperty("accessRefreshTokenAcquiredDateMillis", 0L);
        credentials.addProperty("refresh_token", "revoked");
        state.edit().putString("current_user", user.toString()).commit();

        Activity next = restartAtLaunchScreen();

        assertTrue(String.valueOf(next), next instanceof LandingActivity);
        assertNull(app.getCurrentUser());
        assertEquals("", state.getString("current_user", ""));
    }
}
