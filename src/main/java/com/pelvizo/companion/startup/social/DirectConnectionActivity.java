/*
 * Shows a direct-connection banner screen with a close icon and a link button, both handled by one
 * onClick. Either button increments the stored close count, stores the current time as the close
 * time, and finishes with a slide-down exit. Only the link button returns RESULT_OK with a
 * btnClick extra of true, so the launching screen can tell a link tap from a close. Close instead
 * records an analytics action.
 */
package com.pelvizo.companion.startup.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.util.SharedPreferenceManager;
import com.pelvizo.companion.views.CallToActionButton;

import java.util.Date;

public class DirectConnectionActivity extends AppCompatActivity implements View.OnClickListener  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.banner_direct_connection);



        ImageView closeBtn = findViewById(R.id.closeDirectConnectionBanner);
        CallToActionButton linkCTAButton = findViewById(R.id.link_cta_button);
        // The page name given to the button is the same one the close action reports to analytics.
        linkCTAButton.setPageName(getString(R.string.page_name_direct_connection_association));

        closeBtn.setOnClickListener(this);
        linkCTAButton.setOnClickListener(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.closeDirectConnectionBanner) {
            AnalyticsUtil.adobeTrackAction("ctaClick", 
                    Boolean.TRUE, "ctaClick", "close | Direct Connection", getString(R.string.page_name_direct_connection_association));
            // The count is read before it is written, so the stored value grows by one; a count of
            // 2 becomes 3.
            int closeCount = SharedPreferenceManager.getDirectConnectionBannerCloseCount(this);
            SharedPreferenceManager.setDirectConnectionBannerCloseTime(this, new Date().getTime());
            SharedPreferenceManager.setDirectConnectionBannerCloseCount(this, closeCount + 1);
            finish();
            // Called after finish so the slide animation applies to this activity closing.
            overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_up);
        } else if (viewId == R.id.link_cta_button) {
            SharedPreferenceManager.setDirectConnectionBannerCloseCount(this, SharedPreferenceManager.getDirectConnectionBannerCloseCount(this) + 1);
            SharedPreferenceManager.setDirectConnectionBannerCloseTime(this, new Date().getTime());
            Intent intentIsClicked = new Intent();
            intentIsClicked.putExtra("btnClick", true);
            setResult(Activity.RESULT_OK, intentIsClicked);
            finish();
            overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_up);
        }
    }
}
