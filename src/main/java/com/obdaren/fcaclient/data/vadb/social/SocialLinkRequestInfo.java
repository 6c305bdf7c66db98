/*
 * Nested user block of SocialLinkRequest, holding the user id, social provider name and provider
 * id exactly as passed in.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialLinkRequestInfo
{
    String userid;
    String socialprovider;
    String providerid;

    public SocialLinkRequestInfo(String userid, String socialprovider, String providerid)
    {
        this.userid = userid;
        this.socialprovider = socialprovider;
        this.providerid = providerid;
    }
}
