package com.obdaren.tweddleclient.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One maintenance interval: distance (e.g. "7,500"), months and/or years, any of which may be
 * absent, and the indices into the chart's service list of the services due at it.
 */
public class Interval {

    @SerializedName("distance")
    @Expose
    private String distance;
    @SerializedName("months")
    @Expose
    private String months;
    @SerializedName("years")
    @Expose
    private String years;
    @SerializedName("services")
    @Expose
    private List<Integer> services = new ArrayList<>();

    public String getDistance() {
        return distance;
    }

    public String getMonths() {
        return months;
    }

    public String getYears() {
        return years;
    }

    public List<Integer> getServices() {
        return services;
    }
}
