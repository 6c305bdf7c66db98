package com.obdaren.fcaclient.data.b2c.vehiclehistory;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

public class NonChryslerHistoryStatusData extends FCAApiRequestStatus
{
    /**
     * Caches isApiResponseSuccessful; null until the first call.
     */
    Boolean APIresponseSuccessful;
    /**
     * Status/status, errorcode/error_code/status_code and errordesc/error_desc/status_desc are
     * alternate spellings of one value. The private getters fold each group into its first name.
     */
    String Status;
    String status;
    String errorcode;
    String errordesc;
    String error_code;
    String error_desc;
    String status_code;
    String status_desc;

    String user_id;
    NonChryslerHistoryItemList service_history_records;
    String service_id;
    String message;

    NonChryslerHistoryServiceCategoryList service_category_list;


    private String getStatus()
    {
        if(this.status != null)
        {
            return this.status;
        }
        // Moves Status into status and clears it, so later calls return early.
        if(this.Status != null)
        {
            this.status = this.Status;
            this.Status = null;
        }
        else
        {
            this.status = null;
        }

        return this.status;
    }

    private String getErrorcode()
    {
        if(this.errorcode != null)
        {
            return this.errorcode;
        }
        // Precedence is errorcode, then error_code, then status_code. The first non-null wins and
        // is kept in errorcode. Example: error_code "E1" with status_code "S2" gives "E1" and
        // leaves status_code set.
        if(this.error_code != null)
        {
            this.errorcode = this.error_code;
            this.error_code = null;
            return this.errorcode;
        }

        if(this.status_code != null)
        {
            this.errorcode = this.status_code;
            this.status_code = null;
            return this.errorcode;
        }

        return null;
    }

    private String getErrordesc()
    {
        if(this.errordesc != null)
        {
            return this.errordesc;
        }
        // Same precedence for the description: errordesc, error_desc, status_desc.
        if(this.error_desc != null)
        {
            this.errordesc = this.error_desc;
            this.error_desc = null;
            return this.errordesc;
        }

        if(this.status_desc != null)
        {
            this.errordesc = this.status_desc;
            this.status_desc = null;
            return this.errordesc;
        }

        return null;
    }

    /**
     * Returns the same object as getServiceCategoryList.
     */
    public NonChryslerHistoryServiceCategoryList getHistoryObject()
    {
        return this.service_category_list;
    }

    public String getUserId()
    {
        return this.user_id;
    }

    /** 'isApiResponseSuccessful()' implementation of the 'FCAApiRequestStatus' API class.
     *
     *  Determines if this API Request Status object represents a successful API request ResponseData object.
     *
     * @return True if this API is deemed successful, false otherwise.
     */
    @Override
    public boolean isApiResponseSuccessful()
    {
        // Evaluated once, so later changes to the status fields do not change the result. A null
        // status counts as unsuccessful.
        if(this.APIresponseSuccessful == null)
        {
            /* If either the status or Status properties aren't null and successful then the response counts */
            this.APIresponseSuccessful = this.getStatus() != null && FCAStatusHelper.isStatusSuccessful(this.getStatus());
        }

        return this.APIresponseSuccessful;
    }

    /** 'getResponseCode()' implementation of the 'FCAApiRequestStatus' API class.
     *
     * @return The Response Code property
     */
    @Override
    public String getResponseCode()
    {
        return this.getErrorcode();
    }

    /** 'getResponseDescMessage()' implementation of the 'FCAApiRequestStatus' API class.
     *
     * @return The Response Description message
     */
    @Override
    public String getResponseDescMessage()
    {
        return this.getErrordesc();
    }

    public NonChryslerHistoryServiceCategoryList getServiceCategoryList()
    {
        return this.service_category_list;
    }

    public NonChryslerHistoryItemList getServiceHistoryList()
    {
        return this.service_history_records;
    }

    public String getService_id()
    {
        return this.service_id;
    }

    public String getMessage()
    {
        return this.message;
    }
}
