/*
 * Gson fills id and name from the JSON keys of the same names; a missing key leaves its field
 * null.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One transmission of a catalog model.
 */
public class Transmission {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
}
