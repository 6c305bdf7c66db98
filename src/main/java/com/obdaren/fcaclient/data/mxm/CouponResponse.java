/*
 * Root of a coupon XML reply, holding the schema location attribute, the request element and the
 * coupon list.
 */
package com.obdaren.fcaclient.data.mxm;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root
@Namespace(prefix = "xsi", reference = "http://www.w3.org/2001/XMLSchema-instance")
public class CouponResponse {

    @Attribute
    @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance")
    String noNamespaceSchemaLocation;


    @Element
    CouponRequest request;


    /**
     * Coupon entries sit inside a wrapper element named Coupons, because the list is not inline.
     */
    @ElementList
    List<Coupon> Coupons;

    public CouponRequest getRequest() {
        return request;
    }

    public List<Coupon> getCoupons() {
        return Coupons;
    }


}
