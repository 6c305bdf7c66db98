package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * OSS catalog response: the list under "manufacturers". It starts empty, so a response lacking the key
 * still gives an iterable list.
 */
public class ManufacturerResponseModel {
    @Expose
    @SerializedName("manufacturers")
    public ArrayList<Manufacturer> manufacturers = new ArrayList<Manufacturer>();
}
