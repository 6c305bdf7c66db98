/*
 * Pairs a user id, written under the JSON key named in its annotation, with a gigyaUID value;
 * SocialLinkGigyaRequest builds one.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class GigyaUserId
{
    @SerializedName("userid")
    String userId;
    String gigyaUID;

    public GigyaUserId(String userId, String gigyaUID)
    {
        this.userId = userId;
        this.gigyaUID = gigyaUID;
    }
}
