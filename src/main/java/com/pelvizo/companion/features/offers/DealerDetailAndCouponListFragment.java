/*
 * Finds dealers of the current brand and shows a chosen dealer's details and coupons. onResume
 * starts the first search once: near the device's last known position, geocoded to a ZIP code,
 * when permission was passed in. Otherwise it searches the preferred dealer's ZIP code, or else
 * shows a prompt. Typed text or a picked suggestion searches again. searchForDealers feeds
 * showDealers, whose centre gives distances in the dealer sheet. Opening a dealer sets shownDealer
 * and loads its coupons, and late answers for any other dealer are dropped. The progress, list and
 * not-found views are toggled so exactly one shows.
 */
package com.pelvizo.companion.features.offers;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.dealer_coupon.DealerCouponResponse;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.networking.googlemaps.GoogleMapsAPI;
import com.pelvizo.companion.util.CouponDialog;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetDealerDetailsForCoupon;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CustomFontEditText;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The Offers tab's home: dealers near the user (by the device's location when the tab was given
 * location permission, else near the preferred dealer, or as typed), and for a chosen dealer its
 * details and its coupons in a sheet; a coupon opens in a dialog that shares it. The toolbar and
 * the navigation drawer are handled as on OffersFragmentHome, whose layout this fragment fills.
 */
public class DealerDetailAndCouponListFragment extends OffersFragmentHome implements
        MainActivityFragment.MainActivityTabHomeFragmentInterface,
        DealerListAdapter.DealerListAdapterCallback,
        CouponListAdapter.CouponListAdapterCallback,
        CouponDialog.CouponDialogCallback,
        ActionSheetDealerDetailsForCoupon.Listener {

    /**
     * Argument key read in onCreate; missing arguments count as no permission.
     */
    public static final String ARG_LOCATION_PERMISSIONS_GRANTED = "location_search_arg_location_permissions_granted";
    /**
     * Radius sent with every dealer search.
     */
    private static final int SEARCH_RADIUS_MILES = 50;

    private boolean locationPermissionGranted;
    /**
     * Environment number read once in onCreate; getBrandAuthority maps it to a host for coupon
     * requests.
     */
    private int environment;

    private CustomFontEditText searchEditText;
    private BrandedProgressGif progress;
    private LinearLayout notFoundWrapper;
    private TextView notFoundText;
    private RecyclerView dealerList;
    private DealerListAdapter dealerAdapter;
    private ActionSheetDealerDetailsForCoupon detailsSheet;
    private CouponListAdapter couponAdapter;

    /**
     * The dealer whose sheet is open, so a coupon answer for a dealer left meanwhile is dropped.
     */
    private PelvizoDealer shownDealer;
    /**
     * The text of the last search, so returning to the tab does not search again.
     */
    private String lastSearch;
    /**
     * Where the dealers' distances are measured from: the device or the search's centre.
     */
    private LatLng searchCenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationPermissionGranted = getArguments() != null && getArguments().getBoolean(ARG_LOCATION_PERMISSIONS_GRANTED, false);
        environment = pelvizoApp.getEnvironment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEditText = view.findViewById(R.id.offers_search_edit_text);
        ImageView searchButton = view.findViewById(R.id.offers_search_button);
        progress = view.findViewById(R.id.offers_progress);
        notFoundWrapper = view.findViewById(R.id.offers_not_found_wrapper);
        notFoundText = view.findViewById(R.id.offers_not_found_text);
        dealerList = view.findViewById(R.id.offers_dealer_list);
        detailsSheet = view.findViewById(R.id.offers_dealer_details_sheet);

        // If the view is rebuilt while this fragment instance lives on, the old adapter and its
        // dealers are reused and only attached to the new list.
        if (dealerAdapter == null) {
            dealerAdapter = new DealerListAdapter(getActivity(), this);
            dealerAdapter.switchToTypedLocationsMode(false);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        dealerList.setLayoutManager(layoutManager);
        dealerList.setAdapter(dealerAdapter);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the search key or the done key runs the search; returning true consumes
                // the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    searchTypedText();
                    return true;
                }
                return false;
            }
        });
        // The fragment is the listener; onClick handles this button's id and passes other ids to
        // OffersFragmentHome.
        searchButton.setOnClickListener(this);

        Resources res = getResources();
        // Three resting heights for the sheet. It stays hidden until a dealer is opened and is
        // hidden again in onLocationDetailsDismissed.
        detailsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.maint_offers_sheet_full_height),
                res.getDimensionPixelSize(R.dimen.maint_offers_sheet_middle_height),
                res.getDimensionPixelSize(R.dimen.maint_offers_sheet_bottom_height));
        detailsSheet.setStartingPosition(0);
        detailsSheet.setVisibility(View.GONE);
        detailsSheet.setDismissListener(this);
        couponAdapter = new CouponListAdapter(getActivity(), this);
        // The sheet's coupon list shares this one adapter; loadCoupons and showCoupons only swap
        // its data.
        detailsSheet.mCouponAdapter = couponAdapter;
        detailsSheet.mCouponList.setAdapter(couponAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied before the early return, so the current brand reaches the list even when no new
        // search starts.
        dealerAdapter.setBrand(pelvizoApp.getCurrentBrand());
        // lastSearch is set only when a search succeeds. After a failure, or while a request is
        // still running, the automatic search runs again on resume.
        if (lastSearch != null) {
            return;
        }
        PelvizoDealer preferred = pelvizoApp.getCurrentUser() != null ? pelvizoApp.getCurrentUser().getPreferredDealer() : null;
        // searchNearDevice returns false when it cannot start, and control falls through to the
        // preferred dealer. When it returns true, its own callback decides what to show.
        if (locationPermissionGranted && searchNearDevice()) {
            return;
        }
        if (preferred != null && !TextUtils.isEmpty(preferred.getZipCode())) {
            searchForDealers(preferred.getZipCode(), null);
        } else {
            showNotFound(R.string.maint_offers_search_prompt);
        }
    }

    @Override
    public void onStop() {
        // Pending dealer and geocode requests are cancelled on stop. A cancelled search leaves
        // lastSearch null, so the next resume searches again if its answer is not delivered.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.offers_search_button) {
            searchTypedText();
        } else {
            super.onClick(view);
        }
    }

    private void searchTypedText() {
        // Blank or whitespace-only text is ignored; the keyboard and current results stay as they
        // are.
        String text = searchEditText.getText() == null ? "" : searchEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        searchForDealers(text, null);
    }

    /**
     * Looks for dealers around the device's last known position: its ZIP code comes from the
     * geocoder. False when the device has no position to offer.
     */
    private boolean searchNearDevice() {
        // Either fine or coarse permission is enough; it gives up only when both are denied.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists the enabled providers, and the fix with the newest
            // timestamp wins. E.g. a network fix from a minute ago beats a GPS fix from an hour
            // ago.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            log("no location: " + e.getMessage());
            return false;
        }
        if (best == null) {
            return false;
        }
        final LatLng position = new LatLng(best.getLatitude(), best.getLongitude());
        GoogleGeocodeClient.getAddress(getActivity(), position.latitude, position.longitude, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            // Stored on the callback so success and failure only record an outcome and complete
            // decides once what to show.
            String zipCode;

            @Override
            public void start() {
                showProgress();
            }

            @Override
            public void success(GeocodeResult result) {
                zipCode = findZipCode(result);
            }

            @Override
            public void failure(Exception e) {
                log("no address for the device's position: " + e.getMessage());
            }

            @Override
            public void complete() {
                // The answer can arrive after the fragment is detached, when its views must not be
                // touched.
                if (!isAdded()) {
                    return;
                }
                // A failed geocode and an address without a postal code both end in the prompt.
                // The true return has already stopped onResume from falling back to the preferred
                // dealer.
                if (TextUtils.isEmpty(zipCode)) {
                    showNotFound(R.string.maint_offers_search_prompt);
                } else {
                    // The device's position, not the service's centre, becomes the origin for
                    // distances.
                    searchForDealers(zipCode, position);
                }
            }
        });
        return true;
    }

    /**
     * Returns the short name of the first address component typed as a ZIP code, or null when
     * there is none or no answer.
     */
    private static String findZipCode(GeocodeResult result) {
        if (result == null || result.getAddress_components() == null) {
            return null;
        }
        List<GoogleMapsAPI.AddressComponent> components = result.getAddress_components();
        for (GoogleMapsAPI.AddressComponent component : components) {
            if (component.getTypes() != null && component.getTypes().contains(GoogleMapsAPI.TYPE_ZIPCODE)) {
                return component.getShortName();
            }
        }
        return null;
    }

    /**
     * Dealers of the current brand within the search radius of a ZIP code, a city or a dealer
     * name. Distances are measured from the given position, else from the answer's centre.
     */
    private void searchForDealers(final String search, final LatLng from) {
        // Cleared first so a search that is still running or later fails does not count as done
        // for onResume.
        lastSearch = null;
        FCABrandClient.getDealers(environment, getActivity(), getLoggingTag(), search, SEARCH_RADIUS_MILES,
                pelvizoApp.getCurrentBrand(), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                    @Override
                    public void start() {
                        showProgress();
                    }

                    @Override
                    public void success(GetDealersData data) {
                        if (!isAdded()) {
                            return;
                        }
                        // Only a successful answer marks the search done, even one that lists no
                        // dealers.
                        lastSearch = search;
                        ArrayList<PelvizoDealer> dealers = new ArrayList<>();
                        if (data.getDealer() != null) {
                            for (DealerData dealer : data.getDealer()) {
                                dealers.add(PelvizoDealer.makePelvizoDealer(dealer));
                            }
                        }
                        LatLng center = from;
                        // Without a given position the service's centre, parsed from its strings,
                        // is used. With neither, the centre stays null and the sheet shows no
                        // distance.
                        if (center == null && data.getGeoCenterLatitude() != null && data.getGeoCenterLongitude() != null) {
                            center = new LatLng(Util.getDoubleCoordinateFromString(data.getGeoCenterLatitude()),
                                    Util.getDoubleCoordinateFromString(data.getGeoCenterLongitude()));
                        }
                        showDealers(dealers, center);
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        if (isAdded()) {
                            log("dealer search failed: " + e.getMessage());
                            // A failed search may be tried again with the same text.
                            lastSearch = null;
                            showNotFound(R.string.maint_offers_search_failed);
                        }
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
        notFoundWrapper.setVisibility(View.GONE);
        dealerList.setVisibility(View.GONE);
    }

    private void showDealers(ArrayList<PelvizoDealer> dealers, LatLng center) {
        progress.setVisibility(View.GONE);
        searchCenter = center;
        // The adapter gets the dealers together with the same centre stored in searchCenter.
        dealerAdapter.setTypedLocations(dealers, center);
        dealerAdapter.switchToTypedLocationsMode(false);
        if (dealers.isEmpty()) {
            showNotFound(R.string.maint_offers_no_dealers);
        } else {
            notFoundWrapper.setVisibility(View.GONE);
            dealerList.setVisibility(View.VISIBLE);
        }
    }

    private void showNotFound(int message) {
        progress.setVisibility(View.GONE);
        dealerList.setVisibility(View.GONE);
        notFoundWrapper.setVisibility(View.VISIBLE);
        notFoundText.setText(message);
    }

    //------------------------------------
    // Dealer list callbacks

    @Override
    public void onGeneralLocationClicked(AutocompletePrediction location) {
        // getPrimaryText(null) gives the prediction's main text without highlight spans. It is put
        // in the box and searched as if typed.
        String text = location.getPrimaryText(null).toString();
        searchEditText.setText(text);
        searchForDealers(text, null);
    }

    @Override
    public void onTypeLocationClicked(PelvizoLocationInterface location) {
        // Both list callbacks open the same sheet. The cast relies on the adapter holding only
        // PelvizoDealer items, as showDealers supplies them.
        showDealerSheet((PelvizoDealer) location);
    }

    @Override
    public void onViewCouponClick(PelvizoLocationInterface location) {
        showDealerSheet((PelvizoDealer) location);
    }

    @Override
    public void onPhoneNumberClick(String phoneNumber) {
        dial(phoneNumber);
    }

    //------------------------------------
    // Dealer sheet

    private void showDealerSheet(final PelvizoDealer dealer) {
        // Recorded first, so answers to an earlier dealer's coupon or preferred-dealer requests no
        // longer match and are dropped.
        shownDealer = dealer;
        detailsSheet.setLocationTitle(dealer.getLocationTitle());
        // Distance is measured from searchCenter; with no centre the sheet receives null.
        detailsSheet.setLocationAndDistance(dealer.getDealerAddress(), searchCenter == null ? null
                : dealer.getLocationDistanceMiles(searchCenter.latitude, searchCenter.longitude));
        detailsSheet.setPhoneNumberAndWebsite(dealer.getDealerPhoneNumber(), dealer.getDealerWebsite());
        detailsSheet.setYourDealerViewText(isPreferredDealer(dealer));
        // Guests get no preferred-dealer control.
        detailsSheet.showYourDealerView(pelvizoApp.getCurrentUser().isGuestUser() ? View.GONE : View.VISIBLE);
        detailsSheet.setPhoneNumberClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dial(dealer.getDealerPhoneNumber());
            }
        });
        detailsSheet.setWebsiteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.startWebActivity(getActivity(), dealer.getDealerWebsite());
            }
        });
        detailsSheet.setMakeYourPreferredDealer(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping on the dealer that is already preferred sends nothing.
                if (!isPreferredDealer(dealer)) {
                    makePreferredDealer(dealer);
                }
            }
        });
        detailsSheet.goToPosition(2, true);
        loadCoupons(dealer);
    }

    /**
     * Matched by dealer code, so a dealer without a code never counts as preferred.
     */
    private boolean isPreferredDealer(PelvizoDealer dealer) {
        PelvizoDealer preferred = pelvizoApp.getCurrentUser() != null ? pelvizoApp.getCurrentUser().getPreferredDealer() : null;
        return preferred != null && dealer.getDealerCode() != null && dealer.getDealerCode().equals(preferred.getDealerCode());
    }

    private void makePreferredDealer(final PelvizoDealer dealer) {
        pelvizoApp.getCurrentUser().setPreferredDealer(getLoggingTag(), dealer, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
            }

            @Override
            public void success(Void result) {
                // The label changes only if this same dealer object is still open. The objects are
                // compared, not their codes.
                if (isAdded() && dealer == shownDealer) {
                    detailsSheet.setYourDealerViewText(true);
                }
            }

            @Override
            public void failure(Exception e) {
                log("preferred dealer not saved: " + e.getMessage());
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * The dealer's coupons, from the coupon service of the dealer's brand site.
     */
    private void loadCoupons(final PelvizoDealer dealer) {
        // The list is emptied and both spinners are shown before the request starts, so the
        // previous dealer's coupons are not left on screen while it runs.
        couponAdapter.setCouponList(new ArrayList<ListOfCouponResponse>(), dealer.getDealerCode());
        detailsSheet.mCouponNotFoundContainer.setVisibility(View.GONE);
        detailsSheet.mCouponListProgressBar.setVisibility(View.VISIBLE);
        detailsSheet.mProgressBar.setVisibility(View.VISIBLE);

        Resources res = getResources();
        // Every part of the address comes from resources except the host, picked by environment,
        // and the dealer code. Uri.Builder encodes the code as a query value.
        Uri uri = new Uri.Builder()
                .scheme(res.getString(R.string.brand_url_scheme))
                .authority(getBrandAuthority())
                .appendPath(res.getString(R.string.brand_url_path_dealers))
                .appendPath(res.getString(R.string.maint_coupons_url_path))
                .appendQueryParameter(res.getString(R.string.maint_coupons_url_parameter_dealer_code), dealer.getDealerCode())
                .build();

        VolleyRESTClient.getStringHeaders(getLoggingTag(), getActivity(), uri.toString(), null, false,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        // Drops answers for a dealer that was dismissed or replaced while the
                        // request ran.
                        if (!isAdded() || dealer != shownDealer) {
                            return;
                        }
                        ArrayList<ListOfCouponResponse> coupons = null;
                        // An unreadable body is logged and, like an empty answer, leaves coupons
                        // null, which shows the not-found view.
                        try {
                            DealerCouponResponse answer = new Gson().fromJson(response.getBody(), DealerCouponResponse.class);
                            if (answer != null && answer.couponResponses != null) {
                                coupons = answer.couponResponses.listOfCouponResponse;
                            }
                        } catch (JsonParseException e) {
                            log("coupon answer not readable: " + e.getMessage());
                        }
                        showCoupons(dealer, coupons);
                    }

                    @Override
                    public void failure(VolleyError error) {
                        if (isAdded() && dealer == shownDealer) {
                            log("coupon request failed: " + error);
                            showCoupons(dealer, null);
                        }
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * A null list and an empty list are handled alike: spinners hidden, not-found shown, list
     * emptied.
     */
    private void showCoupons(PelvizoDealer dealer, ArrayList<ListOfCouponResponse> coupons) {
        detailsSheet.mCouponListProgressBar.setVisibility(View.GONE);
        detailsSheet.mProgressBar.setVisibility(View.GONE);
        if (coupons == null || coupons.isEmpty()) {
            detailsSheet.mCouponNotFoundContainer.setVisibility(View.VISIBLE);
            couponAdapter.setCouponList(new ArrayList<ListOfCouponResponse>(), dealer.getDealerCode());
        } else {
            detailsSheet.mCouponNotFoundContainer.setVisibility(View.GONE);
            couponAdapter.setCouponList(coupons, dealer.getDealerCode());
        }
    }

    /**
     * The dealer service's host for the app's environment: 2 UAT, 3 test, else production.
     */
    private String getBrandAuthority() {
        switch (environment) {
            case 2:
                return getString(R.string.brand_url_authority_uat);
            case 3:
                return getString(R.string.brand_url_authority_test);
            default:
                return getString(R.string.brand_url_authority_production);
        }
    }

    @Override
    public void onLocationDetailsDismissed() {
        // With shownDealer cleared, coupon and preferred-dealer answers still in flight are
        // ignored, and sharing stops adding dealer details.
        shownDealer = null;
        detailsSheet.setVisibility(View.GONE);
    }

    //------------------------------------
    // Coupons

    @Override
    public void onCouponClick(ListOfCouponResponse item, String dealerCode) {
        // The fragment is passed to the dialog as its callback.
        new CouponDialog(getActivity(), this, item, dealerCode).show();
    }

    @Override
    public void onShareCoupon(ListOfCouponResponse coupon, String incomingDealerCode) {
        // Plain text is built in order: the header with each <br> turned into a line break, then
        // the dealer's name and address only when the code matches the open dealer, then the
        // coupon id, then the expiry if present. E.g. a header of "Oil change<br>$20 off" becomes
        // two lines.
        StringBuilder text = new StringBuilder();
        if (coupon.header != null) {
            text.append(coupon.header.replaceAll("<br>", "\n"));
        }
        if (shownDealer != null && incomingDealerCode != null && incomingDealerCode.equals(shownDealer.getDealerCode())) {
            text.append("\n").append(shownDealer.getLocationTitle());
            if (!TextUtils.isEmpty(shownDealer.getDealerAddress())) {
                text.append("\n").append(shownDealer.getDealerAddress());
            }
        }
        text.append("\n").append(getString(R.string.maint_offers_share_coupon_id, coupon.id));
        if (!TextUtils.isEmpty(coupon.expires)) {
            text.append("\n").append(getString(R.string.offers_expires)).append(" - ").append(coupon.expires);
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, coupon.category);
        share.putExtra(Intent.EXTRA_TEXT, text.toString());
        // createChooser shows the app picker under the share title each time.
        startActivity(Intent.createChooser(share, getString(R.string.maint_offers_share_coupon)));
    }

    private void dial(String phoneNumber) {
        // An empty or missing number does nothing.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        try {
            // ACTION_DIAL opens the dialer with the number filled in and places no call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
        } catch (ActivityNotFoundException e) {
            log("no dialer: " + e.getMessage());
        }
    }
}
