/*
 * Holds one recall entry in a flat field layout. Gson fills the package-private fields from keys
 * equal to their names, except the defect description, which has its own key. The class offers the
 * same completion and campaign checks as Recall and orders items ascending by issue date, with
 * undated items last.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RecallDetailsItem implements Comparable<RecallDetailsItem> {
    String NHTSA_recall_number;
    String Chrysler_recall_number;
    String recall_desc;
    String vin_recall_url;
    Date last_recall_update;
    Date defect_report_date;
    Date recall_issue_date;
    String type_of_recall;
    String vin_recall_status;

    /**
     * Looks up the status exactly as stored, with no case change. So a lower-case "repaired"
     * returns false here, while Recall would return true. A null status is not in the list and
     * gives false.
     */
    public boolean isRecallComplete()
    {
        boolean recall_complete = false;

        List<String> statuses = new ArrayList<String>(Arrays.asList("REPAIRED", "INSPECTED", "COMPLETE"));

        if(statuses.contains(vin_recall_status))
        {
            recall_complete = true;
        }

        return recall_complete;
    }

    /**
     * Returns true when the NHTSA number is null or empty, following the same rule as
     * Recall.isCampaign.
     */
    public boolean isCampaign()
    {
        boolean recall_campaign = false;

        if (NHTSA_recall_number == null)
        {
            recall_campaign = true;
        }
        else if (NHTSA_recall_number.isEmpty())
        {
            recall_campaign = true;
        }

        return recall_campaign;
    }

    @SerializedName("Safety_defect_description & safety _risk")
    String safetyDefectDescription;
    String safety_repair_description;

    public String getNHTSARecallNumber() {
        return NHTSA_recall_number;
    }

    /**
     * Returns a copy of the issue date, or null, so callers cannot change the stored value through
     * the result.
     */
    public Date getRecallIssueDate() {

        Date safe_date = null;

        if(recall_issue_date != null)
        {
            safe_date = new Date(this.recall_issue_date.getTime());
        }

        return safe_date;
    }

    public String getSafetyRepairRescription() {
        return safety_repair_description;
    }

    public String getChryslerRecallNumber() {
        return Chrysler_recall_number;
    }

    public Date getDefectReportDate() {

        Date safe_date = null;

        if(defect_report_date != null)
        {
            safe_date = new Date(this.defect_report_date.getTime());
        }

        return safe_date;
    }

    public String getVinRecallStatus() {
        return vin_recall_status;
    }

    public String getRecallDesc() {
        return recall_desc;
    }

    public String getSafetyDefectDescription() {
        return safetyDefectDescription;
    }

    /**
     * Example: an item issued earlier returns a negative number against a later one. An item with
     * no issue date returns 1 against a dated item and 0 against another undated one.
     */
    @Override
    public int compareTo(RecallDetailsItem d){

        if(this.getRecallIssueDate()==null){
            return d.getRecallIssueDate()==null ? 0 : 1; // items without an issue date sort last
        }else if(d.getRecallIssueDate()==null){
            return -1;
        }

        else{
            return  getRecallIssueDate().compareTo(d.getRecallIssueDate()); // ascending by issue date
        }
    }
}
