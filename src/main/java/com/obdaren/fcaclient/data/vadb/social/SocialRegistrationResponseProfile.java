/*
 * Profile in a registration reply: the user's uid and email, with the email read from the
 * annotated key rather than the field name.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialRegistrationResponseProfile
{
    String uid;
    @SerializedName("eMail")
    String email;

    public String getUid()
    {
        return uid;
    }

    public String getEmail()
    {
        return email;
    }
}
