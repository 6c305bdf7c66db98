/*
 * Gson model for a section of quick guides, where each guide has a type and an ordered list of
 * text steps. Unlike the other models it has setters and an unannotated error field, so code can
 * fill in or flag a section after parsing or without JSON.
 */
package com.obdaren.nextgenclient.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NextGenQuickGuideSection {

    @SerializedName("QuickGuideSectionName")
    private String name;

    @SerializedName("QuickGuides")
    private ArrayList<NextGenQuickGuide> guides;

    /**
     * Carries no SerializedName, so Gson binds it by its field name under whatever naming policy
     * is in use. It stays null unless set.
     */
    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<NextGenQuickGuide> getGuides() {
        return guides;
    }

    public static class NextGenQuickGuide {

        @SerializedName("QuickGuideType")
        private String type;

        /**
         * Steps keep the order of the JSON array, so their indexes follow the step sequence.
         */
        @SerializedName("QuickGuideSteps")
        private ArrayList<NextGenQuickGuideStep> steps;

        public String getType() {
            return type;
        }

        public ArrayList<NextGenQuickGuideStep> getSteps() {
            return steps;
        }
    }

    public static class NextGenQuickGuideStep {

        @SerializedName("QuickGuideStepText")
        private String text;

        public String getText() {
            return text;
        }

    }
}
