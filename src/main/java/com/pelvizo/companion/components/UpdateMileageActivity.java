/*
 * Lets the user enter a new odometer reading for the current vehicle in an action-sheet dialog and
 * sends it to the vehicle service. Each time the activity starts, it fetches the vehicle's service
 * history and keeps the highest qualifying odometer reading in minValue. updateMileage sends a
 * reading only if it is strictly above that floor; otherwise it shows a too-low dialog. The
 * starting value comes from an int intent extra, and a successful save returns the server's last
 * odometer reading under the same extra key with RESULT_OK. A failed save restores the form and
 * offers a retry through showSaveError.
 */
package com.pelvizo.companion.components;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a utility activity with a custom edit update dialog.
 * This activity performs the following network calls:
 *
 * {@link FCAVADBClient#getChryslerVehicleServiceHistory}
 * {@link FCAVADBClient#setVehicleMileage}
 */
public class UpdateMileageActivity extends ActionSheetDialogActivity {

    // Intents
    public static final String UPDATE_MILEAGE_ARG_CURRENT_MILEAGE = "updatemileage_arg_current_mileage";

    // Member variables    
    BrandedProgressGif progress;
    CallToActionButton yes;
    CallToActionButton cancel;
    /**
     * Mileage passed in by the caller; it is 0 when the extra is absent, and then the entry field
     * is left blank.
     */
    int currentVehicleMileage;
    /**
     * Exclusive floor for a new reading: 0 by default, reset to -1 when the history request
     * starts, then raised to the highest qualifying odometer in the history.
     */
    int minValue;
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;
    /**
     * US-locale formatter used only to show minValue with grouping in the too-low message, e.g.
     * 45230 as "45,230".
     */
    NumberFormat numberFormat;
    CustomFontEditText entry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            if (getIntent().hasExtra(UPDATE_MILEAGE_ARG_CURRENT_MILEAGE)) {
                currentVehicleMileage = getIntent().getIntExtra(UPDATE_MILEAGE_ARG_CURRENT_MILEAGE, 0);
            }
        }

        numberFormat = NumberFormat.getNumberInstance(Locale.US);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();

        progress = findViewById(R.id.progress);
        yes = findViewById(R.id.yes);
        cancel = findViewById(R.id.cancel);
        entry = findViewById(R.id.mileage_entry);

        entry.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);
        // Numeric input is limited to seven characters, so the largest typed value is 9999999,
        // well inside int range for Integer.parseInt.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(7);
        entry.setFilters(filterArray);

        // The field is pre-filled only for a nonzero mileage, so a missing extra or a value of 0
        // shows an empty field.
        if (currentVehicleMileage != 0) {
            entry.setText(String.format(Locale.US, "%d", currentVehicleMileage));
        }

        getActionSheet().showCloseButton(false);
        getActionSheet().showDimple(false);
        findViewById(android.R.id.content).setOnClickListener(null);

        yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                updateMileage();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Signals cancellation to the caller with no result intent before closing the
                // sheet.
                setResult(RESULT_CANCELED);
                getActionSheet().dismiss();
            }
        });

    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_update_mileage;
    }

    @Override
    protected void onStart() {
        // Runs on every start: shows the spinner and requests the service history that sets
        // minValue. useSocial is true only when a current user exists and has social state; it is
        // passed to the client with the encoded token and secret.
        progress.setVisibility(View.VISIBLE);
        boolean useSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException> callback
                = new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {

            @Override
            public void start() {
                // Resets the floor so a fresh history replaces any earlier value. If the request
                // then fails, minValue stays -1 and any reading of 0 or more passes the check in
                // updateMileage.
                minValue = -1;
            }

            @Override
            public void success(ChryslerHistoryStatusData historyData) {
                if (historyData.getHistoryObject() != null
                        && historyData.getHistoryObject().getHistoryItems() != null) {
                    Date dateAquired = null;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // If the acquisition date is missing or not in yyyy-MM-dd form, the parse
                    // throws, dateAquired stays null and every history item is counted.
                    try {
                        dateAquired = sdf.parse(currentVehicle.getDateAquired());
                    } catch (Exception e) {
                        stacktrace(e);
                    }
                    for (ChryslerHistoryItem item : historyData.getHistoryObject().getHistoryItems()) {
                        final boolean missingDateAquired = dateAquired == null;
                        final boolean missingDateOfService = item.getServiceDate() == null;
                        final boolean serviceHappenedAfterDateAquired = !missingDateAquired
                                && !missingDateOfService
                                && dateAquired.before(item.getServiceDate());
                        // An item counts when either date is missing or the service came strictly
                        // after acquisition. For example, items at 12000 and 30500 miles, both
                        // after acquisition, leave minValue at 30500, while a 40000-mile item from
                        // before acquisition is ignored.
                        final boolean checkMileage = missingDateAquired
                                || missingDateOfService
                                || serviceHappenedAfterDateAquired;
                        if (checkMileage && item.getOdometer() > minValue) {
                            minValue = item.getOdometer();
                        }
                    }
                }
            }

            @Override
            public void failure(FCAClientException exception) {
                // Do nothing
            }

            @Override
            public void complete() {
                progress.setVisibility(View.GONE);
            }
        };

        FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(),
                this, getLoggingTag(),
                currentVehicle.getVIN(),
                currentUser.getUserId(),
                currentUser.getVADBOauthCredentials(), useSocial,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                callback);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Drops pending requests made under this activity's logging tag; the history request is
        // issued again on the next onStart.
        FCAVADBClient.cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    /**
     * Hides the keyboard, reads the entry, and either saves the reading or shows the too-low
     * dialog. Empty or unparseable text yields 0, which passes only when minValue is -1.
     */
    private void updateMileage() {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(this);
        int mileage = 0;
        try {
            mileage = Integer.parseInt(entry.getText().toString());
        } catch (NumberFormatException nfe) {
            // Do nothing, defaults to 0
        }

        // The comparison is strict: with minValue 30500, 30500 is rejected and 30501 is sent.
        if (mileage > minValue) {
            boolean useSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

            FCAAsyncCallback<MaintenanceStatusData, FCAClientException> callback
                    = new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {

                @Override
                public void start() {
                    // Hides the form and shows the spinner while the save is in flight, so the
                    // buttons cannot resend it.
                    yes.setVisibility(View.GONE);
                    cancel.setVisibility(View.GONE);
                    entry.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(MaintenanceStatusData statusData) {
                    // Returns the server's last odometer reading rather than the typed value,
                    // under the same extra key the caller used to pass the starting mileage.
                    final int newMileage = statusData.getMileageSchedule().getLastOdometerReading();
                    final Intent intent = new Intent(UpdateMileageActivity.this, MainActivity.class);
                    intent.putExtra(UPDATE_MILEAGE_ARG_CURRENT_MILEAGE, newMileage);
                    setResult(RESULT_OK, intent);
                    getActionSheet().dismiss();
                }

                @Override
                public void failure(FCAClientException exception) {
                    // Restores the form so the typed value stays available for the retry offered
                    // by showSaveError.
                    yes.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.VISIBLE);
                    entry.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                    showSaveError();
                }

                @Override
                public void complete() {
                    // do nothing
                }
            };
            FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(),
                    this, getLoggingTag(),
                    currentVehicle.getVIN(),
                    currentUser.getUserId(),
                    mileage,
                    currentUser.getVADBOauthCredentials(),
                    useSocial, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    callback);
        } else {
            // Shows the floor with grouping separators and a single OK button; an empty string is
            // passed as the second button text.
            AlertDialogUtil.showDefaultDialog(this,
                    getString(R.string.service_mileage_error_too_low_title),
                    getString(R.string.service_mileage_error_too_low_message, numberFormat.format(minValue)),
                    getString(R.string.ok),
                    "", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null);
        }

    }

    /**
     * Try again dismisses the dialog and reruns updateMileage, which re-reads the entry and
     * re-checks minValue before resending. Cancel only dismisses and leaves the form shown.
     */
    private void showSaveError() {
        AlertDialogUtil.showDefaultDialog(this, R.string.service_mileage_error_communicating_title,
                R.string.service_mileage_error_communicating_message,
                R.string.try_again, R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateMileage();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }
}
