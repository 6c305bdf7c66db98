/*
 * Gson model for one named section of a features response, holding a list of TopFeature/Result
 * string pairs bound to JSON keys through SerializedName.
 */
package com.obdaren.nextgenclient.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NextGenFeatureSection {

    @SerializedName("Section")
    private String section;

    /**
     * There is no initializer, so this is null when the JSON has no Features key. Callers must
     * check before iterating.
     */
    @SerializedName("Features")
    private ArrayList<NextGenFeature> features;

    public static class NextGenFeature {

        @SerializedName("TopFeature")
        private String topFeature;

        @SerializedName("Result")
        private String result;

        public String getResult() {
            return result;
        }

        public String getTopFeature() {
            return topFeature;
        }

    }

    public String getSection() {
        return section;
    }

    public ArrayList<NextGenFeature> getFeatures() {
        return features;
    }
}
