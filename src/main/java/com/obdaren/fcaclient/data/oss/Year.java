package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One model year of the OSS catalog, e.g. "2019".
 */
public class Year {
    @Expose
    @SerializedName("name")
    public String name;
}
