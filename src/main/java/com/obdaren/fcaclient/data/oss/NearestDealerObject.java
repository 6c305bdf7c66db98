/*
 * Top-level Gson holder for a nearest-dealer search reply: a numeric status, the geographic centre
 * the search was run around, paging counters and the list of Dealer entries found. Only status is
 * an int; the counters and coordinates are strings and need parsing before any arithmetic. Each
 * Dealer in turn holds DealerObject records with addresses, departments and services, so reading a
 * result walks dealer, then dealerObjects.
 */
package com.obdaren.fcaclient.data.oss;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NearestDealerObject {
    /**
     * status is a primitive int, so a reply without this key leaves it 0 rather than null.
     */
    @Expose
    @SerializedName("status")
    public int status;
    @Expose
    @SerializedName("geoCenterCity")
    public String geoCenterCity;
    @Expose
    @SerializedName("geoCenterRegion")
    public String geoCenterRegion;
    @Expose
    @SerializedName("geoCenterPostCode")
    public String geoCenterPostCode;
    @Expose
    @SerializedName("geoCenterLatitude")
    public String geoCenterLatitude;
    @Expose
    @SerializedName("geoCenterLongitude")
    public String geoCenterLongitude;
    /**
     * These four counters are strings, so comparing pages means parsing them first: "2" and "10"
     * compare the wrong way as text but give 2 < 10 as ints.
     */
    @Expose

    @SerializedName("numberOfResultsReturned")
    public String numberOfResultsReturned;
    @Expose
    @SerializedName("numberOfResultPages")
    public String numberOfResultPages;
    @Expose
    @SerializedName("currentPageNumber")
    public String currentPageNumber;
    @Expose
    @SerializedName("totalDealersCount")
    public String totalDealersCount;
    /**
     * dealer starts as an empty list, so a reply without the key yields zero dealers rather than
     * null.
     */
    @Expose
    @SerializedName("dealer")
    public ArrayList<Dealer> dealer = new ArrayList<Dealer>();

	/*Empty Constructor for JSON Parsing*/

    public NearestDealerObject() {
    }

    public NearestDealerObject(int status, String geoCenterCity, String geoCenterRegion,
                               String geoCenterPostCode, String geoCenterLatitude, String geoCenterLongitude,
                               String numberOfResultsReturned, String numberOfResultPages,
                               String currentPageNumber, String totalDealersCount, ArrayList<Dealer> dealer) {
        super();
        this.status = status;
        this.geoCenterCity = geoCenterCity;
        this.geoCenterRegion = geoCenterRegion;
        this.geoCenterPostCode = geoCenterPostCode;
        this.geoCenterLatitude = geoCenterLatitude;
        this.geoCenterLongitude = geoCenterLongitude;
        this.numberOfResultsReturned = numberOfResultsReturned;
        this.numberOfResultPages = numberOfResultPages;
        this.currentPageNumber = currentPageNumber;
        this.totalDealersCount = totalDealersCount;
        this.dealer = dealer;
    }


}
