/*
 * Holds an e-store banner reply read by Gson, with each public field bound to the JSON key in its
 * @SerializedName rather than to its Java name.
 */
package com.obdaren.fcaclient.data.eStore_banner;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EstoreResponseModel {
    /**
     * Left at false when the JSON lacks show_banner.
     */
    @SerializedName("show_banner")
    @Expose
    public boolean showBanner;
    @SerializedName("heading")
    @Expose
    public String heading;
    @SerializedName("sub_heading")
    @Expose
    public String subHeading;
    @SerializedName("content")
    @Expose
    public String content;
    @SerializedName("sub_content")
    @Expose
    public String subContent;
    @SerializedName("offer")
    @Expose
    public String offer;
    @SerializedName("status")
    @Expose
    public String status;
}
