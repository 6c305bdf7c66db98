/*
 * Runs the dealer search screen on top of OssLocationSearchFragment. It starts in one of two
 * modes: one shows the user's preferred dealer on its own, and the other searches dealers by a zip
 * code that the base class supplies. A search goes from runTypedLocationSearch to
 * searchForDealers. That callback fills the list adapter, applies the optional service filter
 * through buildFilteredList and redraws pins through addTypedLocationsToMap. Choosing a location
 * reaches fillTypedLocationDetails, which loads the dealer's checks and then builds the sheet in
 * fillInDetailsSheetFinish. The inFavoriteDealerMode flag, filteredBrand and filteredServicesList
 * are shared by the toolbar, search and filter paths, and a filter result updates them and reruns
 * the last search.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.MoreActivityDealerFilter;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetLocationDetails;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CollapsableView;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.HourDisplay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Must be hosted by a MainActivity, which onAttach enforces. It also acts as the scroll callback
 * of its collapsible sections, so an expanding section is brought into view.
 */
public class OssSearchDealerFragment extends OssLocationSearchFragment implements CollapsableView.AnimatingCallback {
    /**
     * Receives booking requests. The host's tab at index 6 must implement it, and
     * openMakeAppointment hands it the dealer chosen on the details sheet.
     */
    public interface DealerCallback {
        void openSelectVehicleViaDealerDetail(PelvizoDealer pelvizoDealer);
    }

    /**
     * Argument key: when true, the screen opens in search mode even if a preferred dealer is
     * stored.
     */
    public static final String START_SEARCHING = "start_dealer_searching";
    /**
     * Argument key: when true, the service filter starts as a list holding the single value 0, so
     * the first search result is already filtered.
     */
    public static final String PUDO_FILTER = "pudo_filter";
    /**
     * Request code for the dealer filter activity; onActivityResult acts only on results carrying
     * this code.
     */
    public static final int REQUEST_FILTER = 1;
    /**
     * Environment id read from the app in onCreate and passed to every dealer search request.
     */
    int environment;

    /**
     * True while only the preferred dealer is shown. It decides page setup, what dismissing the
     * details sheet does and what the favorite button does next. Zip searches are skipped while it
     * is set.
     */
    boolean inFavoriteDealerMode;

    /**
     * Selected service codes, where null means no filtering. The filter result turns an empty list
     * into null, so the filter path never runs with nothing to check.
     */
    ArrayList<Integer> filteredServicesList;
    /**
     * Brand sent with each dealer search and to the filter screen. It starts as the app's current
     * brand and is replaced by the brand returned from the filter screen.
     */
    int filteredBrand;

    /**
     * Host activity and app state
     */
    MainActivity activity;
    /**
     * Assigned in onViewCreated, so a booking attempt before the view exists would reach a null
     * callback.
     */
    DealerCallback callback;
    /**
     * Cached user, refreshed on user data change events so the preferred-dealer and guest checks
     * read current state.
     */
    UserManagerInterface currentUser;
    PelvizoApp pelvizoApp;

    /**
     * Details sheet views
     */
    View detailsContent;
    BrandedCommandButton detailsCall;
    BrandedCommandButton detailsCoupons;
    LinearLayout detailsDirectionsButton;
    LinearLayout appointmentContent;
    LinearLayout appointmentWrapper;
    ImageView detailsDirectionsIcon;
    TextView detailsDirectionsText;
    TextView detailsAddress;
    TextView detailsPhone;
    CollapsableView dealerSalesHoursContainer;
    CollapsableView dealerServiceHoursContainer;
    /**
     * Book-now button; its visibility and click handler are set on each fill of the details sheet.
     */
    CallToActionButton mBtnBookNow;
    TextView detailsUrl;
    CollapsableView detailsServices;
    BrandedCommandButton detailsSetFavorite;

    /**
     * Spinner that replaces the details content while a dealer's first check load is still
     * running.
     */
    BrandedProgressGif detailsProgress;

    /**
     * Scrolls the details content to the top of a section while that section is expanding, so
     * opening hours or services brings them into view. A section that is closing leaves the scroll
     * position unchanged.
     */
    @Override
    public void viewAnimating(CollapsableView collapsableView, int height) {
        if (!collapsableView.isClosed()) {
            detailsSheet.scrollDetailsContent(0, collapsableView.getTop());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        environment = PelvizoApp.getInstance().getEnvironment();
        currentUser = pelvizoApp.getCurrentUser();

        inFavoriteDealerMode = (currentUser.getPreferredDealer() != null);
        if (getArguments() != null && getArguments().getBoolean(START_SEARCHING, false)) {
            inFavoriteDealerMode = false;
        }

        // The filter list is created only when PUDO_FILTER asks for it. Otherwise it stays null
        // and shouldUseFilteredTypedLocations reports false.
        if (getArguments() != null && getArguments().getBoolean(PUDO_FILTER, false)) {
            filteredServicesList = new ArrayList<>();
            filteredServicesList.add(0);
        }
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    @Override
    public void onPause() {
        super.onPause();
        pelvizoFragmentCallback.hideFullPageProgress(null);
    }

    @Override
    protected void runPageSetupTasks() {
        if (inFavoriteDealerMode) {
            setInFavoriteDealerMode(false);
        } else {
            setInNormalMode();
            if (currentDetailsSheetPosition != 0 && lastTypedLocationDetailsViewed != null) {
                showDetailsSheet(lastTypedLocationDetailsViewed , false);
            } else {
                showLocationsSheet(false);
            }
        }
    }

    @Override
    protected void onReceiveUserDataChangeEvent() {
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onFatalError() {
        pelvizoFragmentCallback.goBack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayMap<String, String> analyticsData = new ArrayMap<>();

        analyticsData.put("section", "sectionOptions");
        analyticsData.put("subsection", "subSectionYourDealer");
        AnalyticsUtil.adobeTrackAction("subsection", analyticsData);
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        // The host tab at index 6 must implement DealerCallback, or this cast throws a
        // ClassCastException.
        callback = (DealerCallback) activity.getTabs().get(6);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.title_your_dealer), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before going back so it does not stay open over the
                // previous screen.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                OssSearchDealerFragment.this.pelvizoFragmentCallback.goBack();
            }
        });

        // Dismissing details in favorite mode switches to search mode with animation. In search
        // mode it simply brings back the list sheet.
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                if (inFavoriteDealerMode) {
                    transitionFavoriteDealerToNormalMode(true);
                } else {
                    showLocationsSheet(true);
                }
            }
        });
    }

    @Override
    public void onStop() {
        log("canceling all requests");
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }

    @Override
    protected void setupLocationsSheet() {
        super.setupLocationsSheet();
        int brand = pelvizoApp.getCurrentUser().getCurrentVehicle().getBrand();
        ((BrandedProgressGif) locationsProgress.findViewById(R.id.progress)).setBrand(brand);
        locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
        locationsAdapter.setBrand(brand);
    }


    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        return filteredServicesList != null;
    }

    @Override
    protected void runTypedLocationSearch(TypedLocationSearchParameters parameters) {
        if (!inFavoriteDealerMode && !TextUtils.isEmpty(parameters.getZipCode())) {
            searchForDealers(parameters.getZipCode());
        }
    }

    @Override
    protected void cancelSearch() {
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    /**
     * Shows the preferred dealer on the map with its details sheet open.
     */
    private void setInFavoriteDealerMode(boolean animate) {
        // The flag is set even when no preferred dealer exists; in that case the toolbar, map and
        // sheets are left unchanged.
        inFavoriteDealerMode = true;
        PelvizoDealer currentDealer = currentUser.getPreferredDealer();
        if (currentDealer != null) {

            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_current_dealer), getString(R.string.description_current_dealer), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.title_search_dealer), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    transitionFavoriteDealerToNormalMode(true);
                }
            });

            // Centers the map at zoom 14 on the dealer, using coordinates parsed from the dealer's
            // string fields.
            moveMapToPosition(true, 14.0F, Util.getDoubleCoordinateFromString(currentDealer.getLatitude()), Util.getDoubleCoordinateFromString(currentDealer.getLongitude()));

            // A one-item list makes addTypedLocationsToMap draw only this dealer, and it gets the
            // star pin because it matches the preferred dealer.
            ArrayList<PelvizoDealer> dealerList = new ArrayList<>();
            dealerList.add(currentDealer);
            addTypedLocationsToMap(dealerList);
            showDetailsSheet(currentDealer, animate);
        }
    }

    /**
     * Search-mode toolbar: the search title and description are set and the right text button is
     * hidden.
     */
    private void setInNormalMode() {
        inFavoriteDealerMode = false;
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_search_dealer), getString(R.string.description_search_dealer), true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
    }

    /**
     * Clears the mode flag first, then moves the details sheet to position 0 and shows the list
     * sheet, so the dismiss logic sees search mode from then on.
     */
    private void transitionFavoriteDealerToNormalMode(boolean animate) {
        setInNormalMode();
        detailsSheet.goToPosition(0, animate);
        showLocationsSheet(animate);
    }

    /**
     * Requests dealers near zipCode from the brand client, passing 50 and filteredBrand. When the
     * request starts, the list switches to typed results, its sheet moves to position 2, the list
     * is hidden behind the spinner and the keyboard closes.
     */
    private void searchForDealers(String zipCode) {
        Log.d("SearchDealer","called");
        FCABrandClient.getDealers(environment, activity, getLoggingTag(), zipCode, 50, filteredBrand, new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {

                Log.d("SearchDealer","start");
                switchLocationListToTyped();
                locationsSheet.goToPosition(2, true);
                locationsList.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);
                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
            }

            @Override
            public void success(GetDealersData getDealersData) {
                Log.d("SearchDealer","Success");
                // The adapter needs a center LatLng, so a response without a geo center is treated
                // as empty. The list and pins are cleared and the count is hidden, the same as on
                // failure.
                if (getDealersData.getGeoCenterLatitude() == null || getDealersData.getGeoCenterLongitude() == null) {
                    locationsProgress.setVisibility(View.GONE);
                    locationsAdapter.setTypedLocations(null, null);
                    addTypedLocationsToMap(null);
                    mDealerCount.setVisibility(View.GONE);
                    switchLocationListToTyped();
                    return;
                }

                // Each DealerData becomes a PelvizoDealer. A null or empty dealer list gives an
                // empty list, and the rest of the success path still runs.
                ArrayList<PelvizoDealer> dealerList = new ArrayList<>();
                if (getDealersData.getDealer() != null && getDealersData.getDealer().size() > 0) {
                    for (DealerData dealerData : getDealersData.getDealer())  {
                        dealerList.add(PelvizoDealer.makePelvizoDealer(dealerData));
                    }
                }

                Log.d("OSSDealer","called");
                // The UI is updated only while the host activity is not stopped; a late response
                // leaves the screen unchanged.
                if (activity != null && !activity.isStopped()) {
                    locationsProgress.setVisibility(View.GONE);
                    locationsAdapter.setTypedLocations(dealerList, new LatLng(Double.valueOf(getDealersData.getGeoCenterLatitude()), Double.valueOf(getDealersData.getGeoCenterLongitude())));
                    // The count first shows the total; with a filter active it is overwritten with
                    // the filtered count. Example: 12 dealers of which 5 meet every selected
                    // service leaves 5 as the shown count.
                    mDealerCount.setText(String.format(Locale.US, "%d %s", dealerList.size(), " Dealer Near"));
                    mDealerCount.setVisibility(View.VISIBLE);
                    // Filters the adapter's unfiltered list and stores the result as the filtered
                    // list. The map then draws getTypedLocations(true), so the pins match the
                    // visible list.
                    if (filteredServicesList != null) {
                        ArrayList<? extends PelvizoLocationInterface> filteredList = new ArrayList<>();
                        filteredList = buildFilteredList(locationsAdapter.getTypedLocations(false));
                        locationsAdapter.setTypedLocationsFiltered(filteredList);
                        mDealerCount.setText(String.format(Locale.US, "%d %s", filteredList.size(), "Dealer Near"));
                        mDealerCount.setVisibility(View.VISIBLE);

                        addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                    } else {
                        addTypedLocationsToMap(dealerList);
                    }

                    switchLocationListToTyped();

                    // Keeps the search center and the current camera zoom; onActivityResult uses
                    // the center to rerun the search after a filter change.
                    lastTypedLocationSearchLocation = new LatLng(
                            Double.valueOf(getDealersData.getGeoCenterLatitude()),
                            Double.valueOf(getDealersData.getGeoCenterLongitude()));
                    lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                }
            }

            @Override
            public void failure(FCAClientException e) {
                Log.d("SearchDealer","failed");
                locationsProgress.setVisibility(View.GONE);
                locationsAdapter.setTypedLocations(null, null);
                addTypedLocationsToMap(null);
                mDealerCount.setVisibility(View.GONE);
                switchLocationListToTyped();
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Starts one OSS dealer-id lookup per dealer, all at the same time. Success stores the
     * returned id on the dealer, and failure stores "oss_not_supported". Each completion redraws
     * the full list, count and pins from pelvizoDealers, so the screen refreshes once per answer,
     * in whatever order the answers arrive.
     */
    private void getOSSDealerID(final ArrayList<PelvizoDealer> pelvizoDealers,  final String geoCenterLatitude, final String geoCenterLongitude) {
        final int pelvizoDealerCount = pelvizoDealers.size();

        for (final PelvizoDealer dealer : pelvizoDealers) {
            FCAOSSClient.getInstance().getOSSDealerId(pelvizoApp.getFCAEnvironment(), pelvizoApp, getLoggingTag(), dealer.getDealerCode(), new FCAAsyncCallback<String, FCAClientException>() {
                @Override
                public void start() {

                }

                @Override
                public void success(String ossDealerId) {
                    Log.d("SearchDealer", "success");
                    dealer.setOSSDealerId(ossDealerId);
                }

                @Override
                public void failure(FCAClientException e) {
                    Log.d("SearchDealer", "failed");
                    dealer.setOSSDealerId("oss_not_supported");
                }

                @Override
                public void complete() {
                    Log.d("SearchDealer", "complete");
                    // Same guard and redraw as the search success path. The dealer objects are
                    // shared across callbacks, so each redraw includes the ids that earlier
                    // callbacks have already set.
                    if (activity != null && !activity.isStopped()) {
                        locationsProgress.setVisibility(View.GONE);
                        locationsAdapter.setTypedLocations(pelvizoDealers, new LatLng(Double.valueOf(geoCenterLatitude), Double.valueOf(geoCenterLongitude)));
                        mDealerCount.setText(String.format(Locale.US, "%d %s", pelvizoDealers.size(), " Dealer Near"));
                        mDealerCount.setVisibility(View.VISIBLE);
                        if (filteredServicesList != null) {
                            ArrayList<? extends PelvizoLocationInterface> filteredList = new ArrayList<>();
                            filteredList = buildFilteredList(locationsAdapter.getTypedLocations(false));
                            locationsAdapter.setTypedLocationsFiltered(filteredList);
                            mDealerCount.setText(String.format(Locale.US, "%d %s", filteredList.size(), "Dealer Near"));
                            mDealerCount.setVisibility(View.VISIBLE);
                            addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                        } else {
                            addTypedLocationsToMap(pelvizoDealers);
                        }

                        switchLocationListToTyped();

                        lastTypedLocationSearchLocation = new LatLng(
                                Double.valueOf(geoCenterLatitude),
                                Double.valueOf(geoCenterLongitude));
                        lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                    }
                }
            });
        }
    }

    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList<? extends PelvizoLocationInterface> typedLocations) {

        // With no map yet, nothing is drawn and the existing pins are not cleared.
        if (map == null) {
            return;
        }

        // Clears all pins first, so a null or empty list, or a missing user or vehicle, leaves the
        // map empty.
        removeAllMapMarkers();

        // Return if typed locations is empty (because we already removed pins on line above)
        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (typedLocations == null || typedLocations.isEmpty() || currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }
        int brand = currentUser.getCurrentVehicle().getBrand();

        PelvizoDealer currentDealer = currentUser.getPreferredDealer();

        Marker newMarker;
        BitmapDescriptor markerBitmap;
        // One MarkerOptions object is reused; its position and icon are set again before each
        // addMarker call.
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng;
        PelvizoLocationInterface star = null;

        for (int i = 0; i < typedLocations.size(); i++) {
            PelvizoLocationInterface pelvizoLocation = typedLocations.get(i);

            // Compares dealer code with location id, ignoring case. If several entries match, only
            // the last one gets the star and the earlier ones get no pin.
            if (currentDealer != null && currentDealer.getDealerCode().equalsIgnoreCase(pelvizoLocation.getLocationId())) {
                star = pelvizoLocation;
            } else {
                int pinNumber= i+1;
                Bitmap bmp = generateMarker(brand, pinNumber);
                markerBitmap = BitmapDescriptorFactory.fromBitmap(bmp);

                latLng = new LatLng(pelvizoLocation.getLocationLatitude(), pelvizoLocation.getLocationLongitude());

                markerOptions.position(latLng);
                markerOptions.icon(markerBitmap);
                newMarker = map.addMarker(markerOptions);

                // Both lookup maps are updated together, so a marker can be traced to its location
                // id and an id back to its marker.
                markersByLocationId.put(pelvizoLocation.getLocationId(), newMarker);
                locationIdsByMarker.put(newMarker, pelvizoLocation.getLocationId());
            }
        }

        if (star != null) {
            // Last of all, add the star location
            markerBitmap = BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()));

            markerOptions.position(new LatLng(star.getLocationLatitude(), star.getLocationLongitude()));
            markerOptions.icon(markerBitmap);
            newMarker = map.addMarker(markerOptions);

            markersByLocationId.put(star.getLocationId(), newMarker);
            locationIdsByMarker.put(newMarker, star.getLocationId());
        }

    }

    @Override
    protected void showDetailsSheet(PelvizoLocationInterface locationDetailsToShow, boolean animate) {
        super.showDetailsSheet(locationDetailsToShow, animate);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
    }

    // Show the filter button in the toolbar
    @Override
    protected void showLocationsSheet(boolean animate) {
        // Rebuilds the filter button each time the list appears. A tap, while the fragment is
        // attached, opens the filter screen with the current brand and, if set, the selected
        // services, and expects the answer under REQUEST_FILTER.
        super.showLocationsSheet(animate);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.description_filter), ContextCompat.getDrawable(activity, R.drawable.select_passenger), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        if (activity != null && isAdded()) {
                            SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

                            Intent filterIntent = new Intent(activity, MoreActivityDealerFilter.class);
                            filterIntent.putExtra("more_activity_dealer_filter_arg_selected_brand", filteredBrand);
                            if (filteredServicesList != null) {
                                filterIntent.putIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services", filteredServicesList);
                            }
                            startActivityForResult(filterIntent, REQUEST_FILTER);
                        }
                    }
                }
        );
    }

    @Override
    protected void setupDetailsSheet() {
        super.setupDetailsSheet();
        Resources res = this.getActivity().getResources();
        int brand = pelvizoApp.getCurrentUser().getCurrentVehicle().getBrand();

        detailsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.action_sheet_location_details_position_mid), res.getDimensionPixelSize(R.dimen.action_sheet_location_details_search_bar_height), res.getDimensionPixelSize(R.dimen.action_sheet_location_details_position_closed));
        detailsSheet.setStartingPosition(0);

        detailsContent = detailsSheet.findViewById(R.id.details_content);
        detailsCall = (BrandedCommandButton) detailsSheet.findViewById(R.id.details_call);
        detailsSetFavorite = (BrandedCommandButton) detailsSheet.findViewById(R.id.details_set_favorite);
        detailsCoupons = (BrandedCommandButton) detailsSheet.findViewById(R.id.details_coupons);

        detailsCall.setBrand(brand);
        detailsSetFavorite.setBrand(brand);
        detailsCoupons.setBrand(brand);

        // The coupons button is always hidden on this screen.
        detailsCoupons.setVisibility(View.GONE);

        appointmentContent = (LinearLayout) detailsSheet.findViewById(R.id.appointment_content);
        appointmentWrapper = (LinearLayout) detailsSheet.findViewById(R.id.appointment_wrapper);
        detailsDirectionsText = (TextView) detailsSheet.findViewById(R.id.details_directions_text);
        detailsDirectionsButton = (LinearLayout) detailsSheet.findViewById(R.id.details_directions_button);
        detailsDirectionsText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));

        detailsDirectionsIcon = (ImageView) detailsSheet.findViewById(R.id.details_directions_icon);
        detailsDirectionsIcon.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandShareIcon(brand)));

        detailsAddress = (TextView) detailsSheet.findViewById(R.id.details_address);
        detailsPhone = (TextView) detailsSheet.findViewById(R.id.details_phone);
        detailsPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));

        detailsUrl = (TextView) detailsSheet.findViewById(R.id.details_url);

        detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));
        detailsServices = (CollapsableView) detailsSheet.findViewById(R.id.details_services_container);
        // This fragment is the scroll callback for the services section and both hours sections;
        // see viewAnimating.
        detailsServices.setCallback(this);
        detailsServices.setBrand(brand);
        mBtnBookNow = (CallToActionButton) detailsSheet.findViewById(R.id.btn_book_now);
        mBtnBookNow.setPageName(getString(R.string.button_search_dealer));
        mBtnBookNow.setBrand(brand);

        dealerSalesHoursContainer = (CollapsableView) detailsSheet.findViewById(R.id.dealer_sales_hours_container);
        dealerSalesHoursContainer.setCallback(this);
        dealerSalesHoursContainer.setBrand(brand);
        dealerServiceHoursContainer = (CollapsableView) detailsSheet.findViewById(R.id.dealer_service_hours_container);
        dealerServiceHoursContainer.setCallback(this);
        dealerServiceHoursContainer.setBrand(brand);

        detailsProgress = (BrandedProgressGif) detailsSheet.findViewById(R.id.details_progress);
        detailsProgress.setBrand(brand);
    }

    @Override
    protected void fillTypedLocationDetails(String locationId, String dealerLocationSequence) {
        fillInDetailsSheet(locationId);
    }

    /**
     * Finds the dealer for an id, then loads its checks and finishes the sheet. The preferred
     * dealer comes from the user and switches the screen to favorite mode with its toolbar. Any
     * other id is looked up in the adapter's unfiltered list. Returns early when there is no user
     * or vehicle, the list is empty, or no entry matches.
     */
    protected void fillInDetailsSheet(String typedLocationId) {

        if (currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        // Uses equals on the dealer code, so the id must match exactly, including case.
        boolean isFavoriteDealer = currentUser.getPreferredDealer() != null && currentUser.getPreferredDealer().getDealerCode().equals(typedLocationId);
        PelvizoDealer detailDealer = null;
        if (!isFavoriteDealer) {
            if (locationsAdapter != null && locationsAdapter.getTypedLocations(false) != null && locationsAdapter.getTypedLocations(false).size() > 0) {
                for (PelvizoLocationInterface dealer : locationsAdapter.getTypedLocations(false)) {
                    if (dealer.getLocationId().equals(typedLocationId)) {
                        // The cast requires the adapter's entries on this screen to be
                        // PelvizoDealer instances; any other type would throw.
                        detailDealer = (PelvizoDealer)dealer;
                        break;
                    }
                }
            } else {
                return;
            }
        } else {
            detailDealer = currentUser.getPreferredDealer();

            inFavoriteDealerMode = true;
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_current_dealer), getString(R.string.description_current_dealer), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.title_search_dealer), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    transitionFavoriteDealerToNormalMode(true);
                }
            });
        }

        final PelvizoDealer dealerFinal = detailDealer;

        if (dealerFinal == null) {
            return;
        }

        // Details are filled in once the dealer check completes
        final boolean isPreferredDealer = isFavoriteDealer;
        // Runs getCheckDetails with the preferred flag and the vehicle's VIN. The spinner appears
        // only until the dealer's first check load has finished, so reopening a loaded dealer
        // refreshes without hiding content. complete fills the sheet after both success and
        // failure.
        dealerFinal.getCheckDetails(this.getActivity(), isFavoriteDealer, getLoggingTag(), currentUser.getCurrentVehicle().getVIN(), new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (!dealerFinal.isGetCheckDetailsInitialComplete()) {
                    detailsProgress.setVisibility(View.VISIBLE);
                    detailsContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(Void aVoid) {

            }

            @Override
            public void failure(Exception e) {

            }

            @Override
            public void complete() {
                detailsProgress.setVisibility(View.GONE);
                detailsContent.setVisibility(View.VISIBLE);
                fillInDetailsSheetFinish(dealerFinal, isPreferredDealer);
            }
        });
    }

    @Override
    public void onDeviceLocationAcquired() {
        log("OnDeviceLocationAcquired");
        super.onDeviceLocationAcquired();
    }

    /**
     * Binds one dealer to every details view and then moves the sheet to position 3. Without an
     * activity, only the OSS badge is updated. The click listeners capture this dealer, so each
     * fill replaces the previous dealer's handlers.
     */
    private void fillInDetailsSheetFinish(final PelvizoDealer dealer, final boolean isFavoriteDealer) {
        int brand = pelvizoApp.getCurrentBrand();
        showOSSBadge(dealer.supportsOSS());

        if (getActivity() != null) {

            // Picks the phone number in this order: main, sales, service, parts, body shop, and
            // the first non-empty one wins. Example: with empty main and sales numbers and a
            // service number set, the service number is shown and dialed. With no number at all,
            // both the call button and the phone text are hidden.
            String phoneNumber = null;

            if (!TextUtils.isEmpty(dealer.getPhone())) {
                phoneNumber = dealer.getPhone();
            } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
                phoneNumber = dealer.getSalesPhone();
            } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
                phoneNumber = dealer.getServicePhone();
            } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
                phoneNumber = dealer.getPartsPhone();
            } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
                phoneNumber = dealer.getBodyShopPhone();
            }

            if (TextUtils.isEmpty(phoneNumber)) {
                detailsCall.setVisibility(View.GONE);
            } else {
                detailsCall.setVisibility(View.VISIBLE);
                final String phoneNumberFinal = phoneNumber;
                detailsCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAdded()) {
                            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Phone Number Icon", getString(R.string.button_search_dealer));
                            Util.makePhoneCallIntent(phoneNumberFinal, getActivity(), String.format(getString(R.string.dialog_call_location_message), phoneNumberFinal), null);
                        }
                    }
                });
            }

            int starTint = ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand));

            // Hours views are replaced when the dealer has hours; an empty list clears the
            // container. The lists must not be null.
            dealerSalesHoursContainer.removeAllViews();
            // getSalesHours and getServiceHours must not return null, because isEmpty is called on
            // them directly.
            if (!dealer.getSalesHours().isEmpty()) {
                HourDisplay salesHours = new HourDisplay(getActivity());
                salesHours.init(dealer.getSalesHours());
                dealerSalesHoursContainer.addView(salesHours);
            }

            dealerServiceHoursContainer.removeAllViews();
            if (!dealer.getServiceHours().isEmpty()) {
                HourDisplay serviceHours = new HourDisplay(getActivity());
                serviceHours.init(dealer.getServiceHours());
                dealerServiceHoursContainer.addView(serviceHours);
            }

            // Favorite button
            if (isFavoriteDealer) {
                // The current favorite gets background style 1 with the selected star. Any other
                // dealer gets style 2 with the empty star for filteredBrand and the text offering
                // to make it the favorite.
                detailsSetFavorite.setIconBackground(1);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, R.drawable.star_large_blue_selected));
                detailsSetFavorite.setText(getString(R.string.title_current_dealer));
            } else {
                detailsSetFavorite.setIconBackground(2);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, BrandUtil.getBrandStarLargeEmpty(filteredBrand)));
                detailsSetFavorite.setText(getString(R.string.button_current_dealer));
            }

            // Toggles the favorite: the current favorite is cleared by sending null, and any other
            // dealer becomes the preferred one. For guests the tap only records analytics and
            // sends no request. The overlay shows on start and is hidden on success, failure and
            // completion.
            detailsSetFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Favorite Dealer", getString(R.string.button_search_dealer));
                    PelvizoAsyncCallback<Void, Exception> callback = new PelvizoAsyncCallback<Void, Exception>() {
                        @Override
                        public void start() {
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(Void aVoid) {
                            // Runs once the overlay has hidden. Favorite mode drops back to search
                            // mode. Otherwise, if this dealer is now preferred, a rating prompt
                            // may show; the map is then reduced to this dealer and the sheet is
                            // refilled, which switches to favorite mode when the dealer now
                            // matches.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    if (inFavoriteDealerMode) {
                                        transitionFavoriteDealerToNormalMode(true);
                                    } else {
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            if (currentUser.getPreferredDealer() != null
                                                    && currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode())) {
                                                RatePrompter.getInstance().showPromptIfNecessary(activity);
                                            }

                                            ArrayList<PelvizoDealer> dealerList = new ArrayList<>();
                                            dealerList.add(dealer);
                                            addTypedLocationsToMap(dealerList);
                                            fillInDetailsSheet(dealer.getDealerCode());
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(Exception e) {
                            pelvizoFragmentCallback.hideFullPageProgress();

                        }

                        @Override
                        public void complete() {
                            pelvizoFragmentCallback.hideFullPageProgress();
                        }
                    };

                    if (!currentUser.isGuestUser()) {
                        if (isFavoriteDealer) {
                            currentUser.setPreferredDealer(getLoggingTag(), null, callback);
                        } else {
                            currentUser.setPreferredDealer(getLoggingTag(), dealer, callback);
                        }
                    }
                }

            });

            // A dealer with scheduled appointments hides the book button and shows one row per
            // appointment. Each row shows the date as month name, two-digit day and four-digit
            // year, formatted in the default locale, and opens that appointment's details when
            // tapped.
            if (dealer.getApptInfo() != null && !dealer.getApptInfo().isEmpty()) {
                appointmentWrapper.setVisibility(View.VISIBLE);
                mBtnBookNow.setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                SimpleDateFormat startTime = new SimpleDateFormat("MMMM dd, yyyy");

                // Old rows are removed first so repeated fills do not stack up rows.
                appointmentContent.removeAllViews();
                for (OSSApptInfo apptInfo : dealer.getApptInfo()) {
                    View appointmentScheduleView = inflater.inflate(R.layout.row_scheduled_appointment, null, false);
                    appointmentScheduleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppointmentDetails(apptInfo, dealer);
                        }
                    });
                    ImageView schedule = (ImageView) appointmentScheduleView.findViewById(R.id.scheduled_appointment_calendar);
                    // mutate() tints this row's own copy of the drawable, so the brand color does
                    // not spread to other users of the same resource.
                    schedule.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brand)), PorterDuff.Mode.MULTIPLY);
                    ImageView nextIcon = (ImageView) appointmentScheduleView.findViewById(R.id.edit_appointment_next_icon);
                    nextIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(brand)));
                    CustomFontTextView apptTime = (CustomFontTextView) appointmentScheduleView.findViewById(R.id.scheduled_appointment_time);
                    apptTime.setText(startTime.format(apptInfo.getScheduledTime()));
                    appointmentContent.addView(appointmentScheduleView);
                }
            } else {
                appointmentWrapper.setVisibility(View.GONE);
            }

            detailsDirectionsButton.setClickable(true);

            // Directions pass the whole dealer to Util.launchGoogleMaps, which builds the route
            // target from it.
            detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.launchGoogleMaps(dealer, getActivity());
                }
            });

            // The address shows only when street, city and state are all present. The zip code
            // goes through Util.formatZipCode, and the address appears on two lines: street, then
            // city, state and zip.
            if (TextUtils.isEmpty(dealer.getAddress()) || TextUtils.isEmpty(dealer.getCity()) || TextUtils.isEmpty(dealer.getState())) {
                detailsAddress.setVisibility(View.GONE);
            } else {
                detailsAddress.setVisibility(View.VISIBLE);
                String addressString = "" + dealer.getAddress() + "\n" + dealer.getCity() + ", " + dealer.getState() + " " + Util.formatZipCode(dealer.getZipCode());
                detailsAddress.setText(addressString);
            }

            // Uses the same number chosen by the fallback above, formatted for display, and the
            // tap dials it after a confirmation message.
            if (TextUtils.isEmpty(phoneNumber)) {
                detailsPhone.setVisibility(View.GONE);
            } else {
                detailsPhone.setVisibility(View.VISIBLE);
                detailsPhone.setText(Util.formatPhoneNumber(phoneNumber));
                final String phoneNumberFinal = phoneNumber;
                detailsPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAdded()) {
                            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Phone Number", getString(R.string.button_search_dealer));
                            Util.makePhoneCallIntent(phoneNumberFinal, getActivity(), String.format(getString(R.string.dialog_call_location_message), phoneNumberFinal), null);
                        }
                    }
                });
            }

            // The URL is displayed in lower case but opened as stored. It opens in the web
            // activity only when the fragment is attached and the device is online; otherwise the
            // network error dialog shows.
            if (TextUtils.isEmpty(dealer.getUrl())) {
                detailsUrl.setVisibility(View.GONE);
            } else {
                detailsUrl.setVisibility(View.VISIBLE);
                detailsUrl.setText(dealer.getUrl().toLowerCase());
                detailsUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                            Util.startWebActivity(getActivity(), dealer.getUrl());
                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }
                    }
                });
            }

            // Each service name becomes a row inflated into the section; a null or empty list
            // hides the section.
            ArrayList<String> services = dealer.getDisplayListOfSupportedServices(activity);
            if (services == null || services.isEmpty()) {
                detailsServices.setVisibility(View.GONE);
            } else {
                detailsServices.removeAllViews();
                detailsServices.setVisibility(View.VISIBLE);

                for (String service : services) {
                    LinearLayout serviceLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.row_supported_service, detailsServices, false);
                    TextView serviceTitle = (TextView) serviceLayout.findViewById(R.id.service_title);
                    serviceTitle.setText(service);
                    detailsServices.addView(serviceLayout);
                }
            }

            // Adjust details buttons if necessary
            if (currentUser.isGuestUser()) {
                // Guests never see the favorite button, which matches the guest check in its click
                // handler.
                detailsSetFavorite.setVisibility(View.GONE);
            }

            // Book-now shows only when the current brand is not 2, the dealer has at most one
            // appointment and supports OSS; otherwise it is hidden. Example: any other brand, one
            // appointment and OSS support shows the button, even though the appointment branch
            // above had hidden it.
            if (pelvizoApp.getCurrentBrand() != 2 && (dealer.getApptInfo() == null || dealer.getApptInfo().isEmpty() || dealer.getApptInfo().size() <= 1)) {
                if (dealer.supportsOSS()) {
                    mBtnBookNow.setVisibility(View.VISIBLE);
                    mBtnBookNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                            // Signed-in users can book only when this dealer is their preferred
                            // one. A different preferred dealer or none at all shows the
                            // cta_not_favorite_dealer toast instead.
                            if (!currentUser.isGuestUser()) {
                                if (currentUser.getPreferredDealer() != null) {
                                    if (!dealer.getDealerCode().equals(currentUser.getPreferredDealer().getDealerCode())) {
                                        // Booking is only offered at the preferred dealer
                                        Toast.makeText(getContext(), getString(R.string.cta_not_favorite_dealer), Toast.LENGTH_LONG).show();
                                    } else {
                                        openMakeAppointment(dealer);
                                    }
                                } else {
                                    // No preferred dealer set
                                    Toast.makeText(getContext(), getString(R.string.cta_not_favorite_dealer), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Guest users can book at any dealer
                                openMakeAppointment(dealer);
                            }
                        }
                    });
                } else {
                    mBtnBookNow.setVisibility(View.GONE);
                }
            } else {
                mBtnBookNow.setVisibility(View.GONE);
            }
            // Moves the sheet to position 3 only after every view has been bound.
            detailsSheet.goToPosition(3, true);
        }

    }

    /**
     * Opens the appointment details activity; only the serialized appointment is put in the
     * intent.
     */
    private void openAppointmentDetails(OSSApptInfo appointment, PelvizoDealer dealer) {
        Intent detailIntent = new Intent(getActivity(), OssActivityApptDetailsNew.class);
        detailIntent.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(appointment));
        startActivity(detailIntent);
    }

    /**
     * Hands booking to the host tab; callback must already have been set by onViewCreated.
     */
    private void openMakeAppointment(PelvizoDealer dealer) {
        callback.openSelectVehicleViaDealerDetail(dealer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_FILTER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    filteredBrand = FCABrandTools.getDefBrandFromInt(data.getIntExtra("more_activity_dealer_filter_arg_selected_brand", pelvizoApp.getCurrentBrand()));
                    filteredServicesList = data.getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services");
                    if(filteredServicesList != null) {
                        if (filteredServicesList.size() <= 0) {
                            filteredServicesList = null;
                        }
                    }

                    // If a search has already run, its stored center is converted back into a zip
                    // search, so the list reflects the new brand and services.
                    if (lastTypedLocationSearchLocation !=null) {
                        getZipCodeForTypedLocationSearch(
                                lastTypedLocationSearchLocation.latitude,
                                lastTypedLocationSearchLocation.longitude);
                    }

                    // Re-brands the list views with the current vehicle's brand, not
                    // filteredBrand, and calls setupDetailsSheet again to rebind the details
                    // views.
                    int brand = pelvizoApp.getCurrentUser().getCurrentVehicle().getBrand();

                    locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
                    ((BrandedProgressGif) locationsProgress.findViewById(R.id.progress)).setBrand(brand);
                    locationsAdapter.setBrand(brand);
                    setupDetailsSheet();
                }
            }
        }
    }

    /**
     * Keeps only the locations that meet every selected service filter.
     */
    private ArrayList<? extends PelvizoLocationInterface> buildFilteredList(ArrayList<? extends PelvizoLocationInterface> typedLocations) {
        ArrayList<PelvizoLocationInterface> filtered = new ArrayList<>();

        // A null input gives an empty list. filteredServicesList must be non-null here, which both
        // callers check before calling.
        if(typedLocations != null) {
            for (PelvizoLocationInterface location : typedLocations) {

                boolean add = true;

                // Stops at the first service the location does not meet. Example: with services
                // [1, 3], a dealer meeting 1 but not 3 is left out.
                for (Integer service : filteredServicesList) {
                    if (!location.meetsFilterRequirement(service)) {
                        add = false;
                        break;
                    }
                }

                if (add) {
                    filtered.add(location);
                }
            }
        }
        return filtered;
    }

    @Override
    protected int getDetailsSheetLayout() {
        return  R.layout.fragment_oss_dealer_details;
    }


    /**
     * Renders a numbered pin: it inflates the pin layout, puts the number on a brand-colored
     * background, measures the view at its natural size and copies its drawing cache into a
     * bitmap. Returns null when inflation yields no view or the cache is missing.
     * addTypedLocationsToMap passes the result directly to BitmapDescriptorFactory.
     */
    public Bitmap generateMarker(int brand, int pinNumber) {
        // initialize view
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View view = 	mInflater.inflate(R.layout.bg_numbered_map_pin, null);
        Bitmap iconBitmap = null;


        if (view != null) {

            // Get TextView of the Custom layout for marker
            TextView number = (TextView) view.findViewById(R.id.oval_number);

            // Put the pin number into the TextView
            number.setText(String.valueOf(pinNumber));
            // Read padding of the number view
            int leftPadding = number.getPaddingLeft();
            int rightPadding = number.getPaddingRight();
            int topPadding = number.getPaddingTop();
            int bottomPadding = number.getPaddingBottom();



            // Brand-colored pin background
            number.setBackgroundResource(BrandUtil.getBrandMapPin(brand));

            // The drawing cache is needed to create a bitmap from the view
            view.setDrawingCacheEnabled(true);

            // Prepare view for bitmap drawing
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Lays the view out at its measured size so the drawing cache has a non-empty area to
            // capture.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);

            // Create bitmap of custom marker layout view
            if (view.getDrawingCache() != null) {
                iconBitmap = Bitmap.createBitmap(view.getDrawingCache());
                if (iconBitmap != null) {
                    view.setDrawingCacheEnabled(false); // clear drawing cache
                }
                return iconBitmap;
            }
            Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
        }
        Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");

        return iconBitmap;
    }


}
