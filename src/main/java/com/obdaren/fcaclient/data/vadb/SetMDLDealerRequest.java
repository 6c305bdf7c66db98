/*
 * Holds a user's preferred dealer and its location for saving. Country is always US, since no
 * setter changes it.
 */
package com.obdaren.fcaclient.data.vadb;

public class SetMDLDealerRequest {

    private String userID;
    private String globalPrefDealer;
    private String globalPrefDealerLocation;
    private String country;

    public SetMDLDealerRequest(String userID, String globalPrefDealer, String globalPrefDealerLocation) {
        this.globalPrefDealer = globalPrefDealer;
        this.globalPrefDealerLocation = globalPrefDealerLocation;
        this.userID = userID;
        this.country = "US";
    }
}
