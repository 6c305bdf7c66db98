/*
 * Gson model for the couponResponses object, which wraps the list of coupons held under the
 * listOfCouponResponse key.
 */
package com.obdaren.fcaclient.data.dealer_coupon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Dealer Coupon Request- REST APIresponse
 * Pojo class
 */
public class CouponResponses {

    /**
     * Starts as an empty list, so an instance built with the no-arg constructor still has a list
     * when the JSON lacks this key.
     */
    @Expose
    @SerializedName("listOfCouponResponse")
    public ArrayList<ListOfCouponResponse> listOfCouponResponse = new ArrayList<>();

    public CouponResponses() {
    }


    public CouponResponses(ArrayList<ListOfCouponResponse> listOfCouponResponse) {
        this.listOfCouponResponse = listOfCouponResponse;
    }
}
