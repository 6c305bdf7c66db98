/*
 * Request that links a user to a social provider. The constructor keeps app id, country, language
 * and data-size key at the top level. It nests the user id, provider and provider id in a
 * SocialLinkRequestInfo.
 */
package com.obdaren.fcaclient.data.vadb.social;

public class SocialLinkRequest
{
    String appid;
    String country;
    String language;
    String datasizekey;
    SocialLinkRequestInfo userinfo;

    public SocialLinkRequest(String appid, String country, String language, String datasizekey, String userid,
                             String socialprovider, String providerid)
    {
        this.appid = appid;
        this.country = country;
        this.language = language;
        this.datasizekey = datasizekey;
        this.userinfo = new SocialLinkRequestInfo(userid, socialprovider, providerid);
    }
}
