/*
 * Drives a map screen for finding car dealers and showing one dealer's details, on top of the
 * location-search base class it extends. It runs in one of two modes: a favorite mode that centers
 * the map on the user's preferred dealer and opens its details sheet, and a search mode where a
 * zip-code search fills the list sheet and draws numbered map markers. Search results come from
 * FCABrandClient.getDealers, are converted to PelvizoDealer objects, and may be narrowed by a
 * service filter chosen in a separate filter activity whose result comes back through
 * onActivityResult. Opening a dealer first loads extra details through getCheckDetails, then
 * fillInDetailsSheetFinish binds phone, hours, address, website, services, appointments, favorite
 * toggling and booking. The fragment must be hosted by YourDealerActivity, which also receives the
 * request to start booking.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.pelvizo.companion.features.more.dealer.MoreActivityDealerFilter;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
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
 * Besides the search screen, the class is the AnimatingCallback of the three collapsable sections
 * in the details sheet, so it can scroll the sheet while one of them opens.
 */
public class OssSearchDealerFragmentNew extends OssLocationSearchFragmentNew implements
    CollapsableView.AnimatingCallback {

    /**
     * Argument key; when true, onCreate starts with a service filter list holding the single value
     * 0, so the first search results are already filtered.
     */
    public static final String ARG_ENABLE_PUDO_FILTER = "pudo_filter";
    /**
     * Argument key; when true, onCreate forces search mode even if the user has a preferred
     * dealer.
     */
    public static final String ARG_START_DEALER_SEARCHING = "start_dealer_searching";
    /**
     * Request code given to startActivityForResult when the filter activity is opened, and matched
     * again in onActivityResult.
     */
    static public final int REQUEST_FILTER = 1;

    /**
     * Set in onAttach and never replaced; the same object is also used as the
     * OssSearchDealerListener callback and as the Context for drawables and colors.
     */
    YourDealerActivity activity;
    BrandedProgressGif detailsProgress;
    CallToActionButton mBtnBookNow;
    CollapsableView dealerSalesHoursContainer;
    CollapsableView dealerServiceHoursContainer;
    CollapsableView detailsServices;
    View detailsContent;
    BrandedCommandButton detailsCall;
    TextView detailsAddress;
    TextView detailsUrl;
    TextView detailsPhone;
    TextView detailsDirectionsText;
    ImageView detailsDirectionsIcon;
    BrandedCommandButton detailsCoupons;
    BrandedCommandButton detailsSetFavorite;
    LinearLayout detailsDirectionsButton;
    LinearLayout appointmentContent;
    LinearLayout appointmentWrapper;

    /**
     * Read in onCreate and read again whenever the base class reports a user data change, so it
     * may be a different object from the one held by earlier callbacks.
     */
    UserManagerInterface currentUser;

    OssSearchDealerListener callback;

    /**
     * Decides which branch runPageSetupTasks takes, what dismissing the details sheet does, and
     * whether runTypedLocationSearch searches at all; fillInDetailsSheet also turns it on when the
     * preferred dealer is shown.
     */
    boolean inFavoriteDealerMode;

    PelvizoApp pelvizoApp;

    /**
     * App environment value, read once in onCreate and passed to every dealer search.
     */
    int environment;
    /**
     * Brand sent with each dealer search and to the filter activity; starts as the app's current
     * brand and is replaced by the brand returned from the filter activity.
     */
    int filteredBrand;

    /**
     * Null means no service filter; when non-null, each value must be met by a dealer for it to
     * stay in the filtered list. onActivityResult turns an empty list back into null.
     */
    ArrayList<Integer> filteredServicesList;

    /**
     * Scrolls the details sheet to the top of a collapsable section whenever that section is not
     * closed, so a section being opened is brought into view; closing a section leaves the scroll
     * as it is.
     */
    @Override
    public void viewAnimating(CollapsableView ofView, int heightDelta) {
        if (!ofView.isClosed()) {
            detailsSheet
                .scrollDetailsContent(0, ofView.getTop());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast makes a wrong host fail right at attach time, and it gives the fragment
            // access to host methods such as isStopped.
            activity = (YourDealerActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    /**
     * Implemented by the host activity; the fragment hands over the chosen dealer here when the
     * user starts booking an appointment.
     */
    public interface OssSearchDealerListener {
        void openSelectVehicleViaDealerDetail(PelvizoDealer dealer);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        environment = PelvizoApp.getInstance().getEnvironment();

        currentUser = pelvizoApp.getCurrentUser();

        // Favorite mode is the default as soon as the user has a preferred dealer; the arguments
        // below can still switch it off.
        inFavoriteDealerMode = currentUser.getPreferredDealer() != null;

        if (getArguments() != null) {
            // An explicit request to start searching wins over favorite mode.
            if (getArguments().getBoolean(ARG_START_DEALER_SEARCHING, false)) {
                inFavoriteDealerMode = false;
            }
        }

        if (getArguments() != null) {
            if (getArguments().getBoolean(ARG_ENABLE_PUDO_FILTER, false)) {
                // The filter starts with only the value 0; every search result is then run through
                // buildFilteredList before it is shown.
                filteredServicesList = new ArrayList<>();
                filteredServicesList.add(0);

                //Adobe tagging of Search Filters
                AnalyticsUtil.adobeTrackAction("dealerSearchFilter",
                    "dealerSearchFilter",
                    "default", null);
            }
        }

        // The search brand starts as the app's current brand, not the brand of the current vehicle
        // used for styling elsewhere.
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    //Make sure the full page progress does not stay on screen after pausing.
    @Override
    public void onPause() {
        super.onPause();
        // Passing null hides the progress without a follow-up action.
        pelvizoFragmentCallback.hideFullPageProgress(null);
    }

    /**
     * Called by the base class to build the page. Favorite mode jumps straight to the preferred
     * dealer without animation; search mode reopens the last viewed dealer's details if the
     * details sheet was not at position 0 and a dealer was remembered, otherwise it shows the list
     * sheet.
     */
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
        // Refreshes the cached user so later reads of the preferred dealer and vehicle see the new
        // data.
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onFatalError() {
        // Any fatal error reported by the base class simply leaves this page.
        pelvizoFragmentCallback.goBack();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The base class builds the map and the sheets first; the setup below uses detailsSheet,
        // which must already exist.
        super.onViewCreated(view, savedInstanceState);

        // OmnitureTagger Start Code

        ArrayMap<String, String> omniDataMap = new ArrayMap<String, String>();
        // Section and subsection values sent with the page-view analytics action.
        omniDataMap.put("section", "sectionOptions");
        omniDataMap.put("subsection",
            "subSectionYourDealer");

        AnalyticsUtil
            .adobeTrackAction("subsection", omniDataMap);

        // Cancel any OSS requests that may still be running
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        // Safe to read here because onAttach, which sets activity, always runs before
        // onViewCreated.
        callback = activity;
        pelvizoFragmentCallback.showToolbarBackButton(true,
            getString(R.string.common_back),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the keyboard first so it does not stay open over the previous screen.
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                    activity.onBackPressed();
                }
            });

        // Dismissing the details sheet goes back to the result list; in favorite mode it first
        // leaves favorite mode, since there is no list behind the favorite dealer yet.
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
        // Every request this fragment started is cancelled, so no callback updates views after the
        // fragment has stopped.
        log("canceling all requests");
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());
        // Also drops callbacks registered on the user manager, such as those from setting the
        // preferred dealer.
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }

    @Override
    protected void setupLocationsSheet() {
        // Styling here uses the brand of the current vehicle, which may differ from filteredBrand
        // used for the search itself.
        super.setupLocationsSheet();

        int selectedBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle()
            .getBrand();
        BrandedProgressGif gif = (BrandedProgressGif) locationsProgress
            .findViewById(R.id.location_top_progress_image);
        gif.setBrand(selectedBrand);
        locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity,
            BrandUtil.getBrandTextColor(
                selectedBrand)));
        locationsAdapter.setBrand(selectedBrand);

    }

    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        // Tells the base class to use the filtered list exactly when a service filter exists.
        return filteredServicesList != null;
    }

    /**
     * Entry point for a typed search from the base class. It does nothing in favorite mode or when
     * no zip code was found; otherwise it runs searchForDealers with that zip code.
     */
    @Override
    protected void runTypedLocationSearch(
        final TypedLocationSearchParameters typedLocationSearchParameters) {

        if (!inFavoriteDealerMode && !TextUtils.isEmpty(typedLocationSearchParameters.getZipCode())) {
            searchForDealers(typedLocationSearchParameters.getZipCode());
        }
    }

    @Override
    protected void cancelSearch() {
        // Only brand-client requests are cancelled here; OSS requests keep running.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    /**
     * Turns on favorite mode and, if a preferred dealer exists, sets the toolbar, centers the map
     * at zoom 14 on the dealer, draws one marker and opens its details. Without a preferred dealer
     * only the flag changes.
     */
    private void setInFavoriteDealerMode(boolean animate) {
        inFavoriteDealerMode = true;
        PelvizoDealer dealer = currentUser.getPreferredDealer();

        if (dealer != null) {
            pelvizoFragmentCallback
                .setToolbarTitle(getString(R.string.your_dealer_favorite), getString(R.string.oss_favorite_dealer_toolbar_description),
                    true);
            // The right toolbar button becomes a text button that leaves favorite mode for a
            // normal search.
            pelvizoFragmentCallback.showToolbarRightButtonText(true,
                getString(R.string.common_search),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        transitionFavoriteDealerToNormalMode(true);
                    }
                });

            // Dealer coordinates are stored as strings and are parsed before the camera moves.
            moveMapToPosition(true, 14.0F, Util
                    .getDoubleCoordinateFromString(dealer.getLatitude()),
                Util.getDoubleCoordinateFromString(dealer.getLongitude()));

            // Passing a one-entry list clears any old search markers and leaves only the favorite
            // dealer's star pin, if it matches the preferred dealer code.
            ArrayList<PelvizoDealer> list = new ArrayList<>();
            list.add(dealer);
            addTypedLocationsToMap(list);

            showDetailsSheet(dealer, animate);
        }
    }

    /**
     * Resets the flag, switches the toolbar title to search and removes the right text button that
     * favorite mode added.
     */
    private void setInNormalMode() {
        inFavoriteDealerMode = false;
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.common_search), getString(R.string.oss_dealer_search_toolbar_description),
            true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
    }

    /**
     * Order matters: the mode and toolbar change first, then the details sheet is closed to
     * position 0 and the list sheet is shown.
     */
    private void transitionFavoriteDealerToNormalMode(boolean animate) {
        setInNormalMode();
        detailsSheet.goToPosition(0, animate);
        showLocationsSheet(animate);
    }

    /**
     * Runs a dealer search by zip code for filteredBrand, passing 50 as a fixed argument. The
     * callback shows progress, fills the list and the map, applies the service filter when
     * present, and remembers the search center and zoom.
     */
    private void searchForDealers(String zipCode) {

        Log.d("SearchDealer", "called");
        FCABrandClient.getDealers(environment, activity, getLoggingTag(),
            zipCode, 50, filteredBrand,
            new FCAAsyncCallback<GetDealersData, FCAClientException>() {

                @Override
                public void start() {
                    Log.d("SearchDealer", "start");
                    // The list is switched to typed results before the progress shows, so any
                    // earlier list does not stay visible.
                    switchLocationListToTyped();
                    // Sheet position 2 is used while loading; complete later moves the sheet to
                    // position 3.
                    locationsSheet
                        .goToPosition(2, true);

                    locationsList.setVisibility(View.GONE);
                    locationsProgress.setVisibility(View.VISIBLE);
                    locationNotFoundWrapper.setVisibility(View.GONE);

                    SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                }

                @Override
                public void failure(FCAClientException e) {
                    Log.d("SearchDealer", "failed");
                    locationsProgress.setVisibility(View.GONE);
                    // On failure the list, the map markers and the count are all cleared, so
                    // nothing from an earlier search stays on screen.
                    locationsAdapter.setTypedLocations(null, null);
                    addTypedLocationsToMap(null);
                    mDealerCount.setVisibility(View.GONE);

                    switchLocationListToTyped();
                }

                @Override
                public void success(GetDealersData data) {
                    Log.d("SearchDealer", "Success");
                    // Without a geo center there are no entries to show
                    if (data.getGeoCenterLatitude() == null
                        || data.getGeoCenterLongitude() == null) {
                        locationsProgress.setVisibility(View.GONE);
                        // Same clearing as on failure, since entries cannot be placed around a
                        // missing center.
                        locationsAdapter.setTypedLocations(null, null);
                        addTypedLocationsToMap(null);
                        mDealerCount.setVisibility(View.GONE);
                        switchLocationListToTyped();

                    } else {
                        ArrayList<PelvizoDealer> dealers = new ArrayList<>();

                        // A null or empty dealer list gives an empty result list but still a valid
                        // center, so the count shows 0.
                        if (data.getDealer() != null && data.getDealer().size() > 0) {
                            for (DealerData dealer : data.getDealer()) {
                                dealers.add(PelvizoDealer.makePelvizoDealer(dealer));
                            }
                        }

                        Log.d("OSSDealer", "called");

                        final YourDealerActivity fmActivity = activity;

                        // If the host is gone or stopped, no views are touched; the lines below
                        // would otherwise write into a screen that is no longer shown.
                        if (fmActivity == null || fmActivity.isStopped()) {
                            return;
                        }

                        locationsProgress.setVisibility(View.GONE);
                        // The center coordinates arrive as strings and are parsed to doubles; the
                        // adapter is handed both the dealers and the center.
                        locationsAdapter.setTypedLocations(dealers,
                            new LatLng(Double.valueOf(data.getGeoCenterLatitude()), Double.valueOf(data.getGeoCenterLongitude())));
                        // The count first shows the full result size; with a filter it is
                        // overwritten just below with the filtered size.
                        mDealerCount.setText(String.format(Locale.US,"%d %s", dealers.size(), " Dealer Near"));
                        mDealerCount.setVisibility(View.VISIBLE);

                        if (filteredServicesList != null) {
                            ArrayList<PelvizoLocationInterface> filteredDealers = new ArrayList<>();
                            // Filtering always starts from the unfiltered list (false) held by the
                            // adapter. For example, 10 dealers of which 4 meet every filter value
                            // give a count of 4 and 4 map markers.
                            filteredDealers = buildFilteredList(locationsAdapter.getTypedLocations(
                                false));

                            locationsAdapter.setTypedLocationsFiltered(filteredDealers);

                            mDealerCount.setText(String.format(Locale.US,"%d %s", filteredDealers.size(), "Dealer Near"));
                            mDealerCount.setVisibility(View.VISIBLE);

                            addTypedLocationsToMap(locationsAdapter
                                    .getTypedLocations(true)); // Yes to add
                            // the filtered
                            // list as the map
                            // marks instead.
                        } else {

                            addTypedLocationsToMap(dealers);
                        }

                        switchLocationListToTyped();
                        // Remembered so onActivityResult can run the same search again around this
                        // center after the filter changes.
                        lastTypedLocationSearchLocation = new LatLng(Double
                            .valueOf(data.getGeoCenterLatitude()), Double.valueOf(data
                            .getGeoCenterLongitude()));
                        // The zoom comes from the current camera, so it is whatever the map shows
                        // at the moment results arrive.
                        lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                    }
                }

                @Override
                public void complete() {
                    // Runs after both success and failure, so the list sheet always ends at
                    // position 3.
                    locationsSheet.goToPosition(3, true);
                }
            });
    }

    private void getOSSDealerID(final ArrayList<PelvizoDealer> dealers, final String geoCenterLatitude, final String geoCenterLongitude){

        int dealerCount = dealers.size();
        for (final PelvizoDealer dealersData: dealers
             ) {

            FCAOSSClient.getInstance().getOSSDealerId(pelvizoApp.getFCAEnvironment(), pelvizoApp, getLoggingTag(), dealersData.getDealerCode(),
                    new FCAAsyncCallback<String, FCAClientException>() {

                        @Override
                        public void start() {

                        }

                        @Override
                        public void failure(FCAClientException exception) {
                            Log.d("SearchDealer", "failed");
                            dealersData.setOSSDealerId("oss_not_supported");
                        }

                        @Override
                        public void success(String ossDealerId) {
                            Log.d("SearchDealer", "success");
                            dealersData.setOSSDealerId(ossDealerId);
                        }

                        @Override
                        public void complete() {

                            Log.d("SearchDealer", "complete");
                            final YourDealerActivity fmActivity = activity;

                            if (fmActivity == null || fmActivity.isStopped()) {
                                return;
                            }

                            locationsProgress.setVisibility(View.GONE);
                            locationsAdapter.setTypedLocations(dealers,
                                    new LatLng(Double.valueOf(geoCenterLatitude), Double.valueOf(geoCenterLongitude)));
                            mDealerCount.setText(String.format(Locale.US,"%d %s", dealers.size(), " Dealer Near"));
                            mDealerCount.setVisibility(View.VISIBLE);

                            if (filteredServicesList != null) {
                                ArrayList<PelvizoLocationInterface> filteredDealers = new ArrayList<>();
                                filteredDealers = buildFilteredList(locationsAdapter.getTypedLocations(
                                        false));

                                locationsAdapter.setTypedLocationsFiltered(filteredDealers);

                                mDealerCount.setText(String.format(Locale.US,"%d %s", filteredDealers.size(), "Dealer Near"));
                                mDealerCount.setVisibility(View.VISIBLE);

                                addTypedLocationsToMap(locationsAdapter
                                        .getTypedLocations(true)); // Yes to add
                                // the filtered
                                // list as the map
                                // marks instead.
                            } else {

                                addTypedLocationsToMap(dealers);
                            }

                            switchLocationListToTyped();
                            lastTypedLocationSearchLocation = new LatLng(Double
                                    .valueOf(geoCenterLatitude), Double.valueOf(geoCenterLongitude));
                            lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                        }
                    });
        }



    }

    /**
     * Clears every marker, then redraws one per entry. Entries are cast to PelvizoLocationInterface,
     * so the raw list may hold only such objects. If the map is not ready yet, nothing is drawn.
     * If the user has no current vehicle, the old markers are still removed and nothing new is
     * added.
     */
    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList dealers) {

        if (null == map) {
            return; // Can't add markers if map isn't setup yet
        }

        // Markers are cleared before the checks below, so a null or empty list, or a user without
        // a vehicle, leaves the map empty.
        removeAllMapMarkers();

        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (dealers != null && !dealers.isEmpty() && currentUser != null && currentUser.getCurrentVehicle() != null) {

           int currentBrandIndex = currentUser.getCurrentVehicle().getBrand();
           PelvizoDealer preferredDealer = currentUser.getPreferredDealer();
           PelvizoLocationInterface preferredLocation = null;
           // One options object is reused; each addMarker call takes the position and icon set
           // just before it.
           MarkerOptions markerOptions = new MarkerOptions();
           for (int i = 0; i < dealers.size(); i++) {
               PelvizoLocationInterface dealer = (PelvizoLocationInterface) dealers.get(i);
               // The preferred dealer is matched by dealer code against the location id, ignoring
               // case, and is drawn after the loop with a star pin instead of a number.
               if ((preferredDealer != null) && preferredDealer.getDealerCode().equalsIgnoreCase(dealer.getLocationId())) {
                   preferredLocation = dealer;
               } else {

                   // Generate the custom marker, numbered by list position
                   Bitmap bitmap = generateMarker(currentBrandIndex, i + 1);
                   BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

                   // Adding markers on google map
                   // A LatLng object defines a specific latitude and longitude on the earth
                   markerOptions.position(new LatLng(dealer.getLocationLatitude(), dealer
                           .getLocationLongitude()));
                   markerOptions.icon(icon);
                   Marker marker = map.addMarker(markerOptions);
                   // Two maps are kept in step so a marker can be found from a location id and a
                   // location id from a tapped marker.
                   markersByLocationId.put(dealer.getLocationId(), marker);
                   locationIdsByMarker.put(marker, dealer.getLocationId());
               }
           }

           // Drawn only when the preferred dealer was found in this list, using the brand star pin
           // of the current vehicle.
           if (preferredLocation != null) {

               // Create custom preferred marker as needed
               BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(
                       BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()));

               // Adding markers on google map
               // A LatLng object defines a specific latitude and longitude on the earth
               markerOptions.position(new LatLng(preferredLocation.getLocationLatitude(), preferredLocation
                       .getLocationLongitude()));
               markerOptions.icon(icon);
               Marker marker = map.addMarker(markerOptions);
               markersByLocationId.put(preferredLocation.getLocationId(), marker);
               locationIdsByMarker.put(marker, preferredLocation.getLocationId());

           }

       }

    }

    @Override
    protected void showDetailsSheet(PelvizoLocationInterface location, boolean animate) {

        // The details sheet hides the right toolbar icon that the list sheet shows for filtering.
        super.showDetailsSheet(location, animate);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(
            false, false, null, null, null);
    }

    @Override
    protected void showLocationsSheet(boolean animate) {
        // After the base class shows the list, the right toolbar icon becomes a filter button.
        super.showLocationsSheet(animate);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(
            true, true, getString(R.string.common_filter_content_description),
            ContextCompat.getDrawable(activity, R.drawable.ic_filter), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity check and isAdded guard against a tap arriving after the
                    // fragment has left its host.
                    if (null != activity && isAdded()) {
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                        Intent intent = new Intent(activity, MoreActivityDealerFilter.class);
                        // The filter activity gets the current search brand and, when set, the
                        // current service filter so it can show them as selected.
                        intent.putExtra("more_activity_dealer_filter_arg_selected_brand", filteredBrand);

                        if (filteredServicesList != null) { // Pass in the already-
                            // selected services if applicable
                            intent.putIntegerArrayListExtra(
                                "more_activity_dealer_filter_arg_selected_services",
                                filteredServicesList);
                        }

                        // Started from the fragment, so the result is delivered to this fragment's
                        // onActivityResult.
                        startActivityForResult(intent, OssSearchDealerFragmentNew.REQUEST_FILTER);
                    }
                }
            });
    }

    @Override
    protected int getDetailsSheetLayout() {
        // Layout inflated by the base class for the details sheet; all ids looked up in
        // setupDetailsSheet come from it.
        return R.layout.sheet_map_your_dealer;
    }

    /**
     * Sets sheet heights and the starting position 0, looks up every details view and applies the
     * current vehicle's brand to them. It is also run again from onActivityResult to restyle the
     * sheet.
     */
    @Override
    protected void setupDetailsSheet() {

        super.setupDetailsSheet();
        Resources res = getActivity().getResources();
        int selectedBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle()
            .getBrand();
        detailsSheet.setPositionHeights(
            res.getDimensionPixelSize(R.dimen.dealer_details_top_position_height),
            res.getDimensionPixelSize(R.dimen.dealer_details_middle_position_height),
            res.getDimensionPixelSize(R.dimen.dealer_details_bottom_position_height));
        detailsSheet.setStartingPosition(0);

        detailsContent = detailsSheet.findViewById(R.id.dealer_details_content);
        detailsCall = (BrandedCommandButton) detailsSheet
            .findViewById(R.id.dealer_details_call_button);
        detailsSetFavorite = (BrandedCommandButton) detailsSheet
            .findViewById(R.id.dealer_details_set_favorite);
        detailsCoupons = (BrandedCommandButton) detailsSheet
            .findViewById(R.id.dealer_details_coupons_button);
        detailsCall.setBrand(selectedBrand);
        detailsSetFavorite.setBrand(selectedBrand);
        detailsCoupons.setBrand(selectedBrand);
        // The coupons button is always hidden in this screen.
        detailsCoupons.setVisibility(View.GONE); // Coupons are hidden

        appointmentContent = (LinearLayout) detailsSheet
            .findViewById(R.id.dealer_details_appointment_content);
        appointmentWrapper = (LinearLayout) detailsSheet
            .findViewById(R.id.appt_details_wrapper);
        detailsDirectionsText = (TextView) detailsSheet
            .findViewById(R.id.dealer_details_directions_text);
        detailsDirectionsButton = (LinearLayout) detailsSheet
            .findViewById(R.id.dealer_details_directions_button);
        detailsDirectionsText.setTextColor(
            ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(selectedBrand)));
        detailsDirectionsIcon = (ImageView) detailsSheet
            .findViewById(R.id.dealer_details_directions_image);
        detailsDirectionsIcon
            .setImageDrawable(
                ContextCompat.getDrawable(activity,
                    BrandUtil.getBrandShareIcon(selectedBrand)));
        detailsAddress = (TextView) detailsSheet.findViewById(R.id.dealer_details_address);
        detailsPhone = (TextView) detailsSheet.findViewById(R.id.dealer_details_phone);
        detailsPhone.setTextColor(
            ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(selectedBrand)));
        detailsUrl = (TextView) detailsSheet.findViewById(R.id.dealer_details_url);
        detailsUrl.setTextColor(
            ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(selectedBrand)));
        detailsServices = (CollapsableView) detailsSheet.findViewById(R.id.dealer_details_services);
        // Each collapsable section reports back to viewAnimating while it opens or closes.
        detailsServices.setCallback(this);
        detailsServices.setBrand(selectedBrand);
        mBtnBookNow = (CallToActionButton) detailsSheet.findViewById(R.id.btn_book_now);
        // The page name given to the booking button is the same string used as the page value in
        // the click analytics below.
        mBtnBookNow.setPageName(getString(R.string.schedule_appointment_dealer_search));
        mBtnBookNow.setBrand(selectedBrand);
        detailsProgress = (BrandedProgressGif) detailsSheet
            .findViewById(R.id.dealer_details_top_progress_image);
        detailsProgress.setBrand(selectedBrand);
        dealerSalesHoursContainer = (CollapsableView) detailsSheet
            .findViewById(R.id.dealer_details_sales_hours_expandable_list);
        dealerSalesHoursContainer.setCallback(this);
        dealerSalesHoursContainer.setBrand(selectedBrand);
        dealerServiceHoursContainer = (CollapsableView) detailsSheet
            .findViewById(R.id.dealer_details_service_hours_expandable_list);
        dealerServiceHoursContainer.setCallback(this);
        dealerServiceHoursContainer.setBrand(selectedBrand);

    }

    /**
     * The sequence value is not used; details are found by id alone.
     */
    @Override
    protected void fillTypedLocationDetails(String id, String dealerLocationSequence) {
        fillInDetailsSheet(id);
    }

    /**
     * Needs a user with a current vehicle. The preferred dealer is shown even if it is not in the
     * search results, and showing it switches on favorite mode. Any other id is looked up only in
     * the unfiltered typed list. Entries there must be PelvizoDealer because of the cast.
     */
    protected void fillInDetailsSheet(String locationId) {

        // Without a vehicle no VIN is available for the details request below.
        if (null == currentUser || null == currentUser.getCurrentVehicle()) {
            // We need a logged in user with at least one vehicle
            return;
        }

        final PelvizoDealer dealer;
        // Compared with exact equals here, while the map marker code compares dealer codes
        // ignoring case.
        final boolean isPreferredDealer = currentUser.getPreferredDealer() != null
            && currentUser.getPreferredDealer().getDealerCode().equals(locationId);

        if (isPreferredDealer) {
            dealer = currentUser.getPreferredDealer();
            // Showing the preferred dealer switches on favorite mode and its toolbar, even if the
            // dealer was opened from search results.
            inFavoriteDealerMode = true;
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.your_dealer_favorite),
                getString(R.string.oss_favorite_dealer_toolbar_description), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(true,
                getString(R.string.common_search),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        transitionFavoriteDealerToNormalMode(true);
                    }
                });
        } else if (locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null || locationsAdapter
            .getTypedLocations(false).size() <= 0) {
            return; // We have no locations to show details for, bail
        } else {
            // Otherwise, try to find the location in our own list, not the user's
            // saved list
            PelvizoDealer selectedDealer = null;
            // Walks the unfiltered list, so a dealer hidden by the filter can still be opened by
            // id. The first match wins.
            for (PelvizoLocationInterface loc : locationsAdapter.getTypedLocations(false)) {
                if (loc.getLocationId().equals(locationId)) {
                    selectedDealer = (PelvizoDealer) loc;
                    break;
                }
            }
            dealer = selectedDealer;
        }

        if (dealer == null) {
            return; // We can't fill in details for a null dealer
        }

        // Loads extra details for this dealer, passing the preferred flag and the vehicle VIN. The
        // sheet is filled in complete, so it is filled whether the request succeeded or failed.
        dealer.getCheckDetails(getActivity(), isPreferredDealer, getLoggingTag(),
            currentUser.getCurrentVehicle().getVIN(),
            new PelvizoAsyncCallback<Void, Exception>() {
                @Override
                public void start() {
                    // The spinner and hidden content appear only before the first load has
                    // finished; a later reload keeps showing the old content.
                    if (!dealer.isGetCheckDetailsInitialComplete()) {
                        detailsProgress.setVisibility(View.VISIBLE);
                        detailsContent.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(Exception exception) {

                }

                @Override
                public void success(Void data) {

                }

                @Override
                public void complete() {
                    // Always restores the content view and hides progress before filling it.
                    detailsProgress.setVisibility(View.GONE);
                    detailsContent.setVisibility(View.VISIBLE);
                    fillInDetailsSheetFinish(dealer, isPreferredDealer);
                }
            });

    }

    @Override
    public void onDeviceLocationAcquired() {
        log("OnDeviceLocationAcquired");
        // Logs the event, then leaves the handling to the base class.
        super.onDeviceLocationAcquired();
    }

    /**
     * Binds every part of the details sheet to one dealer after its details were loaded. Each
     * section is shown, hidden or refilled here, and it ends by moving the details sheet to
     * position 3.
     */
    private void fillInDetailsSheetFinish(final PelvizoDealer dealer,
        final boolean isPreferredDealer) {

        int selectedBrand = pelvizoApp.getCurrentBrand();

        // The OSS badge is set before the lifecycle check, so it is updated even when the rest is
        // skipped.
        showOSSBadge(dealer.supportsOSS());

        final FragmentActivity fragmentActivity = getActivity();

        if (null == fragmentActivity) {
            return; // Fragment lifecycle invalid, we can't fill in any info
        }

        // Phone button and phone click

        String dealerPhoneNumber;

        // The first non-empty number wins, in this order: main, sales, service, parts, body shop.
        // A dealer with only a service phone shows and calls that number.
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            dealerPhoneNumber = dealer.getPhone();
        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
            dealerPhoneNumber = dealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
            dealerPhoneNumber = dealer.getServicePhone();
        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
            dealerPhoneNumber = dealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            dealerPhoneNumber = dealer.getBodyShopPhone();
        } else {
            dealerPhoneNumber = null;
        }

        // The call button and the phone text further down both follow this one choice.
        if (TextUtils.isEmpty(dealerPhoneNumber)) {
            detailsCall.setVisibility(View.GONE);
        } else {
            detailsCall.setVisibility(View.VISIBLE);

            final String phoneFinal = dealerPhoneNumber;
            detailsCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // isAdded keeps getString and getActivity from running once the fragment has
                    // been removed.
                    if (isAdded()) {

                        //Adobe tagging for Icon Tracking
                        AnalyticsUtil
                            .adobeTrackAction("ctaClick", true,
                                "ctaClick",
                                "Phone Number Icon",
                                getString(
                                    R.string.schedule_appointment_dealer_search));

                        // The dialog text is built from a format string with the number put in.
                        Util.makePhoneCallIntent(phoneFinal, getActivity(),
                            String.format(getString(R.string.dialog_call_dealer_room),
                                phoneFinal), null);
                    }
                }
            });
        }

        // A container is cleared, then filled only when the dealer has hours of that kind.
        dealerSalesHoursContainer.removeAllViews();
        // Each hours list is read without a null check, so the dealer must return a list, possibly
        // empty.
        if (!dealer.getSalesHours().isEmpty()) {
            HourDisplay dealers_hour = new HourDisplay(getActivity());
            dealers_hour.init(dealer.getSalesHours());
            dealerSalesHoursContainer.addView(dealers_hour);
        }

        dealerServiceHoursContainer.removeAllViews();
        if (!dealer.getServiceHours().isEmpty()) {
            HourDisplay dealers_hour = new HourDisplay(getActivity());
            dealers_hour.init(dealer.getServiceHours());
            dealerServiceHoursContainer.addView(dealers_hour);

        }

        // Set Preferred

        if (isPreferredDealer) {
            // The preferred dealer gets a full star and favorite text; other dealers get the
            // brand's empty star and set-as-favorite text.
            detailsSetFavorite
                .setIconBackground(1);
            detailsSetFavorite
                .setIcon(
                    ContextCompat.getDrawable(activity, R.drawable.star_large_full));
            detailsSetFavorite.setText(getString(R.string.your_dealer_favorite));

        } else {
            detailsSetFavorite
                .setIconBackground(2);
            detailsSetFavorite.setIcon(
                ContextCompat.getDrawable(activity, BrandUtil.getBrandStarLargeEmpty(filteredBrand)));
            detailsSetFavorite.setText(getString(R.string.your_dealer_set_as_favorite));

        }

        // The button toggles the favorite: for the preferred dealer it clears the preferred dealer
        // (null), for any other dealer it makes this dealer preferred.
        detailsSetFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Adobe tagging for Icon Tracking
                AnalyticsUtil.adobeTrackAction("ctaClick", true,
                    "ctaClick",
                    "Favorite Dealer",
                    getString(R.string.schedule_appointment_dealer_search));

                // Shows full-page progress while the preferred dealer is saved and hides it on
                // failure, on success and on complete.
                PelvizoAsyncCallback pelvizoAsyncCallback = new PelvizoAsyncCallback<Void, Exception>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void failure(Exception exception) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void success(Void data) {

                        pelvizoFragmentCallback
                            .hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {

                                    // In favorite mode the toggle has just cleared the favorite,
                                    // so the page returns to search mode.
                                    if (inFavoriteDealerMode) {
                                        transitionFavoriteDealerToNormalMode(true);
                                    } else {
                                        FragmentActivity fragmentActivity = getActivity();

                                        // The user may have left the page while the change was
                                        // saved.
                                        if (null == fragmentActivity) {
                                            return; // Fragment lifecycle invalid, because user
                                            // taken off the dealer page
                                        }

                                        // Prompts for a rating only when the saved preferred
                                        // dealer now really is this dealer.
                                        if ((null != currentUser.getPreferredDealer()) && (
                                            currentUser.getPreferredDealer()
                                                .getDealerCode()
                                                .equals(dealer.getDealerCode()))) {
                                            // Prompt the user to write a review for this business
                                            RatePrompter.getInstance()
                                                .showPromptIfNecessary(fragmentActivity);
                                        }
                                        // Redraws the map with only this dealer, then refills the
                                        // sheet; since the dealer is now preferred,
                                        // fillInDetailsSheet turns on favorite mode.
                                        ArrayList<PelvizoDealer> dealers = new ArrayList<>();
                                        dealers.add(dealer);
                                        addTypedLocationsToMap(dealers);
                                        fillInDetailsSheet(dealer.getDealerCode());
                                    }
                                }
                            });
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                };

                // Guests cannot change the favorite; the button is also hidden for guests further
                // down.
                if (!currentUser.isGuestUser()) {
                    if (isPreferredDealer) {
                        currentUser.setPreferredDealer(getLoggingTag(), null, pelvizoAsyncCallback);
                    } else {
                        currentUser.setPreferredDealer(getLoggingTag(), dealer, pelvizoAsyncCallback);
                    }
                }
            }
        });


        // A null or empty appointment list hides the whole appointment area.
        if (null == dealer.getApptInfo() || dealer.getApptInfo().isEmpty()) {
            appointmentWrapper.setVisibility(View.GONE);
        } else {
            appointmentWrapper.setVisibility(View.VISIBLE);
            // Booking is hidden while appointments exist, but the booking check near the end can
            // show it again when there is exactly one.
            mBtnBookNow.setVisibility(View.GONE);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Appointment dates are shown as full month name, two-digit day and four-digit year,
            // in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            // Old rows are cleared first so reopening a dealer does not add the same appointments
            // twice.
            appointmentContent.removeAllViews();
            for (final OSSApptInfo apptInfo : dealer.getApptInfo()) {
                // Inflated without a parent and then added to appointmentContent, one row per
                // appointment.
                View apptRecord = inflater.inflate(R.layout.dealer_detail_record, null, false);
                apptRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each row opens that appointment's details screen.
                        openAppointmentDetails(apptInfo, dealer);
                    }
                });
                //Create the calendar icon
                ImageView iconCalendar = (ImageView) apptRecord.findViewById(R.id.calendar_48);
                Drawable drawableCalendar = iconCalendar.getDrawable();
                // mutate gives this row its own drawable state, so the brand color filter does not
                // change other drawables loaded from the same resource.
                drawableCalendar
                    .mutate()
                    .setColorFilter(
                        ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(selectedBrand)),
                        PorterDuff.Mode.MULTIPLY
                    );
                // Create the right arrow icon
                ImageView iconArrow = (ImageView) apptRecord.findViewById(R.id.btn_arrow);
                Drawable drawableArrow = ContextCompat
                    .getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(selectedBrand));
                iconArrow.setImageDrawable(drawableArrow);
                // Find the textview and add the date to be displayed
                CustomFontTextView dateView = (CustomFontTextView) apptRecord.findViewById(R.id.appt_date);
                // getScheduledTime is formatted with the pattern above for each row.
                dateView.setText(dateFormat.format(apptInfo.getScheduledTime()));
                appointmentContent.addView(apptRecord);

            }

        }

        // Directions
        detailsDirectionsButton.setClickable(true);
        // Directions open a map app for this dealer; the button is set on every fill, whatever the
        // address shows.
        detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.launchGoogleMaps(dealer, getActivity());
            }
        });

        // Address button and address click
        if (TextUtils.isEmpty(dealer.getAddress()) || TextUtils.isEmpty(dealer.getCity())
            || TextUtils.isEmpty(dealer.getState())) {
            detailsAddress.setVisibility(View.GONE);
        } else {

            detailsAddress.setVisibility(View.VISIBLE);

            // Address is actually streetAddress\ncity, state zipCode
            String address = dealer.getAddress() + "\n" + dealer.getCity() + ", " + dealer
                .getState() + " " + Util.formatZipCode(dealer.getZipCode());

            detailsAddress.setText(address);

        }

        // Phone button and phone click
        if (TextUtils.isEmpty(dealerPhoneNumber)) {
            detailsPhone.setVisibility(View.GONE);
        } else {
            detailsPhone.setVisibility(View.VISIBLE);

            // The displayed number is formatted, while the call uses the raw number.
            detailsPhone.setText(Util.formatPhoneNumber(dealerPhoneNumber));
            final String phoneFinal = dealerPhoneNumber;
            detailsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isAdded()) {

                        //Adobe Click Tagging for Phone Number
                        AnalyticsUtil
                            .adobeTrackAction("ctaClick", true,
                                "ctaClick",
                                "Phone Number",
                                getString(
                                    R.string.schedule_appointment_dealer_search));

                        Util.makePhoneCallIntent(phoneFinal, getActivity(),
                            String.format(getString(R.string.dialog_call_dealer_room),
                                phoneFinal), null);
                    }
                }
            });
        }

        // URL
        if (TextUtils.isEmpty(dealer.getUrl())) {
            detailsUrl.setVisibility(View.GONE);
        } else {
            detailsUrl.setVisibility(View.VISIBLE);
            // The link text is lowercased for display only; the click opens the dealer URL as
            // stored.
            detailsUrl.setText(dealer.getUrl().toLowerCase());
            detailsUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the site only when the fragment is attached and a network connection
                    // exists; otherwise the network error dialog is shown.
                    if (isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                        Util.startWebActivity(getActivity(), dealer.getUrl());
                    } else {
                        AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                    }
                }
            });
        }

        // Services list
        ArrayList<String> services = dealer.getDisplayListOfSupportedServices(
            activity);
        if (null == services || services.isEmpty()) {
            detailsServices.setVisibility(View.GONE);
        } else {
            // Cleared before filling so services from a previously shown dealer do not remain.
            detailsServices.removeAllViews();
            detailsServices.setVisibility(View.VISIBLE);
            for (String service : services) {
                // Each service becomes one row inflated against the collapsable view but added by
                // hand.
                LinearLayout header_list = (LinearLayout) activity.getLayoutInflater()
                    .inflate(R.layout.list_row_only_expandable_list, detailsServices,
                        false);
                TextView service_name = (TextView) header_list.findViewById(R.id.list_title);
                service_name.setText(service);
                detailsServices.addView(header_list);
            }
        }

        // Handle Guest users
        if (currentUser.isGuestUser()) {
            // Done after the favorite binding above, so the favorite button is hidden for guests
            // whatever state it was given.
            detailsSetFavorite.setVisibility(View.GONE);
        }

        //Show the Book Now button only for brands other than 2, when there is at most one appointment and the dealer supports OSS
        if (pelvizoApp.getCurrentBrand() != 2
            && (dealer.getApptInfo() == null || dealer.getApptInfo().isEmpty() || dealer.getApptInfo().size() <= 1) && dealer.supportsOSS()) {
            mBtnBookNow.setVisibility(View.VISIBLE);
            mBtnBookNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                    // Signed-in users may book only at their preferred dealer and get a message
                    // otherwise; guests go straight to booking.
                    if (!currentUser.isGuestUser()) {
                        //If we have a dealer
                        if (currentUser.getPreferredDealer() != null) {
                            //Get the selected dealer and preferred dealer compare
                            if (!dealer.getDealerCode().equals(currentUser.getPreferredDealer().getDealerCode())) {
                                Toast.makeText(getContext(), getString(R.string.oss_not_series_owner_message), Toast.LENGTH_LONG).show();
                            } else {
                                //If they match lets trigger the Search Flow
                                openMakeAppointment(dealer);
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.oss_not_series_owner_message), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        openMakeAppointment(dealer);
                    }
                }
            });
        } else {
            //Booking is not available
            mBtnBookNow.setVisibility(View.GONE);
        }

        // Moves the details sheet to position 3, animated, once everything is filled.
        detailsSheet.goToPosition(3, true);
    }

    /**
     * Passes the appointment in serialized form, starts the details screen with a slide-up
     * transition and finishes the host activity, so back does not return here.
     */
    private void openAppointmentDetails(OSSApptInfo apptInfo, PelvizoDealer dealer) {

        Intent appointmentDetails = new Intent(getActivity(), OssActivityApptDetailsNew.class);
        appointmentDetails.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(apptInfo));
        startActivity(appointmentDetails);
        activity.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
        activity.finish();

    }

    private void openMakeAppointment(PelvizoDealer dealer) {
        // The host activity decides what happens next with the chosen dealer.
        callback.openSelectVehicleViaDealerDetail(dealer);
    }

    /**
     * Passes back information from the Filter Activity
     *
     * @param requestCode int, code for which intent it came from
     * @param resultCode  int, code for what action the Fragment/Activity took to send data back
     * @param data        Intent, the object carrying the data passed from the Filter Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_FILTER is handled, and only when the filter activity returned RESULT_OK
        // with data; anything else changes nothing.
        switch (requestCode) {
            case REQUEST_FILTER:
                if (resultCode != Activity.RESULT_OK || data == null) {
                    break;
                }
                // The returned brand is run through FCABrandTools.getDefBrandFromInt, and the
                // app's current brand is used if the extra is missing.
                filteredBrand = FCABrandTools.getDefBrandFromInt(
                    data.getIntExtra("more_activity_dealer_filter_arg_selected_brand",
                        pelvizoApp.getCurrentBrand()));
                filteredServicesList = data
                    .getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services");

                // An empty selection means no filter, so the list becomes null and
                // shouldUseFilteredTypedLocations turns false.
                if ((filteredServicesList != null) && (filteredServicesList.size() <= 0)) {
                    filteredServicesList = null;
                }

                // Clean up pins and locations based off of filter. If none are selected, reset back to the original non-filtered array.
                if (lastTypedLocationSearchLocation != null) {
                    getZipCodeForTypedLocationSearch(lastTypedLocationSearchLocation.latitude,
                        lastTypedLocationSearchLocation.longitude);
                }

                // Restyles the list sheet the same way setupLocationsSheet does, using the current
                // vehicle's brand.
                int selectedBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle()
                    .getBrand();
                locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity,
                    BrandUtil.getBrandTextColor(
                        selectedBrand)));
                BrandedProgressGif gif = (BrandedProgressGif) locationsProgress
                    .findViewById(R.id.location_top_progress_image);
                gif.setBrand(selectedBrand);
                locationsAdapter.setBrand(selectedBrand);

                // Rebuilding the details sheet restyles its views with the current brand.
                setupDetailsSheet();
                break;
        }
    }

    /**
     * Keeps a location only if it meets every value in filteredServicesList, so filters combine as
     * AND: with [0, 3], a dealer meeting 0 but not 3 is dropped. A null base list gives an empty
     * list. It reads filteredServicesList without a null check, so callers run it only when a
     * filter exists.
     */
    private ArrayList<PelvizoLocationInterface> buildFilteredList(
        ArrayList<? extends PelvizoLocationInterface> baseList) {

        ArrayList<PelvizoLocationInterface> filteredList = new ArrayList<>();

        if (null != baseList) {

            for (PelvizoLocationInterface location : baseList) {
                boolean removeLocation = false;

                for (int serviceMatch : filteredServicesList) {
                    if (!location.meetsFilterRequirement(serviceMatch)) {
                        removeLocation = true;
                        // One failed requirement is enough to drop the location, so the remaining
                        // filter values are skipped.
                        break; // Stop checking other filters, we can move on to the next location
                    }
                }

                if (!removeLocation) {
                    filteredList.add(location);
                }
            }
        }

        return filteredList;
    }

    /**
     * Renders a numbered map pin to a Bitmap: it inflates the marker layout, sets the number and
     * the brand pin background, measures and lays it out at its natural size, and copies its
     * drawing cache. It returns null when the layout or the cache is missing.
     */
    public Bitmap generateMarker(int colorIndex, int number) {

        View markerLayout = LayoutInflater.from(getContext())
            .inflate(R.layout.custom_dealer_map_marker, null);

        if (markerLayout != null) {

            TextView tv_marker = (TextView) markerLayout.findViewById(R.id.tv_marker);
            // The number is shown as plain text, so 12 shows as "12".
            tv_marker.setText(String.valueOf(number));

            int paddingTop = tv_marker.getPaddingTop();
            int paddingLeft = tv_marker.getPaddingLeft();
            int paddingRight = tv_marker.getPaddingRight();
            int paddingBottom = tv_marker.getPaddingBottom();

            // colorIndex picks the brand pin background through BrandUtil.getBrandMapPin.
            tv_marker.setBackgroundResource(BrandUtil.getBrandMapPin(colorIndex));

            markerLayout.setDrawingCacheEnabled(true);

            // UNSPECIFIED lets the view take its natural size, since it is never attached to a
            // window.
            markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Layout must follow measure; without it the view has zero size and no drawing cache.
            markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout
                    .getMeasuredHeight());

            markerLayout.buildDrawingCache(true);

            Bitmap drawingCache = markerLayout.getDrawingCache();

            if (drawingCache != null) {
                // The cache is copied into a new bitmap before caching is switched off below, so
                // the returned bitmap stays valid.
                Bitmap bitmapgen = Bitmap.createBitmap(markerLayout.getDrawingCache());

                //bitmap for map marker generated

                if (bitmapgen != null) {
                    markerLayout.setDrawingCacheEnabled(false);
                }
                return bitmapgen;
            } else {
                Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");

            }

        }

        Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");

        return null;
    }


}
