// Stand-in for the Gigya Android SDK (com.gigya.socialize.android.GSAPI), which no registry
// serves. There is no social provider behind it: login opens no dialog, makes a local session
// for the requested provider and answers on the main thread, so the app's social sign-in code
// runs on against its (stand-in) backends. The device has one identity per provider (its Gigya
// UID, kept in the app's "GSLIB" preferences as the SDK keeps its state); once the site linked a
// user to it (stubs.backend.GigyaAccounts, Gigya's service that the VADB stand-in reaches too),
// login answers the site's user id as UID with isSiteUID true. initialize keeps the API key;
// sign-in is refused until it was called.
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;

import java.util.UUID;

import stubs.backend.GigyaAccounts;

public class GSAPI {
    public enum LoginBehavior { BROWSER, WEBVIEW_DIALOG }

    /** Gigya's "invalid API key" error code. */
    public static final int ERROR_NOT_INITIALIZED = 400093;
    private static final long SESSION_LENGTH_MILLIS = 60L * 60L * 1000L;
    private static GSAPI instance;

    private String apiKey;
    private GSSession session;
    private LoginBehavior loginBehavior = LoginBehavior.BROWSER;

    public static synchronized GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    public void initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
    }

    public GSSession getSession() {
        return session;
    }

    public void logout() {
        session = null;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void login(Activity activity, GSObject params, final GSResponseListener listener, final Object context) {
        final GSResponse response;
        if (apiKey == null || apiKey.isEmpty()) {
            response = new GSResponse(ERROR_NOT_INITIALIZED, "GSAPI.initialize was not called", null);
        } else {
            String provider = params == null ? "" : params.getString("provider", "");
            SharedPreferences identities = activity.getSharedPreferences("GSLIB", Context.MODE_PRIVATE);
            String uid = identities.getString(provider, UUID.randomUUID().toString());
            identities.edit().putString(provider, uid).apply();
            long now = System.currentTimeMillis();
            session = new GSSession(UUID.randomUUID().toString(), UUID.randomUUID().toString(), now + SESSION_LENGTH_MILLIS);
            String siteUid = GigyaAccounts.login(session.getToken(), uid);
            GSObject data = new GSObject();
            data.put("UID", siteUid == null ? uid : siteUid);
            data.put("isSiteUID", siteUid != null);
            data.put("loginProvider", provider);
            data.put("loginProviderUID", provider + "-" + uid);
            data.put("signatureTimestamp", String.valueOf(now / 1000L));
            response = new GSResponse(0, "OK", data);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onGSResponse("login", response, context);
                }
            });
        }
    }
}
