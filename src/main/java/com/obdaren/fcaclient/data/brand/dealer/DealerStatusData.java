/*
 * Wraps the dealer API response: a result status string, the DealerSearchResult payload and a list
 * of errors. Success is derived from the status string and cached, while the response code and
 * message come from the first error entry.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;

import java.util.ArrayList;

public class DealerStatusData extends FCAApiRequestStatus {

    String result;

    DealerSearchResult data;

    ArrayList<DealerError> errors;

    /**
     * A null value means success has not been computed yet.
     */
    Boolean APIResponseSuccessful;

    public DealerSearchResult getData() {
        return data;
    }

    @Override
    public boolean isApiResponseSuccessful() {
        // Computed once from result and cached, so a later change to result is not reflected.
        if(APIResponseSuccessful == null) {
            APIResponseSuccessful = FCAStatusHelper.isStatusSuccessful(result);
        }
        return APIResponseSuccessful;
    }

    @Override
    public String getResponseCode() {
        // Returns only the first error's code, and null when errors is null or empty.
        if(errors != null && errors.size() > 0) {
            return errors.get(0).getErrorCode();
        }

        return null;
    }

    @Override
    public String getResponseDescMessage() {
        if(errors != null && errors.size() > 0) {
            return errors.get(0).getErrorDesc();
        }

        return null;
    }
}
