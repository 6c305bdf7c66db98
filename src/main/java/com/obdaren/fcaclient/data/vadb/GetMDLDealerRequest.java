/*
 * Holds a user ID for a dealer lookup, with country always set to US.
 */
package com.obdaren.fcaclient.data.vadb;

public class GetMDLDealerRequest {

    private String userID;
    private String country;

    public GetMDLDealerRequest(String userID) {
        this.userID = userID;
        this.country = "US";
    }
}
