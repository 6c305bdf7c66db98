// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud): the settings
// the app passes to MarketingCloudSdk.init, kept as given.
package com.salesforce.marketingcloud;

import android.content.Context;

import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;

/**
 * Keeps the builder itself, not a copy, so later setter calls on that builder still change what
 * the config returns.
 */
public class MarketingCloudConfig {
    private final Builder values;

    private MarketingCloudConfig(Builder values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String applicationId() { return values.applicationId; }
    public String accessToken() { return values.accessToken; }
    public String mid() { return values.mid; }

    public static class Builder {
        String applicationId;
        String accessToken;
        String senderId;
        String serverUrl;
        String mid;
        boolean delayRegistration;
        boolean inboxEnabled;
        boolean analyticsEnabled;
        boolean piAnalyticsEnabled;
        NotificationCustomizationOptions notificationOptions;

        public Builder setApplicationId(String applicationId) { this.applicationId = applicationId; return this; }
        public Builder setAccessToken(String accessToken) { this.accessToken = accessToken; return this; }
        public Builder setSenderId(String senderId) { this.senderId = senderId; return this; }
        public Builder setMarketingCloudServerUrl(String serverUrl) { this.serverUrl = serverUrl; return this; }
        public Builder setMid(String mid) { this.mid = mid; return this; }
        public Builder setDelayRegistrationUntilContactKeyIsSet(boolean delay) { this.delayRegistration = delay; return this; }
        public Builder setInboxEnabled(boolean enabled) { this.inboxEnabled = enabled; return this; }
        public Builder setAnalyticsEnabled(boolean enabled) { this.analyticsEnabled = enabled; return this; }
        public Builder setPiAnalyticsEnabled(boolean enabled) { this.piAnalyticsEnabled = enabled; return this; }
        public Builder setNotificationCustomizationOptions(NotificationCustomizationOptions options) { this.notificationOptions = options; return this; }

        /**
         * The context is ignored and nothing is checked; a missing id only shows up when
         * MarketingCloudSdk.init answers FAILED.
         */
        public MarketingCloudConfig build(Context context) {
            return new MarketingCloudConfig(this);
        }
    }
}
