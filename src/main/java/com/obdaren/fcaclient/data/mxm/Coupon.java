/*
 * Holds a single coupon that Simple XML reads from element attributes. A coupon has up to four
 * price rows, and each row has a header, a price and a post-price text. Every value stays a raw
 * string, and the getters expose the parsed fields unchanged. Serializable lets a whole coupon be
 * written out by Java serialization.
 */
package com.obdaren.fcaclient.data.mxm;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

public class Coupon implements Serializable {

    @Attribute
    String Category;

    @Attribute
    String CouponId;

    @Attribute
    String DealerId;

    @Attribute
    String Header;

    @Attribute
    String PriceHeader1;

    @Attribute
    String Price1;

    @Attribute
    String PostPrice1;

    @Attribute
    String PriceHeader2;

    /**
     * The XML attribute here is the lowercase price2, while the first row uses Price1, and the XML
     * must match each spelling exactly.
     */
    @Attribute
    String price2;

    @Attribute
    String PostPrice2;

    @Attribute
    String PriceHeader3;

    @Attribute
    String price3;

    @Attribute
    String PostPrice3;

    @Attribute
    String PriceHeader4;

    @Attribute
    String price4;

    @Attribute
    String PostPrice4;

    /**
     * The expiry stays as raw text, and no date parsing happens in this class.
     */
    @Attribute
    String expires;

    @Attribute
    String url;

    public String getCategory() {
        return Category;
    }

    public String getCouponId() {
        return CouponId;
    }

    public String getDealerId() {
        return DealerId;
    }

    public String getHeader() {
        return Header;
    }

    public String getPriceHeader1() {
        return PriceHeader1;
    }

    public String getPrice1() {
        return Price1;
    }

    public String getPostPrice1() {
        return PostPrice1;
    }

    public String getPriceHeader2() {
        return PriceHeader2;
    }

    public String getPrice2() {
        return price2;
    }

    public String getPostPrice2() {
        return PostPrice2;
    }

    public String getPriceHeader3() {
        return PriceHeader3;
    }

    public String getPrice3() {
        return price3;
    }

    public String getPostPrice3() {
        return PostPrice3;
    }

    public String getPriceHeader4() {
        return PriceHeader4;
    }

    public String getPrice4() {
        return price4;
    }

    public String getPostPrice4() {
        return PostPrice4;
    }

    public String getExpires() {
        return expires;
    }

    public String getUrl() {
        return url;
    }


}
