/*
 * Loads the config asset, the saved environment, fonts and the stored user at process start, then
 * holds app-wide state reached through getInstance. When the current user is a PelvizoUserManager,
 * this app is its DataChangeListener. Each change it reports is saved as JSON in private
 * preferences and published on the matching BehaviorSubject bus, which replays its latest event to
 * new subscribers. The brand is recomputed from the current vehicle after changes. Analytics
 * values are refreshed after sign-in, sign-out and vehicle switches.
 */
package com.pelvizo.companion;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.gigya.socialize.android.GSAPI;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.AppConfig;
import com.pelvizo.companion.data.AppStateChangeEvent;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.PelvizoVehicleManager;
import com.pelvizo.companion.networking.pushnotifications.PushNotificationUtils;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SharedPreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import rx.Observer;
import rx.Subscription;
import rx.subjects.BehaviorSubject;

/**
 * The application: holds the current user (kept on the device and restored at start), the
 * brand, the environment, the offline state and the app state event buses.
 */
public class PelvizoApp extends Application implements UserManagerInterface.DataChangeListener {
    private static final String TAG = "PelvizoApp";
    private static final String APP_CONFIG_ASSET = "json/app_config.json";
    private static final String PREFERENCES_NAME = "pelvizo_app_state";
    /**
     * Preference key for the current PelvizoUserManager as JSON. saveChangesToCurrentUser writes
     * it and restoreCurrentUser reads it at start.
     */
    private static final String CURRENT_USER_KEY = "current_user";
    /**
     * Preference key for an environment chosen at run time. On the next start it overrides the
     * config asset's default.
     */
    private static final String ENVIRONMENT_KEY = "app_environment";
    private static final String TITLING_GOTHIC_MEDIUM_NARROW = "fonts/TitlingGothicFBNarrow-Medium.ttf";
    private static final String TITLING_GOTHIC_LIGHT_NARROW = "fonts/TitlingGothicFBNarrow-Light.ttf";

    /** Published on the current-vehicle-loss bus by resetCurrentVehicleLossBus; never delivered. */
    private static final Object BUS_RESET = new Object();

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static PelvizoApp instance;
    /**
     * Stays null if loadFonts fails; the getters then fall back to system typefaces.
     */
    private static Typeface titlingGothicMediumNarrow;
    private static Typeface titlingGothicLightNarrow;

    /** Set once the accident assist intro was shown and continued in this run. */
    public boolean accidentAssistIntroShown;

    private AppConfig appConfig;
    /**
     * Raw environment code. The getFCA, getNextGen and getTweddle methods map it into each
     * backend's own numbering.
     */
    private int environment;
    /**
     * Last brand published on brandChangeBus. updateCurrentBrand emits only when the computed
     * brand differs from this value.
     */
    private int currentBrand;
    private boolean offline;
    private UserManagerInterface currentUser;
    private ArrayMap<String, WarrantyResponse> warrantyInfo;
    private ArrayMap<String, Integer> currentVehicleMileage;

    /**
     * A new subscriber to any of these buses receives the last item at once. subscribe filters to
     * AppStateChangeEvent, so BUS_RESET is never delivered.
     */
    private final BehaviorSubject<Object> brandChangeBus = BehaviorSubject.create();
    private final BehaviorSubject<Object> userDataChangeBus = BehaviorSubject.create();
    private final BehaviorSubject<Object> currentVehicleChangeBus = BehaviorSubject.create();
    private final BehaviorSubject<Object> garageChangeBus = BehaviorSubject.create();
    private final BehaviorSubject<Object> credentialExpiryBus = BehaviorSubject.create();
    /**
     * Besides loss events, this bus receives BUS_RESET, pushed only by resetCurrentVehicleLossBus.
     */
    private final BehaviorSubject<Object> currentVehicleLossBus = BehaviorSubject.create();

    public static PelvizoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        appConfig = loadAppConfig();
        // A saved environment wins over the asset's default; only setEnvironment writes it.
        environment = getPreferences().getInt(ENVIRONMENT_KEY, appConfig.getAppEnvironment());
        // Starts as the flavour brand; restoreCurrentUser may change it to the stored current
        // vehicle's brand.
        currentBrand = appConfig.getAppFlavorBrand();

        loadFonts();
        restoreCurrentUser();

        // A failing push set-up is logged and start-up continues. Only RuntimeException is caught.
        try {
            PushNotificationUtils.setUpPushNotification(this);
        } catch (RuntimeException e) {
            stacktrace(TAG, "Push notification set-up failed", e);
        }
        updateAnalyticsValues();
    }

    //region configuration

    /**
     * Reads the flavour brand and the default environment from the AppConfig asset; without it
     * the app is the flavour brand 0 on production.
     */
    private AppConfig loadAppConfig() {
        AppConfig config = null;
        // Reads the whole asset into a string, keeping line breaks, then parses it with Gson,
        // which fills only @Expose fields.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(APP_CONFIG_ASSET), StandardCharsets.UTF_8))) {
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line).append('\n');
            }
            // Gson's fromJson returns null for empty input, which the null check below treats like
            // a read failure.
            config = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json.toString(), AppConfig.class);
        } catch (IOException | JsonParseException e) {
            stacktrace(TAG, "Unable to read " + APP_CONFIG_ASSET, e);
        }
        // The fallback is flavour brand 0 with environment 1, which getEnvironment's mapping
        // treats as production.
        if (config == null) {
            config = new AppConfig();
            config.setAppFlavorBrand(0);
            config.setAppEnvironment(1);
        }
        return config;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public int getAppFlavorBrand() {
        return appConfig.getAppFlavorBrand();
    }

    /**
     * The brand the app is dressed in: the current vehicle's brand, else the flavour brand.
     */
    public int getCurrentBrand() {
        return currentBrand;
    }

    private void updateCurrentBrand() {
        int brand = appConfig.getAppFlavorBrand();
        // Example: flavour brand 0 and a current vehicle of brand 2 set currentBrand to 2 and emit
        // once. A repeat call emits nothing because the brand is unchanged.
        if (currentUser != null && currentUser.getCurrentVehicle() != null) {
            brand = currentUser.getCurrentVehicle().getBrand();
        }
        if (brand != currentBrand) {
            currentBrand = brand;
            brandChangeBus.onNext(new AppStateChangeEvent(brand));
        }
    }

    /** 1 = production, 2 = staging (UAT), 3 = test, as EnvironmentSwitcher sets it. */
    public int getEnvironment() {
        return environment;
    }

    /**
     * Updates the field, the in-memory config and the stored preference, so the choice survives a
     * restart. No bus is told.
     */
    public void setEnvironment(int environment) {
        this.environment = environment;
        appConfig.setAppEnvironment(environment);
        getPreferences().edit().putInt(ENVIRONMENT_KEY, environment).apply();
    }

    /** FCA clients (VADB, OSS, send e-mail): 1 production, 2 UAT, 3 test. */
    public int getFCAEnvironment() {
        // Example: 1 and 2 pass through, while 3 or any other value, such as 0, becomes 3.
        return environment == 1 || environment == 2 ? environment : 3;
    }

    /** NextGen: 1 production, 2 test. */
    public int getNextGenEnvironment() {
        // Any value other than 1, staging included, maps to 2.
        return environment == 1 ? 1 : 2;
    }

    /** Tweddle: 1 production, 2 anything else. */
    public int getTweddleEnvironment() {
        return environment == 1 ? 1 : 2;
    }

    public boolean isSocialSignOnEnabled() {
        // Read from a boolean resource, so resource qualifiers or build variants can set it.
        return getResources().getBoolean(R.bool.social_sign_on_enabled);
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOfflineState(boolean offline) {
        this.offline = offline;
        // log writes only in debuggable builds.
        log(TAG, offline ? "Offline" : "Online");
    }

    //endregion

    //region user

    public UserManagerInterface getCurrentUser() {
        return currentUser;
    }

    /**
     * Makes the user current, keeps it on the device and tells the user, vehicle and brand buses.
     */
    public void setCurrentUser(UserManagerInterface user) {
        // Detaches the listener from a replaced PelvizoUserManager, so the old user's callbacks no
        // longer save over or republish the new one.
        if (currentUser instanceof PelvizoUserManager && currentUser != user) {
            ((PelvizoUserManager) currentUser).setDataChangeListener(null);
        }
        currentUser = user;
        if (user instanceof PelvizoUserManager) {
            ((PelvizoUserManager) user).setDataChangeListener(this);
        }
        if (user != null && user.getCurrentVehicle() == null && user.getGarage() != null && !user.getGarage().isEmpty()) {
            // No vehicle chosen yet (a first sign-in): the first of the garage becomes current.
            user.switchCurrentlySelectedVehicleTo(null);
        }
        saveChangesToCurrentUser();
        // All three buses are told even if the same user object is set again. Garage events carry
        // true.
        userDataChangeBus.onNext(new AppStateChangeEvent(null));
        currentVehicleChangeBus.onNext(new AppStateChangeEvent(null));
        garageChangeBus.onNext(new AppStateChangeEvent(true));
        // Runs after the first-vehicle choice above, so on first sign-in the brand follows that
        // garage vehicle.
        updateCurrentBrand();
        updateAnalyticsValues();
    }

    /** A new guest: no account, no garage, accident reports under the guest id. */
    public UserManagerInterface getGuestUser() {
        return PelvizoUserManager.makeGuestUser();
    }

    /**
     * The dealer and vehicle a guest booked an appointment with become the current guest's
     * preferred dealer and current vehicle.
     */
    public void setGuestDealer(PelvizoDealer dealer) {
        // Does nothing unless the current user is a guest PelvizoUserManager and the dealer is
        // non-null. onUserDataChanged then saves and emits a user-data event.
        if (currentUser instanceof PelvizoUserManager && currentUser.isGuestUser() && dealer != null) {
            ((PelvizoUserManager) currentUser).setPreferredDealerLocal(dealer);
            onUserDataChanged();
        }
    }

    public void setGuestVehicle(OSSVehicle vehicle) {
        // Applies only to a guest PelvizoUserManager with a non-null vehicle that has a non-empty
        // VIN.
        if (currentUser instanceof PelvizoUserManager && currentUser.isGuestUser() && vehicle != null && !TextUtils.isEmpty(vehicle.getVin())) {
            PelvizoUserManager guest = (PelvizoUserManager) currentUser;
            // The garage is looked up by VIN. A vehicle already there is kept rather than
            // replaced, so the same VIN is never added twice.
            if (guest.getGarage().get(vehicle.getVin()) == null) {
                guest.addVehicleToGarage(PelvizoVehicleManager.makeOSSVehicle(this, vehicle));
            }
            guest.switchCurrentlySelectedVehicleTo(vehicle.getVin());
            // true marks the current vehicle as changed, so the garage, current-vehicle and brand
            // updates all run.
            onVehicleDataChanged(true);
        }
    }

    /** Writes the current user to the device (or removes it when there is none). */
    public void saveChangesToCurrentUser() {
        // apply writes asynchronously. A null user, or one that is not a PelvizoUserManager, is
        // removed rather than stored.
        SharedPreferences.Editor editor = getPreferences().edit();
        if (currentUser instanceof PelvizoUserManager) {
            editor.putString(CURRENT_USER_KEY, ((PelvizoUserManager) currentUser).toJson());
        } else {
            editor.remove(CURRENT_USER_KEY);
        }
        editor.apply();
    }

    private void restoreCurrentUser() {
        // Unlike setCurrentUser, this neither saves nor emits user, vehicle or garage events; only
        // the brand bus may fire.
        String json = getPreferences().getString(CURRENT_USER_KEY, null);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        PelvizoUserManager user = PelvizoUserManager.fromJson(json);
        // Unreadable JSON is deleted, so the next start does not try it again.
        if (user == null) {
            log(TAG, "Stored user could not be read; starting signed out");
            getPreferences().edit().remove(CURRENT_USER_KEY).apply();
            return;
        }
        currentUser = user;
        user.setDataChangeListener(this);
        updateCurrentBrand();
    }

    /**
     * Forgets the current user on the device and in the social and sign-in sessions.
     */
    public void signOutCurrentUser() {
        if (currentUser instanceof PelvizoUserManager) {
            PelvizoUserManager user = (PelvizoUserManager) currentUser;
            // Pending requests are cancelled and the listener removed before the reference is
            // dropped, so the old user's callbacks no longer reach this app.
            user.cancelAllRequests();
            user.setDataChangeListener(null);
            // Guests are skipped. For other users the push attribute is deleted under the flavour
            // brand's name and the device's push id.
            if (!user.isGuestUser()) {
                PushNotificationUtils.deleteAttribute(this, BrandUtil.getBrandName(getAppFlavorBrand()),
                        SharedPreferenceManager.getPushNotificationUniqueId(this));
            }
        }
        currentUser = null;
        accidentAssistIntroShown = false;
        getPreferences().edit().remove(CURRENT_USER_KEY).apply();
        SignInUtil.getInstance().signOut();
        GSAPI.getInstance().logout();
        // Only the user-data bus is told; the vehicle and garage buses keep replaying their last
        // event.
        userDataChangeBus.onNext(new AppStateChangeEvent(null));
        // With no user, the brand returns to the flavour brand.
        updateCurrentBrand();
        updateAnalyticsValues();
    }

    /** The accident assist intro is shown until the user continued past it once. */
    public boolean showAccidentDialog() {
        return !accidentAssistIntroShown;
    }

    public void onGetWarrantyInfo(ArrayMap<String, WarrantyResponse> warrantyInfo) {
        this.warrantyInfo = warrantyInfo;
        // Expects a non-null map, since its size is logged.
        log(TAG, "Warranty info for " + warrantyInfo.size() + " vehicle(s)");
    }

    public void onGetCurrentVehicleMileage(ArrayMap<String, Integer> mileage) {
        this.currentVehicleMileage = mileage;
        log(TAG, "Mileage for " + mileage.size() + " vehicle(s)");
    }

    /**
     * Refreshes the encrypted analytics values (user id, current VIN, e-mail) for Adobe.
     */
    private void updateAnalyticsValues() {
        // Each value is null when there is no user or no current vehicle, and these nulls are
        // passed on unchanged.
        String userId = currentUser == null ? null : currentUser.getUserId();
        String email = currentUser == null ? null : currentUser.getUserEmail();
        VehicleManagerInterface vehicle = currentUser == null ? null : currentUser.getCurrentVehicle();
        AnalyticsUtil.updateEncryptedValues(this, userId, vehicle == null ? null : vehicle.getVIN(), email,
                new PelvizoAsyncCallback<Boolean, Exception>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(Boolean result) {
                        log(TAG, "Analytics values updated");
                    }

                    @Override
                    public void failure(Exception error) {
                        // Only the message is logged, and only in debuggable builds.
                        log(TAG, error.getMessage());
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    //endregion

    //region DataChangeListener: keeps the user on the device and tells the buses

    @Override
    public void onUserCredentialsChanged() {
        // Credentials are saved, but no bus is told.
        saveChangesToCurrentUser();
    }

    @Override
    public void onUserDataChanged() {
        saveChangesToCurrentUser();
        userDataChangeBus.onNext(new AppStateChangeEvent(null));
    }

    @Override
    public void onUserCredentialsExpired() {
        // Nothing is saved; only the expiry bus is told.
        credentialExpiryBus.onNext(new AppStateChangeEvent(null));
    }

    @Override
    public void onVehicleDataChanged(boolean isCurrentVehicle) {
        // Any vehicle change saves and republishes the garage. Only a change to the current
        // vehicle also emits on the current-vehicle bus and recomputes the brand.
        saveChangesToCurrentUser();
        garageChangeBus.onNext(new AppStateChangeEvent(true));
        if (isCurrentVehicle) {
            currentVehicleChangeBus.onNext(new AppStateChangeEvent(null));
            updateCurrentBrand();
        }
    }

    @Override
    public void onCurrentVehicleSwitched(VehicleManagerInterface oldVehicle, VehicleManagerInterface newVehicle) {
        saveChangesToCurrentUser();
        currentVehicleChangeBus.onNext(new AppStateChangeEvent(null));
        updateCurrentBrand();
        // Analytics are refreshed here because the VIN sent to AnalyticsUtil comes from the
        // current vehicle.
        updateAnalyticsValues();
    }

    @Override
    public void onCurrentVehicleLost() {
        saveChangesToCurrentUser();
        // The loss event is replayed to each new subscriber until resetCurrentVehicleLossBus
        // replaces it.
        currentVehicleLossBus.onNext(new AppStateChangeEvent(null));
    }

    //endregion

    //region event buses (rx 1.x): the last event is replayed to a new subscriber

    public Subscription subscribeToBrandChangeEvents(Observer observer) {
        return subscribe(brandChangeBus, observer);
    }

    public Subscription subscribeToUserDataChangeEvents(Observer observer) {
        return subscribe(userDataChangeBus, observer);
    }

    public Subscription subscribeToCurrentVehicleChangeEvents(Observer observer) {
        return subscribe(currentVehicleChangeBus, observer);
    }

    public Subscription subscribeToGarageChangeEvents(Observer observer) {
        return subscribe(garageChangeBus, observer);
    }

    public Subscription subscribeToCredentialExpiryEvents(Observer observer) {
        return subscribe(credentialExpiryBus, observer);
    }

    public Subscription subscribeToCurrentVehicleLossEvents(Observer observer) {
        return subscribe(currentVehicleLossBus, observer);
    }

    /** The handled loss event is not replayed to later subscribers. */
    public void resetCurrentVehicleLossBus() {
        // A BehaviorSubject keeps only its last item, so BUS_RESET replaces the loss event. The
        // type filter in subscribe keeps it from reaching observers.
        currentVehicleLossBus.onNext(BUS_RESET);
    }

    @SuppressWarnings("unchecked")
    private static Subscription subscribe(BehaviorSubject<Object> bus, Observer observer) {
        // ofType drops any item that is not an AppStateChangeEvent. The unchecked warning comes
        // from the raw Observer type.
        return bus.ofType(AppStateChangeEvent.class).subscribe(observer);
    }

    //endregion

    //region log, fonts

    public void log(String tag, String message) {
        // Debug output only when FLAG_DEBUGGABLE is set. stacktrace, by contrast, logs in every
        // build.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(tag, message == null ? "null" : message);
        }
    }

    public void stacktrace(String tag, String message, Throwable e) {
        Log.e(tag, message == null ? "null" : message, e);
    }

    private void loadFonts() {
        try {
            // If the first font fails, the second is not attempted; both getters then fall back to
            // system typefaces.
            titlingGothicMediumNarrow = Typeface.createFromAsset(getAssets(), TITLING_GOTHIC_MEDIUM_NARROW);
            titlingGothicLightNarrow = Typeface.createFromAsset(getAssets(), TITLING_GOTHIC_LIGHT_NARROW);
        } catch (RuntimeException e) {
            stacktrace(TAG, "Unable to load fonts", e);
        }
    }

    public static Typeface getTitlingGothicMediumNarrow() {
        return titlingGothicMediumNarrow != null ? titlingGothicMediumNarrow : Typeface.DEFAULT_BOLD;
    }

    public static Typeface getTitlingGothicLightNarrow() {
        return titlingGothicLightNarrow != null ? titlingGothicLightNarrow : Typeface.DEFAULT;
    }

    //endregion
}
