/*
 * Runs the dealer screen inside MainActivity: a map of dealer pins, a sheet listing search
 * results, and a details sheet for one dealer. A zip search goes to FCABrandClient.getDealers.
 * Each result becomes a PelvizoDealer and gets its own OSS dealer-id lookup, and the list, adapter
 * and pins are filled only after every lookup has reported completion. The inFavoriteDealerMode
 * flag switches between showing the user's preferred dealer alone and normal searching, and it
 * decides the toolbar, which sheet is shown and what dismissing or changing the favorite does
 * next. Dealer details load through PelvizoDealer.getCheckDetails before the details sheet is
 * drawn. All requests started under this fragment's logging tag are cancelled in onStop.
 */
package com.pelvizo.companion.features.more.dealer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityApptDetails;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.OSSModalUtil;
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

/**
 * Dealer search fragment built on OssLocationSearchFragment; it implements
 * CollapsableView.AnimatingCallback so that the collapsible hours and services sections in the
 * details sheet can keep the sheet's scroll position in step while they expand.
 */
public class MoreFragmentDealer extends OssLocationSearchFragment implements CollapsableView.AnimatingCallback {
    /**
     * Argument key. When it is true in the fragment arguments, onCreate starts in normal search
     * mode even if the user already has a preferred dealer.
     */
    public static final String START_SEARCHING = "start_dealer_searching";
    /**
     * Request code for the filter activity; onActivityResult acts only on results that carry this
     * code.
     */
    public static final int REQUEST_FILTER = 1;
    /**
     * Host activity, assigned in onAttach. Later code relies on MainActivity-specific calls such
     * as getTabs and isStopped.
     */
    MainActivity activity;
    UserManagerInterface currentUser;
    /**
     * Obtained in onViewCreated from the host's tab list. It is used to leave the screen (back
     * button, fatal error) and to start OSS scheduling.
     */
    DealerCallback callback;
    /**
     * Passed unchanged as the first argument of every getDealers call; onCreate sets it to 1.
     */
    int environment;
    /**
     * True while the screen shows only the preferred dealer. While it is set, typed searches are
     * ignored, and dismissing the details sheet or changing the favorite returns to normal mode.
     */
    boolean inFavoriteDealerMode;

    BrandedCommandButton detailsCall;
    BrandedCommandButton detailsSetFavorite;
    BrandedCommandButton detailsCoupons;

    View detailsContent;
    CollapsableView detailsServices;
    CallToActionButton detailsSchedule;
    BrandedProgressGif detailsProgress;
    ImageView detailsDirectionsIcon;
    TextView detailsDirectionsText;
    LinearLayout detailsDirectionsButton;
    TextView detailsAddress;
    TextView detailsPhone;
    TextView detailsUrl;
    CollapsableView dealerSalesHoursContainer;
    CollapsableView dealerServiceHoursContainer;
    LinearLayout appointmentContent;
    LinearLayout appointmentWrapper;
    /**
     * Service filter ids chosen in the filter activity. Null means no service filter, and an empty
     * result is normalized to null in onActivityResult. A non-null value makes
     * shouldUseFilteredTypedLocations return true.
     */
    ArrayList<Integer> filteredServicesList;
    /**
     * Brand sent to getDealers and to the filter activity. It starts as the app's current brand
     * and is replaced by the brand the filter activity returns.
     */
    int filteredBrand;

    PelvizoApp pelvizoApp;

    public interface DealerCallback {
        void dealerOnGoBack();
        void scheduleOSS();
    }

    @Override
    public void viewAnimating(CollapsableView collapsableView, int totalDistanceToMove) {
        if (!collapsableView.isClosed()){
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
        environment = 1;
        currentUser = pelvizoApp.getCurrentUser();
        // Example: the user has a preferred dealer and the arguments hold START_SEARCHING=true.
        // The flag is first set to true, then cleared by the check below, so setup shows the
        // search list.
        inFavoriteDealerMode = currentUser.getPreferredDealer() != null;

        if (getArguments() != null && getArguments().getBoolean(START_SEARCHING, false)) {
            inFavoriteDealerMode = false;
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
                showDetailsSheet(lastTypedLocationDetailsViewed, false);
            } else {
                showLocationsSheet(false);
            }
        }
    }

    @Override
    protected void onReceiveUserDataChangeEvent() {
        // currentUser is a cached field read by the details fill and the click handlers, so it is
        // refreshed whenever the base class reports a user-data change.
        currentUser = this.pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onFatalError() {
        // Any fatal error reported by the base class leaves this screen through the host callback.
        callback.dealerOnGoBack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionYourDealer");
        // Reports this screen to Adobe analytics as the dealer subsection of the options section.
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        // Cancels OSS requests still pending under this fragment's tag before new ones are made
        // from this view.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        // The callback is the tab object at index 6 of the host's tabs. The cast throws
        // ClassCastException if that object does not implement DealerCallback.
        callback = (DealerCallback)activity.getTabs().get(6);
        // The toolbar back button hides the soft keyboard before leaving, so the keyboard does not
        // stay open over the previous screen.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back_to_more), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                callback.dealerOnGoBack();
            }
        });

        // Dismissing the details sheet always returns to the result list. From favorite mode it
        // first switches the toolbar and flag to normal mode.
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
        // Cancels brand-client, OSS-client and user-manager callbacks registered under this
        // fragment's tag before the base class stops.
        log("canceling all requests");
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }

    @Override
    protected void setupLocationsSheet() {
        // After base setup, styles the progress gif, the search close button and the adapter with
        // the current vehicle's brand rather than filteredBrand. The current user and vehicle must
        // be non-null here.
        super.setupLocationsSheet();

        int currentBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        BrandedProgressGif typedProgress = locationsProgress.findViewById(R.id.location_dealer_progress);
        typedProgress.setBrand(currentBrand);
        locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(currentBrand)));
        locationsAdapter.setBrand(currentBrand);
    }

    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        // The base class uses the filtered typed list only when a service filter is set.
        return filteredServicesList != null;
    }

    @Override
    protected void runTypedLocationSearch(TypedLocationSearchParameters parameters) {
        // Runs a dealer search only in normal mode and only for a non-empty zip code; in favorite
        // mode every typed search request is dropped.
        if (!inFavoriteDealerMode && !TextUtils.isEmpty(parameters.getZipCode())) {
            searchForDealers(parameters.getZipCode());
        }
    }

    @Override
    protected void cancelSearch() {
        // Cancels only brand-client requests under this fragment's tag.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    private void setInFavoriteDealerMode(boolean animate) {
        // The flag is set before the null check, so with no preferred dealer the screen is flagged
        // as favorite mode but nothing else changes. Otherwise it sets the favorite toolbar with a
        // find-a-dealer button, centres the map on the dealer at zoom 14, draws its single pin and
        // opens its details.
        inFavoriteDealerMode = true;
        PelvizoDealer favoriteDealer = currentUser.getPreferredDealer();
        if (favoriteDealer != null) {
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.favorite_dealer), getString(R.string.favorite_dealer_subtitle), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.find_a_dealer), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transitionFavoriteDealerToNormalMode(true);
                }
            });
            // Coordinates are stored as strings on PelvizoDealer and are converted with Util
            // before the camera move.
            moveMapToPosition(true, 14f, Util.getDoubleCoordinateFromString(favoriteDealer.getLatitude()),
                    Util.getDoubleCoordinateFromString(favoriteDealer.getLongitude()));
            ArrayList<PelvizoDealer> dealerArray = new ArrayList<>();
            dealerArray.add(favoriteDealer);
            // Because this dealer is the preferred dealer, addTypedLocationsToMap draws it with
            // the star pin.
            addTypedLocationsToMap(dealerArray);
            showDetailsSheet(favoriteDealer, animate);
        }
    }

    private void setInNormalMode() {
        // Clears favorite mode, sets the search title and subtitle, and removes the right-hand
        // text button that favorite mode adds.
        inFavoriteDealerMode = false;
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.find_a_dealer), getString(R.string.zip_or_city), true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
    }

    private void transitionFavoriteDealerToNormalMode(boolean animate) {
        // Order matters: the mode and toolbar switch first, then the details sheet drops to
        // position 0, and only then is the list sheet shown, which also puts the filter icon on
        // the toolbar.
        setInNormalMode();
        detailsSheet.goToPosition(0, animate);
        showLocationsSheet(animate);
    }

    private void searchForDealers(String searchInput) {
        // Searches dealers near the typed input for filteredBrand, passing 50 as the count
        // argument. A successful result with a geo center goes on to the OSS id lookups. A missing
        // geo center or a failure clears the list and map.
        Log.d("SearchDealer", "called");
        FCABrandClient.getDealers(environment, activity, getLoggingTag(), searchInput, 50, filteredBrand, new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {
                Log.d("SearchDealer", "start");
                // When the request starts, it switches to the typed list, moves the list sheet to
                // position 2, shows the progress instead of the list, hides the not-found view and
                // closes the keyboard.
                switchLocationListToTyped();
                locationsSheet.goToPosition(2, true);
                locationsList.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);
                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
            }

            @Override
            public void success(GetDealersData getDealersData) {
                Log.d("SearchDealer", "Success");
                // Both geo-center coordinates are required because they are later parsed into the
                // LatLng used by the adapter and stored as the last search location.
                if (getDealersData.getGeoCenterLatitude() != null && getDealersData.getGeoCenterLongitude() != null){
                    ArrayList<PelvizoDealer> array = new ArrayList<>();
                    // A null or empty dealer list leaves the array empty, and getOSSDealerID then
                    // clears the results immediately.
                    if (getDealersData.getDealer() != null && getDealersData.getDealer().size() > 0) {
                        for (DealerData dealer : getDealersData.getDealer()) {
                            array.add(PelvizoDealer.makePelvizoDealer(dealer));
                        }
                    }

                    Log.d("OSSDealer", "called");
                    getOSSDealerID(array, getDealersData.getGeoCenterLatitude(), getDealersData.getGeoCenterLongitude());
                } else {
                    // A response without a geo center is shown the same way as no results:
                    // progress hidden, adapter emptied, pins removed.
                    locationsProgress.setVisibility(View.GONE);
                    locationsAdapter.setTypedLocations(null, null);
                    addTypedLocationsToMap(null);
                    switchLocationListToTyped();
                }
            }

            @Override
            public void failure(FCAClientException e) {
                Log.d("SearchDealer", "failed");
                // Failure shows an empty result, with the same clearing steps as a response
                // without a geo center.
                locationsProgress.setVisibility(View.GONE);
                locationsAdapter.setTypedLocations(null, null);
                addTypedLocationsToMap(null);
                switchLocationListToTyped();
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Starts one OSS id lookup per dealer, all at once, and writes each result onto that dealer
     * object. The shared counter rises in each complete(), and the list, adapter and pins are
     * updated once, when the count reaches the number of dealers. The method assumes complete()
     * runs exactly once per lookup and after success or failure.
     */
    private void getOSSDealerID(ArrayList<PelvizoDealer> dealerList, String geoCenterLatitude, String geoCenterLongitude) {
        final int finalDealerCount = dealerList.size();
        // lookups finished for this search only
        final int[] finishedCount = {0};
        // With zero dealers no lookup would ever complete, so the results are cleared here;
        // otherwise the progress view would stay visible.
        if (finalDealerCount == 0) {
            locationsProgress.setVisibility(View.GONE);
            locationsAdapter.setTypedLocations(null, null);
            addTypedLocationsToMap(null);
            switchLocationListToTyped();
            return;
        }
        for (PelvizoDealer dealer : dealerList) {
            FCAOSSClient.getInstance().getOSSDealerId(pelvizoApp.getFCAEnvironment(), pelvizoApp, getLoggingTag(), dealer.getDealerCode(), new FCAAsyncCallback<String, FCAClientException>() {
                @Override
                public void success(String data) {
                    Log.d("SearchDealer", "success");
                    // Mutates the PelvizoDealer held in dealerList, so the adapter and details
                    // sheet later read the id from the same object.
                    dealer.setOSSDealerId(data);
                }

                @Override
                public void failure(FCAClientException e) {
                    Log.d("SearchDealer", "failed");
                    // A failed lookup marks the dealer with the fixed string "oss_not_supported"
                    // instead of leaving the id unset.
                    dealer.setOSSDealerId("oss_not_supported");
                }

                @Override
                public void start() {

                }

                @Override
                public void complete() {
                    Log.d("SearchDealer", "complete");
                    // Example: with 3 dealers the first two complete() calls raise the count to 1
                    // and 2 and do nothing. The third raises it to 3, and the UI is filled only if
                    // the activity still exists and is not stopped; otherwise the results are
                    // dropped.
                    finishedCount[0]++;
                    // Results are applied only while the host activity exists and is not stopped.
                    // Each search counts its own lookups from zero.
                    if (finishedCount[0] == finalDealerCount && activity != null && !activity.isStopped()) {
                        locationsProgress.setVisibility(View.GONE);
                        // The adapter receives the full dealer list together with the search
                        // center parsed from the response strings.
                        locationsAdapter.setTypedLocations(dealerList, new LatLng(Double.valueOf(geoCenterLatitude), Double.valueOf(geoCenterLongitude)));
                        if (filteredServicesList != null) {
                            // Build a new list that meets the filter requirements and draw the pins based on that
                            locationsAdapter.setTypedLocationsFiltered(buildFilteredList(locationsAdapter.getTypedLocations(false)));
                            addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                        } else {
                            addTypedLocationsToMap(dealerList);
                        }
                        switchLocationListToTyped();
                        // Stores the search center and the current camera zoom. onActivityResult
                        // uses this center to search again after the filters change.
                        lastTypedLocationSearchLocation = new LatLng(Double.valueOf(geoCenterLatitude), Double.valueOf(geoCenterLongitude));
                        lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                    }

                }
            });
        }
    }

    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList locations) {
        // Before the map is ready nothing is drawn, and the old markers are not removed either.
        if (map == null) {
            return;
        }

        removeAllMapMarkers();

        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (locations == null || locations.isEmpty() || currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        // The brand pin icon is built once per call and reused for every non-favorite marker.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(BrandUtil.getBrandMapPin(currentUser.getCurrentVehicle().getBrand()));

        PelvizoDealer preferredDealer = currentUser.getPreferredDealer();
        PelvizoLocationInterface favoritePelvizoLocationInterface = null;
        // A single MarkerOptions is reused. Each addMarker call reads its current position and
        // icon, which are overwritten before every add.
        MarkerOptions markerOptions = new MarkerOptions();

        for (int i = 0; i < locations.size(); i++) {
            // The list is raw, so each element must implement PelvizoLocationInterface or this cast
            // throws ClassCastException.
            PelvizoLocationInterface markerLocationInterface = (PelvizoLocationInterface)locations.get(i);
            // The preferred dealer is matched by dealer code against the location id, ignoring
            // case. If several locations match, only the last match is kept and drawn as the
            // favorite; the earlier matches get no pin.
            if (preferredDealer != null && preferredDealer.getDealerCode().equalsIgnoreCase(markerLocationInterface.getLocationId())) {
                favoritePelvizoLocationInterface = markerLocationInterface;
            } else {
                markerOptions.position(new LatLng(markerLocationInterface.getLocationLatitude(), markerLocationInterface.getLocationLongitude()));
                markerOptions.icon(icon);

                Marker marker = map.addMarker(markerOptions);

                // Markers are recorded in both directions, by location id and by marker, for the
                // base class's lookups.
                markersByLocationId.put(markerLocationInterface.getLocationId(), marker);
                locationIdsByMarker.put(marker, markerLocationInterface.getLocationId());
            }
        }

        // finally add favorite if it exists
        if (favoritePelvizoLocationInterface != null) {
            // The favorite uses the star pin for the current vehicle's brand.
            BitmapDescriptor favoriteIcon = BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()));
            markerOptions.position(new LatLng(favoritePelvizoLocationInterface.getLocationLatitude(), favoritePelvizoLocationInterface.getLocationLongitude()));
            markerOptions.icon(favoriteIcon);

            Marker marker = map.addMarker(markerOptions);

            markersByLocationId.put(favoritePelvizoLocationInterface.getLocationId(), marker);
            locationIdsByMarker.put(marker, favoritePelvizoLocationInterface.getLocationId());
        }
    }

    @Override
    protected void showDetailsSheet(PelvizoLocationInterface pelvizoLocationInterface, boolean animate) {
        // The details sheet hides the toolbar's right-hand icon, and showLocationsSheet brings it
        // back as the filter button, so the icon follows which sheet is showing.
        super.showDetailsSheet(pelvizoLocationInterface, animate);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
    }

    @Override
    protected void showLocationsSheet(boolean animate) {
        super.showLocationsSheet(animate);

        // The filter button opens MoreActivityDealerFilter with the current filteredBrand and, if
        // set, the selected services. The isAdded check keeps a late click from starting an
        // activity from a detached fragment.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.btn_filter),
                ContextCompat.getDrawable(activity, R.drawable.icon_filter_dealers), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null && isAdded()) {
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                    Intent intent = new Intent(activity, MoreActivityDealerFilter.class);
                    intent.putExtra("more_activity_dealer_filter_arg_selected_brand", filteredBrand);
                    if (filteredServicesList != null) {
                        intent.putIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services", filteredServicesList);
                    }
                    // The result returns through onActivityResult under REQUEST_FILTER.
                    startActivityForResult(intent, REQUEST_FILTER);
                }
            }
        });

    }

    @Override
    protected void setupDetailsSheet() {
        // Sets the three sheet heights from dimension resources and a starting position of 0, then
        // finds and brand-styles the details views. onActivityResult calls it again after
        // filtering, so it must stay safe to run more than once.
        super.setupDetailsSheet();

        Resources res = getActivity().getResources();

        int currentBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        detailsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.sheet_min_height),
                res.getDimensionPixelSize(R.dimen.sheet_mid_height),
                res.getDimensionPixelSize(R.dimen.sheet_max_height));

        detailsSheet.setStartingPosition(0);

        detailsContent = detailsSheet.findViewById(R.id.location_detail_content);
        detailsCall = detailsSheet.findViewById(R.id.location_detail_call);
        detailsSetFavorite = detailsSheet.findViewById(R.id.location_detail_set_favorite);
        detailsCoupons = detailsSheet.findViewById(R.id.location_detail_coupons);
        detailsCall.setBrand(currentBrand);
        detailsSetFavorite.setBrand(currentBrand);
        detailsCoupons.setBrand(currentBrand);
        // coupons are kept hidden
        detailsCoupons.setVisibility(View.GONE);
        appointmentContent = detailsSheet.findViewById(R.id.appointment_content);
        appointmentWrapper = detailsSheet.findViewById(R.id.appointment_wrapper);
        detailsDirectionsText = detailsSheet.findViewById(R.id.location_detail_directions_text);
        detailsDirectionsButton = detailsSheet.findViewById(R.id.location_detail_directions_button);
        detailsDirectionsText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
        detailsDirectionsIcon = detailsSheet.findViewById(R.id.location_detail_directions_icon);
        detailsDirectionsIcon.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandShareIcon(currentBrand)));
        detailsAddress = detailsSheet.findViewById(R.id.location_detail_address);
        detailsPhone = detailsSheet.findViewById(R.id.location_detail_phone);
        detailsPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
        detailsUrl = detailsSheet.findViewById(R.id.location_detail_url);
        detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
        detailsServices = detailsSheet.findViewById(R.id.location_detail_services);
        // Registering this fragment lets viewAnimating scroll the sheet while the services section
        // expands; the two hours containers are registered the same way below.
        detailsServices.setCallback(this);
        detailsServices.setBrand(currentBrand);
        detailsSchedule = detailsSheet.findViewById(R.id.location_detail_schedule);
        detailsSchedule.setBrand(currentBrand);
        detailsProgress = detailsSheet.findViewById(R.id.location_detail_progress);
        detailsProgress.setBrand(currentBrand);
        dealerSalesHoursContainer = detailsSheet.findViewById(R.id.location_dealer_sales_hours_container);
        dealerSalesHoursContainer.setCallback(this);
        dealerSalesHoursContainer.setBrand(currentBrand);
        dealerServiceHoursContainer = detailsSheet.findViewById(R.id.location_dealer_service_hours_container);
        dealerServiceHoursContainer.setCallback(this);
        dealerServiceHoursContainer.setBrand(currentBrand);
    }

    @Override
    protected int getDetailsSheetLayout() {
        return R.layout.location_detail_sheet_dealer;
    }

    @Override
    protected void fillTypedLocationDetails(String dealerCode, String dealerLocationSeq) {
        // The base class requests the details of a typed location through this hook.
        fillInDetailsSheet(dealerCode, dealerLocationSeq);
    }

    /**
     * Looks up the dealer to show. For the preferred dealer it uses the user's stored dealer and
     * switches to favorite mode; otherwise it searches the adapter's full, unfiltered list. It
     * then loads details through getCheckDetails and fills the sheet when the call completes,
     * after either success or failure. It returns without any change if there is no user or
     * vehicle, no results, or no match.
     */
    protected void fillInDetailsSheet(String dealerCode, final String dealerLocationSeq) {
        // first find the correct locationId if switching to favorite
        if (currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        // Favorite detection here compares dealer codes case-sensitively, while the map-pin
        // matching ignores case.
        boolean isFavorite = false;

        if (currentUser.getPreferredDealer() != null && currentUser.getPreferredDealer().getDealerCode().equals(dealerCode)) {
            isFavorite = true;
        }

        final PelvizoDealer dealer;
        if (!isFavorite) {
            // A non-favorite dealer can only be found among the search results, so with no results
            // there is nothing to show.
            if (locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null || locationsAdapter.getTypedLocations(false).size() <= 0) {
                return;
            }

            PelvizoDealer tempDealer = null;
            for (PelvizoLocationInterface pelvizoLocationInterface : locationsAdapter.getTypedLocations(false)) {
                // A match needs both the dealer code and the location sequence to be equal.
                if (pelvizoLocationInterface.getLocationId().equals(dealerCode) && pelvizoLocationInterface.getDealerLocationSequence().equals(dealerLocationSeq)) {
                    // The cast assumes every typed location is a PelvizoDealer; any other
                    // implementation would throw ClassCastException.
                    tempDealer = (PelvizoDealer) pelvizoLocationInterface;
                    break;
                }
            }

            dealer = tempDealer;
        } else {
            dealer = currentUser.getPreferredDealer();
            // Viewing the favorite puts the screen in favorite mode, so dismissing the sheet or
            // changing the favorite afterwards returns to the search list.
            inFavoriteDealerMode = true;
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.favorite_dealer), getString(R.string.favorite_dealer_subtitle), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.find_a_dealer), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transitionFavoriteDealerToNormalMode(true);
                }
            });
        }

        if (dealer == null) {
            return;
        }

        // A final copy of the favorite test, so the anonymous callback can capture it.
        final boolean isPreferredDealer = isFavorite;

        dealer.getCheckDetails(getActivity(), isFavorite, getLoggingTag(), currentUser.getCurrentVehicle().getVIN(), new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                // The spinner replaces the content only on the first load. When initial details
                // are already loaded, the old content stays visible while they refresh.
                if (!dealer.isGetCheckDetailsInitialComplete()) {
                    detailsProgress.setVisibility(View.VISIBLE);
                    detailsContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(Void data) {
                // do nothing
            }

            @Override
            public void complete() {
                // Runs after both success and failure, so the sheet is always filled from whatever
                // the dealer object holds at that point.
                detailsProgress.setVisibility(View.GONE);
                detailsContent.setVisibility(View.VISIBLE);
                fillInDetailsSheetFinish(dealer, isPreferredDealer);
            }

            @Override
            public void failure(Exception exception) {
                // do nothing
            }
        });
    }

    @Override
    public void onDeviceLocationAcquired() {
        // Only logs, then defers to the base class.
        log("OnDeviceLocationAcquired");
        super.onDeviceLocationAcquired();
    }

    /**
     * Builds every section of the details sheet from the dealer, hiding each one that has no data.
     * It wires the call, favorite, appointment, directions, address, phone, URL, services and
     * schedule actions, then moves the sheet to position 3.
     */
    private void fillInDetailsSheetFinish(final PelvizoDealer dealer, final boolean isPreferredDealer) {
        // The number shown and called is the first non-empty of the main, sales, service, parts
        // and body-shop phones. For example, a dealer with only service and parts numbers gets the
        // service number for both the call button and the phone text.
        String phoneNumber = null;
        int currentBrand = pelvizoApp.getCurrentBrand();

        // The OSS badge is set before the activity check, so it updates even when the rest of the
        // fill is skipped.
        showOSSBadge(dealer.supportsOSS());

        // Once the fragment is detached, none of the context-dependent setup below can run.
        if (getActivity() == null) {
            return;
        }

        // set up view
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
            final String phoneFinal = phoneNumber;
            detailsCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded()) {
                        // The call prompt message is built from a string resource with the number
                        // formatted into it.
                        Util.makePhoneCallIntent(phoneFinal, getActivity(), String.format(getString(R.string.call_specific_dealer_message), phoneFinal), null);
                    }
                }
            });
        }

        ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(currentBrand));

        // set the dealer sales hours
        // Old rows are removed first so repeated fills do not stack hour displays, or keep an
        // earlier dealer's hours.
        dealerSalesHoursContainer.removeAllViews();
        // Hours are rebuilt as a single HourDisplay for each container. getSalesHours must not
        // return null, since isEmpty is called on it directly.
        if (!dealer.getSalesHours().isEmpty()) {
            HourDisplay hourDisplay = new HourDisplay(getActivity());
            hourDisplay.init(dealer.getSalesHours());

            dealerSalesHoursContainer.addView(hourDisplay);
        }

        // set the dealer service hours
        dealerServiceHoursContainer.removeAllViews();
        if (!dealer.getServiceHours().isEmpty()) {
            HourDisplay hourDisplay = new HourDisplay(getActivity());
            hourDisplay.init(dealer.getServiceHours());

            dealerServiceHoursContainer.addView(hourDisplay);
        }

        // this dealer is the favorite dealer
        if (isPreferredDealer) {
            // The button shows the red-star state when the dealer is already the favorite and the
            // empty-star state, taken from filteredBrand, otherwise; pressing it clears or sets
            // the favorite.
            detailsSetFavorite.setIconBackground(1);
            detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, R.drawable.icon_star_red));
            detailsSetFavorite.setText(getString(R.string.favorite_dealer));
        } else {
            detailsSetFavorite.setIconBackground(2);
            detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, BrandUtil.getBrandStarLargeEmpty(filteredBrand)));
            detailsSetFavorite.setText(getString(R.string.set_as_favorite_dealer));
        }

        detailsSetFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shared by both the set and the clear request. start shows the full-page
                // progress. success waits for the progress to finish hiding before changing the
                // screen. failure only hides the progress.
                final PelvizoAsyncCallback callback = new PelvizoAsyncCallback<Void, Exception>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(Void data) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                // In favorite mode a successful change returns to the search list,
                                // instead of refreshing the favorite's sheet.
                                if (inFavoriteDealerMode) {
                                    transitionFavoriteDealerToNormalMode(true);
                                } else {
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        // The rate prompt is considered only when this dealer is
                                        // now the preferred dealer, so it can follow setting a
                                        // favorite but never clearing one.
                                        if (currentUser.getPreferredDealer() != null && currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode())) {
                                            RatePrompter.getInstance().showPromptIfNecessary(activity);
                                        }
                                        // since the addTypedLocationsToMap keys off of the favorite setting, not the isPreferredDealer param
                                        // we need to fix up the pins first here, as well as the details view
                                        ArrayList<PelvizoDealer> arrayList = new ArrayList<>();
                                        arrayList.add(dealer);
                                        addTypedLocationsToMap(arrayList);
                                        fillInDetailsSheet(dealer.getDealerCode(), dealer.getDealerLocationSeq());
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(Exception exception) {
                        pelvizoFragmentCallback.hideFullPageProgress(null);
                    }

                    @Override
                    public void complete() {

                    }
                };

                // Guests cannot set a favorite. Choosing sign-in opens LandingActivity and
                // finishes the host activity, and cancelling only dismisses the dialog.
                if (currentUser.isGuestUser()) {
                    AlertDialogUtil.showDefaultDialog(activity, 0, R.string.signed_out_sign_in_message, R.string.sign_in, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent(getActivity(), LandingActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else if (isPreferredDealer) {
                    // The toggle follows the favorite state at fill time. A dealer shown as the
                    // favorite is cleared by passing null; any other dealer becomes the preferred
                    // dealer.
                    currentUser.setPreferredDealer(getLoggingTag(), null, callback);
                } else {
                    currentUser.setPreferredDealer(getLoggingTag(), dealer, callback);
                }
            }
        });

        // The appointment list is shown only for a non-null, non-empty appointment list. Dates use
        // the pattern "MMMM dd, yyyy" in the default locale: full month name, two-digit day and
        // four-digit year.
        if ((dealer.getApptInfo() != null) && !dealer.getApptInfo().isEmpty()) {
            appointmentWrapper.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

            // Rows are cleared first so that refilling the sheet does not duplicate appointments.
            appointmentContent.removeAllViews();

            for (final OSSApptInfo apptInfo : dealer.getApptInfo()) {
                View convertView = inflater.inflate(R.layout.activity_appt_details_row_view, null, false);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAppointmentDetails(apptInfo, dealer);
                    }
                });

                ImageView locationIcon = convertView.findViewById(R.id.detail_main_icon);
                // mutate() gives this row its own drawable state, so tinting the icon does not
                // change the same drawable used elsewhere.
                locationIcon.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(currentBrand)),
                        PorterDuff.Mode.MULTIPLY);

                ImageView arrow = convertView.findViewById(R.id.detail_right_chevron);
                arrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(currentBrand)));

                CustomFontTextView time = convertView.findViewById(R.id.detail_main_text);
                time.setText(dateFormat.format(apptInfo.getScheduledTime()));

                appointmentContent.addView(convertView);
            }
        } else {
            appointmentWrapper.setVisibility(View.GONE);
        }

        // The directions button hands the dealer to Util.launchGoogleMaps, which opens Google Maps
        // for directions.
        detailsDirectionsButton.setClickable(true);
        detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Longitude and latitude are already determined,
                // send the user to location to the Google Maps app for directions
                Util.launchGoogleMaps(dealer, getActivity());
            }
        });


        // The address is shown only when street, city and state are all non-empty. The zip code is
        // not checked and is passed through Util.formatZipCode.
        if (TextUtils.isEmpty(dealer.getAddress()) || TextUtils.isEmpty(dealer.getCity())
                || TextUtils.isEmpty(dealer.getState())) {
            detailsAddress.setVisibility(View.GONE);
        } else {
            detailsAddress.setVisibility(View.VISIBLE);
            String address = dealer.getAddress() + "\n" +
                    dealer.getCity() + ", " + dealer.getState() + " " + Util.formatZipCode(dealer.getZipCode());
            detailsAddress.setText(address);
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            detailsPhone.setVisibility(View.GONE);
        } else {
            detailsPhone.setVisibility(View.VISIBLE);
            // The phone text reuses the number chosen for the call button and shows it formatted,
            // while the click still dials the unformatted value.
            detailsPhone.setText(Util.formatPhoneNumber(phoneNumber));
            final String phoneFinal = phoneNumber;
            detailsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isAdded()) {
                        Util.makePhoneCallIntent(phoneFinal, getActivity(), String.format(getString(R.string.call_specific_dealer_message), phoneFinal), null);
                    }
                }
            });
        }

        if (TextUtils.isEmpty(dealer.getUrl())) {
            detailsUrl.setVisibility(View.GONE);
        } else {
            detailsUrl.setVisibility(View.VISIBLE);
            // The URL is shown in lowercase, but the click opens the original string.
            detailsUrl.setText(dealer.getUrl().toLowerCase());
            detailsUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click while detached shows the same network-error dialog as a click with
                    // no connection.
                    if (isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                        Util.startWebActivity(getActivity(), dealer.getUrl());
                    } else {
                        AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                    }
                }
            });
        }

        // Service rows are rebuilt from the dealer's display list, and the section is hidden when
        // that list is null or empty.
        ArrayList<String> supportedServicesList = dealer.getDisplayListOfSupportedServices(activity);
        if (supportedServicesList == null || supportedServicesList.isEmpty()) {
            detailsServices.setVisibility(View.GONE);
        } else {
            detailsServices.removeAllViews();
            detailsServices.setVisibility(View.VISIBLE);
            for (String service : supportedServicesList) {
                LinearLayout layoutView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.service_layout, detailsServices, false);
                TextView textView = layoutView.findViewById(R.id.service_text);
                textView.setText(service);
                detailsServices.addView(layoutView);
            }
        }

        // When the app's current brand equals 2, the schedule button is hidden.
        if (pelvizoApp.getCurrentBrand() == 2) {
            detailsSchedule.setVisibility(View.GONE);
        } else {
            detailsSchedule.setVisibility(View.VISIBLE);
            detailsSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resolves to null when this dealer is the user's preferred dealer and to this
                    // dealer otherwise. OSSModalUtil runs its checks and calls passedChecks to go
                    // on to scheduling through the host callback.
                    PelvizoDealer aDealer = (currentUser.getPreferredDealer() != null && (currentUser.getPreferredDealer() == null || dealer.getDealerCode().equals(currentUser.getPreferredDealer().getDealerCode()))) ? null : dealer;
                    OSSModalUtil.scheduleAppointment(activity, pelvizoApp.getCurrentUser(), aDealer, new OSSModalUtil.Callback() {
                        @Override
                        public void passedChecks() {
                            openMakeAppointment();
                        }
                    });
                }
            });
        }

        // Once the sheet is filled, it animates to position 3.
        detailsSheet.goToPosition(3, true);
    }

    private void openAppointmentDetails(OSSApptInfo apptInfo, PelvizoDealer dealer) {
        Intent intent = new Intent(getActivity(), OSSActivityApptDetails.class);
        // The appointment is passed to the details activity as a serialized extra under the key it
        // expects.
        intent.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(apptInfo));
        startActivity(intent);
    }

    private void openMakeAppointment() {
        // The host handles scheduling through DealerCallback.
        callback.scheduleOSS();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILTER) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }

            // If the brand extra is missing, the app's current brand is used and then converted
            // with getDefBrandFromInt.
            filteredBrand = FCABrandTools.getDefBrandFromInt(data.getIntExtra("more_activity_dealer_filter_arg_selected_brand", pelvizoApp.getCurrentBrand()));
            filteredServicesList = data.getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services");

            // Example: a returned empty list becomes null, so shouldUseFilteredTypedLocations
            // turns false and all results are drawn unfiltered.
            if (filteredServicesList != null && filteredServicesList.size() <= 0) {
                filteredServicesList = null;
            }

            if (lastTypedLocationSearchLocation != null) {
                // Asks the base class to resolve a zip code for the last search center, so the
                // search runs again with the new brand and services.
                getZipCodeForTypedLocationSearch(lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
            }

            int currentBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
            locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(currentBrand)));
            BrandedProgressGif typedProgress = locationsProgress.findViewById(R.id.location_dealer_progress);
            typedProgress.setBrand(currentBrand);
            locationsAdapter.setBrand(currentBrand);

            setupDetailsSheet();
        }
    }

    /**
     * Returns the locations that meet every selected service, keeping their order; a null input
     * returns an empty list. For example, with filters [a, b], a dealer that meets a but not b is
     * excluded at the first failed check. It is called only when filteredServicesList is non-null,
     * which the inner loop requires.
     */
    private ArrayList<? extends PelvizoLocationInterface> buildFilteredList(ArrayList<? extends PelvizoLocationInterface> allTypedLocations) {
        ArrayList<PelvizoLocationInterface> filteredDealers = new ArrayList<>();
        if (allTypedLocations != null) {
            for (PelvizoLocationInterface dealer : allTypedLocations) {
                boolean passesFilters = true;
                // every selected filter has to be met
                for (int filter : filteredServicesList) {
                    if (!dealer.meetsFilterRequirement(filter)) {
                        passesFilters = false;
                        break;
                    }
                }
                if (passesFilters) {
                    filteredDealers.add(dealer);
                }
            }

            return filteredDealers;
        } else {
            return filteredDealers;
        }
    }
}
