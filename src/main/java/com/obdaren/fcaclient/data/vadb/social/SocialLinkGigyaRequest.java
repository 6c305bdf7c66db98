/*
 * Request built from an app id and two user ids. Country and language are always fixed to "us" and
 * "en", and the two ids are wrapped in a GigyaUserId sent under a renamed key.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialLinkGigyaRequest
{
    @SerializedName("appid")
    String appId;
    @SerializedName("userinfo")
    GigyaUserId userInfo;
    String country;
    String language;

    public SocialLinkGigyaRequest(String appId, String userId, String gigyaUID)
    {
        this.appId = appId;
        this.country = "us";
        this.language = "en";
        this.userInfo = new GigyaUserId(userId, gigyaUID);
    }
}
