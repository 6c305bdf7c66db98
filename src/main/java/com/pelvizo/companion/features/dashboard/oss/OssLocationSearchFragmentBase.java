/*
 * Runs a place search on a map with two bottom sheets, a results list and a details sheet, and
 * leaves fetching, drawing and filling of results to the subclass through its abstract methods.
 * onCreate builds a Play services location client, onStart connects it when location permission is
 * held, and once connected the location settings are checked and the last device location, if any,
 * starts a search around it. Text typed in the field asks Places for predictions, shown in the
 * list's general mode; picking one fetches its coordinates, moves the camera and geocodes the
 * point into a zip code for runTypedLocationSearch. Camera moves asked for before the map exists
 * are held until onMapReady, and two maps between markers and location ids let a marker tap open
 * the matching details.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.Place;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.networking.googlemaps.GoogleMapsAPI;
import com.pelvizo.companion.networking.googlemaps.GooglePlacesClient;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetLocationDetails;
import com.pelvizo.companion.views.ActionSheetMultiPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map and list search for places (dealers, collision shops) around a zip code, the body shared by
 * OssLocationSearchFragment (hosted by MainActivity) and OssLocationSearchFragmentNew (hosted by a
 * drawer activity), which attach the host as A. The search field asks Places for predictions; a chosen prediction, or the device
 * location, is turned into a zip code and handed to runTypedLocationSearch. Results go into a
 * list sheet and onto the map; tapping one opens the details sheet that the subclass fills.
 */
public abstract class OssLocationSearchFragmentBase<A extends FragmentActivity> extends PelvizoFragment implements
        OssLocationListAdapter.OssLocationListAdapterCallback, OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Argument key read in onCreate; a missing key or missing arguments counts as not granted, and
     * onStart can still set the flag from the live permission state.
     */
    public static final String ARG_LOCATION_PERMISSIONS_GRANTED = "location_search_arg_location_permissions_granted";
    /** Zoom used for a searched place or the device location. */
    protected static final float DEFAULT_ZOOM = 10.0F;
    /** Predictions are asked for from this many typed characters on. */
    private static final int MIN_QUERY_LENGTH = 3;

    /**
     * What a typed search looks for: the zip code and the point it was found for.
     */
    public static class TypedLocationSearchParameters {
        /**
         * Short name of the geocoded postal component, as picked by findZipCode.
         */
        private final String zipCode;
        private final double latitude;
        private final double longitude;

        /**
         * Built only in getZipCodeForTypedLocationSearch, and only once a non-empty zip code was
         * found for the point.
         */
        public TypedLocationSearchParameters(String zipCode, double latitude, double longitude) {
            this.zipCode = zipCode;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getZipCode() {
            return zipCode;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /** The host, set by the subclass's onAttach. */
    protected A activity;

    /**
     * Layout inflated into the list sheet by bindLocationsSheetViews; each subclass passes its own
     * through the constructor.
     */
    private final int listContentLayout;

    /**
     * Null until onMapReady and for good without Play services, so every use of it is guarded or
     * deferred.
     */
    protected GoogleMap map;
    /**
     * Kept in step with locationIdsByMarker: both are cleared together in onMapReady and
     * removeAllMapMarkers, and a marker tap is resolved through the reverse map.
     */
    protected HashMap<String, Marker> markersByLocationId = new HashMap<>();
    protected HashMap<Marker, String> locationIdsByMarker = new HashMap<>();

    protected ActionSheetMultiPosition locationsSheet;
    protected ActionSheetLocationDetails detailsSheet;
    protected OssLocationListAdapter locationsAdapter;
    protected RecyclerView locationsList;
    protected View locationsProgress;
    protected View locationNotFoundWrapper;
    protected TextView mDealerCount;
    protected EditText locationGeneralSearch;
    protected TextView locationGeneralSearchCloseButton;

    /** Where the last typed search was centred, and the zoom the map had then; kept across views. */
    protected LatLng lastTypedLocationSearchLocation;
    /**
     * Starts at the default zoom of 10 until a search records another.
     */
    protected float lastTypedLocationSearchZoom = DEFAULT_ZOOM;
    /**
     * Read by runPageSetupTasks to reopen the details after a view rebuild, and by
     * findTypedLocation for pins that are not in the results.
     */
    protected PelvizoLocationInterface lastTypedLocationDetailsViewed;
    /** 0 while the details sheet is closed. */
    protected int currentDetailsSheetPosition;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; Places calls are passed
     * the same client.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * Used only to ask whether the device's location settings satisfy it, not to request updates.
     */
    protected LocationRequest locationRequest;
    protected boolean locationPermissionsGranted;
    protected boolean locationServicesEnabled;
    protected Location lastKnownDeviceLocation;

    /** Camera wanted before the map was ready. */
    private LatLng pendingCameraPosition;
    /**
     * Meaningful only while pendingCameraPosition is non-null.
     */
    private float pendingCameraZoom;

    /**
     * Subclasses pass the list content layout; the details layout comes later from
     * getDetailsSheetLayout.
     */
    protected OssLocationSearchFragmentBase(int listContentLayout) {
        this.listContentLayout = listContentLayout;
    }

    /**
     * Called from onViewCreated when there is no current user or vehicle; setup stops right after,
     * so the sheets and map are left unset.
     */
    protected abstract void onFatalError();

    protected abstract int getDetailsSheetLayout();

    /**
     * Chooses the filtered or full result list for display and map; marker taps always look in the
     * full list.
     */
    protected abstract boolean shouldUseFilteredTypedLocations();

    /**
     * Called only from the geocode callback with a non-empty zip code and the point it came from.
     */
    protected abstract void runTypedLocationSearch(TypedLocationSearchParameters parameters);

    /**
     * Called before every new geocode, so a search from an earlier point is dropped before a new
     * one starts.
     */
    protected abstract void cancelSearch();

    protected abstract void addTypedLocationsToMap(ArrayList<? extends PelvizoLocationInterface> typedLocations);

    /**
     * Called at the end of showDetailsSheet with the location's id and dealer sequence.
     */
    protected abstract void fillTypedLocationDetails(String locationId, String dealerLocationSequence);

    /**
     * Runs once the page can show itself: when the map is ready, or at once where no map can be
     * had. Subclasses open their first sheet here.
     */
    protected void runPageSetupTasks() {
        // Position 1 means details were open when the view was torn down, so they are reopened
        // without animation.
        if (lastTypedLocationDetailsViewed != null && currentDetailsSheetPosition != 0) {
            showDetailsSheet(lastTypedLocationDetailsViewed, false);
        } else {
            showLocationsSheet(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key, or no arguments at all, leaves the flag false.
        locationPermissionsGranted = getArguments() != null && getArguments().getBoolean(ARG_LOCATION_PERMISSIONS_GRANTED, false);
        // Balanced power accuracy, fastest interval 60 * 1000 = 60000 ms (one minute), interval 60
        // * 60 * 1000 = 3600000 ms (one hour).
        locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setFastestInterval(60 * 1000)
                .setInterval(60 * 60 * 1000);
        // activity is set by the subclass's onAttach, which runs before onCreate, so it is
        // available here.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Location settings are checked before any attempt to read the device
                        // location.
                        checkLocationServicesEnabled();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // A suspended or failed connection drops the last location so it is not
                        // reused.
                        lastKnownDeviceLocation = null;
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        log("google api client connection failed");
                        lastKnownDeviceLocation = null;
                    }
                })
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both sheets are looked up before any setup, as bindLocationsSheetViews and the setup
        // methods read them.
        locationsSheet = view.findViewById(R.id.location_search_list_sheet);
        detailsSheet = view.findViewById(R.id.location_search_details_sheet);
        bindLocationsSheetViews();
        // The subclasses color their sheets with the current vehicle's brand: without one the
        // page cannot be set up.
        if (PelvizoApp.getInstance().getCurrentUser() == null
                || PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle() == null) {
            onFatalError();
            return;
        }
        setupLocationsSheet();
        setupDetailsSheet();

        // The map of an earlier view does not carry over; it is reassigned only by onMapReady.
        map = null;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            SupportMapFragment mapFragment = new SupportMapFragment();
            // replace rather than add, so a rebuilt view holds a single map fragment.
            getChildFragmentManager().beginTransaction().replace(R.id.location_search_map, mapFragment).commit();
            mapFragment.getMapAsync(this);
        } else {
            // Without Play services there is no map; the list and details still work. Run after
            // onViewCreated, as onMapReady would: subclasses cancel their requests there.
            postPageSetupTasks(view);
        }
    }

    /** Runs the page setup once onViewCreated is done. */
    protected void postPageSetupTasks(View view) {
        view.post(this::runPageSetupTasks);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Each new map starts with its own listener and toolbar setting, and the my-location layer
        // if permission and settings allow.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        enableMyLocation();
        // Markers in the maps belonged to an earlier map; they are cleared and redrawn below from
        // the adapter's retained results.
        markersByLocationId.clear();
        locationIdsByMarker.clear();
        // A pending camera move wins over the last search, e.g. the device location arrived before
        // the map did; it is applied once and then dropped.
        if (pendingCameraPosition != null) {
            moveMapToPosition(false, pendingCameraZoom, pendingCameraPosition.latitude, pendingCameraPosition.longitude);
            pendingCameraPosition = null;
        } else if (lastTypedLocationSearchLocation != null) {
            moveMapToPosition(false, lastTypedLocationSearchZoom, lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
        }
        // Results kept by a retained adapter are redrawn on the new map.
        if (locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) != null) {
            addTypedLocationsToMap(locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()));
        }
        // Runs last so the sheets open over a map that already has its camera and markers.
        runPageSetupTasks();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The user may have changed the permission in settings while the page was stopped.
        if (PermissionsManager.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            // This only raises the flag; it is lowered only where a location call throws
            // SecurityException.
            locationPermissionsGranted = true;
        }
        // Without permission the client is never connected, so no device location is read and no
        // automatic search runs.
        if (locationPermissionsGranted && googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        // Pending geocode and Places requests are cancelled so their callbacks do not update a
        // stopped page.
        GoogleGeocodeClient.cancelAllRequests(activity);
        GooglePlacesClient.cancellAllRequests(activity);
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * complete runs after either success or failure, so it reads whatever locationServicesEnabled
     * was set to.
     */
    private void checkLocationServicesEnabled() {
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest,
                new PelvizoAsyncCallback<Boolean, Exception>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(Boolean enabled) {
                        locationServicesEnabled = enabled;
                    }

                    @Override
                    public void failure(Exception e) {
                        locationServicesEnabled = false;
                    }

                    @Override
                    public void complete() {
                        // Nothing is done when settings are off or the fragment has been detached
                        // while the check ran.
                        if (!locationServicesEnabled || !isAdded()) {
                            return;
                        }
                        enableMyLocation();
                        try {
                            // Can return null, e.g. with no recent fix; then no automatic search
                            // starts.
                            lastKnownDeviceLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                        } catch (SecurityException e) {
                            // Permission was revoked after it was granted; the flag is lowered so
                            // enableMyLocation stops trying.
                            locationPermissionsGranted = false;
                            lastKnownDeviceLocation = null;
                        }
                        if (lastKnownDeviceLocation != null) {
                            onDeviceLocationAcquired();
                        }
                    }
                });
    }

    private void enableMyLocation() {
        // All three must hold: a map, permission and enabled location settings.
        if (map != null && locationPermissionsGranted && locationServicesEnabled) {
            try {
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                locationPermissionsGranted = false;
            }
        }
    }

    /**
     * The device location is known. Where nothing was searched yet, the page searches around it.
     */
    public void onDeviceLocationAcquired() {
        // Only before the first search, so a later reconnect does not replace what the user
        // searched for.
        if (lastTypedLocationSearchLocation == null && lastKnownDeviceLocation != null) {
            // With no map yet this becomes the pending camera move applied in onMapReady.
            moveMapToPosition(true, DEFAULT_ZOOM, lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
            getZipCodeForTypedLocationSearch(lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
        }
    }

    //------------------------------------
    // Sheets
    //------------------------------------

    /**
     * Fills the list sheet with its content and finds its views; the subclasses' setup reads them.
     */
    private void bindLocationsSheetViews() {
        // The content layout must be set before the findViewById calls below, which search inside
        // it.
        locationsSheet.setContent(listContentLayout);
        locationsList = locationsSheet.findViewById(R.id.location_search_list);
        locationsProgress = locationsSheet.findViewById(R.id.location_search_progress);
        locationNotFoundWrapper = locationsSheet.findViewById(R.id.location_search_not_found);
        mDealerCount = locationsSheet.findViewById(R.id.location_search_count);
        locationGeneralSearch = locationsSheet.findViewById(R.id.location_search_field);
        locationGeneralSearchCloseButton = locationsSheet.findViewById(R.id.location_search_close);
        // A retained fragment keeps its adapter, and so its results, across view rebuilds.
        if (locationsAdapter == null) {
            locationsAdapter = new OssLocationListAdapter(activity, this);
        }
    }

    protected void setupLocationsSheet() {
        Resources resources = getResources();
        // Heights for the sheet's fixed positions, read from dimension resources.
        locationsSheet.setPositionHeights(resources.getDimensionPixelSize(R.dimen.location_search_list_sheet_full),
                resources.getDimensionPixelSize(R.dimen.location_search_list_sheet_middle),
                resources.getDimensionPixelSize(R.dimen.location_search_list_sheet_bottom));
        locationsList.setLayoutManager(new LinearLayoutManager(activity));
        locationsList.setAdapter(locationsAdapter);
        locationsProgress.setVisibility(View.GONE);
        // Both the progress view and the count stay hidden until a search changes them.
        mDealerCount.setVisibility(View.GONE);

        locationGeneralSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing by the user asks for predictions; clearing the field does not.
                if (locationGeneralSearch.hasFocus() && s.toString().trim().length() >= MIN_QUERY_LENGTH) {
                    searchGeneralLocations(s.toString().trim());
                }
            }
        });
        locationGeneralSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search and done keys are consumed even when there is no prediction to pick;
                // other actions fall through.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The first prediction stands for what was typed.
                    ArrayList<AutocompletePrediction> predictions = locationsAdapter.getGeneralLocations();
                    // Only in general mode, so predictions left in the adapter are not picked
                    // after the list went back to results.
                    if (locationsAdapter.isInGeneralLocationsMode() && predictions != null && !predictions.isEmpty()) {
                        locationsAdapter.selectGeneralLocation(predictions.get(0));
                    }
                    return true;
                }
                return false;
            }
        });
        locationGeneralSearchCloseButton.setVisibility(View.GONE);
        locationGeneralSearchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text reaches afterTextChanged with length 0, so no request is made.
                locationGeneralSearch.setText("");
                locationGeneralSearch.clearFocus();
                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                // Returns the list to the typed results and hides this close button.
                switchLocationListToTyped();
            }
        });
    }

    protected void setupDetailsSheet() {
        // The layout comes from the subclass, so each host fills its own details view.
        detailsSheet.setContent(getDetailsSheetLayout());
    }

    protected void showLocationsSheet(boolean animate) {
        // Zero records that details are closed; runPageSetupTasks reads it after a rebuild.
        currentDetailsSheetPosition = 0;
        // Position 0 hides the details sheet while the list sheet goes to position 2.
        detailsSheet.goToPosition(0, animate);
        locationsSheet.goToPosition(2, animate);
    }

    protected void showDetailsSheet(PelvizoLocationInterface location, boolean animate) {
        // Remembered for restoring after a rebuild and for resolving marker taps on this location.
        lastTypedLocationDetailsViewed = location;
        locationsSheet.goToPosition(0, animate);

        detailsSheet.setLocationTitle(location.getLocationTitle());
        // Position 1 marks details as open for runPageSetupTasks.
        currentDetailsSheetPosition = 1;
        detailsSheet.goToPosition(1, animate);

        if (map != null) {
            // Keeps the current zoom and only recentres; without a map the camera is left as it
            // is.
            moveMapToPosition(animate, map.getCameraPosition().zoom, location.getLocationLatitude(), location.getLocationLongitude());
        }
        fillTypedLocationDetails(location.getLocationId(), location.getDealerLocationSequence());
    }

    /**
     * Shows the typed results (filtered where the subclass filters), or the not-found note when
     * there are none and no search is running.
     */
    protected void switchLocationListToTyped() {
        // Read once so the mode switch and the emptiness check use the same list.
        boolean filtered = shouldUseFilteredTypedLocations();
        locationsAdapter.switchToTypedLocationsMode(filtered);
        locationGeneralSearchCloseButton.setVisibility(View.GONE);
        ArrayList<? extends PelvizoLocationInterface> typed = locationsAdapter.getTypedLocations(filtered);
        boolean empty = typed == null || typed.isEmpty();
        // A visible progress view means a search is running, so the not-found note waits until it
        // ends.
        boolean searching = locationsProgress.getVisibility() == View.VISIBLE;
        locationsList.setVisibility(empty ? View.GONE : View.VISIBLE);
        locationNotFoundWrapper.setVisibility(empty && !searching ? View.VISIBLE : View.GONE);
    }

    protected void switchLocationListToGeneral() {
        locationsAdapter.switchToGeneralLocationsMode();
        locationGeneralSearchCloseButton.setVisibility(View.VISIBLE);
        // Predictions replace any search progress, note or count until the list goes back to
        // results.
        locationsProgress.setVisibility(View.GONE);
        locationNotFoundWrapper.setVisibility(View.GONE);
        locationsList.setVisibility(View.VISIBLE);
        mDealerCount.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the OSS badge of the details sheet, where its layout has one.
     */
    protected void showOSSBadge(boolean show) {
        // Null when the subclass's details layout has no badge, which is then skipped.
        View badge = detailsSheet.findViewById(R.id.location_details_oss_badge);
        if (badge != null) {
            badge.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    //------------------------------------
    // Map
    //------------------------------------

    protected void moveMapToPosition(boolean animate, float zoom, double latitude, double longitude) {
        // Without a map the request is stored instead; only the last one counts, e.g. two calls
        // before the map is ready leave only the second to be applied.
        if (map == null) {
            pendingCameraPosition = new LatLng(latitude, longitude);
            pendingCameraZoom = zoom;
            return;
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        if (animate) {
            // Animated and instant moves go to the same target and zoom.
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Removes each marker from the map before both lookups are cleared together.
     */
    protected void removeAllMapMarkers() {
        for (Marker marker : markersByLocationId.values()) {
            marker.remove();
        }
        markersByLocationId.clear();
        locationIdsByMarker.clear();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A marker not in the map gives null, which findTypedLocation turns into null.
        String locationId = locationIdsByMarker.get(marker);
        PelvizoLocationInterface location = findTypedLocation(locationId);
        if (location == null) {
            // Returning false lets the map run its default marker behaviour.
            return false;
        }
        showDetailsSheet(location, true);
        return true;
    }

    /**
     * Looks the id up in the unfiltered results, then in the location last shown in details
     * (e.g. a preferred dealer pinned outside any search).
     */
    private PelvizoLocationInterface findTypedLocation(String locationId) {
        if (locationId == null) {
            return null;
        }
        // The unfiltered list is searched so a marker still resolves when the subclass shows a
        // filtered list.
        ArrayList<? extends PelvizoLocationInterface> typed = locationsAdapter.getTypedLocations(false);
        if (typed != null) {
            for (PelvizoLocationInterface location : typed) {
                if (locationId.equals(location.getLocationId())) {
                    return location;
                }
            }
        }
        // Covers a location shown in details that is not among the current results.
        if (lastTypedLocationDetailsViewed != null && locationId.equals(lastTypedLocationDetailsViewed.getLocationId())) {
            return lastTypedLocationDetailsViewed;
        }
        return null;
    }

    //------------------------------------
    // Searching
    //------------------------------------

    private void searchGeneralLocations(String query) {
        // The query arrives trimmed and at least three characters long from the text watcher.
        GooglePlacesClient.getAutoCompletePredictionSdk(activity, query, false, googleApiClient,
                new PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(ArrayList<AutocompletePrediction> predictions) {
                        // Results that arrive after the fragment was detached are dropped, as the
                        // views may be gone.
                        if (!isAdded()) {
                            return;
                        }
                        locationsAdapter.setGeneralLocations(predictions);
                        switchLocationListToGeneral();
                        // Position 3 is where the sheet is placed to show predictions.
                        locationsSheet.goToPosition(3, true);
                    }

                    @Override
                    public void failure(Exception e) {
                        if (!isAdded()) {
                            return;
                        }
                        // An empty list keeps the adapter in general mode, and the not-found note
                        // replaces the list.
                        locationsAdapter.setGeneralLocations(new ArrayList<AutocompletePrediction>());
                        switchLocationListToGeneral();
                        locationsList.setVisibility(View.GONE);
                        locationNotFoundWrapper.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    /**
     * Finds the zip code at the point and runs the subclass's search for it. A point without a
     * zip code ends with the not-found note.
     */
    protected void getZipCodeForTypedLocationSearch(final double latitude, final double longitude) {
        // Any subclass search still running is cancelled before the new point is geocoded.
        cancelSearch();
        GoogleGeocodeClient.getAddress(activity, latitude, longitude, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            // Carries the result from success to complete; it stays null when the geocode fails.
            String zipCode;

            @Override
            public void start() {
                // List and note are hidden while the progress view shows the geocode running.
                locationsList.setVisibility(View.GONE);
                locationNotFoundWrapper.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(GeocodeResult result) {
                // Null when the result has no postal component.
                zipCode = findZipCode(result);
            }

            @Override
            public void failure(Exception e) {
                log("no address for " + latitude + "," + longitude + ": " + e.getMessage());
            }

            @Override
            public void complete() {
                if (!isAdded()) {
                    return;
                }
                locationsProgress.setVisibility(View.GONE);
                // Covers both null, from a failed geocode or no postal component, and an empty
                // short name.
                if (TextUtils.isEmpty(zipCode)) {
                    // The old results are cleared so the list shows the not-found note instead of
                    // stale locations.
                    locationsAdapter.setTypedLocations(null, null);
                    mDealerCount.setVisibility(View.GONE);
                    switchLocationListToTyped();
                } else {
                    runTypedLocationSearch(new TypedLocationSearchParameters(zipCode, latitude, longitude));
                }
            }
        });
    }

    /**
     * Returns the short name of the first address component whose types include TYPE_ZIPCODE; a
     * null result, null component list or no such component gives null.
     */
    private static String findZipCode(GeocodeResult result) {
        if (result == null || result.getAddress_components() == null) {
            return null;
        }
        List<GoogleMapsAPI.AddressComponent> components = result.getAddress_components();
        for (GoogleMapsAPI.AddressComponent component : components) {
            // Components with a null type list are skipped instead of failing.
            if (component.getTypes() != null && component.getTypes().contains(GoogleMapsAPI.TYPE_ZIPCODE)) {
                return component.getShortName();
            }
        }
        return null;
    }

    //------------------------------------
    // List callbacks
    //------------------------------------

    @Override
    public void onGetEstimateClick(String shopId, String bodyShopId, String bodyShopLocationId) {
        // The same quote page the collision shop details open.
        if (DeviceFeatureUtil.hasNetworkConnection(activity)) {
            // The three ids are passed as query parameters of the quote page opened in a web view.
            Util.startWebActivity(activity, "https://www.bodyshop.systems/quoteoptions.php?Customer=" + shopId
                    + "&BodyShopID=" + bodyShopId + "&LocationID=" + bodyShopLocationId + "&SourceTracker=API_FCA");
        } else {
            // Without a network connection the default connection error dialog is shown instead.
            AlertDialogUtil.showDefaultNetworkConnectionError(activity);
        }
    }

    @Override
    public void onPhoneNumberClick(String phone) {
        // The confirmation message shows the number formatted by Util.formatPhoneNumber.
        Util.makePhoneCallIntent(phone, activity,
                String.format(getString(R.string.location_search_call_message), Util.formatPhoneNumber(phone)), null);
    }

    @Override
    public void onGeneralLocationClicked(AutocompletePrediction place) {
        // Focus is cleared before setText, so the text watcher sees no focus and asks for no new
        // predictions.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        locationGeneralSearch.clearFocus();
        locationGeneralSearch.setText(place.getPrimaryText(null));
        GooglePlacesClient.getDetailsForPlaceSdk(activity, place.getPlaceId(), googleApiClient,
                new PelvizoAsyncCallback<ArrayList<Place>, Exception>() {
                    @Override
                    public void start() {
                        // Progress shows while the place details load; on success it stays up
                        // through the geocode.
                        locationsProgress.setVisibility(View.VISIBLE);
                        locationsList.setVisibility(View.GONE);
                    }

                    @Override
                    public void success(ArrayList<Place> places) {
                        if (!isAdded()) {
                            return;
                        }
                        // The first place's coordinates are used for the camera and the zip code
                        // lookup.
                        LatLng latLng = places.get(0).getLatLng();
                        // Without a map this is stored and applied in onMapReady.
                        moveMapToPosition(true, DEFAULT_ZOOM, latLng.latitude, latLng.longitude);
                        getZipCodeForTypedLocationSearch(latLng.latitude, latLng.longitude);
                    }

                    @Override
                    public void failure(Exception e) {
                        if (!isAdded()) {
                            return;
                        }
                        // On failure the list goes back to the results it had before the
                        // prediction was picked.
                        locationsProgress.setVisibility(View.GONE);
                        switchLocationListToTyped();
                    }

                    @Override
                    public void complete() {
                    }
                });
    }

    @Override
    public void onTypeLocationClicked(PelvizoLocationInterface location) {
        // A list tap opens the same details as a marker tap, with animation.
        showDetailsSheet(location, true);
    }
}
