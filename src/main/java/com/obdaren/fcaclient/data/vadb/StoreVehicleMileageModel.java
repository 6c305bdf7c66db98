/*
 * Carries the values for storing a vehicle's mileage: VIN, uem, user ID and response mode and
 * type, each serialized under its SerializedName key. The constructor only assigns them. Its
 * parameter order differs from GetVehicleMileageModel, where the user ID comes last.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StoreVehicleMileageModel {


    @Expose
    @SerializedName("vin")
    private String vin;

    @Expose
    @SerializedName("uem")
    private String uem;

    @Expose
    @SerializedName("userid")
    private String userid;

    @Expose
    @SerializedName("responsemode")
    private String responsemode;

    @Expose
    @SerializedName("responsetype")
    private String responsetype;

    public StoreVehicleMileageModel(String vin, String uem, String userid, String responsemode, String responsetype) {
        this.vin = vin;
        this.uem = uem;
        this.userid = userid;
        this.responsemode = responsemode;
        this.responsetype = responsetype;
    }
}
