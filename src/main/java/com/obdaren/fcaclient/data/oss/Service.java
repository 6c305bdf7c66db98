/*
 * Holds contact details for one department, namely email, full address, phone number and opening
 * hours, with fixed JSON key names.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Service {

@Expose
@SerializedName("email")
public String email;
@Expose
@SerializedName("fulladdress")
public String fulladdress;
@Expose
@SerializedName("phonenumber")
public String phonenumber;
@Expose
@SerializedName("hours")
public Hours hours;

public Service() {
}

/**
 * The parameter order differs from the field order, with address first and email third. A swapped
 * call still compiles because three parameters are Strings.
 */
public Service(String fulladdress, String phonenumber, String email, Hours hours) {
super();
this.fulladdress = fulladdress;
this.phonenumber = phonenumber;
this.email = email;
this.hours = hours;
}

}
