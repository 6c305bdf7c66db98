// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.messages.iam):
// keeps the app's in-app message listener; a message is shown (to the listener) only when the
// listener allows it.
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

    public synchronized EventListener getInAppMessageListener() {
        return listener;
    }

    /** Offers a message to the listener; returns whether it counts as shown. */
    public boolean showMessage(InAppMessage message) {
        EventListener current = getInAppMessageListener();
        if (current != null && !current.shouldShowMessage(message)) {
            return false;
        }
        if (current != null) {
            current.didShowMessage(message);
            current.didCloseMessage(message);
        }
        return true;
    }
}
