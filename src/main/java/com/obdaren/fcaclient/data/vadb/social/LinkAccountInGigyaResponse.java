/*
 * Read-only result of a link call: a boolean status, a status code string, and a user id read from
 * the JSON key named in its annotation instead of the field name.
 */
package com.obdaren.fcaclient.data.vadb.social;

import com.google.gson.annotations.SerializedName;

public class LinkAccountInGigyaResponse
{
     private String statusCode;
     private boolean status;
     @SerializedName("moparuserID")
     private String pelvizoUserId;

    public boolean getStatus()
    {
        return  status;
    }

    public String getStatusCode()
    {
        return statusCode;
    }

    public String getPelvizoUserId()
    {
        return pelvizoUserId;
    }
}
