// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.messages.push):
// recognises Marketing Cloud pushes by their "_sid" = "SFMC" data entry and keeps the push
// token; it shows and sends nothing.
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

public class PushMessageManager {
    private String pushToken;

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message != null && "SFMC".equals(message.getData().get("_sid"));
    }

    /** Whether the message is the SDK's; there is no notification to show. */
    public boolean handleMessage(RemoteMessage message) {
        return isMarketingCloudPush(message);
    }

    public synchronized void setPushToken(String token) {
        pushToken = token;
    }

    public synchronized String getPushToken() {
        return pushToken;
    }
}
