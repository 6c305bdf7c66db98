/*
 * Gson wrapper for a systems response: an RSE system id string plus an array of NextGenSystem
 * entries.
 */
package com.obdaren.nextgenclient.data;

import com.google.gson.annotations.SerializedName;

public class NextGenSystemsResponse {

    @SerializedName("RSESystemId")
    private String rseSystemId;

    @SerializedName("Systems")
    private NextGenSystem[] systems;

    public NextGenSystem[] getSystems() {
        return systems;
    }

    public String getRseSystemId() {
        return rseSystemId;
    }
}
