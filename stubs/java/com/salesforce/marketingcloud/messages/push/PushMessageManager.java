// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.messages.push):
// recognises Marketing Cloud pushes by their "_sid" = "SFMC" data entry and keeps the push
// token and the messages handed to it; it shows and sends nothing.
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class PushMessageManager {
    private String pushToken;
    private final List<RemoteMessage> handledMessages = new ArrayList<>();

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message != null && "SFMC".equals(message.getData().get("_sid"));
    }

    public synchronized boolean handleMessage(RemoteMessage message) {
        if (!isMarketingCloudPush(message)) {
            return false;
        }
        handledMessages.add(message);
        return true;
    }

    public synchronized List<RemoteMessage> getHandledMessages() {
        return new ArrayList<>(handledMessages);
    }

    public synchronized void setPushToken(String token) {
        pushToken = token;
    }

    public synchronized String getPushToken() {
        return pushToken;
    }
}
