/*
 * Sets up the Marketing Cloud push SDK for the current app brand and environment, then updates the
 * device's registration with it. setUpPushNotification starts the SDK with a config assembled from
 * BrandUtil and string resources, then logs the initialization outcome. The other public methods
 * queue registration edits through requestSdk, so they run once the SDK started there is ready.
 * Contact key and attribute changes are each applied by committing an editor from the registration
 * manager.
 */
package com.pelvizo.companion.networking.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.iam.InAppMessage;
import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

public class PushNotificationUtils {
    private static final String TAG = "PushNotificationUtils";

    /**
     * The context is captured by the initialization listener, which may use it after this method
     * returns to post a Play services error notification.
     */
    public static void setUpPushNotification(final Context context) {

        Log.v(TAG, "Marketing Cloud process Start");

        // IDs, access token and icon come from the app flavor brand, the MID from the current
        // environment. Registration is held back until updatePelvizoId sets a contact key.
        MarketingCloudSdk.init(context, MarketingCloudConfig.builder()
                .setApplicationId(BrandUtil.getPushNotificationApplicationId(PelvizoApp.getInstance().getAppFlavorBrand()))
                .setAccessToken(BrandUtil.getPushNotificationAccessToken(PelvizoApp.getInstance().getAppFlavorBrand()))
                .setSenderId(BrandUtil.getPushNotificationSenderId(PelvizoApp.getInstance().getAppFlavorBrand()))
                .setMarketingCloudServerUrl(context.getString(R.string.push_notification_sfmc_url))
                .setDelayRegistrationUntilContactKeyIsSet(true)
                .setInboxEnabled(true)
                .setAnalyticsEnabled(true)
                .setPiAnalyticsEnabled(true)
                .setMid(getMId(context, PelvizoApp.getInstance().getFCAEnvironment()))
                .setNotificationCustomizationOptions(
                        NotificationCustomizationOptions.create(BrandUtil.getBrandIconDrawable(PelvizoApp.getInstance().getAppFlavorBrand()))
                )
                .build(context), new MarketingCloudSdk.InitializationListener() {
            @Override
            public void complete(InitializationStatus status) {
                // The outcome is only logged, except in the degraded case below.
                switch (status.status()) {
                    case SUCCESS:
                        Log.v(TAG, "Marketing Cloud initialization successful.");
                        break;
                    case FAILED:
                        Log.e(TAG, "Marketing Cloud initialization failed.  Exiting Learning App with exception.");
                        break;
                    case COMPLETED_WITH_DEGRADED_FUNCTIONALITY:
                        Log.v(TAG, "Marketing Cloud initialization completed with recoverable errors.");

                        // A location-related error whose Play services status the user can resolve
                        // posts a system notification; other degraded errors are only logged.
                        if (status.locationsError()) {
                            final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                            //if error is resolvable, show a notification allowing user to fix
                            if (availability.isUserResolvableError(status.playServicesStatus())) {
                                availability.showErrorNotification(context, status.playServicesStatus());
                            }
                        }
                        break;
                }
            }
        });

        // The in-app listener is registered only if getInstance already returns an instance at
        // this point; otherwise this call sets no listener.
        if (MarketingCloudSdk.getInstance() != null){
            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public void ready(MarketingCloudSdk sdk) {
                    // The MarketingCloudSdk is ready for use.
                    InAppMessageManager inAppMessageManager = sdk.getInAppMessageManager();
                    inAppMessageManager.setInAppMessageListener(new InAppMessageManager.EventListener(){
                        @Override
                        public boolean shouldShowMessage(InAppMessage message) {
                            Log.v(TAG, "Marketing Cloud should show message called");
                            // Returning false declines every in-app message, so the SDK displays
                            // none of them.
                            return false;
                        }
                        @Override
                        public void didShowMessage(InAppMessage message) {
                            Log.v(TAG, "Marketing Cloud did show message called");
                        }
                        @Override
                        public void didCloseMessage(InAppMessage message) {
                            Log.v(TAG, "Marketing Cloud did close message called");
                        }
                    });
                }
            });
        }
    }

    /**
     * Setting the contact key releases the registration held back in setUpPushNotification; commit
     * applies the edit once the SDK is ready.
     */
    public static void updatePelvizoId(final String pelvizoId) {
        Log.d("PelvizoId", pelvizoId);
        Log.d(TAG, "Marketing Cloud save unique id");
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk sdk) {
                Log.d(TAG, "Marketing Cloud unique id Saved");
                sdk.getRegistrationManager().edit().setContactKey(pelvizoId).commit();
            }
        });
    }

    /**
     * Writes the identifiers attribute as uniqueId|appName|Y; for example, uniqueId 42 and appName
     * Foo give 42|Foo|Y.
     */
    public static void saveAttribute(final Context context, final String appName, final String uniqueId){
        Log.d("uniqueId",  uniqueId + "|" + appName + "|Y");
        Log.d(TAG, "Marketing Cloud save unique id");
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk sdk) {
                Log.d(TAG, "Marketing Cloud unique id Saved");
                sdk.getRegistrationManager().edit().setAttribute(context.getString(R.string.push_notification_sfmc_identifiers_attribute), uniqueId + "|" + appName + "|Y").commit();
            }
        });
    }

    /**
     * This does not remove the attribute but overwrites the same key with the N flag, so the
     * example above becomes 42|Foo|N.
     */
    public static void deleteAttribute(final Context context, final String appName, final String uniqueId){
        Log.d("uniqueId",  uniqueId + "|" + appName + "|N");
        Log.d(TAG, "Marketing Cloud delete unique id");
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk sdk) {
                Log.d(TAG, "Marketing Cloud unique id deleted");
                sdk.getRegistrationManager().edit().setAttribute(context.getString(R.string.push_notification_sfmc_identifiers_attribute), uniqueId + "|" + appName + "|N").commit();
            }
        });
    }

    /**
     * Environment 1 and any value not listed map to the production MID resource; only 2 and 3
     * select the test MID.
     */
    private static String getMId(Context context, int environment){
        switch (environment){
            case 1:
                return context.getString(R.string.push_notification_sfmc_mid_prod);
            case 2:
            case 3:
                return context.getString(R.string.push_notification_sfmc_mid_test);
            default:
                return context.getString(R.string.push_notification_sfmc_mid_prod);
        }
    }
}
