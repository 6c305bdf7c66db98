// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.MarketingCloudSdk),
// which no registry serves. It keeps what the app registers (config, contact key, attributes,
// push token, in-app listener, received pushes) and sends nothing anywhere. init fails when the
// application id, access token or MID is missing; requestSdk listeners wait until init is done.
package com.salesforce.marketingcloud;

import android.content.Context;
import android.text.TextUtils;

import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import java.util.ArrayList;
import java.util.List;

public class MarketingCloudSdk {
    public interface InitializationListener {
        void complete(InitializationStatus status);
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }

    private static MarketingCloudSdk instance;
    private static final List<WhenReadyListener> waiting = new ArrayList<>();

    private final MarketingCloudConfig config;
    private final RegistrationManager registrationManager = new RegistrationManager();
    private final PushMessageManager pushMessageManager = new PushMessageManager();
    private final InAppMessageManager inAppMessageManager = new InAppMessageManager();

    private MarketingCloudSdk(MarketingCloudConfig config) {
        this.config = config;
    }

    /**
     * Finishes on the calling thread: the listener, then every queued requestSdk listener, run
     * before init returns and outside the lock. A failed init keeps any earlier instance and
     * leaves queued listeners waiting. locationsError and playServicesStatus are always false and
     * 0.
     */
    public static void init(Context context, MarketingCloudConfig config, InitializationListener listener) {
        InitializationStatus status;
        List<WhenReadyListener> ready = new ArrayList<>();
        synchronized (MarketingCloudSdk.class) {
            if (config == null || TextUtils.isEmpty(config.applicationId()) || TextUtils.isEmpty(config.accessToken())
                    || TextUtils.isEmpty(config.mid())) {
                status = new InitializationStatus(InitializationStatus.Status.FAILED, false, 0);
            } else {
                instance = new MarketingCloudSdk(config);
                status = new InitializationStatus(InitializationStatus.Status.SUCCESS, false, 0);
                ready.addAll(waiting);
                waiting.clear();
            }
        }
        if (listener != null) {
            listener.complete(status);
        }
        for (WhenReadyListener waiter : ready) {
            waiter.ready(instance);
        }
    }

    public static synchronized MarketingCloudSdk getInstance() {
        return instance;
    }

    public static void requestSdk(WhenReadyListener listener) {
        MarketingCloudSdk sdk;
        synchronized (MarketingCloudSdk.class) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(listener);
                return;
            }
        }
        listener.ready(sdk);
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }

    public InAppMessageManager getInAppMessageManager() {
        return inAppMessageManager;
    }
}
