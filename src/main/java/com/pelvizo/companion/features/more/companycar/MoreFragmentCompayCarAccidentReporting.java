/*
 * Builds the company car accident-reporting screen. When the view is created it logs an analytics
 * action, sets the toolbar, and turns three text views into partly clickable text. Two of them get
 * a span that places a phone call to the claims line, and the third gets a span that forwards to
 * the host through Callback. The host is captured in onAttach and serves both as the Context for
 * building spans and as the Callback target, so it must be attached before onViewCreated.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MoreFragmentCompayCarAccidentReporting extends PelvizoFragment {

    /**
     * The assignment in onViewCreated compiles only because CompanyCarActivity is a Callback.
     */
    public interface Callback {
        void clickedSeeDetails();
    }

    private Callback callback;

    private CompanyCarActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any failed cast is rethrown as a ClassCastException with a fixed message, so a wrong
            // host fails at attach time.
            activity = (CompanyCarActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by CompanyCarActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs on every onCreateView, so each recreation of the view sends the event again.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section",
                "subSectionCompanyCar");
        contextData.put("subsection",
                "subSectionAccidentDamageReporting");
        AnalyticsUtil.adobeTrackAction(
                "subsection", contextData);

        return inflater.inflate(R.layout.more_fragment_company_car_accident_reporting, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(
                getString(R.string.more_company_car_accident_title),
                getString(R.string.more_company_car_accident_title_description),
                true);

        // The back button delegates to the fragment callback instead of popping anything itself.
        pelvizoFragmentCallback.showToolbarBackButton(true,
                getString(R.string.maint_history_add_edit_back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pelvizoFragmentCallback.goBack();
                    }
                });

        // Prepare button callbacks
        callback = activity;

        // The callback was set just above, before any span that reads it is created.
        CustomFontTextView tv = (CustomFontTextView)
                view.findViewById(R.id.contact_customer_care_start_claim_reference_number_text_view);
        // The span covers offsets 27 to 41 of the string resource. The link falls on the intended
        // words only while every localized copy of the text keeps them at that position, and the
        // next text view uses the same range.
        Spanned s = getFCAClaimsProcedure(getString(R.string.more_company_car_accident_claim_reference), 27, 41);
        // LinkMovementMethod routes touches to the clickable spans. Without it the text would show
        // but clicks would do nothing.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(s);


        tv = (CustomFontTextView)
                view.findViewById(R.id.contact_customer_care_more_information_text_view);
        s = getFCAClaimsProcedure(getString(R.string.more_company_car_accident_more_information), 27, 41);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(s);

        tv = (CustomFontTextView)
                view.findViewById(R.id.contact_customer_care_testing_text_view);
        s = getSeeDetails(getString(R.string.more_company_car_accident_see_details));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(s);


    }

    /**
     * Uses the fixed range 27 to 38, and Util.createSpannableString applies the current brand's
     * styling.
     */
    private Spanned getSeeDetails(String text) {
        ArrayList<ClickableSpanData> clickables = new ArrayList<>();
        //this needs to be highlighted
        clickables.add(new ClickableSpanData(27, 38, seeDetailsListener));
        return Util.createSpannableString(activity,
                text, clickables,
                PelvizoApp.getInstance().getCurrentBrand());
    }

    /**
     * Built with the fragment, but it reads callback only when clicked, which can happen only
     * after onViewCreated has set it.
     */
    private NoUnderlineClickableSpan seeDetailsListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Go to the next page
            callback.clickedSeeDetails();
        }
    };

    private Spanned getFCAClaimsProcedure(String text, int begin, int end) {
        ArrayList<ClickableSpanData> clickables = new ArrayList<>();
        //this needs to be highlighted
        clickables.add(new ClickableSpanData(begin, end, fcaClaimsListener));
        return Util.createSpannableString(activity,
                text, clickables,
                PelvizoApp.getInstance().getCurrentBrand());
    }

    private NoUnderlineClickableSpan fcaClaimsListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            // The number is fixed in code. getString runs at click time, so the fragment must
            // still be attached.
            Util.makePhoneCallIntent("1-800-555-0199",
                    activity, getString(R.string.more_company_car_call_claims_title), null);
        }
    };
}
