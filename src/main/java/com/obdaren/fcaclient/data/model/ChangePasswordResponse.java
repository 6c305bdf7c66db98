/*
 * Password-change reply holding a status string and an Errors object, which stays null when the
 * JSON has no errors key.
 */
package com.obdaren.fcaclient.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordResponse {
    @SerializedName("status")
    @Expose
    public String status;

    @SerializedName("errors")
    @Expose
    public Errors errors;


}
