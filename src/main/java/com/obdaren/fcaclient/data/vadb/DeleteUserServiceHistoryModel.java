/*
 * Carries the fields for deleting one service history entry of a user's vehicle, each named for
 * Gson by the lowercase key in its SerializedName. The constructor assigns all five values as
 * passed, with no check for null or empty ones.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteUserServiceHistoryModel {

    @Expose
    @SerializedName("responsemode")
    public String responsemode;

    @Expose
    @SerializedName("servicehistoryid")
    public String servicehistoryid;

    @Expose
    @SerializedName("responsetype")
    public String responsetype;

    @Expose
    @SerializedName("vin")
    public String vin;

    @Expose
    @SerializedName("userid")
    public String userid;


    public DeleteUserServiceHistoryModel(String responsemode, String servicehistoryid, String responsetype, String vin, String userid) {
        this.responsemode = responsemode;
        this.servicehistoryid = servicehistoryid;
        this.responsetype = responsetype;
        this.vin = vin;
        this.userid = userid;
    }
}
