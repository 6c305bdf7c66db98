/*
 * Receives Firebase Cloud Messaging callbacks and hands them to the Marketing Cloud SDK once it is
 * ready. Pushes the SDK recognizes as its own go to its push manager, and each new token is
 * registered with it.
 */
package com.pelvizo.companion.networking.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;

public class PushFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(final RemoteMessage message)
    {
        // Messages that are not Marketing Cloud pushes are dropped here without any handling.
        if (PushMessageManager.isMarketingCloudPush(message)) {
            MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
                @Override
                public void ready(MarketingCloudSdk sdk) {
                    sdk.getPushMessageManager().handleMessage(message);
                }
            });
        }
    }

    @Override
    public void onNewToken(final String token)
    {
        super.onNewToken(token);

        // requestSdk defers the call until the SDK is ready, so a token that arrives before
        // initialization still reaches it.
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(MarketingCloudSdk sdk) {
                sdk.getPushMessageManager().setPushToken(token);
            }
        });
    }
}
