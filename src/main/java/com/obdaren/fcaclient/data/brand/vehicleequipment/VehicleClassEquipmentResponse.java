package com.obdaren.fcaclient.data.brand.vehicleequipment;

/**
 * POJO for mapping json data to Java objects.
 */
public class VehicleClassEquipmentResponse {
    /**
     * Holds the top-level "vi_Service" object. getStatusData returns null when that key is absent.
     */
    VehicleClassEquipmentStatusData vi_Service;

    public VehicleClassEquipmentStatusData getStatusData() {
        return vi_Service;
    }
}
