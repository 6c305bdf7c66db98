/*
 * Fills a dealer contact card with the name, a two-line address, a phone number and a website, and
 * lets the user dial the number or open the site. It must be attached to a YourDealerActivity that
 * also implements OSSHostInterface, and it gets the dealer from that host. onCreate picks the
 * dealer, onViewCreated sets up the toolbar and binds the views, and fillData fills them and saves
 * the number that the phone listener dials.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Shows the dealer's contact details when the vehicle's VIN isn't valid for OSS.
 */

public class OssNonValidVINFragmentNew extends PelvizoFragment {

    /**
     * Favourite dealer from the host, or the nearest one; set in onCreate and read by fillData and
     * both listeners.
     */
    PelvizoDealer favDealer;
    /**
     * Raw, unformatted number to dial, set in fillData; the phone view shows a formatted copy of
     * it.
     */
    private String dealerPhone;

    // OSS Fragment to Activity Communication
    private YourDealerActivity activity;
    protected OSSHostInterface mOssHostInterface;

    // Layout references
    private CustomFontTextView dealerName, addressLineOne, addressLineTwo, phoneNumber, website;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts must succeed, and an exception from either one is rethrown as
        // ClassCastException; since this runs before onCreate, the host interface is ready when
        // onCreate picks the dealer.
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = (OSSHostInterface) context;
        } catch (final Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefers the favourite dealer and falls back to the nearest dealer when the host has
        // none.
        favDealer = mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_non_valid_vin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Main Toolbar Title
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_vin_not_in_fca_network), getString(R.string.oss_vin_enter_vin), true);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.accessibility_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // No right toolbar button on this screen
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);


        // Brand text colour for the phone and website views; it uses the activity saved in
        // onAttach as the context.
        int iColor = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

        dealerName = view.findViewById(R.id.dealer_detail_dealer_name);
        addressLineOne = view.findViewById(R.id.dealer_detail_address_line_1);
        addressLineTwo = view.findViewById(R.id.dealer_detail_address_line_2);
        phoneNumber = view.findViewById(R.id.dealer_detail_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(iColor);
        website = view.findViewById(R.id.dealer_detail_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(iColor);

        // Populate the fields
        fillData();

    }

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the raw number fillData saved, and uses the same value in the confirmation
            // prompt.
            Util.makePhoneCallIntent(dealerPhone,
                    activity, String.format(getString(R.string.dialog_make_phone_call_before_with_custom_number), dealerPhone),
                    null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(activity, favDealer.getUrl());
        }
    };



    /**
     * Picks the first non-empty number in the order main, sales, service, parts, body shop; for
     * example, empty main and sales numbers with a service number present select the service
     * number.
     */
    private void fillData() {
        String phone = null;
        if (!TextUtils.isEmpty(favDealer.getPhone())) {
            phone = favDealer.getPhone();
        } else if (!TextUtils.isEmpty(favDealer.getSalesPhone())) {
            phone = favDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(favDealer.getServicePhone())) {
            phone = favDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(favDealer.getPartsPhone())) {
            phone = favDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(favDealer.getBodyShopPhone())) {
            phone = favDealer.getBodyShopPhone();
        }

        // When no number is found, falls back to the dealer's main phone value as it is.
        dealerPhone = phone != null ? phone : favDealer.getPhone();
        dealerName.setText(favDealer.getName());
        addressLineOne.setText(favDealer.getAddress());
        addressLineTwo.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + formatZipCode(favDealer.getZipCode()));

        // If no number is found, the phone view keeps the text from its layout and stays visible.
        if (phone != null) {
            phoneNumber.setText(formatNumber(phone));
        }

        if (!TextUtils.isEmpty(favDealer.getUrl())) {
            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());
        } else {
            website.setVisibility(View.GONE);
        }
    }

    /**
     * Formats only ten-character numbers, so 1234567890 becomes (123) 456-7890; any other length
     * is returned unchanged.
     */
    private String formatNumber(final String num) {
        if (num.length() != 10) {
            return num;
        } else {
            return "(" + num.substring(0, 3) + ") " + num.substring(3, 6) + "-" + num.substring(6, 10);
        }
    }

    /**
     * Zip codes longer than five characters get a dash after the fifth, so 123456789 becomes
     * 12345-6789; shorter ones are returned as they are.
     */
    private String formatZipCode(final String zipCode) {
        if (zipCode.length() <= 5) {
            return zipCode;
        } else {
            return zipCode.substring(0, 5) + "-" + zipCode.substring(5);
        }
    }

}
