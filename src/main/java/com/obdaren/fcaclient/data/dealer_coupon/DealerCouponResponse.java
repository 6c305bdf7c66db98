/*
 * Gson model for the dealer coupon reply: the request echo with its dealer code, the namespace and
 * schema location strings, and the coupon list. The @Expose marks only take effect when Gson is
 * built with excludeFieldsWithoutExposeAnnotation.
 */
package com.obdaren.fcaclient.data.dealer_coupon;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DealerCouponResponse {

    @Expose
    @SerializedName("xmlNamespace")
    public String xmlNamespace;

    @Expose
    @SerializedName("schemaLocation")
    public String schemaLocation;

    @Expose
    @SerializedName("request")
    public DealerRequest request;

    @Expose
    @SerializedName("couponResponses")
    public CouponResponses couponResponses;

    /**
     * The no-arg constructor lets Gson create the instance before it fills the fields from JSON.
     */
    public DealerCouponResponse() {

    }

    public DealerCouponResponse(String xmlns, String schemaLocation, DealerRequest request, CouponResponses responses) {
        this.xmlNamespace = xmlns;
        this.schemaLocation = schemaLocation;
        this.request = request;
        this.couponResponses = responses;
    }

}
