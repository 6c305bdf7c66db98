/*
 * Holds a dealer-list response: a status, the geographic centre (city, region, postcode and
 * coordinates, all as strings) and a list of DealerData entries. The fields are filled by JSON
 * parsing and only read through getters; the coordinates are not parsed into numbers.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import java.util.ArrayList;

public class GetDealersData {
    private String status;
    private String geoCenterCity;
    private String geoCenterRegion;
    private String geoCenterPostCode;
    private String geoCenterLatitude;
    private String geoCenterLongitude;
    private ArrayList<DealerData> dealer;

    public String getStatus() {
        return status;
    }

    public String getGeoCenterCity() {
        return geoCenterCity;
    }

    public String getGeoCenterRegion() {
        return geoCenterRegion;
    }

    public String getGeoCenterPostCode() {
        return geoCenterPostCode;
    }

    public String getGeoCenterLatitude() {
        return geoCenterLatitude;
    }

    public String getGeoCenterLongitude() {
        return geoCenterLongitude;
    }

    public ArrayList<DealerData> getDealer() {
        return dealer;
    }
}
