/*
 * Carries the VIN, first and last name and source for a request, serialized by Gson under the keys
 * in each SerializedName.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JeepWaveRequestModel {
    @Expose
    @SerializedName("vin")
    public String vin;

    @Expose
    @SerializedName("firstName")
    public String firstName;

    @Expose
    @SerializedName("lastName")
    public String lastName;

    @Expose
    @SerializedName("source")
    public String source;

    /**
     * No constructor sets contractNumber, so it stays an empty string unless a caller assigns the
     * public field.
     */
    @Expose
    @SerializedName("contractNumber")
    public String contractNumber = "";

    public JeepWaveRequestModel(String vin, String firstName, String lastName, String source) {
        this.vin = vin;
        this.firstName = firstName;
        this.lastName = lastName;
        this.source = source;
    }
}
