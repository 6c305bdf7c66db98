/*
 * Gson model for one dealer coupon: category, ids, header text, up to four price slots, expiry and
 * link. Every value is kept as a plain string, with no parsing of numbers or dates.
 */
package com.obdaren.fcaclient.data.dealer_coupon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListOfCouponResponse {
    @Expose
    @SerializedName("category")
    public String category;

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("includes")
    public String includes;

    @Expose
    @SerializedName("dealerId")
    public String dealerId;

    @Expose
    @SerializedName("header")
    public String header;

    /**
     * Each of the four slots is a header, price and post-price triple; a slot missing from the
     * JSON leaves its three fields null.
     */
    @Expose
    @SerializedName("priceHeader1")
    public String priceHeader1;

    @Expose
    @SerializedName("price1")
    public String price1;

    @Expose
    @SerializedName("postPrice1")
    public String postPrice1;

    @Expose
    @SerializedName("priceHeader2")
    public String priceHeader2;

    @Expose
    @SerializedName("price2")
    public String price2;

    @Expose
    @SerializedName("postPrice2")
    public String postPrice2;

    @Expose
    @SerializedName("priceHeader3")
    public String priceHeader3;

    @Expose
    @SerializedName("price3")
    public String price3;

    @Expose
    @SerializedName("postPrice3")
    public String postPrice3;

    @Expose
    @SerializedName("priceHeader4")
    public String priceHeader4;

    @Expose
    @SerializedName("price4")
    public String price4;

    @Expose
    @SerializedName("postPrice4")
    public String postPrice4;

    /**
     * Kept as the raw string from the JSON; no date conversion happens here.
     */
    @Expose
    @SerializedName("expires")
    public String expires;

    @Expose
    @SerializedName("couponUrl")
    public String couponUrl;

    public String couponImageUrl;

    /**
     * Gson uses this no-arg constructor when it creates instances from JSON.
     */
    public ListOfCouponResponse() {

    }

    /**
     * Takes the values in field declaration order; couponImageUrl is not a parameter and stays
     * null.
     */
    public ListOfCouponResponse(String category, String id, String includes, String dealerId, String header, String priceHeader1, String price1, String postPrice1, String priceHeader2, String price2, String postPrice2, String priceHeader3, String price3, String postPrice3, String priceHeader4, String price4, String postPrice4, String expires, String couponUrl) {
        this.category = category;
        this.id = id;
        this.includes = includes;
        this.dealerId = dealerId;
        this.header = header;
        this.priceHeader1 = priceHeader1;
        this.price1 = price1;
        this.postPrice1 = postPrice1;
        this.priceHeader2 = priceHeader2;
        this.price2 = price2;
        this.postPrice2 = postPrice2;
        this.priceHeader3 = priceHeader3;
        this.price3 = price3;
        this.postPrice3 = postPrice3;
        this.priceHeader4 = priceHeader4;
        this.price4 = price4;
        this.postPrice4 = postPrice4;
        this.expires = expires;
        this.couponUrl = couponUrl;
    }
}
