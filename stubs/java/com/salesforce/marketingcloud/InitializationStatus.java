// Stand-in for the Salesforce Marketing Cloud SDK (com.salesforce.marketingcloud), which no
// registry serves: the outcome of MarketingCloudSdk.init.
package com.salesforce.marketingcloud;

public class InitializationStatus {
    public enum Status { SUCCESS, COMPLETED_WITH_DEGRADED_FUNCTIONALITY, FAILED }

    private final Status status;
    private final boolean locationsError;
    private final int playServicesStatus;

    public InitializationStatus(Status status, boolean locationsError, int playServicesStatus) {
        this.status = status;
        this.locationsError = locationsError;
        this.playServicesStatus = playServicesStatus;
    }

    public Status status() {
        return status;
    }

    public boolean locationsError() {
        return locationsError;
    }

    public int playServicesStatus() {
        return playServicesStatus;
    }
}
