package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * OSS catalog response: the list under "models". It starts empty, so a response lacking the key
 * still gives an iterable list.
 */
public class ModelsResponseModel {
    @Expose
    @SerializedName("models")
    public ArrayList<Model> models = new ArrayList<Model>();
}
