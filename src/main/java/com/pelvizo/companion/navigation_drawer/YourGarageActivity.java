/*
 * Hosts the garage screens. onCreate shows the garage list under the home tag, and a vehicle edit
 * request from that list pushes the edit page keyed by VIN. The edit page's callback pops back
 * through one of two goBack overloads, depending on whether the record was saved. Back and
 * keyboard handling match the other drawer activities.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.garage.MoreFragmentGarageNew;
import com.pelvizo.companion.features.more.garage.YourGarageManager;
import com.pelvizo.companion.features.more.garage.vehicle.edit.MoreFragmentEditVehicleNew;

public class YourGarageActivity extends YourGarageManager implements
        MoreFragmentGarageNew.Callback,
        YourGarageManager.Listener,
        MoreFragmentEditVehicleNew.Callback {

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

        goForwardToPage(new MoreFragmentGarageNew(), "fragment_tag_home",
                false, R.anim.slide_in_up, R.anim.hold);
    }


    @Override
    public void onBackPressed() {

        // Back is ignored during full-page progress. Otherwise pages pop through goBackHardware,
        // and the activity finishes once that call reports false.
        if(fullPageProgressVisible())
        {
            return;
        }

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
        // A press outside the focused EditText's visible screen rectangle hides the soft keyboard;
        // the event is dispatched either way.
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
    public void onGarageEditVehicle(String vin) {
        PelvizoFragment fragment = new MoreFragmentEditVehicleNew();
        Bundle b = new Bundle();
        // The edit page receives the VIN under "vin_key", and a null vin is stored as given.
        b.putString("vin_key", vin);
        fragment.setArguments(b);
        goForwardToPage(fragment, "fragment_edit_garage_vehicle", true);
    }

    @Override
    public void onEditVehicleGoBack(boolean savedRecord) {
        // A saved record pops with goBack(false). Leaving without saving uses the overload that
        // also takes two ints, both passed as 0.
        if (savedRecord)
            goBack(false);
        else
            goBack(false, 0 ,0);
    }

}
