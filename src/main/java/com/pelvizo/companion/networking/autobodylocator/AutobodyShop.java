/*
 * Models one autobody shop as parsed from the search response, with nested types for
 * certifications, business hours and GPS coordinates, plus a Gson deserializer for hours. The shop
 * implements PelvizoLocationInterface so it can be listed alongside other locations. Title,
 * subtitle, coordinates and distance come from the shop's own fields, while the dealer-specific
 * members return null, false or a fixed "000". Coordinates are stored as strings and parsed into
 * doubles on each access.
 */
package com.pelvizo.companion.networking.autobodylocator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.util.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Gson model of one shop, also exposed through PelvizoLocationInterface. The field names are the
 * JSON keys, so renaming a field breaks parsing for it.
 */
@SuppressWarnings("unused")
public class AutobodyShop implements PelvizoLocationInterface {

    String shopid;
    /**
     * The client keeps only shops whose apnid is non-null.
     */
    String apnid;
    String company_name;
    String address1;
    String address2;
    String city;
    String state;
    String zip_code;
    String phone;
    String primary_email;
    String website;
    /**
     * Null when the key is missing or its JSON value was not an object, because HoursDeserializer
     * returns null for non-objects.
     */
    Hours business_hours;
    String logo_url;
    String owners_name;
    String year_founded;
    ArrayList<String> photo_url;
    String welcome_message;
    /**
     * The location and distance methods below read this without a null check, so they need
     * gps_coords to be present.
     */
    GPSCoords gps_coords;
    String bodyshop_boosters_shopID;
    String bsb_locationID;

    @Override
    public String getLocationTitle() {
        return company_name;
    }

    @Override
    public String getLocationDistanceMiles(double curLat, double curLon) {
        // Formats the value from Util.getDistanceFrom to two decimals with Locale.US, so the
        // separator is always a dot; for example, 12.3456 becomes "12.35".
        float distance = Util.getDistanceFrom(curLat, curLon, gps_coords.getLat(), gps_coords.getLon());
        return String.format(Locale.US, "%.2f", distance);
    }

    @Override
    public String getLocationSubtitle() {
        // Produces the same "city, state" text as getCityStateString.
        return city + ", " + state;
    }

    @Override
    public double getLocationLatitude() {
        return gps_coords.getLat();
    }

    @Override
    public double getLocationLongitude() {
        return gps_coords.getLon();
    }

    @Override
    public String getLocationId() {
        return shopid;
    }

    @Override
    public String getCityStateString() {
        return city + ", " + state;
    }

    @Override
    public String getDealerLocationSequence() {
        // Every shop reports the same fixed sequence "000".
        return "000";
    }

    @Override
    public String getDealerAddress() {
        // Shops carry no dealer address here; the shop's own address, phone and website are
        // available through getAddress1, getPhone and getWebsite.
        return null;
    }

    @Override
    public String getDealerPhoneNumber() {
        return null;
    }

    @Override
    public String getDealerWebsite() {
        return null;
    }

    @Override
    public Drawable getLocationIcon(Context context, int brand) {
        return null;
    }

    @Override
    public String getSchedulingURL() {
        return null;
    }

    @Override
    public String getServiceTiming() {
        return null;
    }

    @Override
    public boolean meetsFilterRequirement(Object filterRequirement) {
        // Returns false for every filter requirement, including null.
        return false;
    }

    public String getShopId() {
        return shopid;
    }

    public String getApnId() {
        return apnid;
    }

    public String getCompanyName() {
        return company_name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipcode() {
        return zip_code;
    }

    public String getPhone() {
        return phone;
    }

    public String getPrimaryEmail() {
        return primary_email;
    }

    public String getWebsite() {
        return website;
    }

    public Hours getHours() {
        return business_hours;
    }

    public String getLogoUrl() {
        return logo_url;
    }

    public String getOwnerName() {
        return owners_name;
    }

    public String getYearFounded() {
        return year_founded;
    }

    public String getWelcomeMessage() {
        // The message may contain HTML. Html.fromHtml turns the markup into styled text, and
        // toString then drops the styling, leaving plain text; for example, "<b>Hi</b>" becomes
        // "Hi". A null message yields "".
        Spanned html = Html.fromHtml(welcome_message == null ? "" : welcome_message);
        SpannableString message = new SpannableString(html);
        return message.toString();
    }

    public GPSCoords getGPS() {
        return gps_coords;
    }

    public ArrayList<String> getPhotoUrls() {
        return photo_url;
    }

    public String getBodyShopId() {
        return bodyshop_boosters_shopID;
    }

    public String getBodyShopLocationId() {
        return bsb_locationID;
    }

    /**
     * Each flag goes through Boolean.parseBoolean, so only a case-insensitive "true" counts; null,
     * "1" or "yes" all give false. The field names must match the JSON keys exactly.
     */
    public static class Certifications {
        String FCA_Recognized_Certified_Repair_Facility_Program;
        String Ford_Recognized_Certified_Repair_Facility_Program;
        String Hyundai_Recognized_Certified_Repair_Facility_Program;
        String Nissan_Certified_Collision_Repair_Network;
        String Enterprise_Elite_Service_Partner_Program;
        String GM_Genuine_Repair_Provider_Recognition;

        public boolean isHyundaiCertified() {
            return Boolean.parseBoolean(Hyundai_Recognized_Certified_Repair_Facility_Program);
        }

        public boolean isFordCertified() {
            return Boolean.parseBoolean(Ford_Recognized_Certified_Repair_Facility_Program);
        }

        public boolean isNissanCertified() {
            return Boolean.parseBoolean(Nissan_Certified_Collision_Repair_Network);
        }

        public boolean isFCACertified() {
            return Boolean.parseBoolean(FCA_Recognized_Certified_Repair_Facility_Program);
        }

        public boolean isGMCertified() {
            return Boolean.parseBoolean(GM_Genuine_Repair_Provider_Recognition);
        }

        public boolean isEnterpriseCertified() {
            return Boolean.parseBoolean(Enterprise_Elite_Service_Partner_Program);
        }
    }

    public static class Hours {
        /**
         * "m-f" is not a valid Java identifier, so the JSON key is mapped onto weekday.
         */
        @SerializedName("m-f")
        String weekday;
        String sat;
        String sun;
        boolean hoursAvailable;

        public String getWeekday() {
            return weekday;
        }

        public String getSat() {
            return sat;
        }

        public String getSun() {
            return sun;
        }

        /**
         * Computed from the three strings rather than from the stored hoursAvailable field. It is
         * true when any of them is non-empty; for example, only sat = "9-1" gives true, while all
         * null or empty gives false.
         */
        public boolean isHoursAvailable() {
            return !TextUtils.isEmpty(weekday) || !TextUtils.isEmpty(sat) || !TextUtils.isEmpty(sun);
        }
    }

    public static class GPSCoords {
        String lat;

        /**
         * "long" is a Java keyword, so the JSON key is mapped onto lon.
         */
        @SerializedName("long")
        String lon;

        public double getLat() {
            // A missing value reads as 0.0. A non-numeric string makes Double.parseDouble throw
            // NumberFormatException.
            return lat == null ? 0.0 : Double.parseDouble(lat);
        }

        public double getLon() {
            return lon == null ? 0.0 : Double.parseDouble(lon);
        }
    }

    // the hours value is not always a JSON object, so it needs custom deserialization
    public static class HoursDeserializer implements JsonDeserializer<Hours> {

        /**
         * Any non-object element, such as a string or an array, fails the cast and yields null for
         * the whole Hours value.
         */
        @Override
        public Hours deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // a value that is not an object means no hours data; return null for it

            JsonObject jsonObject;
            try {
                jsonObject = (JsonObject) json;
            } catch (ClassCastException e) {
                return null;
            }

            // the object uses Gson default deserialization with the underlying Hours
            // class; missing fields simply stay null.
            if (jsonObject != null) {
                // A plain Gson without this adapter is used, so deserializing Hours here does not
                // re-enter this method.
                Gson gson = new Gson();
                return gson.fromJson(jsonObject, Hours.class);
            } else {
                return null;
            }
        }
    }
}
