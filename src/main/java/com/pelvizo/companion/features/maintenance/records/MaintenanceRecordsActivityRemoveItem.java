/*
 * Confirmation sheet that deletes one user-entered service history record on the server. The
 * caller passes the record under ARG_HISTORY_ITEM; the keep button ends with RESULT_CANCELED. The
 * delete button sends the record's id with the current vehicle's VIN and the user's credentials,
 * and the sheet closes with RESULT_OK once the server confirms. While the request runs, the
 * buttons are swapped for a progress view; a failure restores them and offers a retry dialog.
 * Requests started under this screen's logging tag are cancelled in onStop.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;

public class MaintenanceRecordsActivityRemoveItem extends ActionSheetDialogActivity {

    /**
     * Extras key that must hold the CombinedHistoryItem to delete.
     */
    public static final String ARG_HISTORY_ITEM = "activity_maint_history_remove_item";
    /**
     * Request code for starting this sheet for a result.
     */
    public static final int REQUEST_CODE_REMOVE_HISTORY_ITEM = 8;

    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;
    BrandedProgressGif progress;

    CallToActionButton yes;
    CallToActionButton no;

    /**
     * The record to delete; its getNonChryslerId value is the only field of it that the delete
     * request sends.
     */
    CombinedHistoryItem itemToRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_HISTORY_ITEM)) {
            itemToRemove = getIntent().getExtras().getParcelable(ARG_HISTORY_ITEM);

            // A record without an id cannot be addressed on the server, so the sheet is dismissed;
            // the setup below still runs afterwards.
            if (TextUtils.isEmpty(itemToRemove.getNonChryslerId())) {
                log("Item to remove missing service id!");
                getActionSheet().dismiss();
            }
        } else {
            log("No item to remove!");
            getActionSheet().dismiss();
        }

        // User and vehicle are read once here; deleteItem takes the VIN, user id and OAuth
        // credentials from these fields.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();

        progress = (BrandedProgressGif) findViewById(R.id.maint_history_remove_progress);
        yes = (CallToActionButton) findViewById(R.id.maint_history_remove_delete);
        no = (CallToActionButton) findViewById(R.id.maint_history_remove_keep);

        // With no close button on the sheet, the two buttons are its on-screen ways out.
        getActionSheet().showCloseButton(false);
        getActionSheet().showDimple(false);

        findViewById(android.R.id.content).setOnClickListener(null);    // catches all clicks to no action for the sheet behind

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is set before dismissing, so the caller learns that nothing was
                // deleted.
                setResult(RESULT_CANCELED);
                getActionSheet().dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        // Cancels every request this screen started under its logging tag once it stops being
        // visible, so a pending delete is dropped when the user leaves.
        FCAVADBClient.cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    /**
     * Also called again from the retry button of the failure dialog, so each retry is a new
     * request with the same record id. The social flag is read fresh from the app and is false
     * when there is no current user.
     */
    private void deleteItem() {
        boolean isSocialUser = (pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState()) ? true : false;
        FCAVADBClient.deleteNonChryslerServiceHistoryItem(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(), currentVehicle.getVIN(),
                currentUser.getUserId(), itemToRemove.getNonChryslerId(),
                currentUser.getVADBOauthCredentials(), isSocialUser, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                        // With both buttons hidden for the whole request, a second tap cannot
                        // start a duplicate delete.
                        yes.setVisibility(View.GONE);
                        no.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void success(NonChryslerHistoryStatusData data) {
                        // remove successful
                        setResult(RESULT_OK);
                        getActionSheet().dismiss();
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // Restoring the buttons lets the user delete again or keep the record
                        // after closing the dialog with cancel.
                        yes.setVisibility(View.VISIBLE);
                        no.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);

                        AlertDialogUtil.showDefaultDialog(MaintenanceRecordsActivityRemoveItem.this,
                                R.string.maint_history_remove_fail_title, R.string.maint_history_remove_fail_desc,
                                R.string.retry, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // try again
                                        deleteItem();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // dismiss only the alert dialog
                                        dialog.dismiss();
                                    }
                                });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Layout for the sheet's content; onCreate finds the progress view and both buttons in it by
     * id.
     */
    @Override
    public int getContentLayout() {
        return R.layout.activity_maintenance_history_remove_item;
    }
}
