/*
 * Flattens the per-section analytics definitions into three lookup maps and builds a map of global
 * evar values. compressMaps must run before getEvent, getPropKey or getPropValue, because it
 * creates the maps they read; it also merges every section's evars into the shared eVars object.
 * getGlobalEvars reads the current user and vehicle from the application instance and picks one of
 * three argument sets depending on which of them exist. It passes that set to a private builder,
 * which turns each input into a string evar and uses markers such as na for missing data.
 */
package com.pelvizo.companion.analytics;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.adobe.mobile.Analytics;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.Locale;
import java.util.Map;

public class AdobeAnalyticsKeys {

    /**
     * Flat lookup maps filled by compressMaps from every section; they stay null until it has run.
     */
    ArrayMap<String, String> eventsKeys;
    ArrayMap<String, String> propKeys;
    ArrayMap<String, String> propValues;

    /**
     * eVars collects every section's evars through combine and is not recreated by compressMaps,
     * so entries merged earlier stay in it.
     */
    AdobeAnalyticsEvars eVars;
    AdobeAnalyticsEvents events;

    /**
     * Marker strings written into evar values; NA marks data that is absent.
     */
    static public final String YES = "yes";
    static public final String NO = "no";
    static public final String NA = "na";

    public void compressMaps(){

        // New maps are made on every call, so entries from a previous run are dropped, unlike
        // eVars, which is kept.
        eventsKeys = new ArrayMap<>();
        propKeys   = new ArrayMap<>();
        propValues = new ArrayMap<>();

        // Sections merge in this fixed order, and a key defined in two sections keeps the later
        // section's value because put replaces it. Every getter here must return a non-null
        // section, since the helper reads its maps directly.
        addSectionMapsToGlobalMaps(events.getApplication());
        addSectionMapsToGlobalMaps(events.getDashboard());
        addSectionMapsToGlobalMaps(events.getOss());
        addSectionMapsToGlobalMaps(events.getDealer());
        addSectionMapsToGlobalMaps(events.getGarage());
        addSectionMapsToGlobalMaps(events.getAccidentAssist());
        addSectionMapsToGlobalMaps(events.getRecall());
        addSectionMapsToGlobalMaps(events.getOwnersManual());
        addSectionMapsToGlobalMaps(events.getUser());
        addSectionMapsToGlobalMaps(events.getVideos());
        addSectionMapsToGlobalMaps(events.getCustomerCare());
        addSectionMapsToGlobalMaps(events.getFaq());
        addSectionMapsToGlobalMaps(events.getRecommend());
        addSectionMapsToGlobalMaps(events.getBluetooth());
        addSectionMapsToGlobalMaps(events.getDrawer());
        addSectionMapsToGlobalMaps(events.getOffers());

    }

    /**
     * Copies one section's events, properties and values into the matching flat maps and merges
     * its evars into eVars. A section with null evars skips the merge, but its three name maps
     * must be non-null.
     */
    private void addSectionMapsToGlobalMaps(final AdobeAnalyticsEvents.Section section){

        for (Map.Entry<String, String> entry : section.getEvents().entrySet()){
            eventsKeys.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, String> entry : section.getProperties().entrySet()){
            // Each property mapping is logged under the adobe_keys tag whenever the application
            // instance exists; without it only the logging is skipped and the copy still happens.
            final PelvizoApp pelvizoApp = PelvizoApp.getInstance();
            if (pelvizoApp != null) {
                pelvizoApp.log("adobe_keys", entry.getKey() + " -> " + entry.getValue());
            }

            propKeys.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, String> entry : section.getValues().entrySet()){
            propValues.put(entry.getKey(), entry.getValue());
        }

        final AdobeAnalyticsEvars vars = section.getEVars();
        if (vars != null) {
            // eVars must already be non-null here; combine overwrites any key it already holds.
            eVars.combine(section.getEVars());
        }
    }

    /**
     * These lookups return null for a key that no section defined, and throw if compressMaps has
     * not yet created the maps.
     */
    public String getEvent(String key){
        return eventsKeys.get(key);
    }
    public String getPropKey(String key){
        return propKeys.get(key);
    }
    public String getPropValue(String key){
        return propValues.get(key);
    }


    /** SECTIONS **************************************************************************/

    protected AdobeAnalyticsEvents getEvents(){
        return events;
    }

    protected AdobeAnalyticsEvars getEvars(){
        return eVars;
    }

    /**
     * The section accessors delegate straight to events, so events must be set before any of them
     * is called.
     */
    protected AdobeAnalyticsEvents.Section getApplication(){
        return events.getApplication();
    }

    protected AdobeAnalyticsEvents.Section getDashboard(){
        return events.getDashboard();
    }

    protected AdobeAnalyticsEvents.Section getOSS(){ return events.getOss();}

    protected AdobeAnalyticsEvents.Section getDealer(){ return events.getDealer(); }

    protected AdobeAnalyticsEvents.Section getGarage(){ return events.getGarage(); }

    protected AdobeAnalyticsEvents.Section getAccidentAssist(){
        return events.getAccidentAssist();
    }

    protected AdobeAnalyticsEvents.Section getRecall(){ return events.getRecall();}

    protected AdobeAnalyticsEvents.Section getOwnersManual(){return events.getOwnersManual();}

    protected AdobeAnalyticsEvents.Section getUser(){ return events.getUser(); }

    protected AdobeAnalyticsEvents.Section getVideos(){return events.getVideos(); }

    protected AdobeAnalyticsEvents.Section getCustomerCare(){ return events.getCustomerCare(); }

    /**
     * Chooses among three argument sets: no current user, a user without a current vehicle, and a
     * user with one. vinForAnalytics, activeRecalls and nhtsaCode reach the builder only in the
     * last case, and authToken only in the last two.
     */
    public ArrayMap<String, String> getGlobalEvars(final String authToken, final String vinForAnalytics, final boolean activeRecalls, final String nhtsaCode){

        // The application instance is used without a null check, so it must exist when this is
        // called.
        final PelvizoApp app = PelvizoApp.getInstance();

        UserManagerInterface userManager = app.getCurrentUser();

        if (userManager == null){
            // With no user, NA is passed as the VIN and the userid is null, so the builder reports
            // stateLoggedOut, noVIN and no favorite dealer.
            return getGlobalEvars(app.getAppFlavorBrand(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    NA,
                    null,
                    null,
                    null,
                    false,
                    false,
                    null);
        }

        VehicleManagerInterface vehicle = userManager.getCurrentVehicle();

        // The dealer code is null when no preferred dealer is set, and the builder reports that as
        // no favorite dealer.
        String preferredDealerCode = userManager.getPreferredDealer() == null ? null : userManager.getPreferredDealer().getDealerCode();

        // A null garage gives a null count, which is reported as na; an empty garage gives 0.
        Integer numberOfVehicles = userManager.getGarage() != null ? userManager.getGarage().size() : null;

		if (vehicle == null){
			// Without a vehicle the VIN is null, so the vehicle evars are na, vehicleVIN is noVIN
			// and favoriteDealer is na even when a dealer code exists. The recall evars still
			// appear as noActiveRecalls with an empty nhtsa when the userid qualifies.
			return getGlobalEvars(app.getAppFlavorBrand(),
					userManager.getUserId(),
					numberOfVehicles,
					null,
					null,
					null,
					null,
					preferredDealerCode,
                    authToken,
                    null,
					false,
                    false,
                    null);
		}

		// Only this path passes the real VIN; the builder checks it but stores vinForAnalytics in
		// its place.
		return getGlobalEvars(app.getAppFlavorBrand(),
				userManager.getUserId(),
				numberOfVehicles,
                vehicle.getYear(),
                vehicle.getBrand(),
                vehicle.getModelAnalytics(),
                vehicle.getVIN(),
                preferredDealerCode,
                authToken,
                vinForAnalytics,
				vehicle.isCompanyCar(),
				activeRecalls,
                nhtsaCode);
    }

    /**
     * Builds a new map on each call, setting one group of evars per block below. userRecall, nhtsa
     * and carParc are the only keys that can be missing; every other key is set on every path.
     */
    private ArrayMap<String,String> getGlobalEvars(final int brand,
                                                  final String userid,
                                                  final Integer numberOfVehicles,
                                                  final String vehicleYear,
                                                  final Integer vehicleBrand,
                                                  final String vehicleModel,
                                                  final String vin,
                                                  final String preferredDealerCode,
                                                  final String authToken,
                                                  final String adobeTrackableVIN,
                                                  final boolean companyCar,
												  final boolean isRecallActive,
												  final String nhtsaCode){

        final ArrayMap<String, String> evars = new ArrayMap<>();

        /* brand */
        evars.put("brand", getBrandKey(brand));

        /* userState */
        if (!TextUtils.isEmpty(userid)) {
            // The fixed guest id sets all three identity evars to stateGuest, whatever authToken
            // holds.
            if ("moparguestuser".equals(userid)) {
                final String stateGuest = "stateGuest";
                evars.put("uniqueID", stateGuest);
                evars.put("userState", stateGuest);
                evars.put("fcaID", stateGuest);
            } else {
                // For any other id, a non-null authToken means logged in: uniqueID comes from the
                // Adobe Analytics tracking identifier and the user id itself is recorded. A null
                // token reports the user as logged out with na identity values.
                if (authToken != null) {
                    evars.put("uniqueID", Analytics.getTrackingIdentifier());
                    evars.put("userState", "stateLoggedIn");
                    evars.put("fcaID", userid);
                } else {
                    evars.put("uniqueID", NA);
                    evars.put("userState", "stateLoggedOut");
                    evars.put("fcaID", NA);
                }
            }
        } else {
            // A null or empty userid is treated as logged out.
            evars.put("uniqueID", NA);
            evars.put("userState", "stateLoggedOut");
            evars.put("fcaID", NA);
        }

        /** Not logged in? -> stateLoggedOut
         *  -> DEFAULT USER? -> stateGuest
         *  -> NON DEFAULT USER? -> stateLoggedIn **/

        /* companyCar */
        if (companyCar){
            evars.put("companyCar", YES);
        } else {
            evars.put("companyCar", NO);
        }

        /* vehiclesInProfile */
        if (numberOfVehicles != null) {
            // Locale.US keeps the digits plain whatever the device locale is, so for example 3
            // becomes "3".
            evars.put("vehiclesInProfile", String.format(Locale.US, "%d", numberOfVehicles));
        } else {
            evars.put("vehiclesInProfile", NA);
        }

        /* vehicleInfo */
        if (!TextUtils.isEmpty(vehicleYear) && vehicleBrand != null && !TextUtils.isEmpty(vehicleModel)) {
            // All three parts must be present, or every vehicle field becomes na. Values are
            // upper-cased with Locale.US; for example year "2020", brand 0 and model "xl" give
            // vehicleYMM "2020|PELVIZO|XL".
            evars.put("vehicleYear" , vehicleYear.toUpperCase(Locale.US));
            evars.put("vehicleMake" , getBrandKey(vehicleBrand).toUpperCase(Locale.US));
            evars.put("vehicleModel", vehicleModel.toUpperCase(Locale.US));
            evars.put("vehicleYMM"  , vehicleYear.toUpperCase(Locale.US) + "|" + getBrandKey(vehicleBrand).toUpperCase(Locale.US) + "|" + vehicleModel.toUpperCase(Locale.US));
        } else {
            evars.put("vehicleYear" , NA);
            evars.put("vehicleMake" , NA);
            evars.put("vehicleModel", NA);
            evars.put("vehicleYMM"  , NA);
        }

        /* vehicleVin */
        if (adobeTrackableVIN != null && !TextUtils.isEmpty(vin) && vin.length() == 17 && !"AAAAAAAAAAAAAAAAA".equals(vin)){
            // Reached only when a trackable VIN was passed and the real VIN has 17 characters and
            // is not seventeen A characters; the trackable value is stored, not the real VIN.
            evars.put("vehicleVIN", adobeTrackableVIN);
        } else {
            evars.put("vehicleVIN", "noVIN");
        }

        /* favoriteDealer */
        if (!TextUtils.isEmpty(vin) && !NA.equals(vin) && !TextUtils.isEmpty(preferredDealerCode)){
            // Needs a non-empty VIN that is not na plus a dealer code, so users without a vehicle
            // never report a favorite dealer.
            evars.put("favoriteDealer", preferredDealerCode);
            evars.put("hasFavoriteDealer", "yes");
        } else {
            evars.put("favoriteDealer", NA);
            evars.put("hasFavoriteDealer", "no");
        }

        /* userRecall */
        if (!TextUtils.isEmpty(userid) && !"moparguestuser".equals(userid)) {
            // The recall and nhtsa evars are added for any non-empty, non-guest userid, even when
            // that user is logged out; otherwise both keys are left out of the map.
            if (isRecallActive){
				evars.put("userRecall", "activeRecalls");
			} else {
				evars.put("userRecall", "noActiveRecalls");
			}

            if (!TextUtils.isEmpty(nhtsaCode)) {
                evars.put("nhtsa", nhtsaCode);
            } else {
                // A missing code is recorded as an empty string rather than na.
                evars.put("nhtsa", "");
            }
        }

        // Reads the current user again instead of using the arguments, so carParc reflects the
        // live garage; it is added only when that garage holds at least one vehicle.
        UserManagerInterface userManager = PelvizoApp.getInstance().getCurrentUser();
        if (userManager != null && userManager.getGarage() != null && !userManager.getGarage().values().isEmpty()) {
            evars.put("carParc", AnalyticsUtil.getAllVehicles(userManager));
        }

        return evars;
    }

    /**
     * Case 0 and any unlisted value both map to "pelvizo".
     */
    protected static String getBrandKey(final int brand){

        // These strings feed the brand evar in lowercase and vehicleMake after the caller
        // upper-cases them.
        switch (brand) {
            case 1:
                return "chrysler";
            case 4:
                return "jeep";
            case 3:
                return "fiat";
            case 6:
                return "dodge";
            case 2:
                return "alfa";
            case 5:
                return "ram";
            case 0:
            default:
                return "pelvizo";
        }
    }
}
