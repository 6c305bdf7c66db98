/*
 * Request body for setting a vehicle nickname; all five values are set by the constructor and
 * written under the lower-case keys given by SerializedName.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VehicleNickNameModel {

    @SerializedName("vin")
    @Expose
    private String vin;
    /**
     * The key is "userid" in lower case, unlike the "userID" key of the image update model.
     */
    @SerializedName("userid")
    @Expose
    private String userid;
    @SerializedName("responsemode")
    @Expose
    private String responsemode;
    @SerializedName("responsetype")
    @Expose
    private String responsetype;
    @SerializedName("nickname")
    @Expose
    private String nickname;

    public VehicleNickNameModel(String vin, String userid, String responsemode, String responsetype, String nickname) {
        super();
        this.vin = vin;
        this.userid = userid;
        this.responsemode = responsemode;
        this.responsetype = responsetype;
        this.nickname = nickname;
    }

}
