/*
 * Opens one of several dealer-related pages chosen by the int extra "fragment_type", which other
 * activities in this package set when they start it, and hosts the OSS flow through OssManager.
 * Values 0 to 2 and 5 push a page at once, while 3 and 4 hand the appointment string to OssManager
 * after a short delay. Any other value opens nothing. Dealer search callbacks continue into
 * scheduleOSS with no appointment.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragmentNew;
import com.pelvizo.companion.features.dashboard.oss.OssManager;
import com.pelvizo.companion.features.dashboard.oss.OssSearchDealerFragmentNew;
import com.pelvizo.companion.features.dashboard.oss.OssSelectDealerFragmentNew;
import com.pelvizo.companion.features.more.dealer.CollisionShopFragment;
import com.pelvizo.companion.features.more.pickuup_dropoff.PickUpDropOffFragmentNew;

public class YourDealerActivity extends OssManager implements
        OssLocationSearchFragmentNew.OssLocationSearchListener,
        OssManager.Listener,
        OssSearchDealerFragmentNew.OssSearchDealerListener {

    @Override
    public int getFragmentContainer() {
        return R.id.flMainBase;
    }

    @Override
    public String getHomeFragmentTag() {
        return "fragment_tag_home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A missing extra reads as 0, so a plain start shows the dealer selection list;
        // CompanyCarActivity.openFindDealer also sends 0 explicitly.
        int fragToOpen = intent.getIntExtra("fragment_type",0);

        if(fragToOpen ==0) {
            goForwardToPage(new OssSelectDealerFragmentNew(), "fragment_tag_home", false);
        }
        else if (fragToOpen == 1){
            goForwardToPage(new PickUpDropOffFragmentNew(), "fragment_tag_home",false);
        }
        else if (fragToOpen == 2) {
            // The caller's extras are copied into the fragment's Bundle, with
            // "location_permission_granted" renamed to the
            // "location_search_arg_location_permissions_granted" key. Each one defaults to false.
            boolean permissions_granted = intent.getBooleanExtra("location_permission_granted", false);
            boolean start_dealer_searching = intent.getBooleanExtra("start_dealer_searching", false);
            boolean isPudoFilterEnabled = intent.getBooleanExtra("enable_pudo_filter", false);

            Bundle b = new Bundle();
            b.putBoolean("location_search_arg_location_permissions_granted", permissions_granted);
            b.putBoolean("start_dealer_searching", start_dealer_searching);
            b.putBoolean("pudo_filter", isPudoFilterEnabled);

            final OssSearchDealerFragmentNew fragment = new OssSearchDealerFragmentNew();
            fragment.setArguments(b);
            // Pushed with true as the third argument, where types 0 and 1 pass false.
            goForwardToPage(fragment, "fragment_tag_home", true);
        }
        else if (fragToOpen == 3) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The appointment string is passed as given and is null if the caller left it
                    // out.
                    openVehicleContactInfoForEditAppointment(intent.getStringExtra("appointment_object"),"fragment_tag_home");
                }
            },100);
        }
        else if (fragToOpen == 4) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the dealer the caller gave, else the preferred dealer as it is when the
                    // runnable runs, not when onCreate ran.
                    PelvizoDealer dealer = (PelvizoDealer) intent.getSerializableExtra("dealer");
                    scheduleOSS(intent.getStringExtra("appointment_object"), "fragment_tag_home", dealer != null ? dealer : pelvizoApp.getCurrentUser().getPreferredDealer());
                }
            },100);
        }
        else if (fragToOpen == 5) {
            // open up Collision fragment
            Bundle b = new Bundle();
            // Reads the flag that DocumentAccidentActivity sets for fragment_type 5 and passes it
            // on under the same key.
            b.putBoolean("location_search_arg_location_permissions_granted", getIntent().getBooleanExtra("location_search_arg_location_permissions_granted", false));

            CollisionShopFragment cf = new CollisionShopFragment();
            cf.setArguments(b);
            // This is the only page opened here under a tag other than the home tag.
            goForwardToPage(cf, "fragment_certified_shop", true);
        }

    }


    @Override
    public void onBackPressed() {

        if(fullPageProgressVisible())
        {
            return;
        }

        // Back is ignored during full-page progress. Otherwise it pops pages through
        // goBackHardware and finishes only when that call reports false and no full-page progress
        // is shown.
        if(!goBackHardware(false) && !fullPageProgressVisible())
        {
            finish();
            overridePendingTransition(2130772022, 2130772021);
        }
    }

    /**
     * Allows the virtual keyboard to be closed when clicking outside the EditText
     * @param ev - motion event
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Compares the raw touch point with the focused EditText's global visible rectangle and
        // hides the keyboard when the touch falls outside it, always passing the event on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    @Override
    public void openSelectVehicleViaDealerDetail(PelvizoDealer dealerForAppointment) {
        // Both dealer callbacks start scheduling for the dealer the user picked, with no
        // appointment string and under the select-vehicle tag.
        scheduleOSS(null, "oss_fragment_select_vehicle", dealerForAppointment);
    }


    @Override
    public void openSelectVehicleViaDealerListing(PelvizoDealer dealerForAppointment) {
        scheduleOSS(null, "oss_fragment_select_vehicle", dealerForAppointment);
    }

}
