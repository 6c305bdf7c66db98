package com.obdaren.tweddleclient.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A maintenance chart: its services and its intervals. An interval names its services by index
 * into services; a service names its intervals by index into intervals.
 */
public class Maintenance {

    @SerializedName("services")
    @Expose
    private List<Service> services = new ArrayList<>();
    @SerializedName("intervals")
    @Expose
    private ArrayList<Interval> intervals = new ArrayList<>();

    public List<Service> getServices() {
        return services;
    }

    public ArrayList<Interval> getIntervals() {
        return intervals;
    }

    public static class Service {
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("intervals")
        @Expose
        private List<Integer> intervals = new ArrayList<>();

        public String getDescription() {
            return description;
        }

        public List<Integer> getIntervals() {
            return intervals;
        }
    }
}
