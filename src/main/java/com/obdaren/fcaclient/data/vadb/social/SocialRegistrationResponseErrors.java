/*
 * Error detail of a registration reply: a code and a description, each read from the hyphenated
 * JSON key given by its annotation.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialRegistrationResponseErrors
{
    @SerializedName("error-desc")
    String errorDescription;

    @SerializedName("error-code")
    String errorCode;

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorDescription()
    {
        return errorDescription;
    }
}
