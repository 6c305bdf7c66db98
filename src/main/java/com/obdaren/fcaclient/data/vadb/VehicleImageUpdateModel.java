/*
 * Request body for changing a vehicle image, set once through the constructor and then turned into
 * JSON; each field carries an explicit key name.
 */
package com.obdaren.fcaclient.data.vadb;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VehicleImageUpdateModel {

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("deleteFlag")
    @Expose
    private String deleteFlag;
    @SerializedName("defaultFlag")
    @Expose
    private String defaultFlag;
    @SerializedName("userID")
    @Expose
    private String userID;
    @SerializedName("applicationId")
    @Expose
    private String applicationId;

    /**
     * Arguments come in a different order from the fields: applicationId first, userID last.
     */
    public VehicleImageUpdateModel(String applicationId, String token, String deleteFlag, String defaultFlag, String userID) {
        super();
        this.applicationId = applicationId;
        this.token = token;
        this.deleteFlag = deleteFlag;
        this.defaultFlag = defaultFlag;
        this.userID = userID;
    }
}
