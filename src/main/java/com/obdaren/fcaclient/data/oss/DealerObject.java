/*
 * Gson holder for the detailed record of one dealer location: name, postal address, showroom
 * coordinates, contact details, brand names, per-department data and the services offered per
 * brand. Every scalar value, numeric-looking ones included, is kept as a String, so any arithmetic
 * or sorting must parse it first. Departments groups the sales, service, parts, used and body-shop
 * blocks, and each DealerService entry pairs one brand with its service names. The constructor
 * just copies its twenty arguments into the fields.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DealerObject {
    @Expose
    @SerializedName("dealerAddress1")
    public String dealerAddress1;
    @Expose
    @SerializedName("dealerAddress2")
    public String dealerAddress2;
    @Expose
    @SerializedName("dealerCity")
    public String dealerCity;
    @Expose
    @SerializedName("dealerState")
    public String dealerState;
    @Expose
    @SerializedName("dealerShowroomCountry")
    public String dealerShowroomCountry;
    @Expose
    @SerializedName("dealerZipCode")
    public String dealerZipCode;
    /**
     * Longitude and latitude arrive and stay as text; a map or distance calculation has to convert
     * them, and a missing key leaves them null.
     */
    @Expose
    @SerializedName("dealerShowroomLongitude")
    public String dealerShowroomLongitude;
    @Expose
    @SerializedName("dealerShowroomLatitude")
    public String dealerShowroomLatitude;
    @Expose
    @SerializedName("businessCenter")
    public String businessCenter;
    @Expose
    @SerializedName("dealerName")
    public String dealerName;
    @Expose
    @SerializedName("phoneNumber")
    public String phoneNumber;
    /**
     * brand and dealerServices start as empty lists, so when the JSON omits them a loop over them
     * runs zero times, while the other reference fields stay null.
     */
    @Expose
    @SerializedName("brand")
    public ArrayList<String> brand = new ArrayList<String>();
    /**
     * distance is text as delivered; comparing two values as strings orders "10" before "9", so
     * parse it before sorting dealers by it.
     */
    @Expose
    @SerializedName("distance")
    public String distance;
    @Expose
    @SerializedName("dma")
    public String dma;
    @Expose
    @SerializedName("website")
    public String website;
    @Expose
    @SerializedName("demail")
    public String demail;
    /**
     * hasQuote is a string rather than a boolean, so checking it means comparing text.
     */
    @Expose
    @SerializedName("hasQuote")
    public String hasQuote;
    @Expose
    @SerializedName("departments")
    public Departments departments;
    @Expose
    @SerializedName("dealerServices")
    public ArrayList<DealerService> dealerServices = new ArrayList<DealerService>();
    @Expose
    @SerializedName("onlineServiceSchedulingURL")
    public String onlineServiceSchedulingURL;

    /*Empty Constructure for JSON Parsing*/
    public DealerObject() {
    }

    /**
     * Parameters start with brand and do not follow the field declaration order, so callers must
     * match this parameter list rather than the field order.
     */
    public DealerObject(ArrayList<String> brand, String dealerName, String dealerAddress1,
                        String dealerAddress2, String dealerCity, String dealerState, String dealerShowroomCountry,
                        String dealerZipCode, String dealerShowroomLongitude, String dealerShowroomLatitude,
                        String businessCenter, String phoneNumber, String distance, String dma, String website,
                        String demail, String hasQuote, Departments departments, ArrayList<DealerService> dealerServices,
                        String onlineServiceSchedulingURL) {
        super();
        // Lists passed in are stored by reference, so a null argument replaces the empty default
        // list.
        this.brand = brand;
        this.dealerName = dealerName;
        this.dealerAddress1 = dealerAddress1;
        this.dealerAddress2 = dealerAddress2;
        this.dealerCity = dealerCity;
        this.dealerState = dealerState;
        this.dealerShowroomCountry = dealerShowroomCountry;
        this.dealerZipCode = dealerZipCode;
        this.dealerShowroomLongitude = dealerShowroomLongitude;
        this.dealerShowroomLatitude = dealerShowroomLatitude;
        this.businessCenter = businessCenter;
        this.phoneNumber = phoneNumber;
        this.distance = distance;
        this.dma = dma;
        this.website = website;
        this.demail = demail;
        this.hasQuote = hasQuote;
        this.departments = departments;
        this.dealerServices = dealerServices;
        this.onlineServiceSchedulingURL = onlineServiceSchedulingURL;
    }

}
