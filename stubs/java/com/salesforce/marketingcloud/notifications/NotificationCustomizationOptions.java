// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud.notifications):
// the small icon the app's notifications would use.
package com.salesforce.marketingcloud.notifications;

public class NotificationCustomizationOptions {
    private final int smallIconResId;

    private NotificationCustomizationOptions(int smallIconResId) {
        this.smallIconResId = smallIconResId;
    }

    public static NotificationCustomizationOptions create(int smallIconResId) {
        return new NotificationCustomizationOptions(smallIconResId);
    }

    public int getSmallIconResId() {
        return smallIconResId;
    }
}
