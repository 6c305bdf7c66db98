/*
 * Hosts MoreFragmentFingerprintAuthNew in flMainBase, adding it only on first creation, since a
 * recreated activity gets it back from the fragment manager. Leaving finishes the activity with a
 * reverse slide, and the device back key is ignored while a full-page progress is showing.
 */
package com.pelvizo.companion.navigation_drawer;

import android.os.Bundle;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.more.fingerprint.MoreFragmentFingerprintAuthNew;

/**
 * Fingerprint sign-in: hosts the on/off switch that stores the sign-in credentials after a scan
 * or clears them.
 */
public class FingerprintAuthenticationActivity extends ToolbarFragmentActivity {

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MoreFragmentFingerprintAuthNew fragment = new MoreFragmentFingerprintAuthNew();
            fragment.setIsCurrentFragment(true);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.flMainBase, fragment, TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public void goBack() {
        // goBack is the single exit path; onBackPressed reaches it too.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (!fullPageProgressVisible()) {
            goBack();
        }
    }
}
