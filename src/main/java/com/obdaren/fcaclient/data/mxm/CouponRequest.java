/*
 * Query parameters carried in a coupon reply's request element, each read from a required XML
 * attribute named exactly like its field.
 */
package com.obdaren.fcaclient.data.mxm;

import org.simpleframework.xml.Attribute;

public class CouponRequest {
    @Attribute
    String DealerCode;
    @Attribute
    String Brand;
    @Attribute
    String ModelYear;
    @Attribute
    String Fuel;

    public String getDealerCode() {
        return DealerCode;
    }

    public String getBrand() {
        return Brand;
    }

    public String getModelYear() {
        return ModelYear;
    }

    public String getFuel() {
        return Fuel;
    }
}
