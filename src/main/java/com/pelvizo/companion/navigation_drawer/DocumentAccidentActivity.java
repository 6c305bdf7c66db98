/*
 * Runs the accident-report flow: onCreate shows the report list when the current user has reports,
 * and otherwise goes straight to the create/edit form. Every route to that form first asks for
 * location permission with request code 1. onRequestPermissionsResult then builds the form and
 * reads editReportTime to tell an edit from a new report. The same callback also handles the
 * collision-shop permission request by launching YourDealerActivity.
 */
package com.pelvizo.companion.navigation_drawer;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.features.more.accident.DocumentAccidentManager;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentCreateEditReportNew;
import com.pelvizo.companion.features.more.accident.MoreFragmentAccidentListReportsNew;
import com.pelvizo.companion.util.PermissionsManager;

import java.util.ArrayList;

public class DocumentAccidentActivity extends DocumentAccidentManager implements DocumentAccidentManager.Listener,
        MoreFragmentAccidentCreateEditReportNew.CreateReportCallback,
        MoreFragmentAccidentListReportsNew.EditReportCallback {

    @Override
    public int getFragmentContainer() {
        return R.id.flMainBase;
    }

    @Override
    public String getHomeFragmentTag() {
        return "fragment_tag_home";
    }

    /**
     * Date in milliseconds of the report chosen for editing, with 0 meaning a new report. It is
     * set before the permission request and cleared once the form is built, so a later add does
     * not reuse it.
     */
    long editReportTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ArrayList<AccidentReport> reports = pelvizoApp.getCurrentUser().getAccidentReports();
        if (reports == null || reports.isEmpty()) {
            // don't go to the list screen, instead pop up the add form
            goToCreateEditReport();
        } else {
            // The list uses the home tag, which createReportOnGoBack searches for to find the list
            // in the stack.
            goForwardToPage(new MoreFragmentAccidentListReportsNew(), "fragment_tag_home", false);
        }
    }

    @Override
    public void onBackPressed() {

        if(fullPageProgressVisible())
        {
            return;
        }

        // Back pops pages first and only finishes once goBackHardware reports false and no
        // full-page progress is showing.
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
        // Hides the soft keyboard when a press lands outside the focused EditText's visible screen
        // rectangle, then dispatches the event normally.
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
        return super.dispatchTouchEvent(ev);
    }


    // The create/edit screen is opened from onRequestPermissionsResult
    private void goToCreateEditReport() {
        // Request code 1 here must match the check in onRequestPermissionsResult, where the form
        // is opened.
        PermissionsManager.getPermission(this, 1, R.string.accident_location_permission_title, R.string.more_accident_location_permission_message,
                new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            Bundle b = new Bundle();
            // Example: tapping a report whose date is 1,000,000 ms stores that value, so the form
            // receives it as "arg_existing_report_date". The field then goes back to 0.
            if (editReportTime != 0) {
                b.putLong("arg_existing_report_date", editReportTime);
                editReportTime = 0;
            }

            PelvizoFragment fragment = new MoreFragmentAccidentCreateEditReportNew();
            fragment.setArguments(b);
            // The form opens whether or not the permission was granted.
            goForwardToPage(fragment, "tag_fragment_more_aa_create", true);
        } else if (requestCode == InfoOverlayDialog.REQUEST_PERMISSION_COLLISION_SHOP_LOCATION) {
            Intent intent = new Intent(this, YourDealerActivity.class);
            intent.putExtra("fragment_type", 5);  // 5 = Collision Repair Shop Fragment
            // Only the first grant result is checked, and an empty array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                intent.putExtra("location_search_arg_location_permissions_granted", true);
            } else {
                intent.putExtra("location_search_arg_location_permissions_granted", false);
            }
            // YourDealerActivity reads fragment_type 5 and forwards this flag to
            // CollisionShopFragment.
            startActivity(intent);
            overridePendingTransition(2130772015, 2130772016);
        }
    }

    @Override
    public void createReportOnGoBack() {
        final ArrayList<AccidentReport> accidentReports = pelvizoApp.getCurrentUser().getAccidentReports();
        // With no reports there is no list to return to, so the form is simply popped.
        if (accidentReports == null || accidentReports.isEmpty()) {
            goBack(false);
        } else {
            boolean listFragmentInBackstack = false;
            // Scans the inherited fragments collection for the list's tag. When the form was
            // opened first because the list was empty, the list is absent, so switchToPage puts it
            // in the form's place.
            for (PelvizoFragment fragment : fragments) {
                if (fragment.getTag().equals("fragment_tag_home")) {
                    listFragmentInBackstack = true;
                    break;
                }
            }
            if (listFragmentInBackstack) {
                goBack(false);
            } else {
                switchToPage(new MoreFragmentAccidentListReportsNew(), "fragment_tag_home", false);
            }
        }

    }

    @Override
    public void editReportOnClickReport(AccidentReport accidentReport) {
        editReportTime = accidentReport.getDate().getTime();
        goToCreateEditReport();
    }

    @Override
    public void editReportOnAddReport() {
        goToCreateEditReport();
    }
}
