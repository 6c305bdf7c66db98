package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * OSS catalog response: the list under "cylinders". It starts empty, so a response lacking the key
 * still gives an iterable list.
 */
public class EngineResponseModel {
    @Expose
    @SerializedName("cylinders")
    public ArrayList<Cylinder> cylinders = new ArrayList<Cylinder>();
}
