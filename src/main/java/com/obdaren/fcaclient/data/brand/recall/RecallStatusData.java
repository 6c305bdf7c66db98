/*
 * Holds a recall lookup result in a flat layout, with the VIN status, recall status, recall items
 * and vehicle details read into package-private fields. The status methods inherited from
 * FCAApiRequestStatus report the first problem found. A failed VIN status comes first, then a
 * recall status that FCAStatusHelper does not accept, and null is returned when both pass. Both
 * checks are worked out on first use and cached in Boolean fields, so the status strings are
 * consulted only once.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

import java.util.ArrayList;

public class RecallStatusData extends FCAApiRequestStatus
{
    String vin_status;
    String vin_status_code;
    String vin_status_desc;
    /**
     * Null until isApiResponseSuccessful first runs; after that it holds the cached result.
     */
    Boolean APIResponseSuccessful;
    /**
     * Null until isRecallFound first runs. A missing recall_status caches false without calling
     * the helper.
     */
    Boolean recallFound;
    String recall_status;
    String recall_status_code;
    String recall_status_desc;
    ArrayList<RecallDetailsItem> RecallDetails;
    String vehicle_status;
    ArrayList<RecallVehicleDetailsItem> VehicleDetails;

    public RecallStatusData()
    {

    }

    public String getRecallStatusDesc()
    {
        return recall_status_desc;
    }

    public String getRecallStatusCode()
    {
        return recall_status_code;
    }

    public ArrayList<RecallDetailsItem> getRecallDetails()
    {
        return RecallDetails;
    }

    public String getVehicleStatus()
    {
        return vehicle_status;
    }

    public ArrayList<RecallVehicleDetailsItem> getVehicleDetails()
    {
        return VehicleDetails;
    }

    public String getVinStatusDesc()
    {
        return vin_status_desc;
    }

    public String getVinStatusCode()
    {
        return vin_status_code;
    }

    private boolean isRecallFound()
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
            APIResponseSuccessful = (vin_status!=null) && FCAStatusHelper.isStatusSuccessful(vin_status);
        }

        return APIResponseSuccessful.booleanValue();
    }

    /**
     * Example: with a successful VIN status and a recall status the helper rejects, this returns
     * recall_status_code. With a rejected VIN status it returns vin_status_code, whatever the
     * recall status is.
     */
    @Override
    public String getResponseCode()
    {
        String responseCode;

        if (!isApiResponseSuccessful())
        {
            responseCode = getVinStatusCode();
        }
        else if (!isRecallFound())
        {
            responseCode = getRecallStatusCode();
        }
        else
        {
            responseCode = null;
        }

        return responseCode;
    }

    /**
     * Picks the description with the same branch order as getResponseCode, so the code and the
     * message always come from the same status.
     */
    @Override
    public String getResponseDescMessage()
    {
        String responseDesc;

        if (!isApiResponseSuccessful())
        {
            responseDesc = getVinStatusDesc();
        }
        else if (!isRecallFound())
        {
            responseDesc = getRecallStatusDesc();
        }
        else
        {
            responseDesc = null;
        }

        return responseDesc;
    }
}
