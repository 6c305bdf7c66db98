/*
 * Carries the fields for a dealer service history lookup for one vehicle and user, each named for
 * JSON by its SerializedName. Here userID keeps its camel case in the key. The constructor only
 * stores the values.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetDealerServiceHistoryModel {

    @Expose
    @SerializedName("responsetype")
    private String responsetype;

    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("infotype")
    private String infotype;

    @Expose
    @SerializedName("userID")
    private String userID;

    public GetDealerServiceHistoryModel(String responsetype, String vin, String infotype, String userID) {
        this.responsetype = responsetype;
        this.vin = vin;
        this.infotype = infotype;
        this.userID = userID;
    }
}
