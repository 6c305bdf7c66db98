/*
 * Models one dealership location built from a DealerData lookup and exposes it through
 * PelvizoLocationInterface. Address, phone, hours and distance accessors pick the first usable
 * field and format it for display. Every capability check goes through an inherited getter keyed
 * by BrandUtil.getDealerBrandCode(), so answers follow the current brand. Integer service ids tie
 * together filtering, display names and the two class-wide caches of localized names.
 * getCheckDetails can load upcoming OSS appointments for a VIN asynchronously, then notify the
 * caller and set the completion flags that isGetCheckDetailsInitialComplete exposes.
 */
package com.pelvizo.companion.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.brand.dealer.Dealer;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.DealerDepartmentDay;
import com.obdaren.fcaclient.data.brand.dealer.DealerObject;
import com.obdaren.fcaclient.data.brand.dealer.DealerServices;
import com.obdaren.fcaclient.data.mxm.Coupon;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.annotations.Expose;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PelvizoDealer extends Dealer implements PelvizoLocationInterface, Serializable {

    /**
     * Online scheduling counts as supported only when four things hold: the OSS dealer id is
     * present and non-empty, it is not the OSS_NOT_SUPPORTED sentinel, the dealer offers OLSS for
     * the current dealer brand code, and the app's current brand is not 2. The first failed
     * condition returns false.
     */
    public boolean supportsOSS() {
        if (mOssDealerId == null) {
            return false;
        }
        if (TextUtils.isEmpty(mOssDealerId) || mOssDealerId.equals(OSS_NOT_SUPPORTED)) {
            return false;
        }
        if (!hasOLSS()) return false;
        if (PelvizoApp.getInstance().getCurrentBrand() ==
                2) {
            return false;
        }
        return true;
    }

    /**
     * Sentinel stored as the OSS dealer id when a dealer has no OSS support; supportsOSS and
     * getCheckDetails both treat it like a missing id.
     */
    public static final String OSS_NOT_SUPPORTED = "oss_not_supported";

    /**
     * YES is compared against the dealer brand code in hasPowerBrokers.
     */
    public static final String YES = "Y";
    public static final String NO = "N";
    /**
     * Sentinel from getDefServiceForInt; it lies outside the 0 to 12 id range, so it can never be
     * mistaken for a service.
     */
    public static final int NO_MATCH = -1;

    @IntDef({
            OLSS, PUDO, BUSINESS_LINK, CPOV, CUSTOMER_FIRST, LUBE, ACCESSORIES, PROTECTION, SAT,
            RENTAL, SHUTTLE, SPANISH
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Service {
    }

    /**
     * Service ids run from 0 to 12 without gaps and serve as cache keys, filter parameters and
     * switch labels; changing a value also changes the order of getSortedServices.
     */
    public static final int OLSS = 0;
    public static final int PUDO = 1;
    public static final int POWER_BROKERS = 2;
    public static final int BUSINESS_LINK = 3;
    public static final int CPOV = 4;
    public static final int CUSTOMER_FIRST = 5;
    public static final int LUBE = 6;
    public static final int ACCESSORIES = 7;
    public static final int PROTECTION = 8;
    public static final int SAT = 9;
    public static final int RENTAL = 10;
    public static final int SHUTTLE = 11;
    public static final int SPANISH = 12;

    /**
     * Lazily filled, class-wide cache from service id to localized name; it is only built and read
     * inside static synchronized methods, so access is serialized on the class lock.
     */
    private static SparseArray<String> mAllServices;
    /**
     * Name-to-id map derived once from mAllServices; insertion order follows ascending service id.
     */
    private static LinkedHashMap<String, Integer> mSortedServices;

    @SuppressWarnings("WeakerAccess")
    @Expose
    HashMap<String, DealerDepartmentDay> salesHours;

    /**
     * Service hours keyed by weekday name; getServiceTiming matches these keys case-insensitively
     * against Util.getWeekDay().
     */
    @SuppressWarnings("WeakerAccess")
    @Expose
    HashMap<String, DealerDepartmentDay> serviceHours;

    /**
     * Stays null until the OSS lookup in getCheckDetails succeeds or fails; after that it holds
     * only appointments not yet past, or an empty list.
     */
    ArrayList<OSSApptInfo> apptInfo;

    /**
     * Cleared at the start of each getCheckDetails call and set once the appointment step
     * finishes, whether or not a request was made.
     */
    @SuppressWarnings("unused")
    boolean appointmentChecksComplete;

    @SuppressWarnings("unused")
    boolean gasolineCouponChecksComplete;

    @SuppressWarnings("unused")
    boolean dieselCouponChecksComplete;
    /**
     * No method in this class assigns the coupon lists, so their getters return whatever other
     * code has stored, null by default.
     */
    ArrayList<Coupon> dieselCoupons;
    ArrayList<Coupon> gasolineCoupons;
    /**
     * Becomes true the first time getCheckDetails finishes and, unlike appointmentChecksComplete,
     * is never reset by this class.
     */
    boolean getCheckDetailsInitialComplete;

    /**
     * Creates a dealer known only by code and location sequence, with empty hours maps; all other
     * fields keep their defaults, so name, address and coordinates read as null.
     */
    public PelvizoDealer(String dealerCode, String dealerLocationSequence) {
        this.dealerCode = dealerCode;
        this.dealerLocationSequence = dealerLocationSequence;
        this.salesHours = new HashMap<>();
        this.serviceHours = new HashMap<>();
    }

    /**
     * Returns null when there is no data or the dealer object list is empty.
     */
    @SuppressWarnings("ConstantConditions")
    public static PelvizoDealer makePelvizoDealer(DealerData dealerData) {
        if (dealerData == null || dealerData.getDealerObjects().isEmpty()) return null;
        // Only the first DealerObject is used; the dealer code and location sequence come from the
        // outer DealerData rather than from the object.
        DealerObject dealerObject = dealerData.getDealerObjects().get(0);
        //noinspection ConstantConditions
        return new PelvizoDealer(
                dealerObject.getDealerAddress1(),
                dealerObject.getDealerCity(),
                dealerData.getDealerCode(),
                dealerData.getLocationSeq(),
                dealerObject.getDistance(),
                dealerObject.getDealerShowroomLatitude(),
                dealerObject.getDealerShowroomLongitude(),
                dealerObject.getDealerName(),
                dealerObject.getDealerState(),
                dealerObject.getDealerZipCode(),
                dealerObject.getOnlineServiceSchedulingURL(),
                dealerObject.getDealerServices(),
                dealerObject.getPhoneNumber(),
                dealerObject.getServicesPhone(),
                dealerObject.getBodyShopPhone(),
                dealerObject.getSalesPhone(),
                dealerObject.getUsedPhone(),
                dealerObject.getPartsPhone(),
                dealerObject.getWebsite(),
                dealerObject.getDemail(),
                dealerObject.getSalesHours(),
                dealerObject.getServiceHours(),
                dealerObject.getOssDealerId(),
                dealerObject.getOssPilotFlag()
        );
    }

    /**
     * Stores every argument by reference without validation; the hours maps may be null because
     * getSalesHours and getServiceHours replace null with an empty map on first access.
     */
    @SuppressWarnings("WeakerAccess")
    public PelvizoDealer(
            String address,
            String city,
            String dealerCode,
            String dealerLocationSequence,
            String distance,
            String latitude,
            String longitude,
            String name,
            String state,
            String zipCode,
            String eSchedulingURL,
            ArrayList<DealerServices> dealerServices,
            String phone,
            String servicePhone,
            String bodyShopPhone,
            String salesPhone,
            String usedPhone,
            String partsPhone,
            String url,
            String email,
            HashMap<String, DealerDepartmentDay> salesHours,
            HashMap<String, DealerDepartmentDay> serviceHours,
            String mOssDealerId,
            String mOssPilotFlag) {
        this.address = address;
        this.city = city;
        this.dealerCode = dealerCode;
        this.distance = distance;
        this.dealerLocationSequence = dealerLocationSequence;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.state = state;
        this.zipCode = zipCode;
        this.eSchedulingURL = eSchedulingURL;
        this.dealerServices = dealerServices;
        this.phone = phone;
        this.servicePhone = servicePhone;
        this.bodyShopPhone = bodyShopPhone;
        this.salesPhone = salesPhone;
        this.usedPhone = usedPhone;
        this.partsPhone = partsPhone;
        this.url = url;
        this.email = email;
        this.salesHours = salesHours;
        this.serviceHours = serviceHours;
        this.mOssDealerId = mOssDealerId;
        this.mOssPilotFlag = mOssPilotFlag;
    }

    @Override
    public String getLocationTitle() {
        return this.name;
    }

    @Override
    public String getCityStateString() {
        return this.city + ", " + this.state;
    }

    /**
     * Tries the main, sales, service, parts and body-shop numbers in that order and returns the
     * first non-empty one, or null if all are empty; the used-vehicle number is never consulted.
     */
    @Override
    public String getDealerPhoneNumber() {
        if (!TextUtils.isEmpty(getPhone())) {
            return getPhone();
        } else if (!TextUtils.isEmpty(getSalesPhone())) {
            return getSalesPhone();
        } else if (!TextUtils.isEmpty(getServicePhone())) {
            return getServicePhone();
        } else if (!TextUtils.isEmpty(getPartsPhone())) {
            return getPartsPhone();
        } else if (!TextUtils.isEmpty(getBodyShopPhone())) {
            return getBodyShopPhone();
        } else {
            return null;
        }
    }

    /**
     * The whole URL, path included, is lower-cased using the default locale.
     */
    @Override
    public String getDealerWebsite() {
        return getUrl().toLowerCase();
    }

    /**
     * Builds the fullest line the populated fields allow: "street | city, state zip" with all four
     * parts, "city, state zip" without a street, and "state zip" without street and city. Any
     * other mix, such as a street with no city, falls through to the formatted zip alone. For
     * example, address "", city "Springfield", state "IL" and zip "62701" give "Springfield, IL "
     * followed by the formatted zip.
     */
    @Override
    public String getDealerAddress() {
        if (!TextUtils.isEmpty(getAddress()) && !TextUtils.isEmpty(getCity()) && !TextUtils.isEmpty(getState()) && !TextUtils.isEmpty(getZipCode())) {
            return getAddress() + " | " +
                    getCity() + ", " +
                    getState() + " " +
                    Util.formatZipCode(getZipCode());
        }
        if (TextUtils.isEmpty(getAddress()) && !TextUtils.isEmpty(getCity()) && !TextUtils.isEmpty(getState()) && !TextUtils.isEmpty(getZipCode())) {
            return getCity() + ", " +
                    getState() + " " +
                    Util.formatZipCode(getZipCode());
        }
        if (TextUtils.isEmpty(getAddress()) && TextUtils.isEmpty(getCity()) && !TextUtils.isEmpty(getState()) && !TextUtils.isEmpty(getZipCode())) {
            return getState() + " " +
                    Util.formatZipCode(getZipCode());
        }
        return Util.formatZipCode(getZipCode());
    }

    /**
     * Scans the service hours for the entry whose key matches today's weekday name, ignoring case,
     * and returns at the first match; no match, including an empty map, yields null.
     */
    @Override
    public String getServiceTiming() {

        for (Map.Entry entry : getServiceHours().entrySet()) {
            if (((String)entry.getKey()).equalsIgnoreCase(Util.getWeekDay())) {
                if (!((DealerDepartmentDay)entry.getValue()).isClosed()) {
                    // Time and am/pm are joined without a space, so an open time of "9:00" with
                    // "AM" and a close time of "6:00" with "PM" give "Open Today: 9:00AM -
                    // 6:00PM".
                    return "Open Today: " +
                            ((DealerDepartmentDay)entry.getValue()).getOpen().getTime() +
                            ((DealerDepartmentDay)entry.getValue()).getOpen().getAmpm() +
                            " - " +
                            ((DealerDepartmentDay)entry.getValue()).getClose().getTime() +
                            ((DealerDepartmentDay)entry.getValue()).getClose().getAmpm();
                } else {
                    return "Close Today";
                }
            }
        }
        return null;
    }

    /**
     * Unlike getDealerAddress, this does no empty checks and uses the inherited display zip rather
     * than Util.formatZipCode.
     */
    public String getDealershipCityLine() {
        return city + ", " + state + " " + getDisplayZip();
    }

    /**
     * Three cases decide the result. Without stored dealer coordinates, the stored distance is
     * returned, or "0" if there is none. With coordinates, no stored distance and non-zero caller
     * coordinates, the distance is computed. Otherwise the stored distance is returned as is; it
     * is null or empty when none is stored and a caller coordinate is zero.
     */
    @Override
    public String getLocationDistanceMiles(double latitude, double longitude) {
        String distance;
        if (TextUtils.isEmpty(this.latitude) || TextUtils.isEmpty(this.longitude)) {
            distance = TextUtils.isEmpty(this.distance) ? "0" : this.distance;
        } else if (TextUtils.isEmpty(this.distance) && latitude != 0 && longitude != 0) {
            // The stored coordinates must parse as doubles, or parseDouble throws
            // NumberFormatException; the result is formatted to one decimal in US locale, so 3.46
            // becomes "3.5".
            final float floatDistance = Util.getDistanceFrom(latitude, longitude, Double.parseDouble(this.latitude), Double.parseDouble(this.longitude));
            distance = String.format(Locale.US, "%.1f", floatDistance);
        } else {
            distance = this.distance;
        }
        return distance;
    }

    /**
     * Returns the brand's small star only when this dealer is the current user's preferred dealer,
     * matched case-insensitively on both code and location sequence; every other dealer gets null,
     * meaning no icon.
     */
    @Override
    public Drawable getLocationIcon(Context context, int brand) {
        Drawable icon = null;
        Dealer preferredDealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
        if (preferredDealer != null && preferredDealer.getDealerCode().equalsIgnoreCase(this.dealerCode) && preferredDealer.getDealerLocationSeq().equalsIgnoreCase(this.dealerLocationSequence)) {
            icon = ContextCompat.getDrawable(context, BrandUtil.getBrandStarSmall(brand));
        }
        return icon;
    }

    /**
     * Gives the same text as getCityStateString.
     */
    @Override
    public String getLocationSubtitle() {
        return this.city + ", " + this.state;
    }

    @Override
    public double getLocationLatitude() {
        // Conversion of the stored string, including an empty or null one, is left to
        // Util.getDoubleCoordinateFromString.
        return Util.getDoubleCoordinateFromString(latitude);
    }

    @Override
    public double getLocationLongitude() {
        return Util.getDoubleCoordinateFromString(longitude);
    }

    /**
     * The dealer code alone is the id; dealers sharing a code are told apart only by
     * getDealerLocationSequence.
     */
    @Override
    public String getLocationId() {
        return this.dealerCode;
    }

    @Override
    public String getDealerLocationSequence() {
        return this.dealerLocationSequence;
    }

    @Override
    public String getSchedulingURL() {
        return this.eSchedulingURL;
    }

    /**
     * Accepts only an Integer service id. Any other type, or an id that getDefServiceForInt
     * rejects, is logged when the app instance exists and yields false, so a bad filter hides the
     * dealer rather than throwing.
     */
    @Override
    public boolean meetsFilterRequirement(@NonNull Object filterParameter) {
        int inputService;
        try {
            //noinspection ResourceType
            inputService = (Integer)filterParameter;
        } catch (ClassCastException e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(PelvizoDealer.class.getName(), "filterParameter must be a @Dealer.Service integer");
            }
            return false;
        }
        int convertedService = getDefServiceForInt(inputService);
        // NO_MATCH is returned for POWER_BROKERS (2) and for any id outside 0..12.
        if (convertedService == NO_MATCH) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log(PelvizoDealer.class.getName(), "filterParameter must be a @Dealer.Service integer");
            }
            return false;
        }
        return hasService(convertedService);
    }

    /**
     * Reads from the application context's resources, so the strings are resolved once, in the
     * locale active at the first call, and reused afterwards. The cache holds 12 names, with no
     * entry for POWER_BROKERS.
     */
    private static synchronized SparseArray<String> getAllServices(Context context) {
        // Note: not null safe
        if (mAllServices == null) {
            final Resources res = context.getApplicationContext().getResources();
            mAllServices = new SparseArray<>();
            mAllServices.put(OLSS, res.getString(R.string.dealer_ol_ss));
            mAllServices.put(PUDO, res.getString(R.string.dealer_pudo));
            mAllServices.put(BUSINESS_LINK, res.getString(R.string.dealer_business_link));
            mAllServices.put(CPOV, res.getString(R.string.dealer_cpov));
            mAllServices.put(CUSTOMER_FIRST, res.getString(R.string.dealer_customer_first));
            mAllServices.put(LUBE, res.getString(R.string.dealer_express_lube));
            mAllServices.put(ACCESSORIES, res.getString(R.string.dealer_pelvizo));
            mAllServices.put(PROTECTION, res.getString(R.string.dealer_pelvizo_protection));
            mAllServices.put(SAT, res.getString(R.string.dealer_sat_service));
            mAllServices.put(RENTAL, res.getString(R.string.dealer_rental_service));
            mAllServices.put(SHUTTLE, res.getString(R.string.dealer_shuttle));
            mAllServices.put(SPANISH, res.getString(R.string.dealer_spanish_personnel));
        }
        return mAllServices;
    }

    /**
     * Maps display name to id in ascending id order, because SparseArray iterates its keys in
     * ascending order; two services with the same display name would collapse into one entry. A
     * clone is returned, so callers can edit their copy without altering the cache.
     */
    public static synchronized Map<String, Integer> getSortedServices(Context context) {
        if (mSortedServices == null) {
            SparseArray<String> services = getAllServices(context);
            mSortedServices = new LinkedHashMap<>();
            for (int i = 0; i < services.size(); i++) {
                final Integer id = services.keyAt(i);
                final String name = services.get(id);
                mSortedServices.put(name, id);
            }
        }
        return (Map<String, Integer>)mSortedServices.clone();
    }

    /**
     * Adds the cached name of each service this dealer offers under the current brand code, so
     * power brokers never appear, and the final sort means the order of the checks below has no
     * effect on the result.
     */
    public ArrayList<String> getDisplayListOfSupportedServices(Context context) {
        SparseArray<String> services = getAllServices(context);
        ArrayList<String> supportedServices = new ArrayList<>();

        if (hasPUDO()) {
            supportedServices.add(services.get(PUDO));
        }

        if (hasOLSS()) {
            supportedServices.add(services.get(OLSS));
        }

        if (hasBusinessLink()) {
            supportedServices.add(services.get(BUSINESS_LINK));
        }

        if (hasShuttle()) {
            supportedServices.add(services.get(SHUTTLE));
        }

        if (hasCPOV()) {
            supportedServices.add(services.get(CPOV));
        }

        if (hasExpressLube()) {
            supportedServices.add(services.get(LUBE));
        }

        if (hasServiceContract()) {
            supportedServices.add(services.get(PROTECTION));
        }

        if (hasPelvizo()) {
            supportedServices.add(services.get(ACCESSORIES));
        }

        if (hasSatService()) {
            supportedServices.add(services.get(SAT));
        }

        if (hasRentalService()) {
            supportedServices.add(services.get(RENTAL));
        }

        if (hasSpanishPersonnel()) {
            supportedServices.add(services.get(SPANISH));
        }

        if (isCustomerFirst()) {
            supportedServices.add(services.get(CUSTOMER_FIRST));
        }

        // String natural order is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones.
        Collections.sort(supportedServices);

        return supportedServices;
    }

    /**
     * Looks the name up directly in the given context's resources on every call rather than
     * through the cache; POWER_BROKERS and any unknown id return an empty string.
     */
    public static synchronized String getService(@Service int service, Context context) {
        // note: not null safe
        switch (service) {
            case OLSS:
                return context.getResources().getString(R.string.dealer_ol_ss);

            case PUDO:
                return context.getResources().getString(R.string.dealer_pudo);

            case POWER_BROKERS:
                // Not displayed
                break;

            case BUSINESS_LINK:
                return context.getResources().getString(R.string.dealer_business_link);

            case CPOV:
                return context.getResources().getString(R.string.dealer_cpov);

            case CUSTOMER_FIRST:
                return context.getResources().getString(R.string.dealer_customer_first);

            case LUBE:
                return context.getResources().getString(R.string.dealer_express_lube);

            case ACCESSORIES:
                return context.getResources().getString(R.string.dealer_pelvizo);

            case PROTECTION:
                return context.getResources().getString(R.string.dealer_pelvizo_protection);

            case SAT:
                return context.getResources().getString(R.string.dealer_sat_service);

            case RENTAL:
                return context.getResources().getString(R.string.dealer_rental_service);

            case SHUTTLE:
                return context.getResources().getString(R.string.dealer_shuttle);

            case SPANISH:
                return context.getResources().getString(R.string.dealer_spanish_personnel);
        }

        return "";
    }

    /**
     * Dispatches an id to the matching capability check; POWER_BROKERS and unknown ids reach the
     * default and return false, even though hasPowerBrokers exists.
     */
    public boolean hasService(@Service int service) {
        switch (service) {
            case OLSS:
                return hasOLSS();

            case PUDO:
                return hasPUDO();

            case BUSINESS_LINK:
                return hasBusinessLink();

            case CPOV:
                return hasCPOV();

            case CUSTOMER_FIRST:
                return isCustomerFirst();

            case LUBE:
                return hasExpressLube();

            case ACCESSORIES:
                return hasPelvizo();

            case PROTECTION:
                return hasServiceContract();

            case SAT:
                return hasSatService();

            case RENTAL:
                return hasRentalService();

            case SHUTTLE:
                return hasShuttle();

            case SPANISH:
                return hasSpanishPersonnel();

            default:
                return false;
        }
    }

    /**
     * Each capability check passes the current dealer brand code to the inherited getter, so the
     * same dealer can report different services after the brand changes.
     */
    public boolean hasOLSS() {
        return getHasOLSS(BrandUtil.getDealerBrandCode());
    }

    public boolean hasPUDO() {
        return getHasPickUpNDropService(BrandUtil.getDealerBrandCode());
    }

    /**
     * Returns false outright when the dealer brand code equals YES; otherwise defers to the
     * inherited power-brokers flag for that code.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean hasPowerBrokers() {
        if (YES.equals(BrandUtil.getDealerBrandCode())) {
            return false;
        }
        return getHasPowerBrokers(BrandUtil.getDealerBrandCode());
    }

    public boolean hasBusinessLink() {
        return getHasBusinessLink(BrandUtil.getDealerBrandCode());
    }

    public boolean hasServiceContract() {
        return getHasPelvizoProtection(BrandUtil.getDealerBrandCode());
    }

    public boolean isCustomerFirst() {
        return getIsCustomerFirst(BrandUtil.getDealerBrandCode());
    }

    public boolean hasShuttle() {
        return getHasShuttle(BrandUtil.getDealerBrandCode());
    }

    public boolean hasSpanishPersonnel() {
        return getHasSpanishPersonnel(BrandUtil.getDealerBrandCode());
    }

    public boolean hasExpressLube() {
        return getHasExpressLube(BrandUtil.getDealerBrandCode());
    }

    public boolean hasCPOV() {
        return getHasCPOV(BrandUtil.getDealerBrandCode());
    }

    public boolean hasPelvizo() {
        return getHasAccessories(BrandUtil.getDealerBrandCode());
    }

    public boolean hasRentalService() {
        return getHasRentalService(BrandUtil.getDealerBrandCode());
    }

    public boolean hasSatService() {
        return getHasSatService(BrandUtil.getDealerBrandCode());
    }

    public boolean isGetCheckDetailsInitialComplete() {
        return getCheckDetailsInitialComplete;
    }

    public ArrayList<Coupon> getDieselCoupons() {
        return dieselCoupons;
    }

    public ArrayList<Coupon> getGasolineCoupons() {
        return gasolineCoupons;
    }

    public ArrayList<OSSApptInfo> getApptInfo() {
        return apptInfo;
    }

    /**
     * Replaces a null map with an empty one and keeps it, so callers can iterate without a null
     * check; the returned map is the live field, not a copy.
     */
    public HashMap<String, DealerDepartmentDay> getSalesHours() {
        if (this.salesHours == null) {
            this.salesHours = new HashMap<>();
        }
        return salesHours;
    }

    public HashMap<String, DealerDepartmentDay> getServiceHours() {
        if (this.serviceHours == null) {
            this.serviceHours = new HashMap<>();
        }
        return serviceHours;
    }

    /**
     * Runs in a fixed order: appointmentChecksComplete is cleared, callback.start runs, then
     * either an OSS request is sent or completion is signalled at once. The request needs both the
     * caller's flag and a usable OSS id, but unlike supportsOSS it ignores OLSS support and the
     * current brand. Errors from the request are absorbed, so the callback only ever receives
     * success(null) followed by complete.
     */
    public void getCheckDetails(
            Context context,
            boolean shouldGetOssAppointmentInfo,
            final String vin,
            String ossToken,
            final PelvizoAsyncCallback<Void, Exception> callback) {
        this.appointmentChecksComplete = false;

        if (callback != null) {
            callback.start();
        }

        // The literal here is the same string as OSS_NOT_SUPPORTED.
        if (shouldGetOssAppointmentInfo && getOSSDealerId() != null && (!TextUtils.isEmpty(getOSSDealerId()) && !"oss_not_supported".equals(getOSSDealerId()))) {
            FCAOSSClient.getInstance().getAllAppointmentsForVIN(PelvizoApp.getInstance().getFCAEnvironment(), context, vin, getOSSDealerId(), getOssPilotFlag(), ossToken, new FCAAsyncCallback<ArrayList<OSSApptInfo>, FCAClientException>() {
                @Override
                public void start() {
                }

                @Override
                public void success(ArrayList<OSSApptInfo> appointments) {
                    // A fresh list replaces any earlier result, so repeated calls do not
                    // accumulate appointments.
                    PelvizoDealer.this.apptInfo = new ArrayList<>();
                    final long now = new Date().getTime();
                    for (int i = 0; i < appointments.size(); i++) {
                        final OSSApptInfo appt = appointments.get(i);
                        // Keeps appointments scheduled at or after the moment the response is
                        // handled: one at exactly now is kept, and one a second earlier is
                        // dropped.
                        if (appt.getScheduledTime().getTime() >= now) {
                            PelvizoDealer.this.apptInfo.add(appt);
                        }
                    }
                }

                @Override
                public void failure(FCAClientException exception) {
                    // Fall back to an empty list so no null check is needed later
                    PelvizoDealer.this.apptInfo = new ArrayList<>();
                }

                @Override
                public void complete() {
                    // The flag is set before the caller is notified, so the caller's success
                    // handler already sees the appointment step as done.
                    PelvizoDealer.this.appointmentChecksComplete = true;
                    getCheckDetailsFinish(callback);

                }
            });
        } else {
            // Without a request, completion is signalled synchronously, before getCheckDetails
            // returns.
            this.appointmentChecksComplete = true;
            getCheckDetailsFinish(callback);
        }


    }

    /**
     * Marks the first full run as done and notifies the caller; success receives null because the
     * result type is Void.
     */
    private void getCheckDetailsFinish(PelvizoAsyncCallback<Void, Exception> callback) {
        this.getCheckDetailsInitialComplete = true;
        if (callback != null) {
            callback.success(null);
            callback.complete();
        }
    }

    /**
     * Maps raw integers to service ids one-to-one, so any result other than NO_MATCH equals the
     * input; for example, 7 returns ACCESSORIES.
     */
    @Service
    public static int getDefServiceForInt(int inputService) {
        switch (inputService) {
            case 0:
                return OLSS;
            case 1:
                return PUDO;
            case 3:
                return BUSINESS_LINK;
            case 4:
                return CPOV;
            case 5:
                return CUSTOMER_FIRST;
            case 6:
                return LUBE;
            case 7:
                return ACCESSORIES;
            case 8:
                return PROTECTION;
            case 9:
                return SAT;
            case 10:
                return RENTAL;
            case 11:
                return SHUTTLE;
            case 12:
                return SPANISH;
        }
        return NO_MATCH;
    }
}
