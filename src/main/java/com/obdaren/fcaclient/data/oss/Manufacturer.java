package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One manufacturer of the OSS catalog; id is the make id used in the catalog paths.
 */
public class Manufacturer {
    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("name")
    public String name;
}
