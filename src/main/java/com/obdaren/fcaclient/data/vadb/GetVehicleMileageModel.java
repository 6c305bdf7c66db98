/*
 * Carries the parameters for fetching a vehicle's mileage data for a user: VIN, uem, response mode
 * and type, detail schedule and user ID, each sent under its SerializedName key. The constructor
 * stores them in parameter order. All six are strings, so callers must keep that order themselves.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetVehicleMileageModel {

    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("uem")
    private String uem;

    @Expose
    @SerializedName("responsemode")
    private String responsemode;

    @Expose
    @SerializedName("responsetype")
    private String responsetype;

    @Expose
    @SerializedName("detailschedule")
    private String detailschedule;

    @Expose
    @SerializedName("userid")
    private String userid;

    public GetVehicleMileageModel(String vin, String uem, String responsemode, String responsetype, String detailschedule, String userid) {
        this.vin = vin;
        this.uem = uem;
        this.responsemode = responsemode;
        this.responsetype = responsetype;
        this.detailschedule = detailschedule;
        this.userid = userid;
    }
}
