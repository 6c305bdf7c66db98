/*
 * Sends Adobe Mobile analytics events, purchases and lifetime-value increases, translating the
 * app's own prop, eVar and event names into report keys loaded lazily from a bundled JSON asset.
 * Static fields hold the encrypted user id, VIN and email plus recall data; updateEncryptedValues
 * fills the first three through the web client, setRecallData the rest, and every call that
 * includes globals reads them through getGlobalEvars. The adobeTrackAction overloads and
 * adobeTrackActionWithGlobals all end in adobeTrackAction(String, PropsAndEvars), which translates
 * both maps with passThroughAdobeKeys before calling Analytics.trackAction. A tracking call made
 * before encryption finishes sends whatever the fields hold at that moment, null at first.
 */
package com.pelvizo.companion.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.adobe.mobile.Analytics;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.EncryptedVIN;
import com.obdaren.moparwebclient.data.ServiceToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CharacterSetUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AnalyticsUtil {

    /**
     * Parsed key tables; stays null until populateLocalKeysFromJson succeeds, and every reader
     * goes through getAdobeKeys so loading happens on first use.
     */
    static private AdobeAnalyticsKeys adobeKeys;

    /**
     * Encrypted user id, VIN and email; each is null until its encryption succeeds and is set back
     * to null when updateEncryptedValues gets an empty or excluded input for it.
     */
    private static String encryptedUserId;
    private static String encryptedVIN;
    private static String encryptedEmail;
    /**
     * Recall state passed to getGlobalEvars whenever global eVars are built; only setRecallData
     * writes it.
     */
    private static boolean activeRecalls;
    private static String nhtsaRecallList;

    public static String getEncryptedUserId() {
        return encryptedUserId;
    }

    public static String getEncryptedVIN() {
        return encryptedVIN;
    }

    public static String getNhtsaRecallList() {
        return nhtsaRecallList;
    }

    /**
     * Set false when a service token arrives and true as each of the three encryption steps
     * finishes or is skipped; the step that finds the other two already true reports success.
     */
    private static boolean encryptUserIdComplete;
    private static boolean encryptVINComplete;
    private static boolean encryptEmailComplete;

    /**
     * Loads the keys on first use; returns null when loading failed, and a later call tries the
     * load again.
     */
    private static AdobeAnalyticsKeys getAdobeKeys(){
        if (adobeKeys == null){
            populateLocalKeysFromJson();
        }
        return adobeKeys;
    }

    /**
     * Fetches a service token, then runs the VIN, user id and email encryption steps with it,
     * storing each result in the matching static field. If the token request fails the callback
     * gets failure and complete. Otherwise each encryption failure is passed to failure, and
     * success(true) and complete are still sent from whichever step finishes last, so a caller can
     * see failure and success in one run.
     */
    public static void updateEncryptedValues(Context context, final String userId, final String vin, final String email, final PelvizoAsyncCallback<Boolean, Exception> callback){
        PelvizoWebClient.getServiceToken(context, new PelvizoWebAsyncCallback<ServiceToken, Exception>() {

            @Override
            public void start() {
                if (callback != null)
                    callback.start();
            }

            @Override
            public void failure(Exception e) {
                if (callback != null) {
                    callback.failure(new Exception(String.format("Failed to get service token")));
                    callback.complete();
                }
            }

            @Override
            public void success(ServiceToken serviceToken) {
                // Reset before any step starts so a flag left true by an earlier run cannot let
                // this run report success early.
                encryptUserIdComplete = false;
                encryptVINComplete = false;
                encryptEmailComplete = false;

                // A VIN equal, ignoring case, to the 17-character all-'A' literal is skipped like
                // an empty one and clears encryptedVIN.
                if (!TextUtils.isEmpty(vin) && !"AAAAAAAAAAAAAAAAA".equalsIgnoreCase(vin)){
                    PelvizoWebClient.encrypt(context, "AdobeAnalyticsKeys", serviceToken, vin, new PelvizoWebAsyncCallback<EncryptedVIN, Exception>() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void success(EncryptedVIN encryptedVin) {
                            // The encrypt response type is EncryptedVIN for all three inputs; its
                            // getEncryptedVin holds the encrypted form of whichever value was
                            // sent.
                            AnalyticsUtil.encryptedVIN = encryptedVin.getEncryptedVin();
                        }

                        @Override
                        public void failure(Exception e) {
                            if (callback != null)
                                callback.failure(new Exception(String.format("Failed to encode VIN")));
                        }

                        @Override
                        public void complete() {
                            // Marks the VIN step finished whether or not failure was reported;
                            // success is sent here only if user id and email are already done.
                            encryptVINComplete = true;
                            if (encryptUserIdComplete && encryptEmailComplete && callback != null) {
                                callback.success(true);
                                callback.complete();
                            }
                        }
                    });
                } else {
                    // With no VIN to encrypt the step counts as done at once; success is reported
                    // from here only if the other two steps are already done.
                    encryptedVIN = null;
                    encryptVINComplete = true;
                    if (encryptUserIdComplete && encryptEmailComplete && callback != null) {
                        callback.success(true);
                        callback.complete();
                    }
                }

                // The user id is skipped, and encryptedUserId cleared, when it is empty or equals
                // the guest id literal ignoring case.
                if (!TextUtils.isEmpty(userId) && !"moparguestuser".equalsIgnoreCase(userId)) {
                    PelvizoWebClient.encrypt(context, "AdobeAnalyticsKeys", serviceToken, userId, new PelvizoWebAsyncCallback<EncryptedVIN, Exception>() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void success(EncryptedVIN encryptedVin) {
                            AnalyticsUtil.encryptedUserId = encryptedVin.getEncryptedVin();
                        }

                        @Override
                        public void failure(Exception e) {
                            if (callback != null)
                                callback.failure(new Exception(String.format("Failed to encode UserId")));
                        }

                        @Override
                        public void complete() {
                            encryptUserIdComplete = true;
                            if (encryptVINComplete && encryptEmailComplete && callback != null){
                                callback.success(true);
                                callback.complete();
                            }
                        }
                    });
                } else {
                    encryptedUserId = null;
                    encryptUserIdComplete = true;
                    if (encryptVINComplete && encryptEmailComplete && callback != null){
                        callback.success(true);
                        callback.complete();
                    }
                }
                // Email has no excluded literal; only a null or empty value skips it.
                if (!TextUtils.isEmpty(email)) {
                    PelvizoWebClient.encrypt(context, "AdobeAnalyticsKeys", serviceToken, email, new PelvizoWebAsyncCallback<EncryptedVIN, Exception>() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void success(EncryptedVIN encryptedVin) {
                            AnalyticsUtil.encryptedEmail = encryptedVin.getEncryptedVin();
                        }

                        @Override
                        public void failure(Exception e) {
                            if (callback != null)
                                callback.failure(new Exception(String.format("Failed to encode Email")));
                        }

                        @Override
                        public void complete() {
                            encryptEmailComplete = true;
                            if (encryptVINComplete && encryptUserIdComplete && callback != null) {
                                callback.success(true);
                                callback.complete();
                            }
                        }
                    });
                } else {
                    // The three skip branches run in order inside this token callback, so when all
                    // three inputs are skipped this branch is the one that finds the other flags
                    // true and reports success.
                    encryptEmailComplete = true;
                    encryptedEmail = null;
                    if (encryptVINComplete && encryptUserIdComplete && callback != null) {
                        callback.success(true);
                        callback.complete();
                    }
                }
            }

            // Nothing happens on token completion; the outer callback's complete comes from the
            // failure path or from the encryption steps.
            @Override
            public void complete() {
            }
        });
    }

    /**
     * Only stores the values; they are sent with the next call that includes global eVars.
     */
    public static void setRecallData(boolean activeRecalls, String nhtsaRecallList) {
        AnalyticsUtil.activeRecalls = activeRecalls;
        AnalyticsUtil.nhtsaRecallList = nhtsaRecallList;
    }

    // Stack trace output is disabled.
    private static void stacktrace(Exception ex) {
    }

    // Log output is disabled.
    private static void log(String log) {
    }

    /**
     * Reads the asset line by line into one string, parses it with Gson into AdobeAnalyticsKeys
     * and then calls compressMaps. A missing app instance, a read error or a JSON syntax error
     * returns early and leaves adobeKeys null.
     */
    private static void populateLocalKeysFromJson() {
        if (adobeKeys == null) {
            PelvizoApp app = PelvizoApp.getInstance();
            if (app == null)
                return;

            String json = "";
            try {
                // load the keys json file from the app assets
                InputStream is = app.getAssets().open("json/analytic_keys.json");

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, CharacterSetUtil.UTF_8));
                StringBuilder out = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so a newline is added back after each line.
                    out.append(line).append('\n');
                }
                json = out.toString();
                reader.close();
            } catch (IOException e) {
                stacktrace(e);
                return;
            }

            try {
                adobeKeys = new Gson().fromJson(json, AdobeAnalyticsKeys.class);
            } catch (JsonSyntaxException ex) {
                stacktrace(ex);
                return;
            }

            adobeKeys.compressMaps();
        }
    }

    /**
     * Builds the products string and order totals for a purchase and sends them as the raw
     * "purchase" action, without the key translation adobeTrackAction applies. Each product is
     * category;name;1;price, so two repairs priced 49.99 and 120.0 give
     * "Repairs;Oil;1;49.99,Repairs;Brakes;1;120.0" once the trailing comma is cut.
     */
    public static void adobeTrackPurchaseAction(OSSSelectedServicesSorted services, String purchaseId, boolean recent, PelvizoDealer dealer, UserManagerInterface user) {
        HashMap<String, Object> map = new HashMap<>();
        StringBuilder products = new StringBuilder();
        for (int count = 0; count < services.getSelectedRepairs().size(); count++) {
            OSSService service = services.getSelectedRepairs().get(count);
            if (service != null) {
                products.append("Repairs");
                products.append(";");
                products.append(service.getName());
                products.append(";");
                products.append("1");
                products.append(";");
                products.append(String.valueOf(service.getPrice()));
                products.append(',');
            }
        }
        for (int count = 0; count < services.getSelectedDealerRecommendedServices().size(); count++) {
            OSSService service = services.getSelectedDealerRecommendedServices().get(count);
            if (service != null) {
                products.append("Dealer Recommended");
                products.append(";");
                products.append(service.getName());
                products.append(";");
                products.append("1");
                products.append(";");
                products.append(String.valueOf(service.getPrice()));
                products.append(',');
            }
        }
        // A null factory list adds no products.
        if(services.getSelectedFactoryRequiredServices() != null) {
            for (int count = 0; count < services.getSelectedFactoryRequiredServices().size(); count++) {
                OSSService service = services.getSelectedFactoryRequiredServices().get(count);
                if (service != null) {
                    products.append("Factory Recommended");
                    products.append(";");
                    products.append(service.getName());
                    products.append(";");
                    products.append("1");
                    products.append(";");
                    products.append(String.valueOf(service.getPrice()));
                    products.append(',');
                }
            }
        }
        // Drops the final comma; an empty builder yields an empty string instead of calling
        // substring with a negative end.
        map.put("&&products", products.toString().isEmpty() ? "" : products.toString().substring(0, products.toString().length() - 1));
        String brandName = BrandUtil.getBrandPackageName(PelvizoApp.getInstance().getAppFlavorBrand());
        // The purchase flag and id keys are prefixed with the brand package name of the current
        // app flavor.
        map.put(brandName + ".purchase", "1");
        map.put(brandName + ".purchaseid", String.valueOf(purchaseId));
        map.put("tax",  services.getSummary().getTaxesGt() + services.getSummary().getTaxes());
        map.put("total", services.getSummary().getTotal());
        map.put("userEmail", AnalyticsUtil.encryptedEmail);
        map.put("vin", AnalyticsUtil.encryptedVIN);
        map.put("dealerId", dealer.getDealerCode());
        // Global eVars are added last, so any of their keys that match an entry above replace it.
        map.putAll(AnalyticsUtil.getAdobeKeys().getGlobalEvars(AnalyticsUtil.encryptedUserId, AnalyticsUtil.encryptedVIN,
                AnalyticsUtil.activeRecalls, AnalyticsUtil.nhtsaRecallList));

        Analytics.trackAction("purchase", map);
    }

    /**
     * Renames each data key through keys and, when the data value is a key in values, replaces it
     * with the mapped value; otherwise the raw value passes through. For example data {section:
     * home}, keys {section: prop5} and values {home: Home Screen} give {prop5: Home Screen}, while
     * a value with no mapping is sent unchanged. Two data keys renamed to the same output key
     * leave only the one written last.
     */
    public static Map<String, String> passThroughAdobeKeys(ArrayMap<String, String> data, Map<String, String> keys, Map<String, String> values) {
        ArrayMap<String, String> map = new ArrayMap<>();

        for (Map.Entry<String,String> entry : data.entrySet()){
            if (values.get(entry.getValue()) == null){
                map.put(keys.get(entry.getKey()), entry.getValue());
                Log.d("Context", "NotStatic");
                Log.d("ContextKey = " + keys.get(entry.getKey()), ", ContextValue = " + entry.getValue());
            } else {
                map.put(keys.get(entry.getKey()), values.get(entry.getValue()));
                Log.d("Context", "Data");
                Log.d("ContextKey = " + keys.get(entry.getKey()), ", ContextValue = " + values.get(entry.getValue()));
            }
        }

        return map;
    }

    // Tracks an action including the global evars
    public static void adobeTrackAction(String event, String contextKey, String contextValue, String pageName){
        adobeTrackAction(event, true, contextKey, contextValue, pageName);
    }

    /**
     * A null contextKey is treated as empty, and an empty key adds no context prop; pageName is
     * stored under the literal key "pageName", which passThroughAdobeKeys renames later. Without
     * globals the eVar map stays empty.
     */
    public static void adobeTrackAction(String event, boolean includeGlobalEvars, String contextKey, String contextValue, String pageName){
        ArrayMap<String, String> props = new ArrayMap<>();
        if (contextKey == null)
            contextKey = "";
        if (!TextUtils.isEmpty(contextKey)){
            props.put(contextKey, contextValue);
        }
        if (!TextUtils.isEmpty(pageName)){
            props.put("pageName", pageName);
        }

        ArrayMap<String, String> evar = new ArrayMap<>();

        if (includeGlobalEvars) {
            evar = getAdobeKeys().getGlobalEvars(AnalyticsUtil.encryptedUserId, AnalyticsUtil.encryptedVIN, AnalyticsUtil.activeRecalls, AnalyticsUtil.nhtsaRecallList);
        }

        adobeTrackAction(event, new PropsAndEvars(props, evar));
    }

    public static void adobeTrackAction(String event, ArrayMap<String, String> propsAndEvars) {
        // Treats the whole given map as props and always attaches the global eVars.
        adobeTrackAction(event, new PropsAndEvars(propsAndEvars, AnalyticsUtil.getAdobeKeys().getGlobalEvars(AnalyticsUtil.encryptedUserId, AnalyticsUtil.encryptedVIN,
                AnalyticsUtil.activeRecalls, AnalyticsUtil.nhtsaRecallList)));
    }

    /**
     * Writes the global eVars into the caller's PropsAndEvars, overwriting eVars with the same
     * names, so the object still holds them after this returns.
     */
    public static void adobeTrackActionWithGlobals(String event, PropsAndEvars propsAndEvars){
        for (Map.Entry<String, String> globalEvar : AnalyticsUtil.getAdobeKeys().getGlobalEvars(AnalyticsUtil.encryptedUserId, AnalyticsUtil.encryptedVIN, AnalyticsUtil.activeRecalls, AnalyticsUtil.nhtsaRecallList).entrySet()){
            propsAndEvars.addEvar(globalEvar.getKey(), globalEvar.getValue());
        }
        adobeTrackAction(event, propsAndEvars);
    }

    /**
     * Logs both maps, then, when keys, event and contextData are present, translates props and
     * eVars and sends the event under the name keys.getEvent gives it. Props are copied in first,
     * so an eVar translating to the same report key overrides the prop.
     */
    public static void adobeTrackAction(String event, PropsAndEvars contextData) {
        AdobeAnalyticsKeys keys = AnalyticsUtil.getAdobeKeys();
        Log.d("Evars", "value");
        for(Map.Entry<String, String> entry : contextData.getEVars().entrySet()){
            Log.d("EvarsKey = " + entry.getKey(), ", EvarsValue = " + entry.getValue());
        }
        Log.d("EvarsProps", "value");
        for(Map.Entry<String, String> entry : contextData.getProps().entrySet()){
            Log.d("EvarsPropsKey = " + entry.getKey(), ", EvarsPropsValue = " + entry.getValue());
        }
        if (keys != null && event != null && contextData != null) {
            ArrayMap<String, String> props = contextData.getProps() == null ? new ArrayMap<String, String>() : contextData.getProps();
            ArrayMap<String, String> eVars = contextData.getEVars() == null ? new ArrayMap<String, String>() : contextData.getEVars();

            ArrayMap<String, Object> propsAndEvarMap = new ArrayMap<>();

            // For a "subsection" event that carries both section and subsection props, adds a
            // combined prop of the two translated values joined by "|", such as "Home|Settings"; a
            // pass-through prop translating to the same key would replace it.
            if (event.equals("subsection") && props.containsKey("section") && props.containsKey("subsection")){
                propsAndEvarMap.put(keys.getPropKey("sectionSubsection"), keys.getPropValue(props.get("section")) + "|" + keys.getPropValue(props.get("subsection")));
            }

            propsAndEvarMap.putAll(passThroughAdobeKeys(props, keys.propKeys, keys.propValues));
            propsAndEvarMap.putAll(passThroughAdobeKeys(eVars, keys.eVars.keys, keys.eVars.values));

            Analytics.trackAction(keys.getEvent(event), propsAndEvarMap);
        } else {
            // log has an empty body, so this case sends nothing and records nothing.
            log("UNABLE TO ACQUIRE ADOBE KEYS");
        }
    }

    /**
     * Includes global eVars by default.
     */
    public static void adobeLifetimeValueIncrease(float amount, String key, String value){
        adobeLifetimeValueIncrease(amount, true, key, value);
    }

    public static void adobeLifetimeValueIncrease(float amount, boolean includeGlobals, String key, String value){
        ArrayMap<String, String> map = new ArrayMap<>();
        if (!TextUtils.isEmpty(key)){
            map.put(key, value);
        }
        adobeLifetimeValueIncrease(amount, includeGlobals, map);
    }

    /**
     * Unlike adobeTrackAction, each entry's key and value are translated through getPropKey and
     * getPropValue whatever the name, while global eVars are copied untranslated and override
     * matching keys. The amount is sent as a BigDecimal built from the float.
     */
    public static void adobeLifetimeValueIncrease(float amount, boolean includeGlobals, ArrayMap<String, String> propsAndEvarArray) {
        AdobeAnalyticsKeys keys = AnalyticsUtil.getAdobeKeys();
        if (keys == null) {
            log("UNABLE TO ACQUIRE ADOBE KEYS");
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, String> entry : propsAndEvarArray.entrySet()){
            map.put(keys.getPropKey(entry.getKey()), keys.getPropValue(entry.getValue()));
        }

        if (includeGlobals){
            for (Map.Entry entry : AnalyticsUtil.getAdobeKeys().getGlobalEvars(AnalyticsUtil.encryptedUserId, AnalyticsUtil.encryptedVIN, AnalyticsUtil.activeRecalls, AnalyticsUtil.nhtsaRecallList).entrySet()){
                map.put((String)entry.getKey(), (String)entry.getValue());
            }
        }

        Analytics.trackLifetimeValueIncrease(new BigDecimal(amount), map);
    }

    /**
     * Joins each garage vehicle's getYMMDisplayName in upper case with ", " and trims the final
     * separator, so vehicles A and B give "A, B, " and then "A, B". An empty garage returns an
     * empty string, and the check for at least 3 characters skips trimming when the text is only
     * ", " from one blank name.
     */
    public static String getAllVehicles(UserManagerInterface user){
        StringBuilder names = new StringBuilder();
        for (VehicleManagerInterface vehicleManager : user.getGarage().values()) {
            names.append(vehicleManager.getYMMDisplayName().toUpperCase(Locale.US));
            names.append(", ");
        }
        String allVehicles = names.toString();
        if (allVehicles.length() >= 3)
            allVehicles = allVehicles.substring(0, allVehicles.length()-2);
        return allVehicles;
    }
}
