package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One model of the OSS catalog; id is the model name used in the catalog paths.
 */
public class Model {
    @Expose
    @SerializedName("id")
    public String id;
}
