package com.pelvizo.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A stored user whose session can no longer be renewed is signed out at start (StartTest has the one that can). */
@RunWith(RobolectricTestRunner.class)
public class StoredUserStartTest {

    private PelvizoApp app;

    @Before
    public void setUp() {
        AppTestSupport.startBackends();
        app = PelvizoApp.getInstance();
    }

    /** Starts the app again on what the device keeps, then opens the launch screen. */
    private Activity restartAtLaunchScreen() {
        app.onCreate();
        Activity splash = AppTestSupport.launch(new Intent(app, SplashActivity.class));
        return AppTestSupport.nextScreen(splash, 20000);
    }

    @Test
    public void storedUserWhoseSessionCannotBeRenewedIsSignedOut() {
        AppTestSupport.signIn("alex.rivera@example.com", "Drive2024!");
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
