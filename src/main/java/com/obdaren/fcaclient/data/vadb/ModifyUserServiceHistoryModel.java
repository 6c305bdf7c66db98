/*
 * Carries every field of an edited service history entry: description, category, location,
 * provider, date, odometer and the entry's ID. It also carries the VIN, the user ID and the
 * response mode and type, each sent under its SerializedName key. All eleven fields are strings,
 * including servicedate and odometer, so any formatting happens before construction. The
 * constructor takes its parameters in declaration order. Since every parameter is a String,
 * swapped arguments compile without error.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModifyUserServiceHistoryModel {
    @Expose
    @SerializedName("responsemode")
    public String responsemode;

    @Expose
    @SerializedName("servicedesc")
    public String servicedesc;

    @Expose
    @SerializedName("category")
    public String category;

    @Expose
    @SerializedName("location")
    public String location;

    @Expose
    @SerializedName("serviceprovider")
    public String serviceprovider;

    @Expose
    @SerializedName("servicedate")
    public String servicedate;

    @Expose
    @SerializedName("responsetype")
    public String responsetype;

    @Expose
    @SerializedName("vin")
    public String vin;

    @Expose
    @SerializedName("userid")
    public String userid;

    @Expose
    @SerializedName("odometer")
    public String odometer;

    /**
     * The Java name differs from its JSON key servicehistoryid, and the key is what gets
     * serialized.
     */
    @Expose
    @SerializedName("servicehistoryid")
    public String serviceHistoryId;

    public ModifyUserServiceHistoryModel(String responsemode, String servicedesc, String category, String location, String serviceprovider, String servicedate, String responsetype, String vin, String userid, String odometer, String serviceHistoryId) {
        this.responsemode = responsemode;
        this.servicedesc = servicedesc;
        this.category = category;
        this.location = location;
        this.serviceprovider = serviceprovider;
        this.servicedate = servicedate;
        this.responsetype = responsetype;
        this.vin = vin;
        this.userid = userid;
        this.odometer = odometer;
        this.serviceHistoryId = serviceHistoryId;
    }
}
