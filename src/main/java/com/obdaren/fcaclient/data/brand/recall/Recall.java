/*
 * Holds one recall or campaign entry parsed from the recall JSON, with Gson filling each annotated
 * field from the key in its SerializedName. The status checks read the stored strings:
 * isRecallComplete matches the VIN campaign status against a fixed set, and isCampaign tests
 * whether an agency number is present. The date getters hand out copies. compareTo orders entries
 * by live date, so a sorted list runs oldest first and ends with the undated entries.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Recall implements Comparable<Recall>{

    @SerializedName("fca_campaign_number")
    @Expose
    private String Chrysler_recall_number;

    @SerializedName("agency_campaign_number")
    @Expose
    private String NHTSA_recall_number;

    @SerializedName("campaign_desc")
    @Expose
    private String recall_desc;

    @SerializedName("owner_letter_url")
    @Expose
    private String vin_recall_url;

    @SerializedName("type_of_campaign")
    @Expose
    private String type_of_recall;

    @SerializedName("vin_campaign_status")
    @Expose
    private String vin_recall_status;

    /**
     * This field has no annotations. The Gson built in RecallDeserializer does not exclude
     * unexposed fields, so it still reads this one under the key last_recall_update.
     */
    Date last_recall_update;

    @SerializedName("vin_live_date")
    @Expose
    private Date recall_issue_date;


    @SerializedName("condition_and_risk")
    @Expose
    private String safetyDefectDescription;

    @SerializedName("repair_description")
    @Expose
    private String safety_repair_description;

    @SerializedName("agency_report_date")
    @Expose
    private Date defect_report_date;

    @SerializedName("repair_date")
    @Expose
    private Date recall_closed_date;

    /**
     * Upper-cases the status before the lookup, so "Repaired" or "complete" both count as done. A
     * null status or any other value returns false. Example: "inspected" becomes "INSPECTED",
     * which is in the list, so the result is true.
     */
    public boolean isRecallComplete()
    {
        boolean recall_complete = false;

        List<String> statuses = new ArrayList<String>(Arrays.asList("REPAIRED", "INSPECTED", "COMPLETE"));

        String status = vin_recall_status;

        if(status!=null)
        {
            if (statuses.contains(status.toUpperCase()))
            {
                recall_complete = true;
            }
        }

        return recall_complete;
    }

    /**
     * Returns true when the agency campaign number is null or the empty string. Any other value
     * returns false, including one made only of spaces.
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

    public String getFcaCampaignNumber()
    {
        return Chrysler_recall_number;
    }

    public void setFcaCampaignNumber(String fcaCampaignNumber)
    {
        this.Chrysler_recall_number = fcaCampaignNumber;
    }

    public String getAgencyCampaignNumber()
    {
        return NHTSA_recall_number;
    }

    public void setAgencyCampaignNumber(String agencyCampaignNumber)
    {
        this.NHTSA_recall_number = agencyCampaignNumber;
    }

    public String getCampaignDesc()
    {
        return recall_desc;
    }

    public void setCampaignDesc(String campaignDesc)
    {
        this.recall_desc = campaignDesc;
    }

    public String getOwnerLetterUrl()
    {
        return vin_recall_url;
    }

    public void setOwnerLetterUrl(String ownerLetterUrl)
    {
        this.vin_recall_url = ownerLetterUrl;
    }

    public String getTypeOfCampaign()
    {
        return type_of_recall;
    }

    public void setTypeOfCampaign(String typeOfCampaign)
    {
        this.type_of_recall = typeOfCampaign;
    }

    /**
     * Returns a new Date built from the stored milliseconds, so a caller who changes the result
     * leaves this entry's date as it was. A null date is returned as null.
     */
    public Date getVinLiveDate() {

        Date safe_date = null;

        if(recall_issue_date != null)
        {
            safe_date = new Date(this.recall_issue_date.getTime());
        }

        return safe_date;
    }

    public String getVinCampaignStatus()
    {
        return vin_recall_status;
    }

    public void setVinCampaignStatus(String vinCampaignStatus)
    {
        this.vin_recall_status = vinCampaignStatus;
    }

    public String getConditionAndRisk() {
        return safetyDefectDescription;
    }

    public void setConditionAndRisk(String safetyDefectDescription) {
        this.safetyDefectDescription = safetyDefectDescription;
    }

    public String getRepairDescription()
    {
        return safety_repair_description;
    }

    public void setRepairDescription(String safetyRepairDescription)
    {
        this.safety_repair_description = safetyRepairDescription;
    }

    /**
     * Copies the stored date in the same way as getVinLiveDate, returning null when none was
     * parsed.
     */
    public Date getAgencyReportDate()
    {
        Date safe_date = null;

        if(defect_report_date != null)
        {
            safe_date = new Date(this.defect_report_date.getTime());
        }

        return safe_date;
    }

    public Date getRepairDate() {

        Date safe_date = null;

        if(recall_closed_date != null)
        {
            safe_date = new Date(this.recall_closed_date.getTime());
        }
        return safe_date;
    }

    /**
     * Sorts ascending by live date, with undated entries after dated ones. Example: with A dated
     * and B undated, A.compareTo(B) is -1 and B.compareTo(A) is 1, so A comes first. Two undated
     * entries compare equal. Each getVinLiveDate call builds a fresh copy, so one comparison can
     * allocate up to four Date objects.
     */
    @Override
    public int compareTo(Recall d){

        if(getVinLiveDate() == null){
            return d.getVinLiveDate() == null ? 0 : 1; // recalls without a live date sort last
        }else if(d.getVinLiveDate()==null){
            return -1;
        }
        else{
            return  getVinLiveDate().compareTo(d.getVinLiveDate()); // ascending by live date
        }
    }


}
