/*
 * Describes one dealer department: full address, phone number, email and a map of
 * DealerDepartmentDay hours keyed by string. DealerObject reads these by department key.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class DealerDepartment {
    /**
     * The JSON keys are all lowercase, so SerializedName maps them to the camel-case fields.
     */
    @SerializedName("fulladdress")
    private String fullAddress;
    @SerializedName("phonenumber")
    private String phoneNumber;
    private String email;

    private HashMap<String, DealerDepartmentDay> hours;

    public String getFullAddress() {
        return fullAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public HashMap<String, DealerDepartmentDay> getHours() {
        return hours;
    }
}
