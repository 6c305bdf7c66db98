package com.pelvizo.companion.startup.social;

import android.os.Bundle;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

/**
 * Hosts AccountSetupFragment for a social sign-in that has no linked account yet. The social
 * identity and profile the sign-in brought (social_provider, social_id, gigya_uid,
 * gigya_timestamp, first_name, last_name, email) arrive as extras and become the fragment's
 * arguments.
 */
public class AccountSetupActivity extends ToolbarFragmentActivity {

    public static final String TAG_FRAGMENT_HOME = "account_setup_fragment_tag_home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            AccountSetupFragment fragment = new AccountSetupFragment();
            Bundle args = getIntent().getExtras();
            fragment.setArguments(args != null ? new Bundle(args) : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragments_container, fragment, TAG_FRAGMENT_HOME)
                    .commit();
        }
    }

    @Override
    public void goBack() {
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    public void onBackPressed() {
        if (!fullPageProgressVisible()) {
            goBack();
        }
    }
}
