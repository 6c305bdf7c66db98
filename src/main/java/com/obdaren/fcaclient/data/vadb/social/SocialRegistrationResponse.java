/*
 * Outer wrapper of a registration reply; its single field is read from the JSON key named in the
 * annotation and returned unchanged.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialRegistrationResponse
{
    @SerializedName("usrRegistrationResponse")
    SocialRegistrationResponseInfo responseInfo;

    public SocialRegistrationResponseInfo getResponseInfo()
    {
        return responseInfo;
    }
}
