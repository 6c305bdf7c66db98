/*
 * Turns a raw API response string into VehicleClassEquipmentStatusData by running Gson with two
 * custom adapters: one reads Date fields in the month-day-year dashed format, and one filters
 * equipment lists. The JSON root is parsed as a VehicleClassEquipmentResponse wrapper, and its
 * status data is then unwrapped.
 */
package com.obdaren.fcaclient.data.brand.vehicleequipment;

import com.obdaren.fcaclient.util.FCAApiResponseDeserializer;
import com.obdaren.fcaclient.util.FCAClientTools;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.Date;

/**
 * Custom deserializer to deserialize the data.
 */
public class VehicleClassEquipmentDeserializer implements FCAApiResponseDeserializer<VehicleClassEquipmentStatusData> {

    @Override
    public VehicleClassEquipmentStatusData getApiResponseObject(String apiResponseString) throws JsonParseException {

        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, FCAClientTools.getDateDeserializer(FCAClientTools.getMDYdashesFormat()));
        gsonBuilder.registerTypeAdapter(VehicleClassEquipmentDetails.EquipmentList.class, new VehicleClassEquipmentDetails.EquipmentList.Deserializer());
        VehicleClassEquipmentResponse vehicleClassEquipmentResponse = gsonBuilder.create().fromJson(apiResponseString, VehicleClassEquipmentResponse.class);
        // Gson returns null for empty input, so this check returns null instead of throwing.
        return (vehicleClassEquipmentResponse == null) ? null : vehicleClassEquipmentResponse.getStatusData();
    }
}
