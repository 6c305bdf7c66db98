/*
 * Shows a section menu of links. Three listeners open fixed web addresses through
 * Util.startWebActivity, and two others log an analytics action and then hand off to the host
 * through Callback. onAttach requires a UConnectActivity host and stores it. onCreateView logs a
 * subsection event and inflates the layout. onViewCreated sets up the toolbar, makes the host the
 * callback, applies brand colour and icon, and attaches the listeners. Because attaching the
 * listeners comes last, every click reaches a fragment whose activity and mCallback are already
 * set.
 */
package com.pelvizo.companion.features.more.uconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreFragmentUConnect extends PelvizoFragment implements MainActivityFragment.MainActivityTabHomeFragmentInterface {

    /**
     * Set in onAttach and used as the Context for web launches and resource lookups; it is null
     * until the fragment is attached.
     */
    UConnectActivity activity;
    /**
     * Assigned in onViewCreated, so it is only set after the view exists. The disclaimer and list
     * listeners are attached in that same method, after this assignment.
     */
    Callback mCallback;

    /**
     * Each web listener passes the host activity and its own fixed address to
     * Util.startWebActivity.
     */
    private View.OnClickListener uconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.startWebActivity(activity, "https://play.google.com/store/apps/details?id=com.fcagroup.us.uconnect&hl=en_US");
        }
    };
    private View.OnClickListener siriusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.startWebActivity(activity, "https://play.google.com/store/apps/details?id=com.siriusxm.fca");
        }
    };

    private View.OnClickListener uConnectSiriusxmGuardian = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.startWebActivity(activity, "https://www.infotainment.example/sirius-xm-guardian.html");
        }
    };

    private View.OnClickListener UConnectAccess = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Util.startWebActivity(activity, "https://www.infotainment.example/access.html");
        }
    };

    /**
     * Logs a "ctaClick" action labelled with the disclaimer view name and the section name, then
     * asks the host to open the disclaimer.
     */
    private View.OnClickListener showDisClaimerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsUtil.adobeTrackAction("ctaClick", true,
                    "ctaClick", getString(R.string.adobe_view_uconnect_disclaimer),
                    getString(R.string.more_menu_uconnect));
            mCallback.openDisclaimer();
        }
    };

    /**
     * Logs a "ctaClick" action labelled with the vehicle-list name and the section name, then asks
     * the host to open the list.
     */
    private View.OnClickListener viewListListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsUtil.adobeTrackAction("ctaClick", true,
                    "ctaClick", getString(R.string.adobe_more_menu_settings_list_of_vehicles),
                    getString(R.string.more_menu_uconnect));
            mCallback.openViewList();
        }
    };

    /**
     * The host activity must implement this, because onViewCreated assigns the UConnectActivity
     * directly to mCallback.
     */
    public interface Callback {

        void openDisclaimer();

        void openViewList();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any failure of the cast is rethrown as a ClassCastException naming the required host, so
        // attaching to another activity fails at once.
        try {
            activity = (UConnectActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by UConnectActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Adobe
        ArrayMap<String, String> channelMap = new ArrayMap<>();
        // The event is sent each time the view is created, so returning to this fragment logs it
        // again.
        channelMap.put("section", "sectionOptions");
        channelMap.put("subsection", "subSectionUconnect");
        AnalyticsUtil.adobeTrackAction("subsection", channelMap);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_more_menu_uconnect, container, false);

    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getResources().getString(R.string.more_menu_uconnect),
                getString(R.string.adobe_more_menu_uconnect), false);
        // The toolbar back button delegates to the base fragment's callback instead of finishing
        // the activity.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.go_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // Set here, before the listeners that call openDisclaimer and openViewList are attached.
        mCallback = activity;
        CustomFontTextView clickUconnect = rootView.findViewById(R.id.more_menu_uconnect_app_link);
        CustomFontTextView clickSiriusXM = rootView.findViewById(R.id.more_menu_siriusxm_guardian_link);
        CustomFontTextView clickUConnectAccess = rootView.findViewById(R.id.more_menu_uconnect_access_link);
        CustomFontTextView clickUConnectDisclaimer = rootView.findViewById(R.id.more_menu_uconnect_disclaimer);
        LinearLayout viewListLayout = rootView.findViewById(R.id.more_menu_uconnect_view_list);
        CustomFontTextView listOfVehiclesText = rootView.findViewById(R.id.more_menu_uconnect_view_list_text);
        ImageView uConnectImageShare = rootView.findViewById(R.id.more_menu_uconnect_icon);
        // Colour and share icon are looked up from the brand PelvizoApp currently holds, so the
        // screen follows whichever brand is selected when the view is created.
        listOfVehiclesText.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand())));
        uConnectImageShare.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandShareIcon(PelvizoApp.getInstance().getCurrentBrand())));
        clickUconnect.setOnClickListener(uconnectListener);
        clickSiriusXM.setOnClickListener(uConnectSiriusxmGuardian);
        clickUConnectAccess.setOnClickListener(UConnectAccess);
        viewListLayout.setOnClickListener(viewListListener);
        clickUConnectDisclaimer.setOnClickListener(showDisClaimerListener);
    }
}
