/*
 * Gson model for the request echo in a dealer coupon reply; it holds only the dealer code.
 */
package com.obdaren.fcaclient.data.dealer_coupon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DealerRequest {

    @Expose
    @SerializedName("dealerCode")
    public String dealerCode;


    public DealerRequest() {


    }

    public DealerRequest(String dealerCode) {
        this.dealerCode = dealerCode;
    }
}
