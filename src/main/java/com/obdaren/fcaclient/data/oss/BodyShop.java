/*
 * Gson data holder for one dealer department's contact block: address, phone, email and opening
 * hours, each read from the JSON key of the same name. Fields are public, and the second
 * constructor only copies its four arguments.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyShop {
    @Expose
    @SerializedName("fulladdress")
    public String fulladdress;
    @Expose
    @SerializedName("phonenumber")
    public String phonenumber;
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("hours")
    public Hours hours;
    /*Empty Constructure for JSON Parsing*/
    public BodyShop() {
    }

    public BodyShop(String fulladdress, String phonenumber, String email, Hours hours) {
        super();
        this.fulladdress = fulladdress;
        this.phonenumber = phonenumber;
        this.email = email;
        this.hours = hours;
    }

}
