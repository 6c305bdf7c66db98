/*
 * Reconciles a cached user and garage with a freshly downloaded profile, then chains asynchronous
 * network lookups before reporting what changed. execute runs the synchronous field comparisons
 * and the garage diff, which set change flags and may start a dealer lookup and per-vehicle
 * model-alias lookups. Every completion re-enters getMiles, which waits until all of them are
 * done. getMiles then starts service-history and maintenance calls for each owned vehicle, whose
 * joint results feed an odometer push and then one warranty call per vehicle. Shared counters and
 * flags gate each phase, and the last warranty completion lets finallyFinalize notify the listener
 * and the callback.
 */
package com.pelvizo.companion.data;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryObject;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.vadb.VADBProfile;
import com.obdaren.fcaclient.data.vadb.VADBVehicle;
import com.obdaren.fcaclient.data.vadb.WarrantyResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddleModel;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.PelvizoAsyncCallback;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The flags and counters below start at false or zero and are only ever raised, apart from
 * numVehiclesToUpdate, so each instance carries the state of a single execute run.
 */
public class PelvizoUserManagerUpdater {
    private static final String TAG = PelvizoUserManager.class.getName();
    private static final String COMPANY_CAR_WCC = "062";

    /**
     * Change flags set by the synchronous comparison steps and read only in finallyFinalize, where
     * each one selects a listener call. currentVehicleDataChangeFound is raised whenever the
     * current vehicle's VIN is still in the fresh garage, even if its data matched.
     * currentVehicleLost is raised when that VIN is removed.
     */
    boolean userDataChangeFound = false;
    boolean vehicleDataChangeFound = false;
    boolean currentVehicleDataChangeFound = false;
    boolean currentVehicleLost = false;

    //These vairables will be True when the requests are complete regardless of success or failure
    boolean preferredDealerDetailsRequestComplete = false;
    boolean preferredDealerOSSIDRequestComplete = false;
    boolean updateGarageComplete = false;
    /**
     * Latch that lets the body of getMiles run once; later re-entries from straggling completions
     * return immediately.
     */
    boolean milesRequestsStarted = false;

    /**
     * Completion counters bumped from network callbacks: model-alias lookups, mileage checks and
     * warranty calls in that order. The next phase's gate compares each one against
     * numVehiclesToUpdate.
     */
    CountWrapper updatedVehiclesCountWrapper = new CountWrapper();
    CountWrapper mileageCountWrapper = new CountWrapper();
    CountWrapper companyCarCountWrapper = new CountWrapper();

    /**
     * Target count for whichever phase is running: first the number of new VINs awaiting a model
     * alias, then, from getMiles on, the number of owned vehicles. Example: two new vehicles make
     * it 2 until both alias completions arrive; if the garage then holds three owned vehicles it
     * becomes 3.
     */
    int numVehiclesToUpdate;
    /**
     * Owned vehicles chosen in getMiles; the mileage and warranty phases iterate it and compare
     * their counters with its size.
     */
    ArrayList<PelvizoVehicleManager> vehiclesToGetMiles;
    int vehicleToGetMilesCounter = 0;
    /**
     * The first counts maintenance-call completions; the second counts only successful warranty
     * responses.
     */
    int mWarrantyResponseCounter = 0;

    PelvizoApp pelvizoApp = PelvizoApp.getInstance();
    PelvizoUserManager cachedUser;
    /**
     * freshUser is only read; cachedUser is overwritten in place field by field.
     */
    VADBProfile freshUser;

    /**
     * Dealer fetched by the details lookup, held back until finallyFinalize, so the cached
     * preferred dealer stays the locally built code and sequence until the whole run ends.
     */
    PelvizoDealer downloadedDealer;
    String downloadedOSSId;

    UserManagerInterface.DataChangeListener dataChangeListener;
    /**
     * Told success then complete only if its request is still active at the end; this class never
     * reports a failure to it.
     */
    PelvizoAsyncCallback<Void, Exception> callback;
    PelvizoUserManager.Request request;

    /**
     * Keyed by VIN. A key present with a null value means the call finished without usable data;
     * finishCheckMileageUpToDate relies on the key being present, not on its value, to know a call
     * has finished.
     */
    private ArrayMap<String, Integer> mileageData;
    private ArrayMap<String, ChryslerHistoryObject> dealerHistoryData;
    private ArrayMap<String, WarrantyResponse> mWarrantyResponse;

    /**
     * If no request is passed but a tag is, a new request is registered on the cached user under
     * that tag. Otherwise the given request is kept as is, which leaves it null when both are
     * absent. finallyFinalize checks this request before calling the callback and removes it at
     * the end.
     */
    public PelvizoUserManagerUpdater(String requestTag, PelvizoUserManager.Request request, PelvizoUserManager cachedUser, VADBProfile freshUser, UserManagerInterface.DataChangeListener dataChangeListener, PelvizoAsyncCallback<Void, Exception> callback) {
        this.cachedUser = cachedUser;
        this.freshUser = freshUser;
        this.dataChangeListener = dataChangeListener;
        this.callback = callback;
        if (request == null && !TextUtils.isEmpty(requestTag)) {
            this.request = cachedUser.addRequest(requestTag);
        } else {
            this.request = request;
        }
    }

    /**
     * Mutable counter that anonymous callbacks can bump through a field reference; increments and
     * decrements are synchronized on the wrapper.
     */
    public static class CountWrapper{
        private int count = 0;

        public int getCount(){
            return count;
        }

        public synchronized void incrementCount(){
            count = count +1;
        }

        public synchronized void decrementCount(){
            count = count -1;
        }
    };

    /**
     * User data runs first so the dealer gates are settled, and updateGarage sets
     * updateGarageComplete. When nothing asynchronous was started, the getMiles inside
     * updateGarage already passes the gate, and this trailing call returns at the latch.
     */
    public void execute(){
        updateUserData();
        updateGarage();
        getMiles();
    }

    private void updateUserData() {
        updateUserName();
        updateUserEmail();
        updateUserAddressDetails();
        updateUserPhoneNumbers();
        // updatePreferredDealer returns true only when the preferred dealer code itself changed,
        // which triggers the dealer lookup.
        boolean preferredDealerChanged = updatePreferredDealer();
        if (preferredDealerChanged) {
            getPreferredDealerOSSId();
            getPreferredDealerDetails();
        } else {
            // No lookup is needed, so both dealer gates are opened here; without this getMiles
            // would never pass its check.
            preferredDealerDetailsRequestComplete = true;
            preferredDealerOSSIDRequestComplete = true;
        }
    }

    /**
     * Prefers the fresh first name, falls back to the fresh last name, then to empty; e.g. a null
     * first name and a last name "Lee" store "Lee" as the first name. Every field follows the same
     * change rule: a non-null cached value that differs from the fresh one flags a change, and a
     * null cached value flags one only when the fresh value is non-empty, so null versus "" counts
     * as unchanged.
     */
    private void updateUserName() {
        String freshFirstName;
        String freshLastName;

        if (!TextUtils.isEmpty(freshUser.getUserData().getFirstName())) {
            freshFirstName = freshUser.getUserData().getFirstName();
        } else if (!TextUtils.isEmpty(freshUser.getUserData().getLastName())) {
            freshFirstName = freshUser.getUserData().getLastName();
        } else {
            freshFirstName = "";
        }

        if (cachedUser.getUserFirstName() != null) {
            if (!freshFirstName.equals(cachedUser.getUserFirstName())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserFirstName() == null) {
            if (!TextUtils.isEmpty(freshFirstName)) {
                userDataChangeFound = true;
            }
        }

        // The fresh value is written whether or not it differed, which turns a null cached field
        // into "".
        cachedUser.setUserFirstName(freshFirstName);

        freshLastName = freshUser.getUserData().getLastName() == null ? "" : freshUser.getUserData().getLastName();

        if (cachedUser.getUserLastName() != null) {
            if (!freshLastName.equals(cachedUser.getUserLastName())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserLastName() == null) {
            if (!TextUtils.isEmpty(freshLastName)) {
                userDataChangeFound = true;
            }
        }

        cachedUser.setUserLastName(freshLastName);
    }

    /**
     * Missing fresh email is normalised to "" before the comparison, so a cached "" and a fresh
     * null match.
     */
    private void updateUserEmail() {
        String freshEmail = freshUser.getUserData().getEMail() == null ? "" : freshUser.getUserData().getEMail();
        if (cachedUser.getUserEmail() != null) {
            if (!freshEmail.equals(cachedUser.getUserEmail())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserEmail() == null) {
            if (!TextUtils.isEmpty(freshEmail)) {
                userDataChangeFound = true;
            }
        }
        cachedUser.setUserEmail(freshEmail);
    }

    /**
     * Each of the four address parts is compared and written separately, so any single one
     * differing raises userDataChangeFound; e.g. only the zip going from null to "10001" is
     * enough.
     */
    private void updateUserAddressDetails() {
        String freshAddress = freshUser.getUserData().getAddressLine1() == null ? "" : freshUser.getUserData().getAddressLine1();
        String freshCity = freshUser.getUserData().getCity() == null ? "" : freshUser.getUserData().getCity();
        String freshState = freshUser.getUserData().getState() == null ? "" : freshUser.getUserData().getState();
        String freshZip = freshUser.getUserData().getZip() == null ? "" : freshUser.getUserData().getZip();

        if (cachedUser.getUserAddress() != null) {
            if (!freshAddress.equals(cachedUser.getUserAddress())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserAddress() == null) {
            if (!TextUtils.isEmpty(freshAddress)) {
                userDataChangeFound = true;
            }
        }
        cachedUser.setUserAddress(freshAddress);

        if (cachedUser.getUserCity() != null) {
            if (!freshCity.equals(cachedUser.getUserCity())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserCity() == null) {
            if (!TextUtils.isEmpty(freshCity)) {
                userDataChangeFound = true;
            }
        }
        cachedUser.setUserCity(freshCity);

        if (cachedUser.getUserState() != null) {
            if (!freshState.equals(cachedUser.getUserState())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserState() == null) {
            if (!TextUtils.isEmpty(freshState)) {
                userDataChangeFound = true;
            }
        }
        cachedUser.setUserState(freshState);

        if (cachedUser.getUserZip() != null) {
            if (!freshZip.equals(cachedUser.getUserZip())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserZip() == null) {
            if (!TextUtils.isEmpty(freshZip)) {
                userDataChangeFound = true;
            }
        }
        cachedUser.setUserZip(freshZip);
    }

    /**
     * All three comparisons run before any setter, and each compares against a different cached
     * field, so the outcome matches comparing and writing one at a time.
     */
    private void updateUserPhoneNumbers() {
        String freshHomePhone = freshUser.getUserData().getHomePhoneNumber() == null ? "" : freshUser.getUserData().getHomePhoneNumber();
        String freshMobilePhone = freshUser.getUserData().getMobilePhoneNumber() == null ? "" : freshUser.getUserData().getMobilePhoneNumber();
        String freshWorkPhone = freshUser.getUserData().getWorkPhoneNumber() == null ? "" : freshUser.getUserData().getWorkPhoneNumber();

        if (cachedUser.getUserHomePhoneNumber() != null) {
            if (!freshHomePhone.equals(cachedUser.getUserHomePhoneNumber())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserHomePhoneNumber() == null) {
            if (!TextUtils.isEmpty(freshHomePhone)) {
                userDataChangeFound = true;
            }
        }

        if (cachedUser.getUserMobilePhoneNumber() != null) {
            if (!freshMobilePhone.equals(cachedUser.getUserMobilePhoneNumber())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserMobilePhoneNumber() == null) {
            if (!TextUtils.isEmpty(freshMobilePhone)) {
                userDataChangeFound = true;
            }
        }

        if (cachedUser.getUserWorkPhoneNumber() != null) {
            if (!freshWorkPhone.equals(cachedUser.getUserWorkPhoneNumber())) {
                userDataChangeFound = true;
            }
        } else if (cachedUser.getUserWorkPhoneNumber() == null) {
            if (!TextUtils.isEmpty(freshWorkPhone)) {
                userDataChangeFound = true;
            }
        }

        cachedUser.setUserHomePhoneNumber(freshHomePhone);
        cachedUser.setUserMobilePhoneNumber(freshMobilePhone);
        cachedUser.setUserWorkPhoneNumber(freshWorkPhone);
    }

    /**
     * A missing dealer code becomes "" and a missing location sequence "000". Returns true, after
     * storing a dealer built from the fresh code and flagging a user data change, only when the
     * dealer code changed.
     */
    private boolean updatePreferredDealer() {
        String freshPreferredDealerCode = freshUser.getUserData().getDealerCode() == null ? "" : freshUser.getUserData().getDealerCode();
        String freshPreferredDealerLocationSequence = freshUser.getUserData().getDealerLocationSequence() == null ? "000" : freshUser.getUserData().getDealerLocationSequence();
        boolean preferredDealerChangeFound = false;
        // Only the dealer code is compared; a changed location sequence under the same code is
        // ignored. Example: cached code "A1" and a missing fresh code give "" versus "A1", so a
        // change is found and a dealer with code "" is stored.
        if (cachedUser.getPreferredDealer() != null) {
            if (!freshPreferredDealerCode.equals(cachedUser.getPreferredDealer().getDealerCode())) {
                preferredDealerChangeFound = true;
            }
        } else if (cachedUser.getPreferredDealer() == null) {
            if (!TextUtils.isEmpty(freshPreferredDealerCode)) {
                preferredDealerChangeFound = true;
            }
        }


        if (preferredDealerChangeFound) {
            userDataChangeFound = true;
            cachedUser.setPreferredDealerLocal(new PelvizoDealer(freshPreferredDealerCode, freshPreferredDealerLocationSequence));
        } else {
            return false;
        }
        return true;
    }

    private void getPreferredDealerDetails() {
        // Looks up the dealer that updatePreferredDealer just stored, so it must run after it.
        // Success keeps the first returned dealer in downloadedDealer for finallyFinalize; an
        // empty result or a failure clears the cached preferred dealer instead. complete opens the
        // dealer gate and retries getMiles in both cases.
        FCABrandClient.getDealerInfo(PelvizoApp.getInstance().getEnvironment(), pelvizoApp, TAG, cachedUser.getPreferredDealer().getDealerCode(), cachedUser.getPreferredDealer().getDealerLocationSeq(), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {

            }

            @Override
            public void success(GetDealersData result) {
                if (result != null && result.getDealer() != null && !result.getDealer().isEmpty()) {
                    downloadedDealer =  PelvizoDealer.makePelvizoDealer(result.getDealer().get(0));
                    // The OSS id is copied out now because finallyFinalize writes downloadedOSSId
                    // back onto the same dealer before publishing it.
                    downloadedOSSId = downloadedDealer.getOSSDealerId();
                } else {
                    log("Dealer data null for code " + cachedUser.getPreferredDealer().getDealerCode());
                    cachedUser.preferredDealer = null;
                }
            }

            @Override
            public void failure(FCAClientException error) {
                log("Unable to get dealer info for dealer " + cachedUser.getPreferredDealer().getDealerCode());
                cachedUser.setPreferredDealerLocal(null);
            }

            @Override
            public void complete() {
                preferredDealerDetailsRequestComplete = true;
                getMiles();
            }
        });
    }


    private void getPreferredDealerOSSId() {

        // This gate opens synchronously; its getMiles call returns early because the details
        // lookup, started next, has not completed yet.
        preferredDealerOSSIDRequestComplete = true;
        getMiles();
    }

    /**
     * Diffs the garages by VIN. Example: cached {A, B} and fresh {B, C} give A to remove, B to
     * update and C to add, provided C has a year, a make, and a nameplate description or a model.
     * A fresh vehicle lacking those is neither added nor counted as a change.
     */
    private void updateGarage() {
        HashSet<String> vinsToRemove = new HashSet<>();
        HashSet<String> vinsToAdd = new HashSet<>();
        HashSet<String> vinsToUpdate = new HashSet<>();

        // An empty garage lets the key-set loops below and getMiles rely on a non-null map.
        if (cachedUser.getGarage() == null) {
            cachedUser.setGarage(new ArrayMap<String, PelvizoVehicleManager>());
        }

        ArrayMap<String, VADBVehicle> freshGarage = new ArrayMap<String, VADBVehicle>();
        if (freshUser.getVehicles() != null) {
            for (VADBVehicle v : freshUser.getVehicles()) {
                // Duplicate VINs in the fresh list collapse to the last one.
                freshGarage.put(v.getVin(), v);
            }
        }

        for (String vin : cachedUser.getGarage().keySet()) {
            if (!freshGarage.containsKey(vin)) {
                vinsToRemove.add(vin);
            } else {
                vinsToUpdate.add(vin);
            }
        }

        for (String vin : freshGarage.keySet()) {
            if (!cachedUser.getGarage().containsKey(vin)) {
                VADBVehicle v = freshGarage.get(vin);
                if (v.getYear() == null || v.getMake() == null || (v.getNamePlateDesc() == null && v.getModel() == null)) {
                    //We don't have enough information to display this vehicle in the GUI so don't add it
                } else {
                    vinsToAdd.add(vin);
                }
            }
        }

        if (vinsToRemove.size() > 0) {
            vehicleDataChangeFound = true;
        }

        for (String vin : vinsToRemove) {
            if (cachedUser.getCurrentVehicle() != null && vin.equals(cachedUser.getCurrentVehicle().getVIN())) {
                // Only the flag is raised; this method does not change the cached current-vehicle
                // reference.
                currentVehicleLost = true;
            }
            cachedUser.getGarage().remove(vin);
        }

        for (String vin : vinsToUpdate) {
            VADBVehicle v = freshGarage.get(vin);
            // updateWithVADBVehicleData reports whether the cached vehicle changed, and only that
            // result raises vehicleDataChangeFound.
            if (cachedUser.getGarage().get(vin).updateWithVADBVehicleData(v, cachedUser)) {
                vehicleDataChangeFound = true;
            }

            if (cachedUser.getCurrentVehicle() != null && vin.equals(cachedUser.getCurrentVehicle().getVIN())) {
                currentVehicleDataChangeFound = true;
            }
        }

        if (vinsToAdd.size() > 0) {
            vehicleDataChangeFound = true;
            // Alias lookups run asynchronously; updateGarageComplete is set right after, but
            // getMiles still waits for their completion count to reach numVehiclesToUpdate.
            updateVehicles(vinsToAdd, freshGarage);
        }

        updateGarageComplete = true;
        getMiles();
    }

    private void updateVehicles(HashSet<String> vinsToAdd, final ArrayMap<String, VADBVehicle> freshGarage) {
        // Target for the alias-completion count that the getMiles gate compares against.
        numVehiclesToUpdate = vinsToAdd.size();

        for (final String VIN : vinsToAdd) {
            // The vehicle enters the garage before its alias is known, so it stays even if the
            // lookup fails; success only sets the alias.
            cachedUser.addVehicleToGarage(new PelvizoVehicleManager(freshGarage.get(VIN), cachedUser));
            final PelvizoVehicleManager newlyAddedVehicle = cachedUser.getGarage().get(VIN);

            TweddleClient.getInstance().getMSMModelFinish(pelvizoApp.getTweddleEnvironment(), pelvizoApp, TAG, newlyAddedVehicle.getYear(), FCABrandTools.getBrandTweddleName(pelvizoApp, newlyAddedVehicle.getBrand()),
                    newlyAddedVehicle.getModelDisplay(), new TweddleAsyncCallback<TweddleModel, Exception>() {
                        @Override
                        public void start() {

                        }

                        @Override
                        public void success(TweddleModel result) {
                            newlyAddedVehicle.setModelTweddle(result.getModelName());
                        }

                        @Override
                        public void failure(Exception error) {
                            log("Unable to find Tweddle alias for vehicle " + VIN);
                        }

                        @Override
                        public void complete() {
                            // Runs after success and failure alike, so a failed lookup still
                            // counts toward the getMiles gate.
                            updatedVehiclesCountWrapper.incrementCount();
                            getMiles();
                        }
                    });
        }
    }

    private void getMiles() {
        //make sure all requests have completed
        if (!milesRequestsStarted && preferredDealerDetailsRequestComplete && preferredDealerOSSIDRequestComplete && updateGarageComplete && numVehiclesToUpdate == updatedVehiclesCountWrapper.getCount()) {
            milesRequestsStarted = true;
            vehiclesToGetMiles = new ArrayList<PelvizoVehicleManager>();
        } else {
            return;
        }

        // From here numVehiclesToUpdate counts owned vehicles only, and vehicles that are not
        // owned get no mileage or warranty calls. Example: three vehicles of which two are owned
        // give 2.
        numVehiclesToUpdate = 0;

        for (String vin: cachedUser.getGarage().keySet()) {
            PelvizoVehicleManager vm = cachedUser.getGarage().get(vin);
            if (vm.isOwnedVehicle()) {
                numVehiclesToUpdate++;
                vehiclesToGetMiles.add(vm);
            }
        }


        // With no owned vehicles the target is 0 and companyCarCountWrapper is still 0, so
        // finallyFinalize passes its check and ends the run; the loop below then does nothing.
        if(vehiclesToGetMiles.isEmpty()){
            finallyFinalize();
        }

        //Get miles
        for (PelvizoVehicleManager vehicle: vehiclesToGetMiles) {
            checkMileageUpToDate(vehicle);
        }
    }

    /**
     * Starts two independent calls for the vehicle, service history and recommended maintenance,
     * creating the shared maps on first use. Each stores an entry for the VIN in its success or
     * failure handler, null when data is missing, and its complete handler asks
     * finishCheckMileageUpToDate to try to combine them.
     */
    private void checkMileageUpToDate(final PelvizoVehicleManager vehicle) {
        if (mileageData == null) {
            mileageData = new ArrayMap<>();
        }
        if (dealerHistoryData == null) {
            dealerHistoryData = new ArrayMap<>();
        }

        boolean socialState = cachedUser.hasSocialState();
        FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(),
                pelvizoApp,
                TAG,
                vehicle.getVIN(),
                cachedUser.userId,
                cachedUser.getVADBOauthCredentials(),
                socialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(ChryslerHistoryStatusData result) {
                        // History is kept only when it has an item list, because
                        // finishCheckMileageUpToDate iterates that list without checking it for
                        // null.
                        if (result.getHistoryObject() != null && result.getHistoryObject().getHistoryItems() != null) {
                            dealerHistoryData.put(vehicle.getVIN(), result.getHistoryObject());
                        } else {
                            dealerHistoryData.put(vehicle.getVIN(), null);
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        dealerHistoryData.put(vehicle.getVIN(), null);
                    }

                    @Override
                    public void complete() {
                        finishCheckMileageUpToDate(vehicle.getVIN());
                    }
                });

        final String vin = vehicle.getVIN();
        FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(),
                pelvizoApp,
                TAG,
                vin,
                cachedUser.getUserId(),
                cachedUser.getVADBOauthCredentials(),
                socialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(MaintenanceStatusData result) {
                        //Handle success

                        if (result.getMileageSchedule() != null) {
                            mileageData.put(vin, result.getMileageSchedule().getLastOdometerReading());
                        } else {
                            mileageData.put(vin, null);
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        mileageData.put(vin, null);
                    }

                    // vehicleToGetMilesCounter rises on every completion. The app is told about
                    // mileage from the completion that brings the count up to the list size.
                    @Override
                    public void complete() {
                        //keep track of since we have started 1 call per vehicle so it will let us know success/failure per call
                        vehicleToGetMilesCounter++;
                        //same logic to determine if we are ready to update UI
                        //We wait until all calls are finished.
                        if (vehiclesToGetMiles.size() == vehicleToGetMilesCounter) {
                            pelvizoApp.onGetCurrentVehicleMileage(mileageData);
                        }

                        finishCheckMileageUpToDate(vin);
                    }
                });
    }

    private void finishCheckMileageUpToDate(String vin) {
        // -1 marks that no history odometer was found.
        int odometer = -1;

        //Only continues once both the service history and the maintenance results for this vin are in
        if (mileageData.containsKey(vin) && dealerHistoryData.containsKey(vin)) {
            {
                // Takes the highest odometer over all history items, e.g. readings 12000, 15000
                // and 9000 give 15000.
                if (dealerHistoryData.get(vin) != null) {
                    for (ChryslerHistoryItem item : dealerHistoryData.get(vin).getHistoryItems()) {
                        if (item.getOdometer() > odometer) {
                            odometer = item.getOdometer();
                        }
                    }
                }
            }

            // A history reading is pushed only when it beats the maintenance reading or that
            // reading is missing: 15000 against 14000 is stored and sent, 15000 against 16000 is
            // not. The map entry is updated first, so the warranty phase sends the larger value.
            if (odometer != -1 && (mileageData.get(vin) == null || mileageData.get(vin).intValue() < odometer)) {
                mileageData.put(vin, odometer);
                boolean socialState = cachedUser.hasSocialState();
                FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(),
                        pelvizoApp,
                        TAG,
                        vin,
                        cachedUser.getUserId(),
                        odometer,
                        cachedUser.getVADBOauthCredentials(),
                        socialState,
                        SignInUtil.getEncodedGigyaToken(),
                        SignInUtil.getEncodedGigyaSecret(),
                        new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                            @Override
                            public void start() {
                            }

                            @Override
                            public void success(MaintenanceStatusData result) {
                            }

                            @Override
                            public void failure(FCAClientException error) {
                            }

                            // Success and failure are ignored; only completion advances the
                            // mileage count.
                            @Override
                            public void complete() {
                                //count how many times the call gets back
                                mileageCountWrapper.incrementCount();
                                //go onto company car
                                getCompanyCarInfo();
                            }
                        });
            } else {
                // No push is needed, so the vehicle counts as done at once.
                mileageCountWrapper.incrementCount();
                getCompanyCarInfo();
            }
        }
    }

    private void getCompanyCarInfo() {
        // Passes only when every owned vehicle has finished its mileage step, then starts one
        // warranty call per vehicle; earlier callers return without effect.
        if (numVehiclesToUpdate == mileageCountWrapper.getCount()) {
            if (mWarrantyResponse == null) {
                mWarrantyResponse = new ArrayMap<>();
            }
            boolean b2c = cachedUser.hasSocialState();
            // Sets the target to the list size, which equals the owned-vehicle count from
            // getMiles; finallyFinalize compares warranty completions against it.
            numVehiclesToUpdate = vehiclesToGetMiles.size();
            for (final PelvizoVehicleManager vehicle : vehiclesToGetMiles) {
               //company car stuff
                final String vin = vehicle.getVIN();
                // The odometer sent falls back to 0 when no reading is known.
                int odometer = mileageData.get(vin) == null ? 0 : mileageData.get(vin).intValue();

                FCAVADBClient.getWarrantyInfo(pelvizoApp.getFCAEnvironment(),

                        pelvizoApp,
                        TAG,
                        cachedUser.VADBOauthCredentials,
                        vin,
                        cachedUser.userId,
                        odometer,

                        b2c,
                        SignInUtil.getEncodedGigyaToken(),
                        SignInUtil.getEncodedGigyaSecret(),
                        new FCAAsyncCallback<WarrantyResponse, FCAClientException>() {
                            @Override
                            public void start() {

                            }

                            @Override
                            public void success(WarrantyResponse result) {
                                // Counts only successes, so the warranty map is handed to the app
                                // at completion only when no call failed.
                                mWarrantyResponseCounter++;
                                mWarrantyResponse.put(vin, result);
                                VehicleManagerInterface vehicleManager = cachedUser.getGarage().get(vin);
                                if (vehicleManager != null && result != null && result.getWcc() != null) {
                                    // A vehicle is marked a company car exactly when its warranty
                                    // code equals COMPANY_CAR_WCC; a null response or code leaves
                                    // the flag as it was.
                                    vehicleManager.setIsCompanyCar(result.getWcc().equals(COMPANY_CAR_WCC));
                                }
                                //Todo: this doesnt get called when all calls are complete but when EACH of them is complete and there could be 2 vehicles?
                            }

                            @Override
                            public void failure(FCAClientException error) {
                                //ToDo: do we need to show error notice?

                            }

                            @Override
                            public void complete() {
                                if (vehiclesToGetMiles.size() == mWarrantyResponseCounter) {
                                    pelvizoApp.onGetWarrantyInfo(mWarrantyResponse);
                                }
                                // Completion, unlike success, counts every call, so
                                // finallyFinalize still runs after failures.
                                companyCarCountWrapper.incrementCount();
                                finallyFinalize();
                            }
                        });
            }
        }
    }

    /**
     * Acts only once companyCarCountWrapper reaches the target. The downloaded dealer, with its
     * OSS id restored, replaces the locally built one only now. The listener hears user changes,
     * then current-vehicle loss, then vehicle changes. The callback gets success only if its
     * request is still active, and the request is removed either way.
     */
    private void finallyFinalize() {
        if (numVehiclesToUpdate == companyCarCountWrapper.getCount()) {
            if (downloadedDealer != null) {
                downloadedDealer.setOSSDealerId(downloadedOSSId);
                cachedUser.setPreferredDealerLocal(downloadedDealer);
            }

            if (dataChangeListener != null) {
                if (userDataChangeFound) {
                    dataChangeListener.onUserDataChanged();
                }
                if (currentVehicleLost) {
                    dataChangeListener.onCurrentVehicleLost();
                }
                if (vehicleDataChangeFound) {
                    dataChangeListener.onVehicleDataChanged(currentVehicleDataChangeFound);
                }
            }

            if (callback != null && cachedUser.requestActive(request)) {
                callback.success(null);
                callback.complete();
            }
            cachedUser.removeRequest(request);
        }
    }

    private void log(String message) {
    }

}
