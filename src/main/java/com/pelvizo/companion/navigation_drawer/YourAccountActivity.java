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
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.data.GoBackType;
import com.pelvizo.companion.features.more.account.MoreFragmentAccountTabs;

/**
 * Your account: hosts the account tabs (account information, password). Back leaves the screen
 * unless the visible tab keeps it (unsaved changes).
 */
public class YourAccountActivity extends ToolbarFragmentActivity {

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            MoreFragmentAccountTabs fragment = new MoreFragmentAccountTabs();
            fragment.setIsCurrentFragment(true);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.flMainBase, fragment, TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public void goBack() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (fullPageProgressVisible()) {
            return;
        }
        PelvizoFragment home = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_HOME);
        // 1 = back button; the account tabs may keep the user on an unsaved form.
        if (home != null && home.preventFragmentPop(GoBackType.BACK)) {
            return;
        }
        goBack();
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
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
