/*
 * Gson holder pairing a brand name with the list of service names a dealer offers for it. services
 * starts null, so it stays null when the JSON omits the key and must be checked before iterating.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DealerService {
    @Expose
    @SerializedName("servicesForBrand")
    public String servicesForBrand;
    @Expose
    @SerializedName("services")
    public ArrayList<String> services = null;

    /*Empty Constructure for JSON Parsing*/
    public DealerService() {
    }

    public DealerService(String servicesForBrand, ArrayList<String> services) {
        super();
        this.servicesForBrand = servicesForBrand;
        this.services = services;
    }

}
