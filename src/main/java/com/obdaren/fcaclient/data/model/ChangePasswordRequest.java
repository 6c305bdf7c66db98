/*
 * Wraps the password-change fields under the requestData key and creates them up front, so callers
 * can set fields without null checks.
 */
package com.obdaren.fcaclient.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangePasswordRequest {

    @SerializedName("requestData")
    @Expose
    public RequestDataModel requestData;

    public ChangePasswordRequest(){
        requestData = new RequestDataModel();
    }

}
