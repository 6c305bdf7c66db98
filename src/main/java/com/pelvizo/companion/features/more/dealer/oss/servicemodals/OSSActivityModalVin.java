/*
 * Shows the VIN modal for the user's current vehicle and returns CHANGE_VEHICLE_RESULT under
 * VIN_RESULT_KEY when the apply button is pressed. onCreate fills in the vehicle image, nickname
 * and year-make-model text only when a user with a current vehicle exists. The apply button is
 * wired in either case, and the close icon finishes with the default RESULT_CANCELED.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoVehicleManager;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class OSSActivityModalVin extends AppStateListenerActivity {

    public static String VIN_RESULT_KEY = "vin_result_key";
    public static String CHANGE_VEHICLE_RESULT = "change_vehicle_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oss_modal_vin);
        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.custom_dialog_title);
        title.setText(R.string.oss_modal_title);
        final ImageView closeButton = (ImageView) findViewById(R.id.custom_dialog_x_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_modal));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        // With no user or no current vehicle, the vehicle views keep their layout content, but
        // both buttons still work.
        if (currentUser != null && currentUser.getCurrentVehicle() != null) {
            // The cast throws a ClassCastException if the current vehicle is not a
            // PelvizoVehicleManager.
            final PelvizoVehicleManager vehicle = (PelvizoVehicleManager) currentUser.getCurrentVehicle();
            final ImageView vehicleImage = (ImageView) findViewById(R.id.vehicle_image);
            vehicle.showVehicleImage(this, vehicleImage, null, null,20);
            CustomFontTextView vehicleName = (CustomFontTextView) findViewById(R.id.vehicle_name);
            vehicleName.setText(vehicle.getNickname());
            CustomFontTextView vehicleYMM = (CustomFontTextView) findViewById(R.id.vehicle_ymm);
            vehicleYMM.setText(vehicle.getYMMDisplayName());
        }

        final CallToActionButton applyVinButton = (CallToActionButton) findViewById(R.id.button_apply_vin);
        applyVinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned value does not depend on whether vehicle details were filled in
                // above; RESULT_OK and the extra are set before finish so that the caller receives
                // them.
                Intent intent = new Intent();
                intent.putExtra(VIN_RESULT_KEY, CHANGE_VEHICLE_RESULT);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
