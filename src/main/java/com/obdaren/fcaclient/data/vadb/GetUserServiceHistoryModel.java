/*
 * Carries the fields for fetching a user's own service history for a vehicle, serialized by Gson
 * under the keys in each SerializedName, so userID is sent as userid. The constructor only stores
 * the values.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetUserServiceHistoryModel {

    @Expose
    @SerializedName("responsetype")
    private String responsetype;

    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("responsemode")
    private String responsemode;

    @Expose
    @SerializedName("userid")
    private String userID;

    public GetUserServiceHistoryModel(String responsetype, String vin, String responsemode, String userID) {
        this.responsetype = responsetype;
        this.vin = vin;
        this.responsemode = responsemode;
        this.userID = userID;
    }


}
