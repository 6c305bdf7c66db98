package com.obdaren.fcaclient.data.b2c.registeruser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This object is Expected to only be a sub component of a {@link RegisterUserStatusData} obj
 */
public class RegisterUserErrorData {
    /**
     * Hyphenated keys need SerializedName, since they cannot be Java field names.
     */
    @Expose
    @SerializedName("error-code")
    public String errorCode;

    @Expose
    @SerializedName("error-desc")
    public String errorDesc;
}
