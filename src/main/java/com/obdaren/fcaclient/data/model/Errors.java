/*
 * Error detail attached to a reply; the code is kept as a string, so compare it as text, not as a
 * number.
 */
package com.obdaren.fcaclient.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Errors {
    @SerializedName("errorCode")
    @Expose
    public String errorCode;
    @SerializedName("errorDesc")
    @Expose
    public String errorDesc;
}
