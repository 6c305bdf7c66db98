/*
 * Body of a registration reply: a status string, the created user's profile and an errors block,
 * any of which stays null when the reply omits it.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialRegistrationResponseInfo
{
    String status;
    SocialRegistrationResponseProfile userProfile;
    SocialRegistrationResponseErrors errors;

    public String getStatus()
    {
        return status;
    }

    public SocialRegistrationResponseProfile getUserProfile()
    {
        return userProfile;
    }

    public SocialRegistrationResponseErrors getErrors()
    {
        return errors;
    }
}
