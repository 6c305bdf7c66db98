/*
 * Shows a help layout that guides the user to the VIN on their vehicle, and sets up the host's
 * toolbar with a title and a close icon. Both toolbar changes go through pelvizoFragmentCallback
 * once the view exists, so the host must provide that callback by then.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;

/**
 * <p/>
 * Where to find your VIN screen. We have a picture of the VIN that would help them find their vin.
 */
public class AddVehicleFragmentWhereToFindVin extends PelvizoFragment {

    private View mRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.add_vehicle_find_find_vin_where_to_find_vin_screen, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both title strings and the true flag are passed as they are to the host's toolbar.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_activity_where_to_find_vin),
                getString(R.string.where_to_find_the_vin_toolbar_title), true);

        // The close icon becomes the toolbar's right button, together with a content-description
        // string for accessibility.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.chrysler_desc_close_icon),
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_close), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Close goes back through pelvizoFragmentCallback.goBack rather than
                        // finishing the activity.
                        pelvizoFragmentCallback.goBack();
                    }
                });

    }

}
