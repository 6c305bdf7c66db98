package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.offline.data.DownloadDataForOfflineUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CustomFontTextView;

import java.io.File;

/**
 * Loads the garage vehicle named by the VIN extra and fills year, make and model. It starts the
 * offline download, and Done and back both go to the app entry flow.
 */
public class AddVehicleFoundBaseActivity extends ToolbarFragmentActivity {

    /**
     * Intent extra key holding the VIN to look up in the garage.
     */
    public static final String VIN_KEY = "vin_key";

    protected VehicleManagerInterface vmi;
    protected CustomFontTextView titleBarTV;
    protected ImageView vehicleImage;
    protected String year;
    protected String model;
    protected String make;


    /**
     * Default Done action. Subclasses may declare their own field of the same name.
     */
    protected View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtil.handleAppEntry(AddVehicleFoundBaseActivity.this);
        }
    };

    /**
     * Back does not return to the previous screen: it restarts the app entry flow.
     */
    @Override
    public void goBack() {
        NavigationUtil.handleAppEntry(AddVehicleFoundBaseActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before subclasses continue onCreate, so vmi, year, make and model are set when they
        // use them.
        handleIncomingData();
        PelvizoApp myApp = PelvizoApp.getInstance();

        // Only show prompt on this activity if a regular authenticated user, not a guest user
        if (myApp != null) {
            UserManagerInterface currentUser = myApp.getCurrentUser();
            if (currentUser != null && !currentUser.isGuestUser()) {
                RatePrompter prompter = RatePrompter.getInstance();
                prompter.showPromptIfNecessary(AddVehicleFoundBaseActivity.this);
            }
        }
    }

    /**
     * Gets the data set into this activity from the Intent
     */
    protected void handleIncomingData() {

        // The Intent must carry extras with VIN_KEY, and that VIN must already be in the current
        // user's garage.
        Bundle extras = getIntent().getExtras();

        // Lookup the garage vehicle by the VIN
        String vin = extras.getString(VIN_KEY);
        vmi = PelvizoApp.getInstance().getCurrentUser().getGarage().get(vin);

        // VMI can't be null otherwise the setImage() method will crash
        year = vmi.getYear();
        make = vmi.getBrandDisplay();
        model = vmi.getModelDisplay();

        // Download the data for this newly added car so it's set up for offline
        DownloadDataForOfflineUtil downloadDataForOfflineUtil = DownloadDataForOfflineUtil.getInstance();
        // Tagged with getLoggingTag(), like the screen's other requests.
        downloadDataForOfflineUtil.downloadDataForVehicles(this, getLoggingTag(), new VehicleManagerInterface[]{vmi});
    }

    /**
     * Shows the vehicle's image in the image view
     */
    protected void setImage() {
        // Requires both vmi and vehicleImage to be assigned.
        vmi.showVehicleImage(this, vehicleImage, null, null);
    }

    protected void setFromPicker(String fileName) {
        // Loads the picked local file directly, center-cropped, in place of the stored vehicle
        // image.
        RequestBuilder<Drawable> setDrawable = Glide.with(this).load(Uri.fromFile(new File(fileName))).centerCrop();
        setDrawable.into(vehicleImage);
    }
}
