/*
 * Holds a vehicle's year, brand name and model name as strings, readable only through getters.
 */
package com.obdaren.tweddleclient.data;

public class TweddleModel {

    String year;
    String brandName;
    String modelName;

    public String getYear() {
        return year;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getModelName() {
        return modelName;
    }

}
