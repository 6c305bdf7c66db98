/*
 * Shows the windshield and glass page. It reports an analytics event, sets the toolbar, and
 * renders two resource strings, each with a clickable branded region. One region opens an online
 * claim scheduler in a web activity. The other starts a phone call. Both texts are built by
 * Util.createSpannableString with the current brand.
 */
package com.pelvizo.companion.features.more.companycar;

import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MoreFragmentCompanyCarGlassReplacement extends PelvizoFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "subSectionCompanyCar");
        contextData.put("subsection", "subSectionWindshieldGlassReplacement");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.more_fragment_company_car_glass_replacement, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_company_car_glass_title),
                getString(R.string.more_company_car_glass_title_description), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        CustomFontTextView safeliteText = view.findViewById(R.id
                .more_fragment_company_car_glass_replacement_safelite);
        Spanned safeliteSpan = getSafeliteColored(getString(R.string.more_company_car_glass_call_safelite));
        // LinkMovementMethod routes taps on the text to its clickable spans; without it the span
        // listeners never receive onClick.
        safeliteText.setMovementMethod(LinkMovementMethod.getInstance());
        safeliteText.setText(safeliteSpan);

        CustomFontTextView schedulerText = view.findViewById(R.id
                .more_fragment_company_car_glass_replacement_safelite_online_scheduler_text);
        Spanned schedulerSpan = getSafeliteOnlineSchedulerColored(getString
                (R.string.more_company_car_glass_online_scheduler));
        schedulerText.setMovementMethod(LinkMovementMethod.getInstance());
        schedulerText.setText(schedulerSpan);
    }

    /**
     * Created along with the fragment instance and reused on every view creation. getActivity is
     * read only when tapped, so the call uses the fragment's host at that moment.
     */
    private NoUnderlineClickableSpan safeliteOnlineSchedulerListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            Util.startWebActivity(getActivity(), "https://submit.glassclaim.com/SelfService/Default.aspx?ClientTag" +
                    "=YOUR_CLIENT_TAG");
        }
    };

    private NoUnderlineClickableSpan callSafeliteListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Passed to the dialer with its hyphens, together with a string resource as the dialog
            // title.
            String phoneNumber = "1-888-555-0105";
            Util.makePhoneCallIntent(phoneNumber, getActivity(),
                    getString(R.string.more_company_car_call_claims_title), null);
        }
    };

    /**
     * The fixed 0 and 25 go with the listener into the span list for the scheduler text. They are
     * tied to that string resource's wording and length, so rewording or translating it means
     * revisiting them.
     */
    private Spanned getSafeliteOnlineSchedulerColored(String text) {
        ArrayList<ClickableSpanData> clickableSpans = new ArrayList<>();
        clickableSpans.add(new ClickableSpanData(0, 25, safeliteOnlineSchedulerListener));
        return Util.createSpannableString(getActivity(), text, clickableSpans, PelvizoApp.getInstance()
                .getCurrentBrand());
    }

    /**
     * Same pattern with 15 and 30 on the call text, binding the call listener to a fixed part of
     * that string.
     */
    private Spanned getSafeliteColored(String text) {
        ArrayList<ClickableSpanData> clickableSpans = new ArrayList<>();
        clickableSpans.add(new ClickableSpanData(15, 30, callSafeliteListener));
        return Util.createSpannableString(getActivity(), text, clickableSpans, PelvizoApp.getInstance()
                .getCurrentBrand());
    }

}
