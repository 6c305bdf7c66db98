/*
 * Hosts the company-car screens in one activity. onCreate puts the home page into the
 * R.id.flMainBase container, and each Callback method fired by a child fragment pushes the
 * matching page through goForwardToPage, which is inherited from CompanyCarManager. The back key
 * first pops pages through goBackHardware and only finishes the activity once that call reports
 * false. A press outside a focused EditText hides the soft keyboard before the event is dispatched
 * as usual.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvizo.companion.R;
import com.pelvizo.companion.features.more.companycar.CompanyCarManager;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarContact;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarGlassReplacement;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarHome;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarScheduleService;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarTireRepair;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompayCarAccidentReporting;

public class CompanyCarActivity extends CompanyCarManager implements CompanyCarManager.Listener,
        MoreFragmentCompanyCarHome.Callback,
        MoreFragmentCompanyCarScheduleService.Callback,
        MoreFragmentCompayCarAccidentReporting.Callback {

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
        // The first page uses the same "fragment_tag_home" string that getHomeFragmentTag returns,
        // so the two literals have to change together.
        goForwardToPage(new MoreFragmentCompanyCarHome(), "fragment_tag_home", false,
                R.anim.slide_in_up, R.anim.hold);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the full-page progress is shown, so a press cannot pop or close
        // anything in the middle of a load.
        if(fullPageProgressVisible()) {
            return;
        }

        // The progress check is repeated after goBackHardware, so if that call left the progress
        // visible the activity stays open instead of finishing.
        if(!goBackHardware(false) && !fullPageProgressVisible()) {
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
        // Only ACTION_DOWN is tested. The focused view's on-screen rectangle is compared with the
        // raw screen coordinates of the touch: a field spanning y 100 to 250 and a tap at y 400
        // hides the keyboard.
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
        // The event is passed on in every case, so the tap still reaches the view under the
        // finger.
        return super.dispatchTouchEvent( ev );
    }


    @Override
    public void companyCarScheduleServiceClicked() {
        goForwardToPage(new MoreFragmentCompanyCarScheduleService(),
                "tag_fragment_company_car_schedule_service", false);
    }


    @Override
    public void companyCarAccidentReportingClicked() {
        goForwardToPage(new MoreFragmentCompayCarAccidentReporting(),
                "tag_fragment_company_car_accident_reporting", false);
    }

    @Override
    public void companyCarTireRepairClicked() {
        goForwardToPage(new MoreFragmentCompanyCarTireRepair(),
                "tag_fragment_company_car_tire_repair", false);
    }

    @Override
    public void companyCarWindshieldRepairClicked() {
        goForwardToPage(new MoreFragmentCompanyCarGlassReplacement(),
                "tag_fragment_company_car_glass_repair", false);
    }

    @Override
    public void companyCarContactInfoClicked() {
        goForwardToPage(new MoreFragmentCompanyCarContact(),
                "tag_fragment_company_car_contact", false);
    }

    @Override
    public void openFindDealer() {
        // Starts YourDealerActivity with fragment_type 0, which that activity's onCreate maps to
        // OssSelectDealerFragmentNew.
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type",0);
        startActivity(intent);
        activity.overridePendingTransition(2130772015, 2130772016);
    }

    @Override
    public void clickedSeeDetails() {
        // Opens the same fragment class as companyCarTireRepairClicked, but under a separate tag.
        goForwardToPage(new MoreFragmentCompanyCarTireRepair(),
                "tag_fragment_company_car_tire_repair_details", false);
    }

}
