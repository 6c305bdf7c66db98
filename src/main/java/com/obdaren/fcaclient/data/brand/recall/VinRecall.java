/*
 * Holds one element of the vin_recall list: the VIN status, the recall details and vehicle blocks,
 * and the campaign status. Success is worked out from the VIN status and a found recall from the
 * campaign status, each through FCAStatusHelper. Each answer is cached in a Boolean on first call.
 * RecallStatusDataNew takes its own status from the first such element by calling these methods.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VinRecall extends FCAApiRequestStatus{

    @SerializedName("vin_status")
    @Expose
    private String vinStatus;

    /**
     * Has no SerializedName, and the deserializer does not drop unexposed fields, so Gson reads
     * this under the key vin_status_code. The same holds for the description and the recall status
     * code and description fields below.
     */
    private String vin_status_code;

    private String vin_status_desc;

    @SerializedName("recall_details")
    @Expose
    private RecallDetails recallDetails;

    @SerializedName("vehicle")
    @Expose
    private Vehicle VehicleDetails;

    /**
     * Kept as the raw string from last_system_update_date, so the Date adapter registered in
     * RecallDeserializer does not apply to it.
     */
    @SerializedName("last_system_update_date")
    @Expose
    private String last_recall_update;

    @SerializedName("campaign_status")
    @Expose
    private String recall_status;

    private String recall_status_desc;

    private String recall_status_code;

    private String vehicle_status;

    /**
     * Both caches start null and are filled once. A setCampaignStatus call made after the first
     * isRecallFound does not change the cached answer.
     */
    Boolean recallFound;
    Boolean APIResponseSuccessful;

    public String getVinStatus() {
        return vinStatus;
    }

    public String getCampaignStatus() {
        return recall_status;
    }

    public void setCampaignStatus(String recallStatus) {
        this.recall_status = recallStatus;
    }

    public String getRecallStatusDesc()
    {
        return recall_status_desc;
    }

    public String getRecallStatusCode()
    {
        return recall_status_code;
    }

    public String getVehicleStatus()
    {
        return vehicle_status;
    }


    public String getLastSystemUpdateDate() {
        return last_recall_update;
    }

    public void setLastSystemUpdateDate(String lastSystemUpdateDate) {
        this.last_recall_update = lastSystemUpdateDate;
    }

    public Vehicle getVehicle() {
        return VehicleDetails;
    }

    public void setVehicle(Vehicle vehicle) {
        this.VehicleDetails = vehicle;
    }

    public RecallDetails getRecallDetails() {
        return recallDetails;
    }

    public void setRecallDetails(RecallDetails recallDetails) {
        this.recallDetails = recallDetails;
    }

    public String getVinStatusCode()
    {
        return vin_status_code;
    }

    public String getVinStatusDesc()
    {
        return vin_status_desc;
    }

    /**
     * Example: a null campaign status caches false without calling the helper. getResponseCode
     * then returns recall_status_code whenever the VIN status passes.
     */
    public boolean isRecallFound()
    {
        if (recallFound==null)
        {
            recallFound = (recall_status!=null) && FCAStatusHelper.isStatusSuccessful(recall_status);
        }

        return recallFound.booleanValue();
    }

    @Override
    public boolean isApiResponseSuccessful()
    {
        if (APIResponseSuccessful==null)
        {
            APIResponseSuccessful = (vinStatus!=null) && FCAStatusHelper.isStatusSuccessful(vinStatus);
        }

        return APIResponseSuccessful.booleanValue();
    }

    @Override
    public String getResponseCode()
    {
        String responseCode;

        // Vin status missing or not successful.
        if (!isApiResponseSuccessful())
        {
            responseCode = getVinStatusCode();
        }
        // Valid Vin.
        else if (!isRecallFound())
        {
            responseCode = getRecallStatusCode();
        }
        // Both Vin and campaign status ok -- no errors.
        else
        {
            responseCode = null;
        }

        return responseCode;
    }

    /**
     * Uses the same branch order as getResponseCode, pairing each status code with its matching
     * description field.
     */
    @Override
    public String getResponseDescMessage()
    {
        String responseDesc;

        // Vin status missing or not successful.
        if (!isApiResponseSuccessful())
        {
            responseDesc = getVinStatusDesc();
        }
        // Valid Vin.
        else if (!isRecallFound())
        {
            responseDesc = getRecallStatusDesc();
        }
        // Both Vin and campaign status ok -- no errors.
        else
        {
            responseDesc = null;
        }

        return responseDesc;
    }
}
