/*
 * Shows the found-vehicle screen for a vehicle matched by year/make/model rather than by VIN. It
 * displays a fixed "Your Vehicle" label, the YMM display name and the stored image. Done navigates
 * to app entry. The image is reloaded when a launched activity returns OK, and request callbacks
 * registered under this screen's logging tag are cancelled in onStop.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class AddVehicleFoundActivityYMM extends AddVehicleFoundBaseActivity {

    private CallToActionButton doneButton;
    private CustomFontTextView vehicleDetailsTv;
    private CustomFontTextView vehicleName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_found_ymm);
        
        titleBarTV = findViewById(R.id.add_vehicle_found_fragment_title_tv);
        titleBarTV.setText("VEHICLE FOUND");
        titleBarTV.setContentDescription(getString(R.string.add_vehicle_found_header_description));

        vehicleName = findViewById(R.id.add_vehicle_found_fragment_no_vin_tv);
        vehicleDetailsTv = findViewById(R.id.add_vehicle_found_fragment_no_vin_details_tv);
        vehicleImage = findViewById(R.id.add_vehicle_found_fragment_car_iv);
        
        doneButton = findViewById(R.id.add_vehicle_found_fragment_have_vin_done_btn);
        vehicleName.setText("Your Vehicle");

        // vmi has already been set by the base class's handleIncomingData during super.onCreate.
        String ymmDisplayName = vmi.getYMMDisplayName();
        vehicleDetailsTv.setText(ymmDisplayName);

        doneButton.setButtonText("DONE");
        doneButton.setOnClickListener(doneListener);

        setImage();
    }

    @Override
    protected void onStop() {
        // Cancels request callbacks registered under this screen's logging tag before the activity
        // stops.
        PelvizoApp.getInstance().getCurrentUser().cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }

    /**
     * This field hides the base class's doneListener, so the button set up in onCreate uses this
     * one, which navigates to app entry through finishSafe.
     */
    protected View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishSafe();
        }
    };

    private void finishSafe() {
        NavigationUtil.handleAppEntry(AddVehicleFoundActivityYMM.this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result reloads the stored vehicle image, whatever its request code.
        if (resultCode == RESULT_OK) {
            setImage();
        }
    }
}
