/*
 * Lists the garage vehicles handed over by the select-vehicle fragment and sends the tapped one
 * back as the activity result. The vehicles come as a Serializable extra under ITEM_VEHICLE_LIST
 * and are shown through a RecyclerView adapter. Tapping a vehicle ends the activity with RESULT_OK
 * and that vehicle in the result intent; the back arrow ends it with RESULT_CANCELED.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;

import java.util.ArrayList;

public class OssSelectVehicleFromGarageActivityNew extends DebugLoggingActivity implements OssSelectVehicleFromGarageAdapter.GarageVehicleClickItemListener {
    public static final String ITEM_VEHICLE_LIST = "oss_select_vehicle_from_garage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Remains null if there is no intent, no extras or no list key; the adapter then receives
        // null.
        ArrayList<VehicleManagerInterface> list = null;
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras != null && extras.containsKey(ITEM_VEHICLE_LIST)) {
            list = (ArrayList<VehicleManagerInterface>) intent.getSerializableExtra(ITEM_VEHICLE_LIST);
        }
        this.setContentView(R.layout.activity_oss_select_vehicle_from_garage);

        ImageView imgBack = (ImageView) findViewById(R.id.header_button_left_image);
        // The back arrow is set up only if the layout contains the header view.
        if (imgBack != null) {
            imgBack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_backarrow_tint));
            imgBack.setOnClickListener(cancelListener);
            imgBack.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.oss_vehicle_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        OssSelectVehicleFromGarageAdapter vehicleAdapter = new OssSelectVehicleFromGarageAdapter(this, list);
        vehicleAdapter.setGarageVehicleClickItemListener(this);
        recyclerView.setAdapter(vehicleAdapter);
    }

    @Override
    public void onGarageVehicleClick(VehicleManagerInterface vehicleInfo) {
        Intent intent = new Intent();
        // Uses the fragment's own key, so its onActivityResult finds the vehicle when the code is
        // RESULT_OK.
        intent.putExtra(OssSelectVehicleFragmentNew.SELECT_VEHICLE_FROM_GARAGE_DATA, vehicleInfo);
        setResult(RESULT_OK, intent);
        finish();
    }

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = getIntent();
            // The launching intent is returned unchanged; with RESULT_CANCELED the fragment takes
            // no action on it.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

}
