/*
 * Holds one app user's state and runs that user's server calls, keeping the garage and the current
 * vehicle in step on the device. Gson stores only the Expose-annotated fields. fromJson rejects
 * unusable data, fills missing collections, resets the request list, re-attaches itself as the
 * credentials listener and re-marks the current vehicle. Each server-facing mutator registers a
 * Request under its tag and calls FCAVADBClient, or for a guest changes only device state. It then
 * ends through finish, which delivers callbacks only while the request is still active. Garage
 * additions and image uploads instead re-read the profile and hand it to
 * PelvizoUserManagerUpdater, and changes reach the app through the DataChangeListener.
 */
package com.pelvizo.companion.data;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentialsListener;
import com.obdaren.fcaclient.data.vadb.ImageUpdateResponse;
import com.obdaren.fcaclient.data.b2c.nickname.NicknameStatusData;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * The signed-in (or guest) user: profile, VADB credentials, social state, garage, current
 * vehicle, preferred dealer and accident reports. Kept on the device as Gson JSON (only the
 * {@link Expose}d fields). Every mutator takes a request tag first; cancelAllRequestCallbacks(tag)
 * drops the callbacks still pending under that tag.
 */
public class PelvizoUserManager implements UserManagerInterface, UserOAuthCredentialsListener {
    /**
     * Log tag, the class's full name.
     */
    private static final String TAG = PelvizoUserManager.class.getName();
    /** The id accident reports of a guest are stored under. */
    public static final String GUEST_USER_ID = "moparguestuser";

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /** 0 = no social sign-in, 1 = social sign-in, 2 = social only (no password). */
    @Expose int socialState;
    @Expose String socialProvider;
    /**
     * For a guest, the mutators below change only device state and make no server call.
     */
    @Expose boolean guestUser;
    @Expose Date guestNoticeExpiry;

    @Expose String userId;
    @Expose String userEmail;
    @Expose String userPassword;
    @Expose String userFirstName;
    @Expose String userLastName;
    @Expose String userAddress;
    @Expose String userCity;
    @Expose String userState;
    @Expose String userZip;
    @Expose String userHomePhoneNumber;
    @Expose String userMobilePhoneNumber;
    @Expose String userWorkPhoneNumber;
    /**
     * Passed to every FCAVADBClient call. This manager registers itself as the listener, so
     * refreshed credentials arrive in onOAuthCredentialsUpdated.
     */
    @Expose UserOAuthCredentials VADBOauthCredentials;
    @Expose PelvizoDealer preferredDealer;

    /**
     * Keyed by VIN. Insertion order matters, because switchCurrentlySelectedVehicleTo falls back
     * to the entry at index 0.
     */
    @Expose ArrayMap<String, PelvizoVehicleManager> garage = new ArrayMap<>();
    /**
     * May be null or name a VIN that is not in the garage; in both cases getCurrentVehicle returns
     * null.
     */
    @Expose String currentVehicleVIN;
    @Expose ArrayList<AccidentReport> accidentReports = new ArrayList<>();

    /**
     * Not stored. The owner sets it after loading, and every notification checks it for null
     * first.
     */
    private transient DataChangeListener dataChangeListener;
    /**
     * Pending requests, touched only through the synchronized request methods and reset by
     * fromJson.
     */
    private transient ArrayList<Request> requests = new ArrayList<>();

    /**
     * A pending call made under a tag. Its callbacks are delivered only while it is active.
     */
    public static class Request {
        private final String tag;
        /**
         * Cleared by the cancel methods; once false it is never set back to true.
         */
        private boolean active = true;

        Request(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

        public boolean isActive() {
            return active;
        }
    }

    public PelvizoUserManager() {
    }

    public static PelvizoUserManager makeGuestUser() {
        // A guest has an id but no credentials, so syncUser and the mutators take their guest
        // branches.
        PelvizoUserManager guest = new PelvizoUserManager();
        guest.guestUser = true;
        guest.userId = GUEST_USER_ID;
        return guest;
    }

    //region storage

    public String toJson() {
        // Writes only the Exposed fields: profile, social state, credentials, dealer, garage,
        // current VIN and reports.
        return GSON.toJson(this);
    }

    /** Returns null when the JSON is not a stored user. */
    public static PelvizoUserManager fromJson(String json) {
        PelvizoUserManager user;
        try {
            // Malformed JSON throws JsonParseException and yields null; a null result is rejected
            // below.
            user = GSON.fromJson(json, PelvizoUserManager.class);
        } catch (JsonParseException e) {
            return null;
        }
        // A non-guest without a user id is rejected because every server call needs that id; a
        // guest needs none.
        if (user == null || (!user.guestUser && TextUtils.isEmpty(user.userId))) {
            return null;
        }
        // Stored JSON may lack these collections. Filling them lets later code use them without
        // null checks.
        if (user.garage == null) {
            user.garage = new ArrayMap<>();
        }
        if (user.accidentReports == null) {
            user.accidentReports = new ArrayList<>();
        }
        user.requests = new ArrayList<>();
        // Re-attaching the listener lets credential refresh reports reach this restored manager.
        if (user.VADBOauthCredentials != null) {
            user.VADBOauthCredentials.setListener(user);
        }
        // Re-derives every vehicle's selection flag from currentVehicleVIN, so the flags agree
        // with the stored VIN.
        user.markCurrentVehicle();
        return user;
    }

    //endregion

    //region requests

    public synchronized Request addRequest(String tag) {
        // Callbacks check requestActive for this object until finish removes it or a cancel clears
        // it.
        Request request = new Request(tag);
        requests.add(request);
        return request;
    }

    public synchronized void removeRequest(Request request) {
        if (request != null) {
            requests.remove(request);
        }
    }

    /** A null request (an untagged call) always counts as active. */
    public synchronized boolean requestActive(Request request) {
        // Needs both the flag and list membership, because a request removed by finish keeps its
        // flag set to true.
        return request == null || (request.active && requests.contains(request));
    }

    @Override
    public synchronized void cancelAllRequestCallbacks(String tag) {
        // The iterator's remove lets matching entries leave the list during the walk.
        // TextUtils.equals makes a null tag match requests made with a null tag.
        Iterator<Request> iterator = requests.iterator();
        while (iterator.hasNext()) {
            Request request = iterator.next();
            if (TextUtils.equals(tag, request.tag)) {
                request.active = false;
                iterator.remove();
            }
        }
    }

    /** Drops every pending callback (sign-out). */
    public synchronized void cancelAllRequests() {
        for (Request request : requests) {
            // The flags are cleared before the list is emptied, so callbacks still holding a
            // request see it as inactive.
            request.active = false;
        }
        requests.clear();
    }

    //endregion

    public void setDataChangeListener(DataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    //region state

    @Override
    public boolean hasSocialState() {
        // States 1 and 2 both count as social; isSocialOnlyUser is true only for 2.
        return socialState > 0;
    }

    @Override
    public boolean isGuestUser() {
        return guestUser;
    }

    @Override
    public boolean isSocialOnlyUser() {
        return socialState == 2;
    }

    @Override
    public Date getGuestNoticeExpiry() {
        return guestNoticeExpiry;
    }

    @Override
    public void setGuestNoticeExpiry(Date noticeExpiry) {
        this.guestNoticeExpiry = noticeExpiry;
    }

    @Override
    public void setSocialUser(int socialState) {
        this.socialState = socialState;
    }

    public void setSocialProvider(String socialProvider) {
        this.socialProvider = socialProvider;
    }

    @Override
    public String getSocialProvider() {
        return socialProvider;
    }

    //endregion

    //region user data

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public String getUserPassword() {
        return userPassword;
    }

    @Override
    public void setUserPassword(String password) {
        this.userPassword = password;
    }

    @Override
    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    @Override
    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    @Override
    public String getUserAddress() {
        return userAddress;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    @Override
    public String getUserCity() {
        return userCity;
    }

    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    @Override
    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    @Override
    public String getUserZip() {
        return userZip;
    }

    public void setUserZip(String userZip) {
        this.userZip = userZip;
    }

    @Override
    public String getUserHomePhoneNumber() {
        return userHomePhoneNumber;
    }

    public void setUserHomePhoneNumber(String userHomePhoneNumber) {
        this.userHomePhoneNumber = userHomePhoneNumber;
    }

    @Override
    public String getUserMobilePhoneNumber() {
        return userMobilePhoneNumber;
    }

    public void setUserMobilePhoneNumber(String userMobilePhoneNumber) {
        this.userMobilePhoneNumber = userMobilePhoneNumber;
    }

    @Override
    public String getUserWorkPhoneNumber() {
        return userWorkPhoneNumber;
    }

    public void setUserWorkPhoneNumber(String userWorkPhoneNumber) {
        this.userWorkPhoneNumber = userWorkPhoneNumber;
    }

    @Override
    public UserOAuthCredentials getVADBOauthCredentials() {
        return VADBOauthCredentials;
    }

    @Override
    public PelvizoDealer getPreferredDealer() {
        return preferredDealer;
    }

    /** Sets the preferred dealer on the device only (the updater uses it after a sync). */
    public void setPreferredDealerLocal(PelvizoDealer preferredDealer) {
        this.preferredDealer = preferredDealer;
    }

    @Override
    public ArrayList<AccidentReport> getAccidentReports() {
        return accidentReports;
    }

    public void setAccidentReports(ArrayList<AccidentReport> accidentReports) {
        // Null becomes an empty list, so this setter never leaves the reports null.
        this.accidentReports = accidentReports == null ? new ArrayList<AccidentReport>() : accidentReports;
    }

    //endregion

    //region garage and current vehicle

    @Override
    public ArrayMap<String, PelvizoVehicleManager> getGarage() {
        return garage;
    }

    public void setGarage(ArrayMap<String, PelvizoVehicleManager> garage) {
        // Replacing the garage re-marks every vehicle's flag against currentVehicleVIN. A null
        // garage is stored as given, and the marking is then skipped.
        this.garage = garage;
        markCurrentVehicle();
    }

    /** Adds (or replaces) a vehicle in the garage on the device. */
    public void addVehicleToGarage(PelvizoVehicleManager vehicle) {
        if (garage == null) {
            garage = new ArrayMap<>();
        }
        // Because the map is keyed by VIN, an equal VIN replaces the old entry. Only this
        // vehicle's flag is updated, and the other vehicles' flags are left as they were.
        garage.put(vehicle.getVIN(), vehicle);
        vehicle.setCurrentlySelectedVehicle(vehicle.getVIN().equals(currentVehicleVIN));
    }

    @Override
    public VehicleManagerInterface getCurrentVehicle() {
        // Null when nothing is selected, the garage is null, or the selected VIN is not in the
        // garage.
        if (currentVehicleVIN == null || garage == null) {
            return null;
        }
        return garage.get(currentVehicleVIN);
    }

    /**
     * Selects the vehicle without telling anyone (sign-in sets the stored selection this way).
     */
    public void setCurrentlySelectedVehicle(String vin) {
        // Unlike switchCurrentlySelectedVehicleTo, this writes nothing to the database and calls
        // no listener.
        currentVehicleVIN = vin;
        markCurrentVehicle();
    }

    private void markCurrentVehicle() {
        if (garage == null) {
            return;
        }
        for (PelvizoVehicleManager vehicle : garage.values()) {
            // A flag is true only for the matching VIN. Vehicles with a null VIN are never marked,
            // and a null currentVehicleVIN clears every flag.
            vehicle.setCurrentlySelectedVehicle(vehicle.getVIN() != null && vehicle.getVIN().equals(currentVehicleVIN));
        }
    }

    /**
     * Makes the vehicle with this VIN the current one, keeps the choice in
     * selected_vehicle_table and tells the listener. A null or unknown VIN selects the first
     * garage vehicle, or none when the garage is empty.
     */
    @Override
    public void switchCurrentlySelectedVehicleTo(String vin) {
        // Captured before the change, so the listener receives both the old and the new vehicle.
        VehicleManagerInterface oldVehicle = getCurrentVehicle();
        if (vin == null || garage == null || !garage.containsKey(vin)) {
            // For example, with a garage of {A, B} and vin "C", the result is keyAt(0), which is
            // "A"; an empty or null garage gives null and clears the selection.
            vin = garage == null || garage.isEmpty() ? null : garage.keyAt(0);
        }
        setCurrentlySelectedVehicle(vin);
        VehicleManagerInterface newVehicle = getCurrentVehicle();

        PelvizoApp app = PelvizoApp.getInstance();
        // The database write needs both the app and a user id. A null VIN is written as an empty
        // string, with true passed as the fourth argument.
        if (app != null && !TextUtils.isEmpty(userId)) {
            SelectedVehicleDataTasks.Write write = new SelectedVehicleDataTasks.Write(app, userId,
                    vin == null ? "" : vin, vin == null, null);
            // Runs on the thread pool; the listener below is told without waiting for the write to
            // finish.
            write.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (dataChangeListener != null) {
            dataChangeListener.onCurrentVehicleSwitched(oldVehicle, newVehicle);
        }
    }

    //endregion

    //region OAuth credentials (UserOAuthCredentialsListener)

    @Override
    public void onOAuthCredentialsUpdated(UserOAuthCredentials userOAuthCredentials) {
        if (userOAuthCredentials != null) {
            // The new credentials report their own later refreshes back here. Null credentials are
            // stored as they are.
            userOAuthCredentials.setListener(this);
        }
        VADBOauthCredentials = userOAuthCredentials;
        if (dataChangeListener != null) {
            dataChangeListener.onUserCredentialsChanged();
        }
    }

    @Override
    public void onOAuthCredentialsRequestFailed(Exception reason) {
        // A failed request is only logged, and the listener is not told.
        log("OAuth credentials request failed: " + (reason == null ? "" : reason.getMessage()));
    }

    @Override
    public void onOAuthCredentialsRefreshFailed(UserOAuthCredentials userOAuthCredentials, Exception reason) {
        log("OAuth credentials refresh failed: " + (reason == null ? "" : reason.getMessage()));
        // A failed refresh reaches the listener as expired credentials.
        if (dataChangeListener != null) {
            dataChangeListener.onUserCredentialsExpired();
        }
    }

    //endregion

    //region server calls

    private PelvizoApp app() {
        return PelvizoApp.getInstance();
    }

    /**
     * Logs a stored user in again at start: refreshes profile, dealer and garage from the server.
     * Without credentials the listener hears that they expired.
     */
    public void loginExisitingUser(String tag, PelvizoAsyncCallback<Void, Exception> callback) {
        // Only a non-guest that has neither credentials nor social sign-in takes this branch;
        // everyone else goes to syncUser.
        if (!guestUser && VADBOauthCredentials == null && !hasSocialState()) {
            final Request request = addRequest(tag);
            if (requestActive(request) && callback != null) {
                callback.start();
            }
            if (dataChangeListener != null) {
                dataChangeListener.onUserCredentialsExpired();
            }
            // Activity is checked again after the listener runs, so a cancel made in between
            // suppresses the failure and complete calls.
            if (requestActive(request) && callback != null) {
                callback.failure(new Exception("No stored credentials for user " + userId));
                callback.complete();
            }
            removeRequest(request);
            return;
        }
        syncUser(tag, callback);
    }

    /**
     * Fetches the full profile and the preferred dealer, then lets PelvizoUserManagerUpdater bring
     * this user, its garage and mileage up to date; the updater ends the callback.
     */
    @Override
    public void syncUser(final String tag, final PelvizoAsyncCallback<Void, Exception> callback) {
        // Registered first, so cancelAllRequestCallbacks(tag) can silence the callback at any
        // point in the chain of calls.
        final Request request = addRequest(tag);
        if (guestUser) {
            // A guest has nothing on the server, so success is delivered at once.
            if (callback != null) {
                callback.start();
                callback.success(null);
                callback.complete();
            }
            removeRequest(request);
            return;
        }
        final PelvizoApp app = app();
        // Read once, so the profile call and the dealer call use the same social flag.
        final boolean social = hasSocialState();
        if (callback != null) {
            // start is not gated by requestActive; the request was only just added.
            callback.start();
        }
        FCAVADBClient.getFullUserProfile(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId, social,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBProfile, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(final VADBProfile profile) {
                        // Runs only after the profile arrives, and its result is merged into that
                        // profile before the updater runs.
                        FCAVADBClient.getMDLGlobalDealer(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId, social,
                                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                                    @Override
                                    public void start() {
                                    }

                                    @Override
                                    public void success(VADBUpdateResponse response) {
                                        if (response != null) {
                                            // The server's global dealer code and location
                                            // sequence overwrite the profile's dealer fields.
                                            profile.getUserData().setDealerCode(response.globalPrefDealer);
                                            profile.getUserData().setDealerLocationSequence(response.globalPrefDealerLocation);
                                        }
                                        // The updater receives the request and the callback and
                                        // ends the callback itself.
                                        new PelvizoUserManagerUpdater(tag, request, PelvizoUserManager.this, profile, dataChangeListener, callback).execute();
                                    }

                                    @Override
                                    public void failure(FCAClientException error) {
                                        // Without the dealer preference the rest of the profile still applies.
                                        new PelvizoUserManagerUpdater(tag, request, PelvizoUserManager.this, profile, dataChangeListener, callback).execute();
                                    }

                                    @Override
                                    public void complete() {
                                    }
                                });
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // A failed profile fetch ends the chain here, so neither the dealer call
                        // nor the updater runs.
                        if (requestActive(request) && callback != null) {
                            callback.failure(error);
                            callback.complete();
                        }
                        removeRequest(request);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Saves the preferred dealer as the user's global MDL dealer (null clears it); a guest keeps it
     * on the device.
     */
    @Override
    public void setPreferredDealer(String tag, final PelvizoDealer dealer, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        if (guestUser) {
            if (callback != null) {
                callback.start();
            }
            // A guest's dealer is kept only on the device; the listener is told and the callback
            // succeeds.
            setPreferredDealerLocal(dealer);
            notifyUserDataChanged();
            finish(request, callback, null, null);
            return;
        }
        PelvizoApp app = app();
        FCAVADBClient.setMDLGlobalDealer(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId,
                dealer == null ? null : dealer.getDealerCode(), dealer == null ? null : dealer.getDealerLocationSeq(), hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<VADBUpdateResponse>(request, callback) {
                    @Override
                    void onSuccess(VADBUpdateResponse result) {
                        // The local copy changes only after the server accepts; a failure goes
                        // through ClientCallback.failure and leaves the old dealer in place.
                        setPreferredDealerLocal(dealer);
                        notifyUserDataChanged();
                        finish(request, callback, null, null);
                    }
                });
    }

    /** Adds a vehicle by VIN, then syncs so the garage holds it. */
    @Override
    public void addVehicleToGarage(final String tag, final String vin, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        if (guestUser) {
            if (callback != null) {
                callback.start();
            }
            // Adding by VIN is refused for a guest: start, then failure and complete.
            finish(request, callback, null, new Exception("A guest can add a vehicle by model only"));
            return;
        }
        PelvizoApp app = app();
        FCAVADBClient.addVehicleByVIN(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId, vin,
                hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<VADBUpdateResponse>(request, callback) {
                    @Override
                    void onSuccess(VADBUpdateResponse result) {
                        // The add's success is held back. The sync reads the garage back, and its
                        // updater ends the wrapped callback, which may select the new vehicle
                        // first.
                        syncAfterChange(tag, request, selectingAddedVehicle(vin, callback));
                    }
                });
    }

    /**
     * Adds a vehicle by year, model and brand. A guest's vehicle lives on the device only and
     * becomes the current vehicle.
     */
    @Override
    public void addVehicleToGarage(final String tag, final String year, final String model, final int brand, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        int yearValue;
        try {
            // For example, "2019 " gives 2019, while "MY19" ends in failure with the
            // NumberFormatException as its cause.
            yearValue = Integer.parseInt(year.trim());
        } catch (NumberFormatException e) {
            if (callback != null) {
                callback.start();
            }
            finish(request, callback, null, new Exception("Not a model year: " + year, e));
            return;
        }
        if (guestUser) {
            if (callback != null) {
                callback.start();
            }
            // The made-up id is "YMM" followed by the first 14 hex characters of a random UUID
            // with the dashes removed, 17 characters in all.
            PelvizoVehicleManager vehicle = PelvizoVehicleManager.makeYMMVehicle(app(), "YMM" + UUID.randomUUID().toString().replace("-", "").substring(0, 14), year, model, brand);
            addVehicleToGarage(vehicle);
            // A guest's new vehicle always becomes current, even when another vehicle was
            // selected. The listener then hears that the current vehicle's data changed.
            switchCurrentlySelectedVehicleTo(vehicle.getVIN());
            if (dataChangeListener != null) {
                dataChangeListener.onVehicleDataChanged(true);
            }
            finish(request, callback, null, null);
            return;
        }
        PelvizoApp app = app();
        // addVehicleByYMM hands its (vin, year, model) arguments to AddVehicleRequest's
        // (year, make, model) constructor, so the year goes in as text and the brand as the make.
        FCAVADBClient.addVehicleByYMM(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId, String.valueOf(yearValue), brand, model,
                hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<VADBUpdateResponse>(request, callback) {
                    @Override
                    void onSuccess(VADBUpdateResponse result) {
                        // The added vehicle's VIN is not known here, so null is passed; if nothing
                        // is current, the first garage vehicle is selected.
                        syncAfterChange(tag, request, selectingAddedVehicle(null, callback));
                    }
                });
    }

    /**
     * The callback of a garage addition: when no vehicle is current yet, the added one (or, with
     * its VIN unknown, the first) becomes current before the caller hears of the success.
     */
    private PelvizoAsyncCallback<Void, Exception> selectingAddedVehicle(final String vin, final PelvizoAsyncCallback<Void, Exception> callback) {
        return new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(Void result) {
                // Selects a vehicle only when none is current, so an existing choice is kept. A
                // null or unknown vin falls back to the first garage entry.
                if (getCurrentVehicle() == null && garage != null && !garage.isEmpty()) {
                    switchCurrentlySelectedVehicleTo(vin);
                }
                if (callback != null) {
                    callback.success(result);
                }
            }

            @Override
            public void failure(Exception error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }

            @Override
            public void complete() {
                if (callback != null) {
                    callback.complete();
                }
            }
        };
    }

    @Override
    public void setVehicleNickname(final String tag, final String vin, final String nickName, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        // Looked up before the guest check. For a non-guest, a missing vehicle still gets the
        // server call and only the local update is skipped.
        final PelvizoVehicleManager vehicle = garage.get(vin);
        if (guestUser) {
            if (callback != null) {
                callback.start();
            }
            if (vehicle != null) {
                vehicle.setVehicleNickname(nickName);
                notifyVehicleChanged(vin);
            }
            // A guest naming an unknown VIN gets a failure; the vehicle is left unchanged.
            finish(request, callback, null, vehicle == null ? new Exception("No vehicle " + vin) : null);
            return;
        }
        PelvizoApp app = app();
        FCAVADBClient.setVehicleNickname(app.getFCAEnvironment(), app, tag, vin, nickName, userId, VADBOauthCredentials, hasSocialState(),
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<NicknameStatusData>(request, callback) {
                    @Override
                    void onSuccess(NicknameStatusData result) {
                        if (vehicle != null) {
                            // The local nickname changes only after the server confirms it.
                            vehicle.setVehicleNickname(nickName);
                            notifyVehicleChanged(vin);
                        }
                        finish(request, callback, null, null);
                    }
                });
    }

    @Override
    public void removeVehicleFromGarage(final String tag, final String vin, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        if (guestUser) {
            if (callback != null) {
                callback.start();
            }
            // A guest's removal is local only, and it succeeds even when the VIN is not in the
            // garage.
            removeVehicleLocal(vin);
            finish(request, callback, null, null);
            return;
        }
        PelvizoApp app = app();
        FCAVADBClient.removeVehicle(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId, vin,
                hasSocialState(), SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<VADBUpdateResponse>(request, callback) {
                    @Override
                    void onSuccess(VADBUpdateResponse result) {
                        // The device garage changes only after the server confirms the removal.
                        removeVehicleLocal(vin);
                        finish(request, callback, null, null);
                    }
                });
    }

    /**
     * Removes the vehicle on the device; losing the current vehicle selects the next one and is
     * told as a loss (the app asks for a vehicle when none is left).
     */
    private void removeVehicleLocal(String vin) {
        // Read before switchCurrentlySelectedVehicleTo, which replaces currentVehicleVIN.
        boolean wasCurrent = vin != null && vin.equals(currentVehicleVIN);
        garage.remove(vin);
        if (wasCurrent) {
            // Null selects the first remaining vehicle, or none. This also starts the database
            // write and calls onCurrentVehicleSwitched before onCurrentVehicleLost.
            switchCurrentlySelectedVehicleTo(null);
        }
        if (dataChangeListener != null) {
            if (wasCurrent) {
                dataChangeListener.onCurrentVehicleLost();
            }
            // The flag tells the listener whether the current vehicle's data changed; it is true
            // only when the removed vehicle was current.
            dataChangeListener.onVehicleDataChanged(wasCurrent);
        }
    }

    /** Uploads the JPEG at imagePath as the vehicle's picture, then syncs to get its address. */
    @Override
    public void addCustomVehicleImage(final String tag, final String vin, final String imagePath, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        final File image = imagePath == null ? null : new File(imagePath);
        // A guest, a null path, or a path that is not a regular file fails before any call is
        // made.
        if (guestUser || image == null || !image.isFile()) {
            if (callback != null) {
                callback.start();
            }
            finish(request, callback, null, new Exception(guestUser ? "A guest has no vehicle images" : "No image at " + imagePath));
            return;
        }
        PelvizoApp app = app();
        FCAVADBClient.addVehicleImage(app.getFCAEnvironment(), app, tag, userId, vin, image, VADBOauthCredentials, hasSocialState(),
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<ImageUpdateResponse>(request, callback) {
                    @Override
                    void onSuccess(ImageUpdateResponse result) {
                        // The image's address arrives in the re-read profile, and the updater ends
                        // the callback.
                        syncAfterChange(tag, request, callback);
                    }
                });
    }

    @Override
    public void deleteCustomVehicleImage(final String tag, final String vin, final PelvizoAsyncCallback<Void, Exception> callback) {
        final Request request = addRequest(tag);
        final PelvizoVehicleManager vehicle = garage.get(vin);
        // Deleting needs a stored image id, so a guest, an unknown VIN or an empty id fails at
        // once.
        if (guestUser || vehicle == null || TextUtils.isEmpty(vehicle.getImageId())) {
            if (callback != null) {
                callback.start();
            }
            finish(request, callback, null, new Exception("No custom image for vehicle " + vin));
            return;
        }
        PelvizoApp app = app();
        FCAVADBClient.deleteVehicleImage(app.getFCAEnvironment(), app, tag, userId, VADBOauthCredentials, hasSocialState(), vehicle.getImageId(),
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new ClientCallback<ImageUpdateResponse>(request, callback) {
                    @Override
                    void onSuccess(ImageUpdateResponse result) {
                        // Cleared on the device only after the server deletes the image.
                        vehicle.clearCustomImage();
                        notifyVehicleChanged(vin);
                        finish(request, callback, null, null);
                    }
                });
    }

    /**
     * Writes the report to the device database, or deletes it when delete is set, and keeps the
     * list in step.
     */
    @Override
    public void addAccidentReport(final AccidentReport accidentReport, final boolean delete, final PelvizoAsyncCallback<Boolean, Exception> callback) {
        // No Request is registered, so cancelling by tag does not stop these callbacks.
        AccidentReportWriteTask task = new AccidentReportWriteTask(app(), accidentReport, delete, new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(Boolean result) {
                // Removing and then adding replaces a report that equals this one, as
                // AccidentReport defines equality, and moves it to the end; a delete only removes
                // it.
                accidentReports.remove(accidentReport);
                if (!delete) {
                    accidentReports.add(accidentReport);
                }
                if (dataChangeListener != null) {
                    dataChangeListener.onUserDataChanged();
                }
                if (callback != null) {
                    callback.success(result);
                }
            }

            @Override
            public void failure(Exception error) {
                if (callback != null) {
                    callback.failure(error);
                }
            }

            @Override
            public void complete() {
                if (callback != null) {
                    callback.complete();
                }
            }
        });
        // Runs on the thread pool, so this method returns before the write is done.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Re-reads the profile after a garage change; the updater ends the caller's callback. */
    private void syncAfterChange(final String tag, final Request request, final PelvizoAsyncCallback<Void, Exception> callback) {
        PelvizoApp app = app();
        // Reads hasSocialState at call time rather than using a captured flag.
        FCAVADBClient.getFullUserProfile(app.getFCAEnvironment(), app.getAppFlavorBrand(), app, tag, VADBOauthCredentials, userId, hasSocialState(),
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBProfile, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(VADBProfile profile) {
                        // Puts the dealer held on the device into the profile, in place of the
                        // second dealer call that syncUser makes.
                        if (preferredDealer != null) {
                            profile.getUserData().setDealerCode(preferredDealer.getDealerCode());
                            profile.getUserData().setDealerLocationSequence(preferredDealer.getDealerLocationSeq());
                        }
                        new PelvizoUserManagerUpdater(tag, request, PelvizoUserManager.this, profile, dataChangeListener, callback).execute();
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // A failed re-read ends the caller's callback with the error.
                        finish(request, callback, null, error);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Delivers success (error null) or failure, then complete, while the request is active, and
     * forgets the request.
     */
    private <T> void finish(Request request, PelvizoAsyncCallback<T, Exception> callback, T result, Exception error) {
        // A null callback or an inactive request gets nothing. The request is removed either way.
        if (callback != null && requestActive(request)) {
            if (error == null) {
                callback.success(result);
            } else {
                callback.failure(error);
            }
            callback.complete();
        }
        // After removal, requestActive is false for this request, so a second finish on it
        // delivers nothing.
        removeRequest(request);
    }

    /** Passes start and failure of a client call to the app callback; success is the caller's. */
    private abstract class ClientCallback<R> implements FCAAsyncCallback<R, FCAClientException> {
        final Request request;
        final PelvizoAsyncCallback<Void, Exception> callback;

        ClientCallback(Request request, PelvizoAsyncCallback<Void, Exception> callback) {
            this.request = request;
            this.callback = callback;
        }

        abstract void onSuccess(R result);

        @Override
        public void start() {
            // start reaches the app callback only while the request is active.
            if (callback != null && requestActive(request)) {
                callback.start();
            }
        }

        @Override
        public void success(R result) {
            // Each onSuccess must end the request itself, either through finish or by handing it
            // on to syncAfterChange.
            onSuccess(result);
        }

        @Override
        public void failure(FCAClientException error) {
            // A client error ends the call with failure, then complete, through finish.
            finish(request, callback, null, error);
        }

        @Override
        public void complete() {
        }
    }

    private void notifyUserDataChanged() {
        if (dataChangeListener != null) {
            dataChangeListener.onUserDataChanged();
        }
    }

    private void notifyVehicleChanged(String vin) {
        if (dataChangeListener != null) {
            // True tells the listener that the changed vehicle is the current one.
            dataChangeListener.onVehicleDataChanged(vin != null && vin.equals(currentVehicleVIN));
        }
    }

    //endregion

    private void log(String message) {
        PelvizoApp app = PelvizoApp.getInstance();
        // Logging is skipped when there is no app instance.
        if (app != null) {
            app.log(TAG, message);
        }
    }
}
