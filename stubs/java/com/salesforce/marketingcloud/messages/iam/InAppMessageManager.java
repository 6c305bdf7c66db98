// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.messages.iam):
// keeps the app's in-app message listener; the stand-in has no messages to offer it.
package com.salesforce.marketingcloud.messages.iam;

public class InAppMessageManager {
    public interface EventListener {
        boolean shouldShowMessage(InAppMessage message);
        void didShowMessage(InAppMessage message);
        void didCloseMessage(InAppMessage message);
    }

    private EventListener listener;

    public synchronized void setInAppMessageListener(EventListener listener) {
        this.listener = listener;
    }
}
