/*
 * Gson fills one field per weekday key, and each day has its own type. A weekday missing from the
 * JSON leaves that field null, so check each day before use.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson target for a department's weekly hours, one entry per weekday key.
 */
public class Hours {
    /**
     * The keys are lower-case day names and must match the JSON exactly.
     */
    @Expose
    @SerializedName("monday")
    public Monday monday;
    @Expose
    @SerializedName("tuesday")
    public Tuesday tuesday;
    @Expose
    @SerializedName("wednesday")
    public Wednesday wednesday;
    @Expose
    @SerializedName("thursday")
    public Thursday thursday;
    @Expose
    @SerializedName("friday")
    public Friday friday;
    @Expose
    @SerializedName("saturday")
    public Saturday saturday;
    @Expose
    @SerializedName("sunday")
    public Sunday sunday;
}
