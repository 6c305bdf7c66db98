/*
 * Customer care screen whose pages are fragments in the flMainBase container, moved through the
 * page stack that CustomerCareManager keeps. onCreate puts the first page under the home tag, and
 * the contact page's callback pushes the form above it. The form's home and back callbacks call
 * goBack(false) and close the activity when it returns false. Back is ignored while a full-page
 * progress shows, and a press outside a focused text field hides the keyboard.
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
import com.pelvizo.companion.features.more.customercare.CustomerCareLaunchType;
import com.pelvizo.companion.features.more.customercare.CustomerCareManager;
import com.pelvizo.companion.features.more.customercare.MoreFragmentContactCustomerCare;
import com.pelvizo.companion.features.more.customercare.MoreFragmentCustomerCare;

/**
 * Customer care: the contact page (phone, social) is the home page and its "contact us" opens the
 * contact form. The int extra "fragment_customer_care_launch_type" (CustomerCareLaunchType) opens
 * the form directly instead.
 */
public class CustomerCareActivity extends CustomerCareManager implements
        CustomerCareManager.Listener,
        MoreFragmentCustomerCare.Callback,
        MoreFragmentContactCustomerCare.Callback {

    /**
     * Extras without this key, or with any value other than CONTACT_CUSTOMER_CARE, open the
     * contact page.
     */
    public static final String ARG_LAUNCH_TYPE = "fragment_customer_care_launch_type";

    @Override
    public int getFragmentContainer() {
        return R.id.flMainBase;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int launchType = getIntent().getIntExtra(ARG_LAUNCH_TYPE, CustomerCareLaunchType.CUSTOMER_CARE);
        if (launchType == CustomerCareLaunchType.CONTACT_CUSTOMER_CARE) {
            // Registered under the home tag, the form is the first page of the stack rather than a
            // page above the contact page.
            goForwardToPage(new MoreFragmentContactCustomerCare(), TAG_FRAGMENT_HOME, false,
                    R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            goForwardToPage(new MoreFragmentCustomerCare(), TAG_FRAGMENT_HOME, false,
                    R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onEnterForm() {
        goForwardToPage(new MoreFragmentContactCustomerCare(), TAG_FRAGMENT_CUSTOMERCARE_FORM, false,
                R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onHomeFromForm() {
        // The form is the last page above home, or the home page itself.
        if (!goBack(false)) {
            finishScreen();
        }
    }

    @Override
    public void onBackFromForm() {
        // Same handling as onHomeFromForm: when goBack(false) returns false, the screen closes
        // instead.
        if (!goBack(false)) {
            finishScreen();
        }
    }

    @Override
    public void onBackPressed() {
        if (fullPageProgressVisible()) {
            return;
        }
        // The activity finishes only when nothing is left to pop.
        if (!goBackHardware(false) && !fullPageProgressVisible()) {
            finishScreen();
        }
    }

    private void finishScreen() {
        finish();
        // Exit slides run the opposite way to the entry slides used for forward pages.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Allows the virtual keyboard to be closed when clicking outside the EditText
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Only a press outside the focused field's visible rectangle hides the keyboard;
                // presses inside it leave the keyboard open.
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The touch is always passed on, so the tapped view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }
}
