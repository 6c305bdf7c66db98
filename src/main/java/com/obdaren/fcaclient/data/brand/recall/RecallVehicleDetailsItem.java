/*
 * Holds the vehicle details of the flat RecallStatusData layout. Model year, description, input
 * VIN and niv are kept as strings that Gson fills from keys equal to the field names, and the
 * setters replace them one at a time.
 */
package com.obdaren.fcaclient.data.brand.recall;

public class RecallVehicleDetailsItem {
    String model_year;
    String vehicle_desc;
    String vin_input;
    String niv;

    public String getModelYear() {
        return model_year;
    }

    public void setModelYear(String modelYear) {
        this.model_year = modelYear;
    }

    public String getVehicleDesc() {
        return vehicle_desc;
    }

    public void setVehicleDesc(String vehicleDesc) {
        this.vehicle_desc = vehicleDesc;
    }

    public String getVinInput() {
        return vin_input;
    }

    public void setVinInput(String vin_input) {
        this.vin_input = vin_input;
    }

    public String getNiv() {
        return niv;
    }

    public void setNiv(String niv) {
        this.niv = niv;
    }

}
