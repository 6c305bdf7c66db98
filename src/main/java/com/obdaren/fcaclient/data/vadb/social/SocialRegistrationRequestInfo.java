/*
 * Middle block of a social registration request, holding the user's email, names and social
 * identity together with a nested data block.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialRegistrationRequestInfo
{
    @SerializedName("eMail")
    String email;
    String firstName;
    String lastName;
    String socialId;
    String socialProvider;
    SocialRegistrationRequestData requestData;

    public SocialRegistrationRequestInfo(String email, String firstName, String lastName, String socialId,
                                         String socialProvider, String consumerAppID, String dataSizeKey)
    {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.socialId = socialId;
        this.socialProvider = socialProvider;
        // Only the app id and data-size key come from the caller; country and language are
        // hard-wired to "us" and "en", so every registration built here carries those values.
        this.requestData = new SocialRegistrationRequestData(consumerAppID, "us", "en", dataSizeKey);
    }
}
