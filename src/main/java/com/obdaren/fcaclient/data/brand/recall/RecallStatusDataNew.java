/*
 * Holds the recall response as a list under vin_recall, whose first VinRecall element carries the
 * statuses for the whole response. The overrides read only that first element. Its VIN status
 * decides success, and its recall check decides whether a recall error is reported. Success is
 * cached on first use.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.obdaren.fcaclient.util.FCAApiRequestStatus;
import com.obdaren.fcaclient.util.FCAStatusHelper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RecallStatusDataNew extends FCAApiRequestStatus {

    @SerializedName("vin_recall")
    @Expose
    private ArrayList<VinRecall> vinRecall = new ArrayList<>();

    /**
     * Stays null until isApiResponseSuccessful first runs. A list given to setVinRecall only
     * counts if it is set before that first call.
     */
    Boolean APIResponseSuccessful;

    public List<VinRecall> getVinRecall() {
        return vinRecall;
    }

    public void setVinRecall(ArrayList<VinRecall> vinRecall) {
        this.vinRecall = vinRecall;
    }

    @Override
    public boolean isApiResponseSuccessful()
    {

        if (APIResponseSuccessful==null)
        {
            // A missing or empty VinRecall list counts as unsuccessful.
            APIResponseSuccessful = vinRecall != null && !vinRecall.isEmpty() && (vinRecall.get(0).getVinStatus()!=null) && FCAStatusHelper.isStatusSuccessful(vinRecall.get(0).getVinStatus());
        }

        return APIResponseSuccessful.booleanValue();
    }

    /**
     * A VIN failure on the first element comes first, then a missing recall. Null means there is
     * no error, or no element to take a code from.
     */
    @Override
    public String getResponseCode()
    {
        String responseCode;

        if (!isApiResponseSuccessful())
        {
            responseCode = (vinRecall == null || vinRecall.isEmpty()) ? null : vinRecall.get(0).getVinStatusCode();
        }
        else if (!vinRecall.get(0).isRecallFound())
        {
            responseCode = vinRecall.get(0).getRecallStatusCode();
        }
        else
        {
            responseCode = null;
        }

        return responseCode;
    }

    @Override
    public String getResponseDescMessage()
    {

        String responseDesc;

        // Follows the same branch order as getResponseCode. With an empty or null list, both
        // methods return null even though the response counts as unsuccessful.
        if (!isApiResponseSuccessful())
        {
            responseDesc = (vinRecall == null || vinRecall.isEmpty()) ? null : vinRecall.get(0).getVinStatusDesc();
        }
        else if (!vinRecall.get(0).isRecallFound())
        {
            responseDesc = vinRecall.get(0).getRecallStatusDesc();
        }
        else
        {
            responseDesc = null;
        }

        return responseDesc;
    }
}
