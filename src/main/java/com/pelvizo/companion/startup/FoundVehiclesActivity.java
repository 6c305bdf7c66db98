/*
 * Lets the user choose which of the current user's garage vehicles to open. A
 * GarageVehicleCardAdapter feeds vehicle cards into a PeekViewPager, and card choices come back
 * through selectVehicle, which enables Done and brands it for the chosen vehicle. Done switches
 * the user's selected vehicle to the adapter's current VIN, starts MainActivity and finishes this
 * screen. Back presses are ignored, so Done is the only way out.
 */
package com.pelvizo.companion.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.GarageVehicleCardAdapter;
import com.pelvizo.companion.views.PeekViewPager;
import com.pelvizo.companion.views.SectionHeader;

public class FoundVehiclesActivity extends AppStateListenerActivity implements GarageVehicleCardFragment.Callback {

    UserManagerInterface currentUser;
    /* Interface Components */
    private PeekViewPager viewPager;
    private GarageVehicleCardAdapter garageCardViewAdapter;
    private SectionHeader title;
    private CustomFontTextView subText;
    private CallToActionButton done;

    private PelvizoApp pelvizoApp;

    /**
     * Finishing after startActivity removes this screen from the back stack, so pressing back in
     * MainActivity cannot return here.
     */
    private View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            /* Switch to selected vehicle */
            pelvizoApp.getCurrentUser().switchCurrentlySelectedVehicleTo(garageCardViewAdapter.getCurrentlySelectedVIN());

            /* Start main activity */
            Intent intent = new Intent(FoundVehiclesActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();

        setContentView(R.layout.activity_found_vehicles);
        title = (SectionHeader) findViewById(R.id.found_vehicles_title);
        subText = (CustomFontTextView) findViewById(R.id.found_vehicles_sub);
        done = (CallToActionButton) findViewById(R.id.found_vehicles_done);
        done.setButtonText(getString(R.string.etc_btn_done).toUpperCase());
        done.setOnClickListener(doneListener);
        done.setBrand(pelvizoApp.getAppFlavorBrand());
        viewPager = (PeekViewPager) findViewById(R.id.found_vehicles_view_pager);
        viewPager.setPeekMargin(getResources().getDimensionPixelSize(R.dimen.peek_margin));
        // The adapter is built before the check below, because that check reads its current
        // selection.
        garageCardViewAdapter = new GarageVehicleCardAdapter(getSupportFragmentManager(), this, 1);

        // A position of -1 means no card is selected; Done then stays disabled until selectVehicle
        // enables it.
        if (garageCardViewAdapter.getCurrentlySelectedPosition() == -1) {
            done.setEnabled(false);
        }

        viewPager.setAdapter(garageCardViewAdapter);

        // The count comes straight from the adapter, so three cards give "WE FOUND 3 VEHICLES".
        title.setText("WE FOUND " + garageCardViewAdapter.getCount() + " VEHICLES");
        subText.setText("Scroll through your vehicles and select the one you'd like to view.");

        /* Custom toolbar title */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        CustomFontTextView centerTitle = (CustomFontTextView) toolbar.findViewById(R.id.toolbar_title);
        centerTitle.setText("VEHICLES FOUND");
    }

    @Override
    public void onBackPressed() {
        /* Disable back button */
    }

    @Override
    public void selectVehicle(String vin) {
        // The vin parameter is not used; the adapter's current VIN is looked up instead. If the
        // garage has no such vehicle, Done keeps its current state and brand.
        VehicleManagerInterface vm = currentUser.getGarage().get(garageCardViewAdapter.getCurrentlySelectedVIN());
        if (vm != null) {
            done.setBrand(vm.getBrand());
            done.setEnabled(true);
        }
    }

    @Override
    public void editVehicle(String vin) {

    }
}
