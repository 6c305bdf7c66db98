/*
 * Read-only user record: status, user id, names, email, description, an array of social provider
 * ids and a text flag marking social-only accounts.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class SocialUser
{
    boolean status;
    @SerializedName("userid")
    String userId;
   String firstName;
    String lastName;
    @SerializedName("socialids")
    GigyaSocialProvider[] socialIds;
    String socialOnlyUser;
    String email;
    String description;

    public boolean isStatus()
    {
        return status;
    }

    /**
     * True only for the exact lower-case text "true"; null, "TRUE" or any other text gives false,
     * while getSocialOnlyUser returns the raw text.
     */
    public boolean isSocialOnlyUser()
    {
        return "true".equals(this.socialOnlyUser);
    }

    public String getUserId()
    {
        return userId;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public GigyaSocialProvider[] getSocialIds()
    {
        return socialIds;
    }

    public String getSocialOnlyUser()
    {
        return socialOnlyUser;
    }

    public String getEmail()
    {
        return email;
    }

    public String getDescription()
    {
        return description;
    }
}
