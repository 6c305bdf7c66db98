/*
 * Holds the status block and vehicle details of the equipment response and adapts them to
 * FCAApiRequestStatus. Success is derived from status through FCAStatusHelper and cached, and the
 * code and message fall back to empty strings.
 */
package com.obdaren.fcaclient.data.brand.vehicleequipment;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

public class VehicleClassEquipmentStatusData extends FCAApiRequestStatus{

    String status;
    Boolean APIresponseSuccessful = null;
    String status_code;
    String status_desc;
    String error_desc;

    VehicleClassEquipmentDetails vehicle_details;

    public VehicleClassEquipmentDetails getVehicleDetails() {
        return vehicle_details;
    }

    @Override
    public boolean isApiResponseSuccessful() {
        // Computed on the first call and then reused; a missing status counts as a failure.
        if (APIresponseSuccessful == null) {
            APIresponseSuccessful = (status == null) ? false : FCAStatusHelper.isStatusSuccessful(status);
        }
        return APIresponseSuccessful;
    }

    @Override
    public String getResponseCode() {
        return (status_code == null)? "" : status_code;
    }

    /**
     * status_desc takes precedence; error_desc is used only when status_desc is null.
     */
    @Override
    public String getResponseDescMessage() {
        if (status_desc != null){
            return status_desc;
        } else {
            return (error_desc == null) ? "" : error_desc;
        }
    }
}
