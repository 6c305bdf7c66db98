/*
 * Maps one legal-info JSON section by key through Gson: style, tag, header, body and footer text,
 * a bullets flag, and a list of header and body items. Keys missing from the JSON leave their
 * fields null, or false for bullets.
 */
package com.pelvizo.companion.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// note that this is also reliant on LegalInfoListItem

public class LegalInfoDataObject {

    @SerializedName("style")
    public String style;

    @SerializedName("tag")
    public String tag;

    @SerializedName("header")
    public String header;

    @SerializedName("body")
    public String body;

    @SerializedName("bullets")
    public boolean bullets;

    @SerializedName("items")
    public ArrayList<LegalInfoListItem> items;

    @SerializedName("footer")
    public String footer;

}
