/*
 * Declares the user-state contract: getters for profile, account and social data, the garage of
 * vehicles and the current vehicle, plus mutators, most of which take a PelvizoAsyncCallback typed
 * by result and Exception. The nested DataChangeListener lets observers hear about credential,
 * profile and vehicle changes, including a switch of current vehicle that passes both the old and
 * the new VehicleManagerInterface.
 */
package com.pelvizo.companion.statemanagement;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import java.util.ArrayList;
import java.util.Date;

/**
 * Contract for the user state: profile fields, the garage of vehicles and the current vehicle.
 * Mutating calls report their outcome through a PelvizoAsyncCallback instead of a return value.
 */
public interface UserManagerInterface {
    /**
     * Observer callbacks with no return values; onCurrentVehicleSwitched receives both vehicles,
     * while onCurrentVehicleLost and the credential callbacks carry no arguments.
     */
    interface DataChangeListener {
        void onUserCredentialsChanged();
        void onUserDataChanged();
        void onUserCredentialsExpired();

        /**
         * The boolean distinguishes a change to the current vehicle from a change to another
         * garage vehicle.
         */
        void onVehicleDataChanged(boolean isCurrentVehicle);
        void onCurrentVehicleSwitched(VehicleManagerInterface oldVehicle, VehicleManagerInterface newVehicle);
        void onCurrentVehicleLost();
    }

    boolean hasSocialState();
    boolean isGuestUser();
    boolean isSocialOnlyUser();
    Date getGuestNoticeExpiry();
    void setGuestNoticeExpiry(Date noticeExpiry);
    void switchCurrentlySelectedVehicleTo(String vin);

    // Social
    void setSocialUser(int socialState);
    String getSocialProvider();

    // Get user data

    String getUserId();
    String getUserEmail();
    String getUserPassword();
    void setUserPassword(String password);
    String getUserFirstName();
    String getUserLastName();
    String getUserAddress();
    String getUserCity();
    String getUserState();
    String getUserZip();
    String getUserHomePhoneNumber();
    String getUserMobilePhoneNumber();
    String getUserWorkPhoneNumber();
    /**
     * Returns the library's UserOAuthCredentials type rather than a plain token string.
     */
    UserOAuthCredentials getVADBOauthCredentials();
    PelvizoDealer getPreferredDealer();

    <V extends VehicleManagerInterface> ArrayMap<String, V> getGarage();
    VehicleManagerInterface getCurrentVehicle();
    ArrayList<AccidentReport> getAccidentReports();

    // user data changers
    void setPreferredDealer(String id, PelvizoDealer preferredDealer, PelvizoAsyncCallback<Void, Exception> asyncCallback);
    void addVehicleToGarage(final String vin, final String nickName, final PelvizoAsyncCallback<Void, Exception> asyncCallback);
    /**
     * Same as the two-argument form but also carries a purchase date as a String and a model as an
     * int.
     */
    void addVehicleToGarage(final String vin, final String nickName, final String purchaseDate, final int model, final PelvizoAsyncCallback<Void, Exception> asyncCallback);
    void setVehicleNickname(final String vin, final String nickName, final String userId, final PelvizoAsyncCallback<Void, Exception> asyncCallback);
    void removeVehicleFromGarage(final String vin, final String userId, final PelvizoAsyncCallback<Void, Exception> asyncCallback);
    void addCustomVehicleImage(final String vin, final String userId, final String base64Image, final PelvizoAsyncCallback<Void, Exception> asyncCallback);
    void deleteCustomVehicleImage(final String vin, final String userId, final PelvizoAsyncCallback<Void, Exception> asyncCallback);
    /**
     * Unlike the other mutators, its callback reports a Boolean result rather than Void.
     */
    void addAccidentReport(final AccidentReport accidentReport, final boolean sendByEmail, final PelvizoAsyncCallback<Boolean, Exception> asyncCallback);
    void syncUser(final String hardwareId, final PelvizoAsyncCallback<Void, Exception> asyncCallback);

    // halt all cb
    void cancelAllRequestCallbacks(String tag);
}
