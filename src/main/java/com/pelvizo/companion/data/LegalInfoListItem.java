package com.pelvizo.companion.data;

import com.google.gson.annotations.SerializedName;

/*
 *******  Items that are part of a list
 */
public class LegalInfoListItem {

    /**
     * One entry of the items list. Header and body stay null when they are absent from the JSON.
     */
    @SerializedName("header")
    public String header;

    @SerializedName("body")
    public String body;

}
