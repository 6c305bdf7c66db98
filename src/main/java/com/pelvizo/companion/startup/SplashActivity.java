/*
 * Shows the branded splash screen, counts app launches and initializes GSAPI with the key for the
 * current environment, then routes the user after a two-second delay. With no stored user it fades
 * out the warning view and opens LandingActivity; a guest goes straight to NavigationUtil. A
 * signed-in user is logged in again, with progress shown during the call. Nested callback classes
 * hold the activity weakly; when the sync completes they either sign out on expired credentials or
 * continue with any recalls VIN from the launching intent.
 */
package com.pelvizo.companion.startup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.gigya.socialize.android.GSAPI;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.lang.ref.WeakReference;

public class SplashActivity extends DebugLoggingActivity {
    /**
     * Set by DataChangeListener during the login sync and read by SyncCallback when it completes,
     * to choose between signing out and continuing.
     */
    boolean credentialsExpired;
    /**
     * Read once in onCreate; null sends the user to LandingActivity.
     */
    PelvizoUserManager currentUser;
    PelvizoApp pelvizoApp;

    FullPageBrandedProgress progress;
    View driverWarning;
    private Handler entryHandler;

    //Value to hold a recalls VIN to check for updates
    String recallsPushVIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = (PelvizoUserManager) pelvizoApp.getCurrentUser();

        //Track number of app uses
        SharedPreferences stateSP = getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
        // Increments the stored launch count, starting from 0 when absent; apply writes the change
        // asynchronously.
        stateSP.edit().putInt("uses", stateSP.getInt("uses", 0)+1).apply();

        setContentView(R.layout.activity_splash);
        driverWarning = findViewById(R.id.driver_attention_warning);

        progress = findViewById(R.id.splash_progress_bar);
        progress.setBrand(pelvizoApp.getAppFlavorBrand());
        progress.setBackgroundColor(ContextCompat.getColor(this, R.color.brand_primary));

        AnalyticsUtil.adobeTrackAction("launch", "launch", "default", null);

        try {
            //Initialize GS
            switch (pelvizoApp.getFCAEnvironment()) {
                case 1:GSAPI.getInstance().initialize(SplashActivity.this, getString(R.string.dev_secret_key));
                    break;
                case 2: GSAPI.getInstance().initialize(SplashActivity.this, getString(R.string.qa_secret_key));
                    break;
                case 3: GSAPI.getInstance().initialize(SplashActivity.this, getString(R.string.prod_secret_key));
                    break;
            }
        }
        catch (Exception e) {
            stacktrace(e);
        }

        // Routing waits 2000 ms on the main thread; onStop removes this pending post, so routing
        // does not fire while the activity is stopped.
        entryHandler = new Handler(Looper.getMainLooper());
        entryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               handleAppEntry();
            }
        }, 2000);

        //Check for a recalls VIN
        Intent startingIntent = getIntent();
        if (startingIntent != null && startingIntent.hasExtra("arg_recalls_pn_vin")) {
            recallsPushVIN = startingIntent.getStringExtra("arg_recalls_pn_vin");
        }
    }

    //This may be called if the activity is brought back to life with a recalls intent
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A recalls VIN from a new intent replaces the earlier one before routing reads it.
        if (intent != null && intent.hasExtra("arg_recalls_pn_vin")) {
            recallsPushVIN = intent.getStringExtra("arg_recalls_pn_vin");
        }
    }

    @Override
    protected void onStop() {
        // Cancels user manager request callbacks registered under this activity's logging tag, so
        // a pending login stops reporting to a stopped screen.
        if(currentUser != null) {
            currentUser.cancelAllRequestCallbacks(getLoggingTag());
        }
        entryHandler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    @Override
    protected void onRestart() {
        // onStop removed the delayed post and cancelled requests, so routing is restarted directly
        // when the activity comes back.
        handleAppEntry();
        super.onRestart();
    }

    private void handleAppEntry() {
        // While offline no branch runs and the splash stays on screen.
        if (!pelvizoApp.isOffline()) {
            if (currentUser == null) {
                goToLanding();
            } else if (currentUser.isGuestUser()) {
                NavigationUtil.handleAppEntry(this);
            } else {
                // The listener is attached before login so an expiry reported during the sync sets
                // credentialsExpired in time for SyncCallback.
                currentUser.setDataChangeListener(new DataChangeListener(this));
                currentUser.loginExisitingUser(getLoggingTag(), new SyncCallback(this));
            }
        }
    }

    /**
     * Fades the warning view from alpha 1 to 0 over the default animation length, then opens
     * LandingActivity without a transition and finishes, but only if still online when the fade
     * ends.
     */
    private void goToLanding() {
        ObjectAnimator splashScreenAlpha = ObjectAnimator.ofFloat(driverWarning, "alpha", 1f, 0f);
        splashScreenAlpha.setDuration(getResources().getInteger(R.integer.animation_default_length));

        splashScreenAlpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!pelvizoApp.isOffline()) {
                    Intent i = new Intent(SplashActivity.this, LandingActivity.class);
                    i.putExtra("started_by_activity", LandingActivity.STARTED_BY_SPLASHACTIVITY);
                    startActivity(i);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        splashScreenAlpha.start();
    }

    /**
     * Holds the activity weakly so a pending login does not keep it alive, and each step first
     * checks that it still exists. Only start and complete act; routing happens in complete
     * whatever the outcome.
     */
    private static class SyncCallback implements PelvizoAsyncCallback<Void, Exception> {
        private final WeakReference<SplashActivity> weakActivity;

        public SyncCallback(SplashActivity context) {
            weakActivity = new WeakReference<>(context);
        }

        @Override
        public void start() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.progress.show();
            }
        }

        @Override
        public void success(Void result) {
            //Not used
        }

        @Override
        public void failure(Exception error) {
            //Not Used
        }

        @Override
        public void complete() {
            final SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // Routing waits until the progress view has hidden. Expired credentials
                        // sign the user out and go to landing; otherwise the app itself replaces
                        // the weakly held listener before navigation.
                        if(activity.credentialsExpired) {
                            activity.pelvizoApp.signOutCurrentUser();
                            activity.goToLanding();
                        } else {
                            activity.currentUser.setDataChangeListener(activity.pelvizoApp);

                            //Pass the recalls VIN to navigation util to redirect from here if needed
                            NavigationUtil.handleAppEntry(activity, activity.recallsPushVIN);
                        }
                    }
                });
            }
        }
    }

    /**
     * Used only during the splash login. Credential and data changes save the current user through
     * the app, expiry just sets a flag read later by SyncCallback, and losing the current vehicle
     * clears the selection.
     */
    private static class DataChangeListener implements UserManagerInterface.DataChangeListener {
        private final WeakReference<SplashActivity> weakActivity;

        public DataChangeListener(SplashActivity context) {
            weakActivity = new WeakReference<>(context);
        }

        @Override
        public void onUserCredentialsChanged() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onUserCredentialsExpired() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.credentialsExpired = true;
            }
        }

        @Override
        public void onUserDataChanged() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onVehicleDataChanged(boolean isCurrentlySelectedVIN) {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onCurrentVehicleSwitched(VehicleManagerInterface currentVehicle, VehicleManagerInterface selectedVehicle) {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.pelvizoApp.saveChangesToCurrentUser();
            }
        }

        @Override
        public void onCurrentVehicleLost() {
            SplashActivity activity = weakActivity.get();
            if (activity != null) {
                activity.currentUser.switchCurrentlySelectedVehicleTo(null);
            }
        }
    }
}
