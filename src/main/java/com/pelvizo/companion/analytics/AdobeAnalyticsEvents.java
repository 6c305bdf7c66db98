/*
 * Models analytics definitions grouped into sixteen named app areas, each a Section with its own
 * evars and its own event, property and value name maps. Only getters are defined, so the fields
 * are filled by code outside this class. AdobeAnalyticsKeys reads every section to build its flat
 * lookup maps.
 */
package com.pelvizo.companion.analytics;

import androidx.collection.ArrayMap;

public class AdobeAnalyticsEvents {

    /**
     * A Section's getters return whatever was stored, including null.
     * AdobeAnalyticsKeys.compressMaps accepts null evars but needs non-null events, properties and
     * values maps.
     */
    public static class Section {
        AdobeAnalyticsEvars eVars;
        ArrayMap<String, String> events;
        ArrayMap<String, String> properties;
        ArrayMap<String, String> values;

        static public final String KEY_DEFAULT_VALUE = "default";

        public AdobeAnalyticsEvars getEVars() {
            return eVars;
        }

        public ArrayMap<String, String> getEvents() {
            return events;
        }

        public ArrayMap<String, String> getProperties() {
            return properties;
        }

        public ArrayMap<String, String> getValues() {
            return values;
        }
    }

    /**
     * One Section per area; compressMaps merges them in this same order, so on a duplicate key the
     * later area's value is kept.
     */
    Section application;
    Section dashboard;
    Section oss;
    Section dealer;
    Section garage;
    Section accidentAssist;
    Section recall;
    Section ownersManual;
    Section user;
    Section videos;
    Section customerCare;
    Section faq;
    Section recommend;
    Section bluetooth;
    Section drawer;
    Section offers;

    public Section getApplication(){ return application; }
    public Section getOwnersManual(){ return ownersManual; }
    public Section getDashboard(){ return dashboard; }
    public Section getOss(){ return oss; }
    public Section getDealer(){ return dealer; }
    public Section getGarage(){ return garage; }
    public Section getAccidentAssist(){ return accidentAssist; }
    public Section getRecall(){ return recall; }
    public Section getUser(){ return user; }
    public Section getVideos(){ return videos; }
    public Section getCustomerCare(){ return customerCare; }
    public Section getFaq(){ return faq; }
    public Section getRecommend(){ return recommend; }
    public Section getBluetooth(){ return bluetooth; }
    public Section getDrawer(){ return drawer; }
    public Section getOffers(){ return offers; }

}
