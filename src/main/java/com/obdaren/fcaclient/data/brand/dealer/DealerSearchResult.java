/*
 * Holds the payload of a dealer search: a centre point, a single dealer or a dealer list, a dealer
 * count and hour strings. The coordinate getters prefer the string centre values and fall back to
 * the numeric lat and lon fields.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import android.text.TextUtils;

import java.util.ArrayList;

public class DealerSearchResult {
    String centerLatitude;
    String centerLongitude;
    Dealer dealer;
    ArrayList<Dealer> dealers;

    int numberOfDealers;
    ArrayList<String> dealerHours;
    double lat;
    double lon;

    public ArrayList<Dealer> getDealersList() {
        return dealers;
    }

    public Dealer getDealer() {
        return dealer;
    }

    /**
     * Parses centerLatitude when it is non-empty. An empty or unparseable value falls back to lat,
     * which is 0.0 if it was never set. For example, "42.5" gives 42.5 and "abc" gives lat.
     */
    public double getLatitude() {

        if(TextUtils.isEmpty(centerLatitude)){
            return lat;
        } else{
            try {
                return Double.parseDouble(centerLatitude);
            } catch (NumberFormatException exception) {
                return lat;
            }
        }
    }

    /**
     * Same rule as getLatitude, using centerLongitude and falling back to lon.
     */
    public double getLongitude() {
        if(TextUtils.isEmpty(centerLongitude)) {
            return lon;
        } else{
            try {
                return Double.parseDouble(centerLongitude);
            } catch (NumberFormatException exception) {
                return lon;
            }
        }
    }

    public int getNumberOfDealers() {
        return numberOfDealers;
    }

    public ArrayList<String> getDealerHours() {
        return dealerHours;
    }



}
