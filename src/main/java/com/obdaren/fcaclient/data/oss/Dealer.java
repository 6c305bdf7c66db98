/*
 * Gson holder for one dealer entry: a code, a status, supported brand names and a list of
 * DealerObject records with the location details.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Dealer {

    @Expose
    @SerializedName("dealerCode")
    public String dealerCode;
    @Expose
    @SerializedName("dealerStatus")
    public String dealerStatus;
    /**
     * supportedBrands starts null, so it stays null when the JSON lacks the key, unlike
     * dealerObjects, which starts as an empty list.
     */
    @Expose
    @SerializedName("supportedBrands")
    public ArrayList<String> supportedBrands = null;
    @Expose
    @SerializedName("dealerObjects")
    public ArrayList<DealerObject> dealerObjects = new ArrayList<DealerObject>();
	/*Empty Constructure for JSON Parsing*/
    public Dealer() {
    }

    public Dealer(String dealerCode, String dealerStatus, ArrayList<String> supportedBrands,
                  ArrayList<DealerObject> dealerObjects) {
        super();
        this.dealerCode = dealerCode;
        this.dealerStatus = dealerStatus;
        this.supportedBrands = supportedBrands;
        // The constructor stores the passed list references directly, so a null argument replaces
        // the empty default list.
        this.dealerObjects = dealerObjects;
    }

}
