/*
 * Top of a three-level registration request: the constructor builds a
 * SocialRegistrationRequestInfo from all seven arguments, and the annotation sends it under a JSON
 * key that differs from the field name.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialRegistrationRequest
{
    @SerializedName("usrRegistrationRequest")
    SocialRegistrationRequestInfo info;

    public SocialRegistrationRequest(String email, String firstName, String lastName, String socialId,
                                     String socialProvider, String consumerAppID, String dataSizeKey)
    {
        this.info = new SocialRegistrationRequestInfo(email, firstName, lastName, socialId, socialProvider, consumerAppID, dataSizeKey);
    }
}
