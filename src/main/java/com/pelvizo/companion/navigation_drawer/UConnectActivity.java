/*
 * Hosts MoreFragmentUConnect and acts as its Callback: the fragment asks this activity to open the
 * disclaimer as a separate activity, or the compatible-vehicles web page. The fragment is added
 * only on first creation, and back finishes the activity unless a full-page progress is showing.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Intent;
import android.os.Bundle;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.more.uconnect.MoreActivityUConnectDisclaimer;
import com.pelvizo.companion.features.more.uconnect.MoreFragmentUConnect;
import com.pelvizo.companion.util.Util;

/**
 * Uconnect: hosts the Uconnect page, which opens the disclaimer screen and the list of
 * compatible vehicles through this activity.
 */
public class UConnectActivity extends ToolbarFragmentActivity implements MoreFragmentUConnect.Callback {

    public static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            MoreFragmentUConnect fragment = new MoreFragmentUConnect();
            fragment.setIsCurrentFragment(true);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.flMainBase, fragment, TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public void openDisclaimer() {
        // The disclaimer is its own activity started over this one, so returning from it comes
        // back here; it enters with the same forward slide as other pages.
        startActivity(new Intent(this, MoreActivityUConnectDisclaimer.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void openViewList() {
        // The address is a string resource, so changing it needs no code change.
        Util.startWebActivity(this, getString(R.string.uconnect_compatible_vehicles_url));
    }

    @Override
    public void goBack() {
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
