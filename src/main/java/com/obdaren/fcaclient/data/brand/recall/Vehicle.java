/*
 * Holds the vehicle block of a VinRecall entry as plain strings, with a getter and a setter for
 * each field.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Vehicle {
    @SerializedName("vin")
    @Expose
    private String vin_input;

    @SerializedName("niv")
    @Expose
    private String niv;

    @SerializedName("vehicle_desc")
    @Expose
    private String vehicle_desc;

    @SerializedName("model_year")
    @Expose
    private String model_year;

    public String getVin() {
        return vin_input;
    }

    public void setVin(String vin) {
        this.vin_input = vin;
    }

    public String getNiv() {
        return niv;
    }

    public void setNiv(String niv) {
        this.niv = niv;
    }

    public String getVehicleDesc() {
        return vehicle_desc;
    }

    public void setVehicleDesc(String vehicleDesc) {
        this.vehicle_desc = vehicleDesc;
    }

    public String getModelYear() {
        return model_year;
    }

    public void setModelYear(String modelYear) {
        this.model_year = modelYear;
    }
}
