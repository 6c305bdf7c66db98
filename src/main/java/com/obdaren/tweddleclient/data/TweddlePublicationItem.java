/*
 * Describes one publication entry: its id, item type, the vehicle's year, brand and model, its
 * language and market, its title and a payload string. It also defines constants for the item type
 * codes.
 */
package com.obdaren.tweddleclient.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TweddlePublicationItem {

    /**
     * A marker annotation with no members and source retention, so it is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type{}

    public static final String TYPE_ADDENDUM_CARD = "ADC";
    /**
     * Three constants share the code "UG": quick reference guide, user guide and tire chain chart.
     * An item type of "UG" therefore equals all three, and comparing against these constants
     * cannot tell them apart.
     */
    public static final String TYPE_QUICK_REFERENCE_GUIDE = "UG";
    public static final String TYPE_OWNERS_MANUAL = "OM";
    public static final String TYPE_SUPPPLEMENT = "SU";
    public static final String TYPE_RADIO_BOOK = "RAD";
    public static final String TYPE_WARRANTY = "WT";
    public static final String TYPE_MAINTENANCE_SCHEDULE = "MTN";
    public static final String TYPE_USER_GUIDE = "UG";
    public static final String TYPE_TIRE_CHAIN_CHART = "UG";
    public static final String TYPE_USER_CA_EMISSION_WARRANTY = "CEW";
    public static final String TYPE_CHILD_SAFETY_BELT = "CSB";
    public static final String TYPE_CAMPER_GUIDE = "CG";

    String id;
    String itemtype;
    String year;
    String brand;
    String model;
    String language;
    String market;
    String title;
    String payload;

    public String getId() {
        return id;
    }

    public String getItemtype() {
        return itemtype;
    }

    public String getYear() {
        return year;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getLanguage() {
        return language;
    }

    public String getMarket() {
        return market;
    }

    public String getTitle() {
        return title;
    }

    public String getPayload() {
        return payload;
    }
}
