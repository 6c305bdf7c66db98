/*
 * Shows a dealer that does not support the service and returns the user's choice to the launching
 * activity. startForResultWithDealer picks the body and header strings from isPreferred and passes
 * the dealer's code and display fields as extras. onCreate fills the views from those extras and
 * wires both buttons. Each button finishes with RESULT_OK and sets UNSUPPORTED_DEALER_RESULT_KEY
 * to VIEW_PREFERRED_DEALER or FIND_ANOTHER_DEALER. The view-preferred button is made visible only
 * when the user's preferred dealer differs from the one shown.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.OSSModalUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class OSSActivityModalUnsupportedDealer extends AppStateListenerActivity {

    private static final String BODY_TEXT_KEY = "body_text_key";
    private static final String DEALER_CODE_KEY = "dealer_code_key";
    public static final String UNSUPPORTED_DEALER_RESULT_KEY = "unsupported_result_key";

    /**
     * These values equal the same-named constants in OSSActivityModalSupportDealer, so a caller
     * can check results from either modal against one set of strings.
     */
    public static final String FIND_ANOTHER_DEALER = "find_another_dealer";
    public static final String VIEW_PREFERRED_DEALER = "view_preferred_dealer";

    /**
     * isPreferred and dealer must be non-null, because both ternaries unbox isPreferred and the
     * dealer getters are called directly.
     */
    public static void startForResultWithDealer(Activity activity, PelvizoDealer dealer,
                                                Boolean isPreferred, int requestCode) {
        Intent intent = new Intent(activity, OSSActivityModalUnsupportedDealer.class);
        intent.putExtra(BODY_TEXT_KEY, isPreferred ?
                activity.getString(R.string.oss_model_preferred_supported) :
                activity.getString(R.string.oss_model_not_preferred_not_supported));
        intent.putExtra("dealer_header_text_key", isPreferred ?
                activity.getString(R.string.oss_model_your_preferred_header) :
                activity.getString(R.string.oss_model_preferred_header));
        // Only the dealer code is passed, not the whole dealer, since onCreate needs nothing more
        // to compare against the user's preferred dealer.
        intent.putExtra(DEALER_CODE_KEY, dealer.getDealerCode());
        intent.putExtra("dealer_name_key", dealer.getName());
        intent.putExtra("dealer_address_key", dealer.getAddress());
        intent.putExtra("dealer_city_key", dealer.getDealershipCityLine());
        intent.putExtra("dealer_phone_key", Util.formatPhoneNumber(dealer.getDisplayPhone()));

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oss_modal_non_supported_dealer);
        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.custom_dialog_title);
        title.setText(R.string.oss_modal_title);
        final ImageView closeButton = (ImageView) findViewById(R.id.custom_dialog_x_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_modal));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // populate dealer details
        Bundle bundle = getIntent().getExtras();
        // With no extras, the body keeps its layout text and neither button gets a listener, which
        // leaves the close icon as the only exit.
        if (bundle != null) {
            CustomFontTextView body = (CustomFontTextView)findViewById(R.id.dialog_body);
            // The not-preferred text is the fallback when the launcher supplied no body.
            body.setText(bundle.getString(BODY_TEXT_KEY, getString(R.string.oss_model_not_preferred_not_supported)));
            OSSModalUtil.populateModalDealershipInformation(this, getWindow().getDecorView(), bundle);

            final CallToActionButton viewPreferredButton = (CallToActionButton) findViewById(R.id.button_primary);
            viewPreferredButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(UNSUPPORTED_DEALER_RESULT_KEY, VIEW_PREFERRED_DEALER);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            final CallToActionButton findAnotherButton = (CallToActionButton) findViewById(R.id.button_secondary);
            findAnotherButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(UNSUPPORTED_DEALER_RESULT_KEY, FIND_ANOTHER_DEALER);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            // only show the 'view preferred' cta if the preferred is different from this dealer
            UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
            // A missing code extra compares as an empty string. With preferred code A and shown
            // code B the button appears; equal codes or no preferred dealer leave it as the layout
            // defines it.
            if (currentUser != null && currentUser.getPreferredDealer() != null &&
                    !currentUser.getPreferredDealer().getDealerCode().equals(bundle.getString(DEALER_CODE_KEY, ""))) {
                viewPreferredButton.setVisibility(View.VISIBLE);
                // The find-another button's action level changes only in this case, when the
                // view-preferred button is also shown.
                findAnotherButton.setActionLevel(2);
            }
        }
    }
}
