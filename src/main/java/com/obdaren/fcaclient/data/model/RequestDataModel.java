/*
 * Fields sent with a password change, each written under the JSON key in its @SerializedName.
 * ChangePasswordRequest creates one empty instance, and a Gson built with default settings leaves
 * out any field that is still null.
 */
package com.obdaren.fcaclient.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RequestDataModel {
    @SerializedName("uid")
    @Expose
    public String uid;
    @SerializedName("oldPassword")
    @Expose
    public String oldPassword;
    @SerializedName("newPassword")
    @Expose
    public String newPassword;
    @SerializedName("consumerAppID")
    @Expose
    public String consumerAppID;
    @SerializedName("dataSizeKey")
    @Expose
    public String dataSizeKey;
    @SerializedName("country")
    @Expose
    public String country;
    @SerializedName("language")
    @Expose
    public String language;
}
