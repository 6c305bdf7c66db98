/*
 * Read-only reply to a social link call: a success flag and a user id.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialLinkResponse
{
    boolean status;
    String userid;

    public boolean isStatus()
    {
        return status;
    }

    public String getUserid()
    {
        return userid;
    }
}
