/*
 * Shows the company car contact page. It reports an analytics event, sets the toolbar, and then
 * fills six phone rows and one email row in the brand text color. Each phone row displays a
 * formatted number but dials the raw string. The email row opens a chooser of email apps.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreFragmentCompanyCarContact extends PelvizoFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // Sent each time the view is created. That includes being reattached after the page above
        // it is popped, because CompanyCarManager detaches and reattaches pages.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "subSectionCompanyCar");
        contextData.put("subsection", "subSectionContacts");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.more_fragment_company_car_contact, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_company_car_contact_title), getString
                (R.string.more_company_car_contact_title_description), true);
        // Back goes through pelvizoFragmentCallback.goBack, so the host's stack handling,
        // including its home-page rule, decides what happens.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // BrandUtil yields a color resource id for the current brand. ContextCompat then resolves
        // it to the packed color value that setTextColor takes.
        int colorId = BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand());
        @ColorInt int color = ContextCompat.getColor(getContext(), colorId);

        // Company car
        CustomFontTextView companyCarPhone = view.findViewById(R.id
                .more_fragment_company_car_contact_company_car_phone);
        setUpPhoneText(companyCarPhone, COMPANY_CAR_PHONE, color);

        // Company car email
        CustomFontTextView companyCarEmail = view.findViewById(R.id
                .more_fragment_company_car_contact_company_car_email);
        companyCarEmail.setText(COMPANY_CAR_EMAIL);
        companyCarEmail.setTextColor(color);
        companyCarEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI limits the offered apps to those that handle
                // email addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                String uri = "mailto:" + COMPANY_CAR_EMAIL;
                intent.setData(Uri.parse(uri));
                startActivity(Intent.createChooser(intent, "Send email"));
            }
        });

        // Lapeer phone.
        CustomFontTextView lapeerPhone = view.findViewById(R.id
                .more_fragment_company_car_contact_lapeer_phone);
        setUpPhoneText(lapeerPhone, LAPEER_PHONE, color);

        // Product quality phone.
        CustomFontTextView productQualityPhone = view.findViewById(R.id
                .more_fragment_company_car_contact_product_quality_phone);
        setUpPhoneText(productQualityPhone, PRODUCT_QUALITY_PHONE, color);

        // Raod side assist.
        CustomFontTextView roadSideAssist = view.findViewById(R.id
                .more_fragment_company_car_contact_road_side_assist_phone);
        setUpPhoneText(roadSideAssist, ROADSIDE_ASSIST_PHONE, color);

        // SafeLite
        CustomFontTextView safeLite = view.findViewById(R.id
                .more_fragment_company_car_contact_safe_lite_phone);
        setUpPhoneText(safeLite, SAFELITE_PHONE, color);

        // CEI phone
        CustomFontTextView collisionExperts = view.findViewById(R.id
                .more_fragment_company_car_contact_cei_phone);
        setUpPhoneText(collisionExperts, CEI_PHONE, color);
    }

    /**
     * The number is shown through Util.formatPhoneNumber, but the unformatted string goes to the
     * click handler.
     */
    private void setUpPhoneText(CustomFontTextView textView, final String phoneNumber, @ColorInt int color) {
        textView.setText(Util.formatPhoneNumber(phoneNumber));
        textView.setTextColor(color);
        setClickForPhone(textView, phoneNumber);
    }

    /**
     * getActivity is read when the row is tapped, not at setup. The fixed failure text is passed
     * along to Util.makePhoneCallIntent.
     */
    private void setClickForPhone(CustomFontTextView textView, final String phoneNumber) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.makePhoneCallIntent(phoneNumber, getActivity(),
                        "Could not make phone call. Please try again.", null);
            }
        });
    }

    /**
     * Stored as bare digits. Display formatting is applied only in setUpPhoneText.
     */
    private static final String COMPANY_CAR_PHONE = "8005550101";
    /**
     * Used unchanged both as the visible text and as the mailto address.
     */
    private static final String COMPANY_CAR_EMAIL = "fleet@company.example";
    private static final String LAPEER_PHONE = "2485550102";
    private static final String PRODUCT_QUALITY_PHONE = "2485550103";
    private static final String ROADSIDE_ASSIST_PHONE = "8665550104";
    private static final String SAFELITE_PHONE = "8885550105";
    private static final String CEI_PHONE = "8005550106";
}
