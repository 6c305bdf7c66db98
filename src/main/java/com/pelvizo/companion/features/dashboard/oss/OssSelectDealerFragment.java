/*
 * Connects the shared dealer-selection page to a MainActivity host. Back goes through the fragment
 * callback, booking goes to the appointment flow, and finding another dealer opens a separate
 * activity.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.Intent;

import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.NavigationUtil;

/**
 * Service scheduling page of the Maintenance tab (older generation of OssSelectDealerFragmentNew).
 * Booking and the dealer search both go on in YourDealerActivity.
 */
public class OssSelectDealerFragment extends OssSelectDealerFragmentBase {

    /**
     * Set in onAttach. Booking and the dealer search both need it, so it must not be used before
     * the fragment is attached.
     */
    private MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host other than MainActivity fails here, at attach, with a clear message.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    protected void onBackClicked() {
        pelvizoFragmentCallback.goBack();
    }

    @Override
    protected void bookWithDealer(PelvizoDealer dealer) {
        NavigationUtil.goToMakeOSSAppt(activity, dealer);
    }

    @Override
    protected void findAnotherDealer(boolean permission) {
        // The extras tell YourDealerActivity which page to show, whether location may be used, and
        // to start the search at once.
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", 2);
        intent.putExtra("location_permission_granted", permission);
        intent.putExtra(OssSearchDealerFragmentNew.ARG_START_DEALER_SEARCHING, true);
        startActivity(intent);
    }
}
