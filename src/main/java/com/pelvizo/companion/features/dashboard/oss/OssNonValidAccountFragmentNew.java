/*
 * Shows the host's favourite dealer, or the nearest dealer when no favourite is set, with its
 * address, phone and website, for a user whose account could not be found, and offers a retry.
 * onAttach binds the hosting activity as both the dealer screen and the OSS host. onCreate picks
 * the dealer from that host. onViewCreated finds the views, colors the tappable phone and website
 * rows in the brand text color and calls fillData. The try-again button hands control back to the
 * host's identify screen, while the phone and website rows start a call or open a web page for the
 * chosen dealer.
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
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class OssNonValidAccountFragmentNew extends PelvizoFragment {



    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already read the dealer from
     * it.
     */
    protected OSSHostInterface mOssHostInterface;
    private YourDealerActivity activity;

    private CustomFontTextView addressLineOne;
    private CustomFontTextView addressLineTwo;
    private CustomFontTextView phoneNumber;
    private CustomFontTextView website;

    private CallToActionButton tryAgainBtn;

    PelvizoDealer favDealer;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failure of either cast is rethrown as a ClassCastException with a fixed message, so a
        // fragment placed in another activity fails at attach time rather than on first use.
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = (OSSHostInterface) activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favDealer = mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_non_valid_account_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.dashboard_oss_account_title_not_found), getString(R.string.dashboard_oss_onboarding_tool_bar_title),true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        tryAgainBtn = (CallToActionButton) view.findViewById(R.id.btn_oss_missing_account_try_again);
        tryAgainBtn.setOnClickListener(tryAgainListener);
        tryAgainBtn.setButtonText(getString(R.string.try_again));

        addressLineOne = (CustomFontTextView) view.findViewById(R.id.tv_oss_account_dealer_line_one);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.tv_oss_account_dealer_line_two);

        // The brand's color resource id is turned into a color value and applied only to the phone
        // and website rows, the two rows that react to taps.
        int brandTextColor = BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand());
        int color = ContextCompat.getColor(activity, brandTextColor);

        phoneNumber = (CustomFontTextView) view.findViewById(R.id.tv_oss_account_dealer_phone);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(color);

        website = (CustomFontTextView) view.findViewById(R.id.tv_oss_account_dealer_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(color);



        fillData();
    }


    /**
     * Relies on favDealer from onCreate and on the views found in onViewCreated. The second line
     * reads "City, State  zip", with two spaces before the zip code that Util formats. The website
     * row is hidden when the URL is null or empty, so no blank tappable row remains.
     */
    private void fillData(){
        addressLineOne.setText(favDealer.getAddress());
        addressLineTwo.setText(favDealer.getCity() + ", "
                + favDealer.getState() + "  " +
                Util.formatZipCode(favDealer.getZipCode()));
        phoneNumber.setText(formatNumber(favDealer.getPhone()));
        if (!TextUtils.isEmpty(favDealer.getUrl())){
            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());
        } else {
            website.setVisibility(View.GONE);

        }
    }

    /**
     * Only a string of exactly ten characters is reshaped, so "1234567890" becomes "(123)
     * 456-7890". Null or any other length is returned unchanged, and the characters are not
     * checked to be digits.
     */
    private String formatNumber(String phone) {
        if (phone == null || phone.length() != 10) {
            return phone;
        }

        return "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6, 10);
    }

    private View.OnClickListener tryAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mOssHostInterface.showNonValidAccountIdentifyFragment();
        }
    };

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the dealer's raw phone string rather than the formatted text in the row, and
            // the same raw string fills the call_dealer_number format for the dialog text.
            Util.makePhoneCallIntent(favDealer.getPhone(), activity, String.format(getString(R.string.call_dealer_number), favDealer.getPhone()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(activity, favDealer.getUrl());

        }
    };

 
}
