/*
 * Shows the service-scheduling select-dealer page and leaves what each action does to a subclass.
 * onCreateView inflates the layout. onViewCreated then sets up the toolbar, looks up the views,
 * wires both buttons to onClick and reads the current user's preferred dealer before calling
 * showDealer, so showDealer relies on the views and preferredDealer already being set. onClick
 * either tracks the booking analytics event or checks location permission, then hands off to the
 * abstract bookWithDealer or findAnotherDealer.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;

/**
 * Service scheduling's select-dealer page, shared by OssSelectDealerFragment (Maintenance tab) and
 * OssSelectDealerFragmentNew (YourDealerActivity): the user's preferred dealer with a "book now"
 * when it schedules online, and the way to find another dealer. The subclass says where each goes.
 */
public abstract class OssSelectDealerFragmentBase extends PelvizoFragment implements View.OnClickListener {

    /**
     * Read from the current user each time the view is created; null means the user has none, and
     * that drives the empty state in showDealer.
     */
    private PelvizoDealer preferredDealer;

    /**
     * Looked up in onViewCreated and null before it, so showDealer must only run after that
     * lookup.
     */
    private View dealerCard;
    private TextView dealerName;
    private TextView dealerAddress;
    private TextView noOnlineScheduling;
    private TextView noPreferredDealer;
    private CallToActionButton bookNow;
    private CallToActionButton findDealer;

    /** The toolbar's back button was tapped. */
    protected abstract void onBackClicked();

    /** "Book now" with the preferred dealer. */
    protected abstract void bookWithDealer(PelvizoDealer dealer);

    /** "Find (another) dealer"; permission tells whether the location may be used. */
    protected abstract void findAnotherDealer(boolean permission);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_select_dealer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_select_dealer_title), getString(R.string.oss_select_dealer_title), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.common_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });
        // Hides both right-side toolbar buttons, so this page shows neither.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        dealerCard = view.findViewById(R.id.oss_select_dealer_card);
        dealerName = view.findViewById(R.id.oss_select_dealer_name);
        dealerAddress = view.findViewById(R.id.oss_select_dealer_address);
        noOnlineScheduling = view.findViewById(R.id.oss_select_dealer_no_oss);
        noPreferredDealer = view.findViewById(R.id.oss_select_dealer_none);
        bookNow = view.findViewById(R.id.oss_select_dealer_book);
        findDealer = view.findViewById(R.id.oss_select_dealer_find);
        // Only bookNow gets its text here; findDealer's text depends on whether a preferred dealer
        // exists, so showDealer sets it.
        bookNow.setPageName(getString(R.string.oss_select_dealer_title));
        bookNow.setButtonText(getString(R.string.oss_select_dealer_book));
        findDealer.setPageName(getString(R.string.oss_select_dealer_title));
        bookNow.setOnClickListener(this);
        findDealer.setOnClickListener(this);

        // Fetched anew on every view creation rather than kept across views, so the card reflects
        // the user's dealer at that moment.
        preferredDealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
        showDealer();
    }

    /**
     * Fills the card from the preferred dealer; without one only the dealer search is offered.
     */
    private void showDealer() {
        // Without a preferred dealer the card is hidden, the no-dealer message is shown and the
        // button reads as a plain find rather than find another.
        if (preferredDealer == null) {
            dealerCard.setVisibility(View.GONE);
            noPreferredDealer.setVisibility(View.VISIBLE);
            findDealer.setButtonText(getString(R.string.oss_select_dealer_find));
            return;
        }
        noPreferredDealer.setVisibility(View.GONE);
        dealerCard.setVisibility(View.VISIBLE);
        dealerName.setText(preferredDealer.getLocationTitle());
        // An empty street address hides the whole address view, city, state and zip included. With
        // one set, the view has two lines, e.g. "12 Main St" then "Springfield, IL " followed by
        // Util.formatZipCode's result.
        if (TextUtils.isEmpty(preferredDealer.getAddress())) {
            dealerAddress.setVisibility(View.GONE);
        } else {
            dealerAddress.setVisibility(View.VISIBLE);
            dealerAddress.setText(preferredDealer.getAddress() + "\n" + preferredDealer.getCity() + ", "
                    + preferredDealer.getState() + " " + Util.formatZipCode(preferredDealer.getZipCode()));
        }
        // A dealer without online scheduling keeps its card but loses bookNow, and the
        // no-online-scheduling note takes its place.
        boolean online = preferredDealer.supportsOSS();
        bookNow.setVisibility(online ? View.VISIBLE : View.GONE);
        noOnlineScheduling.setVisibility(online ? View.GONE : View.VISIBLE);
        findDealer.setButtonText(getString(R.string.oss_select_dealer_find_another));
    }

    @Override
    public void onClick(View v) {
        // Compared by reference because both buttons share this listener; clicks from any other
        // view do nothing.
        if (v == bookNow) {
            AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
            bookWithDealer(preferredDealer);
        } else if (v == findDealer) {
            // The result is passed on as it is; no permission is requested here.
            boolean permission = PermissionsManager.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            findAnotherDealer(permission);
        }
    }
}
