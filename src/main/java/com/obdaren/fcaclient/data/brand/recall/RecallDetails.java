/*
 * Wraps the JSON array under the key recall as a list of Recall entries.
 */
package com.obdaren.fcaclient.data.brand.recall;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RecallDetails {

    @SerializedName("recall")
    @Expose
    private ArrayList<Recall> RecallDetails = new ArrayList<>();

    public ArrayList<Recall> getRecall() {
        return RecallDetails;
    }

    public void setRecall(ArrayList<Recall> recall) {
        this.RecallDetails = recall;
    }

}
