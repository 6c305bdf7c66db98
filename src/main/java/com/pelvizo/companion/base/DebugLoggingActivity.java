/*
 * Provides the base class for the app's activities: it tracks app-wide offline state, reacts to
 * connectivity loss, refreshes the signed-in user when needed, and routes each lifecycle callback
 * through a `log` call gated by a flag. `onCreate` must run first, because it creates
 * `connectivityCallback` and looks up `pelvizoApp`, and both are used later. While the activity is
 * resumed, `connectivityReceiver` is registered, compares each broadcast with
 * `PelvizoApp.isOffline()`, and calls the callback only when the state flips. `onResume` also
 * re-checks the network and, depending on the credential scope, the social session or the
 * refresh-token age, and may call `syncUser`.
 */
package com.pelvizo.companion.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.adobe.mobile.Config;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.offline.OfflineActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.NetworkUtil;

import java.util.Date;
import java.util.Locale;

/**
 * The lifecycle logging here mirrors {@link DebugLoggingFragment}; keep the two consistent.
 */
public abstract class DebugLoggingActivity extends AppCompatActivity {

    /**
     * Equals 900,000 ms. The int product fits and is widened to long. `onResume` compares the
     * refresh token's age against it.
     */
    private static final long FIFTEEN_MINUTES_IN_MILLISECONDS = 15 * 60 * 1000;
    /**
     * Built lazily by `getLoggingTag` and cached here, so each instance keeps one tag.
     */
    String loggingTag;
    /**
     * Set false at the start of `onResume` and true in `onStop`, so it stays true from `onStop`
     * until the next `onResume`.
     */
    private boolean isStopped;

    public interface ConnectivityCallback {
        void connectionChanged(boolean connected);

        boolean interestedInConnectivityUpdates();
    }

    /**
     * Assigned in `onCreate`. The receiver and `onResume` call it without a null check, which
     * relies on `onCreate` having run.
     */
    protected ConnectivityCallback connectivityCallback;

    private PelvizoApp pelvizoApp;
    boolean logLifeCycleCallbacks;
    /**
     * Registered in `onResume` and unregistered in `onPause`, and only when the callback is
     * interested. Broadcasts therefore arrive only while the activity is resumed.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);

            // Acts only when the broadcast disagrees with the stored state. For example, if
            // `isOffline()` is false and the broadcast reports no connectivity, the state becomes
            // offline and `connectionChanged(false)` is called. A repeat of the same broadcast
            // then changes nothing.
            if (noConnectivity != pelvizoApp.isOffline()) {
                pelvizoApp.setOfflineState(noConnectivity);
                connectivityCallback.connectionChanged(!noConnectivity);
            }
        }
    };


    /**
     * builds a log tag of the class
     */
    protected final String buildLoggingTag(Object obj) {
        // For example "PelvizoLog MainActivity@123456". The hash code can be negative, and Locale.US
        // keeps its digits ASCII.
        return "PelvizoLog " + obj.getClass().getSimpleName() + "@" + String.format(Locale.US, "%d", obj.hashCode());
    }

    /**
     * Returns the same cached tag on every call. `NetworkUtil.cancelAllRequests` receives it, so
     * requests passed around with this tag can be matched.
     */
    public String getLoggingTag() {
        if (TextUtils.isEmpty(loggingTag)) {
            loggingTag = buildLoggingTag(this);
        }
        return loggingTag;
    }

    public boolean isStopped() {
        return isStopped;
    }

    /**
     * @param shouldLog pass in true to start delivering log messages in {@link #onCreate(Bundle)} and set to false to
     *                  when you want to stop logging
     */
    protected final void setLogLifeCycleCallbacks(boolean shouldLog) {
        this.logLifeCycleCallbacks = shouldLog;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // By default, losing connectivity cancels requests under this activity's tag and opens
        // `OfflineActivity`. Regaining connectivity does nothing here. Subclasses can replace this
        // field after `super.onCreate`.
        connectivityCallback = new ConnectivityCallback() {
            @Override
            public void connectionChanged(boolean connected) {
                if (!connected) {
                    //if disconnected cancel all requests and launch offline activity
                    NetworkUtil.cancelAllRequests(DebugLoggingActivity.this, getLoggingTag());
                    startActivity(new Intent(DebugLoggingActivity.this, OfflineActivity.class));
                }
            }

            @Override
            public boolean interestedInConnectivityUpdates() {
                //this implementation defaults to always being interested in connectivity updates. The child
                //activity will change this definition as necessary
                return true;
            }
        };

        pelvizoApp = PelvizoApp.getInstance();

        // This sets the flag to true on every `onCreate`, so the check below always passes for
        // this class.
        setLogLifeCycleCallbacks(true);

        if (logLifeCycleCallbacks) {
            log("onCreate");
        }
        log("class name: " + this.getClass().getSimpleName());
        // Gives the Adobe `Config` the application context before `onResume` starts lifecycle
        // collection.
        Config.setContext(getApplicationContext());
    }

    private void registerForConnectivity() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (logLifeCycleCallbacks) {
            log("onAttachFragment");
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        if (logLifeCycleCallbacks) {
            log("onContentChanges");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (logLifeCycleCallbacks) {
            log("onStart");
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (logLifeCycleCallbacks) {
            log("onRestart");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (logLifeCycleCallbacks) {
            log("onActivityResult");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (logLifeCycleCallbacks) {
            log("onRestoreInstanceState");
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (logLifeCycleCallbacks) {
            log("onPostCreate");
        }

    }

    @Override
    protected void onResume() {
        boolean isSocial = false;
        long refreshTokenAcquiredTimeMillis = -1;
        isStopped = false;

        // The same interest check guards registration here and unregistration in `onPause`, so the
        // two stay paired.
        if (connectivityCallback.interestedInConnectivityUpdates()) {
            registerForConnectivity();
            /*
            the offline state may be stale when coming back to the foreground,
            so check the connection status again here
             */
            boolean isNetworkConnected = DeviceFeatureUtil.hasNetworkConnection(this);
            // Equality means the stored state is stale. For example, if the device is connected
            // but `isOffline()` is true, the state is set to online and `connectionChanged(true)`
            // is called.
            if (isNetworkConnected == pelvizoApp.isOffline()) {
                pelvizoApp.setOfflineState(!isNetworkConnected);
                connectivityCallback.connectionChanged(isNetworkConnected);
            }
        }

        UserManagerInterface userManager = pelvizoApp.getCurrentUser();
        if (userManager != null) {
            UserOAuthCredentials vadbOauthCredentials = userManager.getVADBOauthCredentials();
            if (vadbOauthCredentials != null) {
                refreshTokenAcquiredTimeMillis = vadbOauthCredentials.getRefreshTokenAcquiredDateMillis();
                // Only credentials with scope "social" take the session check below. All others
                // use the refresh-token age.
                isSocial = vadbOauthCredentials.getScope().equals("social");
            }
        }

        if (isSocial) {
            //checking for valid session of social users
            GSSession session = GSAPI.getInstance().getSession();
            if (session == null || !session.isValid()) {
                //if session is invalid sync the user
                pelvizoApp.getCurrentUser().syncUser(getLoggingTag(), null);
            }
        } else {
        /*
            if we somehow have no refresh token acquired date, just use the usual workflow and wait for the access
            token to expire
         */
            if (refreshTokenAcquiredTimeMillis > 0) {
                // For example, with the token acquired at 1,000,000 ms and the time now at
                // 2,000,000 ms, the difference of 1,000,000 exceeds 900,000, so the user is
                // synced.
                long difference = new Date().getTime() - refreshTokenAcquiredTimeMillis;
                if (difference > FIFTEEN_MINUTES_IN_MILLISECONDS) {
                    //if greater than 15 minutes sync the user
                    pelvizoApp.getCurrentUser().syncUser(getLoggingTag(), null);
                }
            }
        }

        super.onResume();

        if (logLifeCycleCallbacks) {
            log("onResume");
        }
        // Pairs with `Config.pauseCollectingLifecycleData()` in `onPause`.
        Config.collectLifecycleData(this);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (logLifeCycleCallbacks) {
            log("onPostResume");
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (logLifeCycleCallbacks) {
            log("onAttachedToWindow");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectivityCallback.interestedInConnectivityUpdates()) {
            // `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
            // registered, for example if `interestedInConnectivityUpdates()` returned false in
            // `onResume` but true here. The catch stops that exception from crashing the pause.
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception ex) {
                stacktrace(ex);
            }
        }
        if (logLifeCycleCallbacks) {
            log("onPause");
        }
        Config.pauseCollectingLifecycleData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (logLifeCycleCallbacks) {
            log("onSaveInstanceState");
        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;

        if (logLifeCycleCallbacks) {
            log("onStop");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (logLifeCycleCallbacks) {
            log("onDestroy");
        }
    }


    // logging is a no-op in this build

    protected final void log(String message) {
    }

    protected final void stacktrace(Exception ex) {
    }
}
