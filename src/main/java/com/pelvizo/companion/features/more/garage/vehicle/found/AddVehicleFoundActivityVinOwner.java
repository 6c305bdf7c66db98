/*
 * Shows the found-vehicle screen for a vehicle the user holds by VIN: details, an owner or company
 * status tab, the VIN, a remove link, a nickname field and a custom-photo upload. Take Photo
 * launches the photo action sheet for a result, and onActivityResult stores the returned path and
 * previews the image. Done starts a nickname request, a photo request, both or neither, each
 * guarded by a "needed" flag. Each success callback calls doFinishCheck, which hides the progress
 * view and navigates to app entry only once every needed upload is marked done. Pending callbacks
 * registered under this screen's logging tag are cancelled in onStop.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class AddVehicleFoundActivityVinOwner extends AddVehicleFoundBaseActivity {
    private CustomFontTextView vehicleName;
    private CustomFontTextView ownerTab;
    private CustomFontTextView removeTextView;
    private CustomFontEditText editText;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the photo action sheet's result.
     */
    public static final int PHOTO_REQUEST = 200;
    private CallToActionButton takePhotoBtn;
    private CallToActionButton doneBtn;
    private LinearLayout removeVehicleView;
    private ImageView trashIcon;
    private FullPageBrandedProgress progress;
    private CustomFontTextView vinTextView;
    private CustomFontTextView makeModelTextView;

    private String imagePath;

    //Default
    private boolean photoTaken;
    /**
     * Set on every Done tap and read by doFinishCheck to decide which uploads it must wait for.
     */
    private boolean photoUploadNeeded;
    private boolean nickNameUploadNeeded;

    //Upload Status
    private boolean isNickNameUploaded;
    /**
     * Set true on photo success, or after the user dismisses the photo-failure dialog, and reset
     * to false whenever a new photo is picked so the next Done uploads it.
     */
    private boolean isPhotoUploaded;
    /**
     * Applied to the nickname field as a LengthFilter, so typing stops at 50 characters.
     */
    public static final int NAME_MAXIMUM_INPUT_LENGTH = 50;


    //Take Photo button listener
    private View.OnClickListener takePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AddVehicleFoundActivityVinOwner.this, ActionSheetAddPhotoActivity.class);
            // The action sheet receives a JPEG quality of 90 as an extra.
            intent.putExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 90);
            startActivityForResult(intent, PHOTO_REQUEST);
        }
    };

    // Handles the photo returned by the add photo action sheet
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results that are not OK change nothing. An OK result with another request code, or
        // without the photo path extra, just reloads the stored vehicle image.
        if (resultCode == RESULT_OK) {
            if (requestCode == PHOTO_REQUEST && data.hasExtra("key_internal_photo_path")) {
                imagePath = data.getExtras().getString("key_internal_photo_path");

                if (imagePath != null) {
                    setFromPicker(imagePath);
                }
                // photoTaken is set even if the path is null, but the Done handler also requires a
                // non-null imagePath, so no upload starts in that case.
                photoTaken = true;
                isPhotoUploaded = false;
            } else {
                // Show the vehicle's stored image
                setImage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fmrl_update_garage_fragment);

        titleBarTV = this.findViewById(R.id.add_vehicle_found_fragment_title_tv);
        titleBarTV.setText("VEHICLE FOUND");
        titleBarTV.setContentDescription(getString(R.string.add_vehicle_found_header_description));

        vehicleImage = findViewById(R.id.add_vehicle_found_fragment_car_iv);
        vehicleName = findViewById(R.id.add_vehicle_found_fragment_name_tv);
        ownerTab = findViewById(R.id.add_vehicle_found_fragment_owner_tab_tv);

        removeTextView = this.findViewById(R.id.add_vehicle_found_fragment_remove_tv);
        editText = findViewById(R.id.add_vehicle_found_fragment_edit_text);
        takePhotoBtn = findViewById(R.id.add_vehicle_found_fragment_take_photo_btn);
        doneBtn = findViewById(R.id.add_vehicle_found_fragment_done_btn);
        removeVehicleView = findViewById(R.id.add_vehicle_found_fragment_remove_ll);
        trashIcon = this.findViewById(R.id.add_vehicle_found_fragment_delete_iv);
        progress = findViewById(R.id.fullpage_branded_progress);
        vinTextView = findViewById(R.id.add_vehicle_found_fragment_vin_tv);
        makeModelTextView = this.findViewById(R.id.add_vehicle_found_fragment_name_vehicle_label);

        takePhotoBtn.setButtonText("UPLOAD MY OWN PHOTO");
        takePhotoBtn.setButtonIcon(ContextCompat.getDrawable(this, R.drawable.ic_add_image_green));
        takePhotoBtn.setOnClickListener(takePhotoListener);

        doneBtn.setButtonText("DONE");
        doneBtn.setOnClickListener(doneListener);

        removeVehicleView.setOnClickListener(removeVehicleListener);

        // Lowercased so the year/make/model line reaches toCamelCase in lowercase; the fields stay
        // lowercase afterwards.
        year = year.toLowerCase();
        make = make.toLowerCase();
        model = model.toLowerCase();

        //Vehicle details
        String detailsTxt = year + " " + make + " " + model;
        String convertedDetailsTxt = Util.toCamelCase(detailsTxt);
        makeModelTextView.setText(convertedDetailsTxt);

        if (vmi != null) {
            if (vmi.isValidVINVehicle()) {
                String vin = String.format(Locale.US, getString(R.string.vehicle_vin_format), vmi.getVIN());
                vinTextView.setText(vin);
            }
            vinTextView.setVisibility(vmi.isValidVINVehicle() ? View.VISIBLE : View.GONE);

            String name = vmi.getNickname();
            vehicleName.setText(name);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_MAXIMUM_INPUT_LENGTH)});

            trashIcon.setColorFilter(ContextCompat.getColor(this, BrandUtil.getBrandColorMain(vmi.getBrand())));
            removeTextView.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(vmi.getBrand())));

            // Company status is checked first, so a vehicle that is both a company car and owned
            // shows the company label; a vehicle that is neither hides the tab.
            ownerTab.setVisibility(View.VISIBLE);
            if (vmi.isCompanyCar()) {
                ownerTab.setText(getString(R.string.company_vehicle_status));
            } else if (vmi.isOwnedVehicle()) {
                ownerTab.setText(getString(R.string.owner_status));
            } else {
                ownerTab.setVisibility(View.GONE);
            }
        }

        // Show the vehicle's stored image
        setImage();
        setToolbarTitle(getString(R.string.add_vehicle_found_header), getString(R.string.add_vehicle_found_header_description), true);
    }

    @Override
    protected void onStop() {
        // Cancels callbacks registered under this screen's logging tag, so upload results are not
        // delivered after the screen has stopped.
        if (PelvizoApp.getInstance().getCurrentUser() != null) {
            PelvizoApp.getInstance().getCurrentUser().cancelAllRequestCallbacks(getLoggingTag());
        }
        super.onStop();
    }

    protected View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty field means no nickname request is made and the existing nickname is kept.
            String userNickName = editText.getText().toString();

            //Nickname
            if (!TextUtils.isEmpty(userNickName)) {
                // Each needed flag is set before its request starts, so doFinishCheck, when called
                // from that request's callback, knows to wait for it.
                nickNameUploadNeeded = true;
                makeNicknameRequest(userNickName);
            } else {
                nickNameUploadNeeded = false;
            }

            // Handle custom photo
            if (photoTaken && imagePath != null && !isPhotoUploaded) {
                photoUploadNeeded = true;
                makeAddImageRequest(imagePath);
            } else {
                photoUploadNeeded = false;
            }

            // When nothing needs uploading, both flags are false and this call hides the progress
            // view and navigates at once. Otherwise it returns early and the request callbacks
            // call it again.
            doFinishCheck();
        }
    };

    /**
     * Sends the nickname for this VIN and shows the progress view when the request starts. On
     * success it marks the nickname done and re-runs the finish check. On failure it hides the
     * progress view and shows an error dialog, leaving isNickNameUploaded false, so the screen
     * stays open until Done is tapped again.
     */
    private void makeNicknameRequest(String nickname) {
        PelvizoApp.getInstance().getCurrentUser().setVehicleNickname(getLoggingTag(), vmi.getVIN(), nickname, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                showFullPageProgress();
            }

            @Override
            public void success(Void result) {
                isNickNameUploaded = true;
                doFinishCheck();
            }

            @Override
            public void failure(Exception error) {
                hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(AddVehicleFoundActivityVinOwner.this, getString(R.string.setting_nickname_error).toUpperCase(), getString(R.string.setting_nickname_error_body), getString(R.string.okay), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Uploads the picked image file for this VIN. Unlike the nickname path, dismissing the failure
     * dialog marks the photo as handled and re-runs the finish check, so a failed photo does not
     * keep the user on this screen.
     */
    private void makeAddImageRequest(String path) {
        PelvizoApp.getInstance().getCurrentUser().addCustomVehicleImage(getLoggingTag(), vmi.getVIN(), path, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                showFullPageProgress();
            }

            @Override
            public void success(Void result) {
                isPhotoUploaded = true;
                doFinishCheck();
            }

            @Override
            public void failure(Exception error) {
                hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(AddVehicleFoundActivityVinOwner.this, R.string.garage_vehicle_uploadimage_failed_title, R.string.setting_new_image_error_body, R.string.okay, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                isPhotoUploaded = true;
                                doFinishCheck();
                            }
                        }, null);
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Returns while any needed upload is still pending. For example, with both uploads needed, a
     * nickname success first returns because the photo is not uploaded yet; the later photo
     * success passes both checks and leaves the screen.
     */
    private void doFinishCheck() {
        if (photoUploadNeeded && !isPhotoUploaded) {
            return;
        }
        if (nickNameUploadNeeded && !isNickNameUploaded) {
            return;
        }
        // Navigation happens only in the hide callback, after the progress view reports that it
        // has hidden.
        hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                finishSafe();
            }
        });
    }

    private void finishSafe() {
        NavigationUtil.handleAppEntry(AddVehicleFoundActivityVinOwner.this);
    }

    /**
     * Opens the remove-vehicle screen, passing the VIN under "vin_key" and the year/make/model
     * display name under "ymm_key".
     */
    private View.OnClickListener removeVehicleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AddVehicleFoundActivityVinOwner.this, MoreActivityRemoveVehicle.class);
            intent.putExtra("vin_key", vmi.getVIN());
            intent.putExtra("ymm_key", vmi.getYMMDisplayName());
            startActivity(intent);
        }
    };
}
