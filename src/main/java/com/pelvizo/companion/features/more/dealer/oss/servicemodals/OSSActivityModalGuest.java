/*
 * Shows the guest version of the service modal, which offers three exits. The close icon finishes
 * it. The underlined contact-dealer text opens YourDealerActivity and then finishes. The already
 * button hands off to NavigationUtil.signOutToLanding and then finishes. None of the shown
 * handlers calls setResult, so a caller that started this modal for a result receives
 * RESULT_CANCELED with no data.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Modal activity shown to guest users.
 */

public class OSSActivityModalGuest extends AppStateListenerActivity {

    public static String GUEST_RESULT_KEY = "guest_result_key";
    public static String CONTINUE_AS_GUEST_RESULT = "continue_guest_result";
    public static String SIGN_OUT_RESULT = "sign_in_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oss_modal_guest);
        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.custom_dialog_title);
        title.setText(R.string.oss_modal_title);
        final ImageView closeButton = (ImageView) findViewById(R.id.custom_dialog_x_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_modal));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
            }
        });

        final CustomFontTextView contactDealerText = (CustomFontTextView) findViewById(R.id.contact_dealer);
        // The underline covers the whole current text, from index 0 up to its length, so a
        // 12-character label is underlined over characters 0 through 11; the text itself comes
        // from the layout.
        SpannableString contactDealerString = new SpannableString(contactDealerText.getText().toString());
        contactDealerString.setSpan(new UnderlineSpan(), 0, contactDealerText.getText().toString().length(), 0);
        contactDealerText.setText(contactDealerString);
        contactDealerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OSSActivityModalGuest.this, YourDealerActivity.class).putExtra("fragment_type", 0);
                startActivity(intent);
                // The transition override comes right after startActivity so that it applies to
                // this launch, and the following finish removes this modal so back does not return
                // to it.
                overridePendingTransition(R.anim.enter_from_bottom,
                        R.anim.exit_to_bottom);
                finish();
            }
        });

        final CallToActionButton alreadyButton = (CallToActionButton) findViewById(R.id.button_already);
        alreadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out navigation starts before finish, so this activity is still a live
                // context when it is passed in.
                NavigationUtil.signOutToLanding(OSSActivityModalGuest.this);
                finish();
            }
        });
    }
}
