/*
 * Shows a screen with the favourite dealer's contact card: name, address, a phone number that can
 * be tapped to call and a website that can be tapped to open. onCreate reads the dealer from
 * OSSHost, and onViewCreated sets up the toolbar, finds the views and attaches the listeners.
 * fillData then fills in the text and picks the number. The phone listener dials callNumber as
 * fillData left it, and the website listener reads the dealer's URL at click time.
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
import com.pelvizo.companion.views.CustomFontTextView;

public class OSSFragmentNonValidVIN extends OSSFragment {

    PelvizoDealer favDealer;

    private CustomFontTextView dealerName;

    private CustomFontTextView addressLineOne;

    private CustomFontTextView addressLineTwo;

    private CustomFontTextView phoneNumber;

    /**
     * Set by fillData and dialed by phoneNumberListener; it keeps the unformatted number, while
     * the view shows the formatted one.
     */
    private String callNumber;

    private CustomFontTextView website;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        favDealer = OSSHost.getFavDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_non_valid_vin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_toolbar_complete_partial_title), getString(R.string.oss_non_valid_vin_label), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.tooltip_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        int textColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

        dealerName = (CustomFontTextView) view.findViewById(R.id.oss_account_dealer_name);
        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_account_address_line_1);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_account_address_line_2);
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_account_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(textColor);

        website = (CustomFontTextView) view.findViewById(R.id.oss_account_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(textColor);

        // fillData writes into the views found above, so it has to run after they are looked up.
        fillData();
    }

    /**
     * Only strings of exactly ten characters are reformatted, so "5551234567" becomes "(555)
     * 123-4567"; any other length is returned unchanged. fillData calls this only with a non-null
     * number.
     */
    private String formatNumber(String number) {
        if (number.length() != 10) {
            return number;
        }

        return "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6, 10);
    }

    /**
     * A zip longer than five characters gets a hyphen after the fifth, so "123456789" becomes
     * "12345-6789"; shorter ones are unchanged.
     */
    private String formatZipCode(String zip) {
        if (zip.length() <= 5) {
            return zip;
        }

        return zip.substring(0, 5) + "-" + zip.substring(5);
    }

    private void fillData() {
        String number = null;

        // Takes the first non-empty number in this order: main, sales, service, parts, body shop.
        // If all are empty, number stays null.
        if (!TextUtils.isEmpty(favDealer.getPhone())) {
            number = favDealer.getPhone();
        } else if (!TextUtils.isEmpty(favDealer.getSalesPhone())) {
            number = favDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(favDealer.getServicePhone())) {
            number = favDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(favDealer.getPartsPhone())) {
            number = favDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(favDealer.getBodyShopPhone())) {
            number = favDealer.getBodyShopPhone();
        }
        callNumber = number != null ? number : favDealer.getPhone();

        dealerName.setText(favDealer.getName());
        addressLineOne.setText(favDealer.getAddress());
        addressLineTwo.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + formatZipCode(favDealer.getZipCode()));

        // With no number the phone view keeps its layout text and stays visible.
        if (number != null) {
            phoneNumber.setText(formatNumber(number));
        }

        // The website line is shown with the URL only when the URL is non-empty, and is hidden
        // otherwise.
        if (!TextUtils.isEmpty(favDealer.getUrl())) {

            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());

        } else {

            website.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the number chosen for display in fillData.
            Util.makePhoneCallIntent(
                    callNumber,
                    getActivity(),
                    String.format(getString(R.string.dialog_phone_message), callNumber),
                    null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(getActivity(), favDealer.getUrl());
        }
    };

    @Override
    protected OSSFragment newInstance() {
        return null;
    }
}
