/*
 * Uses the account-information update screen as an add-vehicle step. It snapshots the garage's
 * VINs when created, saves the edited profile, and then works out which VINs appeared. Saving runs
 * as a chain: updateProfile sends the profile update, its success calls updateBackend to trigger a
 * backend update, and that success passes on to syncProfile, while a trigger failure goes to
 * handleFailure. saveProfile's callback then compares the garage with the snapshot. One new VIN
 * opens a found-vehicle screen, several open FoundVehiclesActivity, and none falls back to
 * handleFailure, which continues only if the garage already holds a vehicle.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.features.more.account.UpdateAccountInformationBaseFragment;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.startup.FoundVehiclesActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.HashSet;
import java.util.Set;

public class AddVehicleFragmentUpdateContactInfo extends UpdateAccountInformationBaseFragment {

    /**
     * Garage VINs captured in onCreate. getAddedVINs subtracts them from the current garage keys,
     * so a VIN present before the save never counts as added.
     */
    protected Set<String> preAddVINs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The snapshot is taken at creation, before any save can run, so it reflects the garage as
        // it was before the update.
        preAddVINs = buildVINList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CustomFontTextView titleTV = view.findViewById(R.id.updateContactInfoTitle);
        if (titleTV != null) {
            titleTV.setText(getString(R.string.add_vehicle_contact_info_title));
        }

        CallToActionButton button = view.findViewById(R.id.addVehicleUpdateContactInfoCallToActionButton);
        if (button != null) {
            button.setButtonText(getString(R.string.add_vehicle_contact_info_button));
        }
    }

    @Override
    protected void saveProfile() {
        updateProfile(new PelvizoAsyncCallback<VADBUpdateResponse, Exception>() {

            @Override
            public void start() {
                // progress comes from the base fragment and may be null, so each use is guarded.
                if (progress != null) {
                    progress.show();
                }
            }

            @Override
            public void success(VADBUpdateResponse updateProfileResponse) {
                if (progress != null) {
                    progress.hide();
                }

                // Null when the garage has no VIN outside preAddVINs. For example, a snapshot of
                // {A} and a garage of {A, B} gives {B}.
                Set<String> addedVINs = getAddedVINs();

                Intent intent = null;

                if (addedVINs != null) {
                    // One analytics event is sent per new VIN. The payload does not include the
                    // VIN, so two added vehicles send two identical events.
                    for (String addedIdent : addedVINs) {
                        ArrayMap<String, String> data = new ArrayMap<>();
                        data.put("addVehicle", "default");
                        data.put("addVehicleBy", "contact");
                        data.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));

                        AnalyticsUtil.adobeTrackAction("addVehicle", data);
                    }

                    if (addedVINs.isEmpty()) {

                        // With a null callback, handleFailure only checks the garage. true means
                        // at least one vehicle exists, and the activity is finished. false shows a
                        // dialog whose OK just dismisses it.
                        if (handleFailure(null, null)) {
                            getActivity().finish();
                        }
                    } else if (addedVINs.size() == 1) {
                        // The set has exactly one element here, and that element is the added VIN.
                        String vin = (String) addedVINs.toArray()[0];

                        // The VIN comes from the garage's own keys, so the lookup finds the entry
                        // it was taken from.
                        VehicleManagerInterface vehicleAdded = currentUser.getGarage().get(vin);

                        if (!vehicleAdded.isValidVINVehicle()) {
                            if (getActivity() != null) {
                                NavigationUtil.handleAppEntry(getActivity());
                            }
                        } else if (vehicleAdded.isOwnedVehicle()) {
                            intent = new Intent(getActivity(), AddVehicleFoundActivityVinOwner.class);
                        } else if (vehicleAdded.isValidVINVehicle() && !vehicleAdded.isOwnedVehicle()) {
                            intent = new Intent(getActivity(), AddVehicleFoundActivityNoOwner.class);
                        }

                        // In this branch the current activity is left open after the found screen
                        // starts. It is also left open in the handleAppEntry case.
                        if (intent != null && getActivity() != null) {
                            intent.putExtra("vin_key", vin);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } else {
                        // Two or more new VINs open FoundVehiclesActivity without a vin_key extra,
                        // and this activity finishes.
                        intent = new Intent(getActivity(), FoundVehiclesActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } else {
                    // Same fallback as for an empty set: with no new VIN, going on depends only on
                    // whether the garage already holds a vehicle.
                    if (handleFailure(null, null) && getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void failure(Exception result) {
                // On failure only the progress is hidden. updateProfile or handleFailure has
                // already shown a dialog and calls this after the user dismisses it.
                if (progress != null) {
                    progress.hide();
                }
            }

            @Override
            public void complete() {
            }
        });
    }

    @Override
    protected void updateProfile(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        // buildVADBUser, from the base fragment, supplies the request body.
        UpdateProfileRequest.Request.UpdateProfileVADBUser fcaUpdate = buildVADBUser();

        // Social state counts as false when there is no current user.
        boolean isSociallyLoggedIn = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.updateProfile(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(),
                getLoggingTag(), currentUser.getVADBOauthCredentials(), fcaUpdate, isSociallyLoggedIn,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {

            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(VADBUpdateResponse updateProfileResponse) {
                // The host activity is cast to DebugLoggingActivity. If it is missing or stopped,
                // the chain ends here and the callback is never told.
                DebugLoggingActivity activity = (DebugLoggingActivity) getActivity();
                if (activity == null || activity.isStopped()) {
                    return; // return early
                }

                // A successful profile update goes on to the backend trigger, passing the same
                // response and callback along.
                updateBackend(updateProfileResponse, callback);
            }

            @Override
            public void failure(FCAClientException finalError) {
                DebugLoggingActivity activity = (DebugLoggingActivity) getActivity();
                if (activity == null || activity.isStopped()) {
                    return; // return early
                }

                String message = null;

                if (finalError != null) {
                    if ("9998".equalsIgnoreCase(finalError.getApiErrorCode())) {
                        // CODE_EMAIL_ALREADY_REGISTERED_DIFFERENT_USER
                        message = getString(R.string.edit_email_address_already_registered_error);
                    } else {
                        // Any other code gets the generic message, with the exception text after a
                        // blank line when the exception has one.
                        message = getString(R.string.edit_information_error_message);

                        String exceptionMessage = finalError.getMessage();
                        if (!TextUtils.isEmpty(exceptionMessage)) {
                            message += "\n\n" + exceptionMessage;
                        }
                    }
                }

                // Failsafe
                if (TextUtils.isEmpty(message)) {
                    // Covers a null error, which leaves message null above.
                    message = getString(R.string.edit_information_error_message);
                }

                AlertDialogUtil.showDefaultDialog(getActivity(), null, message,
                        getString(R.string.vadb_ok_lowercase_button), null, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int position) {

                                // The callback learns of the failure only after the user dismisses
                                // the dialog, and in this handler complete follows failure.
                                dialog.dismiss();

                                if (callback != null) {
                                    callback.failure(finalError);
                                    callback.complete();
                                }
                            }
                        }, null);
            }

            @Override
            public void complete() {
                // Do nothing
            }

        });

    }

    /* (non-Javadoc)
     * @see com.pelvizo.companion.features.more.account.UpdateAccountInformationBaseFragment#updateBackend(com.obdaren.fcaclient.data.vadb.VADBUpdateResponse, com.pelvizo.companion.util.PelvizoAsyncCallback)
     */
    @Override
    protected void updateBackend(final VADBUpdateResponse updateProfileResponse, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        // Same social-login check as in updateProfile, made again for the backend trigger.
        boolean isSociallyLoggedIn = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        // The backend trigger is sent for the current user's id, with that user's credentials.
        FCAVADBClient.triggerUserBackendUpdate(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(),
                getActivity(), getLoggingTag(), pelvizoApp.getCurrentUser().getUserId(),
                pelvizoApp.getCurrentUser().getVADBOauthCredentials(), isSociallyLoggedIn,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {

                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(VADBUpdateResponse response) {
                        // syncProfile, from the base fragment, receives the original profile
                        // update response, not this trigger's response.
                        syncProfile(updateProfileResponse, callback);
                    }

                    @Override
                    public void failure(FCAClientException finalError) {
                        // A trigger failure is not shown as an error when the garage already has a
                        // vehicle. handleFailure then reports success with a null response.
                        handleFailure(finalError, callback);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * With at least one vehicle in the garage, returns true and sends success(null) then complete
     * to any callback. With an empty or null garage, it returns false and shows a dialog whose OK
     * sends failure then complete.
     */
    private boolean handleFailure(final FCAClientException finalError, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        boolean continueToNextStep = false;

        if (currentUser.getGarage() != null && currentUser.getGarage().size() != 0) {
            continueToNextStep = true;

            if (callback != null) {
                callback.success(null);
                callback.complete();
            }
        } else {
            AlertDialogUtil.showDefaultDialog(getActivity(), 0,
                    R.string.add_vehicle_contact_info_csfo_dialog_message, R.string.vadb_ok_lowercase_button, 0,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            dialog.dismiss();

                            if (callback != null) {
                                callback.failure(finalError);
                                callback.complete();
                            }
                        }
                    }, null);
        }

        return continueToNextStep;
    }

    /**
     * Copies the garage keys into a new set on each call, so later garage changes do not alter a
     * snapshot. A missing user or garage gives an empty set.
     */
    private Set<String> buildVINList() {
        HashSet<String> vins = new HashSet<>();

        if (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getGarage() != null) {
            for (String key : pelvizoApp.getCurrentUser().getGarage().keySet()) {
                vins.add(key);
            }
        }

        return vins;
    }

    private Set<String> getAddedVINs() {
        Set<String> postAddVINs = buildVINList();

        // removeAll works as a set difference, so a VIN removed from the garage since the snapshot
        // is not reported.
        postAddVINs.removeAll(preAddVINs);
        if (postAddVINs.size() > 0) {
            return postAddVINs;
        }

        // null, rather than an empty set, is how callers learn that no VIN was added.
        return null;
    }
}
