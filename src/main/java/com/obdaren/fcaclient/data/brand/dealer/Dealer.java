/*
 * Holds one dealer's location, contact details and per-brand service codes, filled from JSON by
 * Gson. The nested Deserializer parses each dealer with a separate Gson instance that trims every
 * String value through GsonStringTrimDeserializer. Several getters choose between alternative
 * fields (address or address1, zipCode or zip, five phone fields), and getUrl rewrites the stored
 * URL. The service-availability getters all funnel into hasService, which looks up a fixed short
 * code in dealerServices for the brand given.
 */
package com.obdaren.fcaclient.data.brand.dealer;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class Dealer implements Serializable {

    private final static String HTTP = "http://";
    private final static String HTTPS = "https://";
    private final static String BAD_URL_HTTPS_HTTPS = (HTTPS + HTTPS);
    private final static String BAD_URL_HTTPS_HTTP = (HTTPS + HTTP);
    private final static String BAD_URL_HTTP_HTTP = (HTTP + HTTP);
    private final static String BAD_URL_HTTP_HTTPS = (HTTP + HTTPS);

    /**
     * Codes matched with exact, case-sensitive equality against the entries of
     * DealerServices.getServices() by hasService.
     */
    private final static String BUISNESS_LINK_KEY = "BLNK";
    private final static String PELVIZO_PROTECTION_KEY = "MPVP";
    private final static String CUSTOMER_FIRST_KEY = "CFAD";
    private final static String SHUTTLE_SERVICE_KEY = "SHTL";
    private final static String SPANISH_SPEAKING_KEY = "SPAN";
    private final static String EXPRESS_LANE_OIL_KEY = "EXPO";
    private final static String CERTIFIED_PRE_OWNED_KEY = "CPOV";
    private final static String ACCESSORIES_KEY = "MACC";
    private final static String RENTAL_KEY = "RENT";
    private final static String ONLINE_SERVICE_SCHEDULING = "OLSS";

    private final static String OPEN_SATURDAY_KEY = "OPSA";
    private final static String PICK_UP_DROP_SERVICE = "PUDO";
    private final static String POWER_BROKERS_SERVICE = "DPB";

    public static class Deserializer implements JsonDeserializer<Dealer> {

        @Override
        public Dealer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A new builder and parser are created on every call, so no parser state is shared
            // between dealers.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(String.class, new GsonStringTrimDeserializer());

            Gson parser = gsonBuilder.create();

            return parser.fromJson(json, Dealer.class);
        }
    }

    /**
     * Field names are used as the JSON keys as written, since no naming policy or SerializedName
     * is set, so keys such as "mOssDealerId" must match exactly.
     */
    @Expose protected String latitude;
    @Expose protected String longitude;
    @Expose protected String name;
    @Expose protected String dealerCode;
    @Expose protected String dealerLocationSequence;
    @Expose protected String distance;
    @Expose protected String city;
    @Expose protected String state;
    @Expose protected String zip;
    @Expose protected String zipCode;
    @Expose protected String phone;
    @Expose protected String servicePhone;
    @Expose protected String bodyShopPhone;
    @Expose protected String salesPhone;
    @Expose protected String usedPhone;
    @Expose protected String partsPhone;
    @Expose protected String address;
    @Expose protected String address1;
    @Expose protected String address2;
    @Expose protected String url;
    @Expose protected String email;
    @Expose protected String mOssDealerId;
    @Expose protected String mOssPilotFlag;
    @Expose protected String eSchedulingURL;
    @Expose protected String onlineServiceSchedulingURL;

    @Expose protected ArrayList<DealerServices> dealerServices;

    /**
     * Falls back to address1 when address is null or empty; setAddress writes only the preferred
     * field.
     */
    public String getAddress() {
        return TextUtils.isEmpty(address) ? address1 : address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDealerCode() {
        return dealerCode;
    }

    public void setDealerCode(String dealerCode) {
        this.dealerCode = dealerCode;
    }

    public String getDealerLocationSeq() {
        return dealerLocationSequence;
    }

    public void setDealerLocationSeq(String seq) {
        this.dealerLocationSequence = seq;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(final String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(final String longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Prefers zipCode and falls back to zip when it is null or empty. setZipCode writes zipCode,
     * so a non-empty value set there always wins over the parsed zip.
     */
    public String getZipCode() {
        return TextUtils.isEmpty(this.zipCode) ? this.zip : this.zipCode;
    }

    /**
     * Keeps only the first five characters, so "48326-2766" becomes "48326". A null or short value
     * is returned unchanged.
     */
    public String getDisplayZip() {
        String zip = getZipCode();

        if(zip != null && zip.length() > 5) {
            return zip.substring(0, 5);
        }

        return zip;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
    
    public String geteSchedulingURL() {
        return this.eSchedulingURL;
    }

    public void seteSchedulingURL(String eSchedulingURL) {
        this.eSchedulingURL = eSchedulingURL;
    }

    /**
     * A null list is replaced by an empty one before the loop, which mutates the field. A match
     * needs both an exact brand match and list membership. For example, an entry with
     * servicesForBrand "X" and services ["SHTL"] makes getHasShuttle("X") true and
     * getHasShuttle("Y") false.
     */
    private boolean hasService(final String brand, final String service) {
        if (this.dealerServices == null) {
            this.dealerServices = new ArrayList<>();
        }

        for (final DealerServices dealerService : this.dealerServices) {
            if (dealerService.getServicesForBrand().equals(brand)
                    && dealerService.getServices().contains(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each getHas/getIs method below is a thin wrapper that passes its own service code to
     * hasService for the given brand.
     */
    public boolean getHasBusinessLink(String brandCode) {
        return hasService(brandCode, BUISNESS_LINK_KEY);
    }

    public boolean getHasPelvizoProtection(String brandCode) {
        return hasService(brandCode, PELVIZO_PROTECTION_KEY);
    }

    public boolean getIsCustomerFirst(String brandCode) {
        return hasService(brandCode, CUSTOMER_FIRST_KEY);
    }

    public boolean getHasShuttle(String brandCode) {
        return hasService(brandCode, SHUTTLE_SERVICE_KEY);
    }

    public boolean getHasSpanishPersonnel(String brandCode) {
        return hasService(brandCode, SPANISH_SPEAKING_KEY);
    }

    public boolean getHasExpressLube(String brandCode) {
        return hasService(brandCode, EXPRESS_LANE_OIL_KEY);
    }

    public boolean getHasCPOV(String brandCode) {
        return hasService(brandCode, CERTIFIED_PRE_OWNED_KEY);
    }

    public boolean getHasAccessories(String brandCode) {
        return hasService(brandCode, ACCESSORIES_KEY);
    }

    public boolean getHasRentalService(String brandCode) {
        return hasService(brandCode, RENTAL_KEY);
    }
    
    public boolean getHasSatService (String brandCode) {
        return hasService(brandCode, OPEN_SATURDAY_KEY);
    }

    public boolean getHasOLSS (String brandCode ) {
        return hasService(brandCode, ONLINE_SERVICE_SCHEDULING);
    }

    public boolean getHasPickUpNDropService (String brandCode) {
        return hasService(brandCode, PICK_UP_DROP_SERVICE);
    }

    public boolean getHasPowerBrokers (String brandCode) {
        return hasService(brandCode, POWER_BROKERS_SERVICE);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getServicePhone() {
        return servicePhone;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    public String getBodyShopPhone() {
        return bodyShopPhone;
    }

    public void setBodyShopPhone(String bodyShopPhone) {
        this.bodyShopPhone = bodyShopPhone;
    }

    public String getSalesPhone() {
        return salesPhone;
    }

    public void setSalesPhone(String salesPhone) {
        this.salesPhone = salesPhone;
    }

    public String getUsedPhone() {
        return usedPhone;
    }

    public void setUsedPhone(String usedPhone) {
        this.usedPhone = usedPhone;
    }

    public String getPartsPhone() {
        return partsPhone;
    }

    public void setPartsPhone(String partsPhone) {
        this.partsPhone = partsPhone;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getUrl() {
        // collapse doubled URL schemes into a single one
        if (url != null) {
            url = url.replace(BAD_URL_HTTP_HTTP, HTTP);
            url = url.replace(BAD_URL_HTTP_HTTPS, HTTPS);
            url = url.replace(BAD_URL_HTTPS_HTTP, HTTP);
            url = url.replace(BAD_URL_HTTPS_HTTPS, HTTPS);
        }

        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOSSDealerId() {
        return this.mOssDealerId;
    }

    public void setOSSDealerId(String ossDealerId) {
        this.mOssDealerId = ossDealerId;
    }

    public String getOssPilotFlag() {
        return this.mOssPilotFlag;
    }

    public void setOssPilotFlag(String ossPilotFlag) {
        this.mOssPilotFlag = ossPilotFlag;
    }

    /**
     * Returns the first non-empty number in the order general, sales, service, parts, then body
     * shop. usedPhone is never consulted, and the result is null when every candidate is null or
     * empty.
     */
    public String getDisplayPhone() {
        if(!TextUtils.isEmpty(getPhone())) {
            return getPhone();
        }
        if(!TextUtils.isEmpty(getSalesPhone())) {
            return getSalesPhone();
        }
        if(!TextUtils.isEmpty(getServicePhone())) {
            return getServicePhone();
        }
        if(!TextUtils.isEmpty(getPartsPhone())) {
            return getPartsPhone();
        }
        if(!TextUtils.isEmpty(getBodyShopPhone())) {
            return getBodyShopPhone();
        }
        return null;
    }

    /**
     * Only code, name, city and state are printed; contact and service fields are left out.
     */
    @Override
    public String toString() {
        return "Dealer{" +
                "dealerCode='" + dealerCode + '\''+
                ", name='" + name + '\''+
                ", city='" + city + '\''+
                ", state='" + state+ '\''+
                '}';
    }
}
