/*
 * Gson model for a single system entry: display name, sales code, image and description strings.
 * Each is null when its JSON key is absent.
 */
package com.obdaren.nextgenclient.data;

import com.google.gson.annotations.SerializedName;

public class NextGenSystem {

    @SerializedName("SystemDisplayName")
    private String displayName;

    @SerializedName("SystemSalesCode")
    private String salesCode;

    @SerializedName("SystemImage")
    private String image;

    @SerializedName("SystemDescription")
    private String description;

    public String getDisplayName() {
        return displayName;
    }

    public String getSalesCode() {
        return salesCode;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }
}
