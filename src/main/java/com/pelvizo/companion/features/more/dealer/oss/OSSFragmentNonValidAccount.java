/*
 * Shown when the customer's account could not be verified; it displays the favorite dealer's
 * address, phone and website so the user can reach the dealer directly. The dealer is read from
 * OSSHost in onCreate and used by fillData and both contact listeners. Try again returns to the
 * identify step through OSSHost, tapping the phone opens a call with a confirmation message, and
 * tapping the website opens it in a web activity.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class OSSFragmentNonValidAccount extends OSSFragment {

    private CallToActionButton tryAgainBtn;
    private CustomFontTextView addressLineOne, addressLineTwo, phoneNumber, website;

    PelvizoDealer favDealer;

    @Override
    protected OSSFragment newInstance() {
        // Returns null, unlike the account details fragment, which returns a new instance.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per creation; fillData and the phone and website listeners all use this value.
        favDealer = OSSHost.getFavDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.non_valid_account_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_toolbar_title_unable_to_verify), getString(R.string.oss_toolbar_subtitle_verification_failed), true);
        // Back button goes back to the previous screen
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });

        tryAgainBtn = (CallToActionButton) view.findViewById(R.id.try_again_btn);
        tryAgainBtn.setOnClickListener(tryAgainListener);
        tryAgainBtn.setButtonText(getString(R.string.try_again));

        addressLineOne = (CustomFontTextView) view.findViewById(R.id.address_line_one);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.address_line_two);

        // Phone number and website share the brand text color because both are tappable.
        int color = ContextCompat.getColor(getActivity(),  BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(color);

        website = (CustomFontTextView) view.findViewById(R.id.website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(color);
        
        fillData();
    }

    private View.OnClickListener tryAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OSSHost.showNonValidAccountIdentifyFragment();
        }
    };

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The confirmation message has the dealer's raw phone inserted through String.format.
            Util.makePhoneCallIntent(favDealer.getPhone(), getActivity(), String.format(getString(R.string.call_confirmation_dialog_message), favDealer.getPhone()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.startWebActivity(getActivity(), favDealer.getUrl());
        }
    };

    private void fillData() {
        addressLineOne.setText(favDealer.getAddress());
        // Joins city, state and the formatted zip code. State and zip are separated by two spaces.
        addressLineTwo.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));
        phoneNumber.setText(formatNumber(favDealer.getPhone()));

        // The website line is hidden when the dealer has no URL, so there is nothing to tap.
        if(!TextUtils.isEmpty(favDealer.getUrl())) {
            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());
        }
        else {
            website.setVisibility(View.GONE);
        }
    }

    /**
     * Formats exactly ten characters as a phone number. For example "5551234567" becomes "(555)
     * 123-4567". Null or any other length is returned unchanged.
     */
    private String formatNumber(String number) {
        if(number == null || number.length() != 10) {
            return number;
        }

        return "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6, 10);
    }
}
