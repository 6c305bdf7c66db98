/*
 * Holds the intro, main and footer text, image resource, card type and footer visibility of one
 * dashboard card, with plain getters and setters.
 */
package com.pelvizo.companion.data;

import com.pelvizo.companion.R;

/**
 * Simple class holding the texts, image and type of a dashboard card.
 */
public class DashboardFragmentCardData {
    // dashboard card types
    public static final int DASHBOARD_CARD_RECALLS = 0;
    public static final int DASHBOARD_CARD_UEM = 1;
    public static final int DASHBOARD_CARD_MAINTENANCE_SCHED = 2;
    public static final int DASHBOARD_CARD_SCHEDULE_SERVICE_APPOINTMENT = 3;
    public static final int DASHBOARD_CARD_PICKUP_DROPOFF = 4;
    public static final int DASHBOARD_CARD_UCONNECT = 5;
    public static final int DASHBOARD_CARD_PROMO = 6;
    public static final int DASHBOARD_CARD_JEEP_WAVE = 7;
    public static final int DASHBOARD_CARD_WARRANTY = 8;
    public static final int DASHBOARD_CARD_MVP_EXPIRY = 9;
    public static final int DASHBOARD_CARD_VEHICLE_SPECS = 10;
    public static final int DASHBOARD_CARD_ADD_VIN_VEHICLE = 11;
    public static final int DASHBOARD_CARD_SIGN_IN = 12;
    public static final int DASHBOARD_CARD_GARAGE = 13;
    public static final int DASHBOARD_CARD_BLUETOOTH = 14;
    public static final int DASHBOARD_CARD_COMPANY_CAR = 15;

    /**
     * The texts default to the literal string "null text", not null, so the getters return null
     * only after a setter is given null.
     */
    private String introText = "null text";
    private String mainText = "null text";
    private String footerText = "null text";
    /**
     * Defaults to a placeholder drawable from the app resources.
     */
    private int imageResource = R.drawable.image_ph;
    /**
     * cardType is a plain int with no IntDef, so any value is accepted; an unset card reports type
     * 0, the recalls card.
     */
    private int cardType = DASHBOARD_CARD_RECALLS;
    /**
     * Footers are shown unless set hidden.
     */
    private boolean footerHidden = false;

    public DashboardFragmentCardData() {
    }

    public String getIntroText() {
        return introText;
    }

    public void setIntroText(String introText) {
        this.introText = introText;
    }

    public String getMainText() {
        return mainText;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public int getCardType() {
        return cardType;
    }

    /**
     * No check is made that the value is one of the sixteen constants 0 to 15.
     */
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public boolean isFooterHidden() {
        return footerHidden;
    }

    public void setFooterHidden(boolean footerHidden) {
        this.footerHidden = footerHidden;
    }
}
