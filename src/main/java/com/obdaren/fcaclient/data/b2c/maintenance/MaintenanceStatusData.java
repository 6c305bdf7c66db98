/*
 * Holds the maintenance data for one user and vehicle, and exposes a uniform status through the
 * FCAApiRequestStatus methods. The server names status fields in several ways, so private getters
 * settle on one field of each group. On first use they move a value from an alternate field into
 * the canonical one and clear the alternate, and later calls read the canonical field.
 * isApiResponseSuccessful computes its answer once and caches it in a Boolean. getResponseCode and
 * getResponseDescMessage return the normalized error code and description.
 */
package com.obdaren.fcaclient.data.b2c.maintenance;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

public class MaintenanceStatusData extends FCAApiRequestStatus
{
    /**
     * Null until isApiResponseSuccessful runs, then holds the cached result.
     */
    Boolean APIresponseSuccessful;

    String user_id;
    String vin;
    MaintenanceSchedule maintenance_schedule;
    MaintenanceRecommendation service_recommendation_current;
    MaintenanceRecommendation service_recommendation_past;
    MaintenanceRecommendation service_recommendation_future;

    // Server returns inconsistent data, so we need to be consistent on our end
    String status;
    String errorcode;
    String errordesc;

    /**
     * Capitalized alternate of status, moved into status by getStatus.
     */
    String Status;

    String error_code;
    String error_desc;
    String status_code;
    String status_desc;


    public String getVin() { return vin; }
    public String getUser_id() { return user_id; }

    public MaintenanceSchedule getMileageSchedule() { return maintenance_schedule; }
    public MaintenanceRecommendation getCurrentRecommendation() { return service_recommendation_current; }
    public MaintenanceRecommendation getPastRecommendation() { return service_recommendation_past; }
    public MaintenanceRecommendation getFutureRecommendation() { return service_recommendation_future; }


    private String getStatus()
    {
        String strToReturn = null;

        if (status != null)
            strToReturn = status;
        else if (Status != null) { status = Status; Status = null; strToReturn = status; }

        return strToReturn;
    }

    /**
     * Takes the first non-null of errorcode, error_code and status_code in that order. If only
     * status_code "E12" is set, the first call moves it into errorcode and clears status_code, and
     * later calls return "E12" from errorcode.
     */
    private String getErrorcode()
    {
        String strToReturn = null;
        if (errorcode != null) {
            strToReturn = errorcode;
         } else if (error_code != null) {
            errorcode = error_code;
            error_code = null;
            strToReturn = errorcode;
        } else {
            if (status_code != null)
            {
                errorcode = status_code;
                status_code = null;
                strToReturn = errorcode;
            }
        }

        return strToReturn;
    }

    private String getErrordesc()
    {
        // Takes errordesc, then error_desc, then status_desc, moving the chosen value into
        // errordesc the same way getErrorcode does.
        String strToReturn = null;
        if (errordesc != null)
            strToReturn = errordesc;
        else if (error_desc != null) { errordesc = error_desc; error_desc = null; strToReturn = errordesc; }
        else
        {
            if ((status_desc != null))
            {
                errordesc = status_desc;
                status_desc = null;
                strToReturn = errordesc;
            }
        }

        return strToReturn;
    }

    @Override
    public boolean isApiResponseSuccessful()
    {
        // Computed only on the first call. A null status caches false, so a status set later is
        // not seen.
        if (APIresponseSuccessful == null)
            APIresponseSuccessful = ((getStatus() != null) && (FCAStatusHelper.isStatusSuccessful(getStatus())));

        return APIresponseSuccessful.booleanValue();
    }

    @Override
    public String getResponseCode()
    {
        return getErrorcode();
    }

    @Override
    public String getResponseDescMessage()
    {
        return getErrordesc();
    }

}
