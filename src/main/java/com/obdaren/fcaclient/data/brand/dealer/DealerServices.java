/*
 * Lists the service codes one dealer offers for a single brand. Dealer.hasService matches
 * servicesForBrand exactly and then checks the code is in services.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class DealerServices implements Serializable {
    @Expose private String servicesForBrand;
    @Expose private ArrayList<String> services;

    public String getServicesForBrand() {
        return servicesForBrand;
    }

    public ArrayList<String> getServices() {
        return services;
    }
}
