/*
 * Shows collision repair shops near a typed zip code on a map and in a bottom sheet list, plus
 * details for a selected shop. A typed search goes from runTypedLocationSearch to
 * searchForCollisionShops, whose callback fills the inherited adapter, draws numbered brand pins
 * through addTypedLocationsToMap and generateMarker, and records the search center and zoom. When
 * a shop is picked, fillTypedLocationDetails finds it by id in the unfiltered list and fills the
 * detail views, hiding rows whose data is missing. setupDetailsSheet must run before
 * fillTypedLocationDetails, because it assigns every view field the latter writes to. Pending
 * locator requests are cancelled on stop and in cancelSearch.
 */
package com.pelvizo.companion.features.more.dealer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragmentNew;
import com.pelvizo.companion.networking.autobodylocator.AutobodyLocatorClient;
import com.pelvizo.companion.networking.autobodylocator.AutobodyShop;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

public class CollisionShopFragment extends OssLocationSearchFragmentNew {

    /**
     * Brand read once in onCreate; it sets the colors and icons of the detail sheet. Map pins and
     * the search request use the current vehicle's brand instead.
     */
    int currentBrand;

    TextView detailsAddress;

    TextView detailsPhone;

    TextView detailsUrl;

    BrandedCommandButton detailsCall;

    BrandedCommandButton detailsDirections;

    /**
     * Row offering an estimate. It is shown only when the shop has all three estimate ids, and
     * each of these views is assigned in setupDetailsSheet.
     */
    LinearLayout detailGetEstimationContainer;
    CustomFontTextView detailGetEstimationTxv;
    ImageView imageViewGetEstimationLogo;
    ImageView imageViewGetEstimationLink;

    /**
     * Schedule button; fillTypedLocationDetails hides it or gives it a click handler depending on
     * the app's current brand.
     */
    CallToActionButton detailsSchedule;
    PelvizoApp pelvizoApp;


    @Override
    protected String getLoggingTag() {
        return buildLoggingTag(this);
    }


    @Override
    protected void onFatalError() {
        // The callback may be absent when the fragment is detached, so in that case nothing
        // happens.
        if (pelvizoFragmentCallback != null) {
            pelvizoFragmentCallback.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the application singleton, which later methods use to read the brand and the
        // current user.
        this.pelvizoApp = PelvizoApp.getInstance();
        this.currentBrand = pelvizoApp.getCurrentBrand();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set close button text color
        locationGeneralSearchCloseButton.setTextColor(
                ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));


        // Update toolbar title and subtitle
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.collision_shop_toolbar_title),
                getString(R.string.collision_shop_details_toolbar_subtitle), true);

        // Add close button to toolbar
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true,
                getString(R.string.accessibility_close_button),
                ContextCompat.getDrawable(activity, R.drawable.arrow_closed), new View.OnClickListener() {
                    // Closing hides the keyboard first, then finishes the whole activity with a
                    // slide-out-bottom animation instead of popping only this fragment.
                    @Override
                    public void onClick(View view) {
                        // Hide keyboard & close
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                        activity.finish();
                        activity.overridePendingTransition(R.anim.anim_nothing, R.anim.abc_slide_out_bottom);
                    }
                });
    }


    @Override
    public void onStop() {
        // Kill any outstanding requests
        AutobodyLocatorClient.cancelAllRequests(getActivity());
        // Requests are cancelled before super.onStop so no callback can reach the views of a
        // stopped fragment.
        super.onStop();
    }

    //------------------------------------
    // Typed Location & Maps
    //------------------------------------

    @Override
    protected void runTypedLocationSearch(final TypedLocationSearchParameters params) {
        // An empty or null zip code returns without a request, so the previous results and markers
        // stay as they were.
        if (TextUtils.isEmpty(params.getZipCode())) {
            // No zipcode - punt
            return;
        } else {
            searchForCollisionShops(params);
        }
    }

    @Override
    protected void cancelSearch() {
        // Uses the same cancellation as onStop: every pending locator request tied to this
        // activity is dropped.
        AutobodyLocatorClient.cancelAllRequests(getActivity());
    }


    @Override
    protected void addTypedLocationsToMap(ArrayList locations) {
        // With no map there is nothing to draw, and the old markers are left alone.
        if (map == null) {
            return;
        }
        // Old markers are cleared before the null or empty check. That way a failed or empty
        // search still leaves the map blank.
        removeAllMapMarkers();

        if (locations == null || locations.isEmpty()) {
            return;
        }
        Marker marker;
        // Pins take the brand of the current vehicle, which can differ from the cached
        // currentBrand field.
        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        // One MarkerOptions object is reused for every shop; its position and icon are overwritten
        // before each addMarker call.
        MarkerOptions markerOptions = new MarkerOptions();
        Bitmap markerBitmap;
        BitmapDescriptor iconDescriptor;
        // Pins are numbered from 1 in list order, so with three shops they read 1, 2 and 3.
        int counter = 0;
        // Each element must implement PelvizoLocationInterface, or the cast fails while iterating.
        for (PelvizoLocationInterface typedLocation : (ArrayList<PelvizoLocationInterface>) locations) {
            // Add to map as marker
            counter += 1;
            // Each pin gets its own bitmap because the number drawn on it differs.
            markerBitmap = generateMarker(brand, counter);
            iconDescriptor = BitmapDescriptorFactory.fromBitmap(markerBitmap);
            markerOptions.position(new LatLng(typedLocation.getLocationLatitude(), typedLocation.getLocationLongitude()));
            markerOptions.icon(iconDescriptor);
            marker = map.addMarker(markerOptions);
            // The two maps link location ids and markers both ways, so a pin tap can be traced to
            // its shop and a shop to its pin.
            markersByLocationId.put(typedLocation.getLocationId(), marker);
            locationIdsByMarker.put(marker, typedLocation.getLocationId());
        }


    }


    /**
     * Renders the marker layout to a bitmap: it inflates the view, sets the number and the brand
     * pin background, measures and lays out, then copies the drawing cache. It returns null if
     * inflation or the cache fails.
     */
    public Bitmap generateMarker(int currentBrand, int pinNumber) {
        View marker = LayoutInflater.from(getContext()).inflate(R.layout.marker_layout, null);
        if (marker != null) {
            TextView numTxv = (TextView) marker.findViewById(R.id.num_txv);
            numTxv.setText(String.valueOf(pinNumber));
            numTxv.setBackgroundResource(BrandUtil.getBrandMapPin(currentBrand));
            marker.setDrawingCacheEnabled(true);
            // UNSPECIFIED measure specs let the view take its natural size. The layout call then
            // gives it bounds at the origin, without which the drawing cache would have nothing to
            // capture.
            marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
            marker.buildDrawingCache(true);
            if (marker.getDrawingCache() != null) {
                // The cache is copied into a new bitmap, so turning the cache off afterward does
                // not affect the returned image.
                Bitmap rt = Bitmap.createBitmap(marker.getDrawingCache());
                if (rt != null) {
                    marker.setDrawingCacheEnabled(false);
                }
                return rt;
            } else {
                Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
            }

        }
        Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");
        return null;
    }


    //------------------------------------
    // Bottom Sheets
    //------------------------------------

    @Override
    protected void setupLocationsSheet() {
        super.setupLocationsSheet();

        // Set fixed bottom sheet heights
        Resources resources = getActivity().getResources();
        // After the base setup, the list sheet's closed height, open height and map margin are
        // replaced with fixed dimension resources.
        locationsSheet.setPositionHeights(
                resources.getDimensionPixelSize(R.dimen.fixed_bottom_sheet_closed),
                resources.getDimensionPixelSize(R.dimen.fixed_bottom_sheet_open),
                resources.getDimensionPixelSize(R.dimen.fixed_bottom_sheet_google_maps_margin));
    }

    @Override
    protected void setupDetailsSheet() {
        super.setupDetailsSheet();

        // Set fixed bottom sheet heights
        Resources resources = getActivity().getResources();
        // The details sheet gets its own closed height, open height and map margin, which differ
        // from the list sheet's.
        detailsSheet.setPositionHeights(
                resources.getDimensionPixelSize(R.dimen.typed_location_details_bottom_sheet_closed),
                resources.getDimensionPixelSize(R.dimen.typed_location_details_bottom_sheet_open),
                resources.getDimensionPixelSize(R.dimen.typed_location_details_google_maps_margin));

        // Starting position 0 is passed to the sheet every time it is set up.
        detailsSheet.setStartingPosition(0);

        // Get call buttons
        detailsCall = (BrandedCommandButton) detailsSheet.findViewById(R.id.typed_location_details_call);
        // These view lookups read from detailsSheet, which the base setup has prepared; the ids
        // come from the layout returned by getDetailsSheetLayout.
        detailsDirections = (BrandedCommandButton) detailsSheet.findViewById(R.id.typed_location_details_directions);

        // Get address field for formatting
        detailsAddress = (TextView) detailsSheet.findViewById(R.id.typed_location_details_location_address);

        // Get phone field for formatting
        detailsPhone = (TextView) detailsSheet.findViewById(R.id.typed_location_details_phone);
        // Phone, url and estimate label use the brand text color from the cached currentBrand.
        detailsPhone.setTextColor(
                ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));

        detailsUrl = (TextView) detailsSheet.findViewById(R.id.typed_location_details_url);
        detailsUrl.setTextColor(
                ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));

        detailGetEstimationContainer = (LinearLayout) detailsSheet.findViewById(R.id.typed_collision_shop_details_get_estimation_ly);

        detailGetEstimationTxv = (CustomFontTextView) detailsSheet.findViewById(R.id.typed_collision_shop_details_get_estimation_label);
        detailGetEstimationTxv.setTextColor(
                ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));

        imageViewGetEstimationLogo = (ImageView) detailsSheet.findViewById(R.id.typed_collision_shop_details_get_estimation_logo_imv);
        // The estimate row shows a brand-specific logo and a brand share icon as its link arrow.
        imageViewGetEstimationLogo.setImageDrawable(
                ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandGetEstimationIcon(currentBrand)));

        imageViewGetEstimationLink = (ImageView) detailsSheet.findViewById(R.id.typed_collision_shop_details_get_estimation_img_link);
        imageViewGetEstimationLink.setImageDrawable(
                ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandShareIcon(currentBrand)));

        detailsSchedule = (CallToActionButton) detailsSheet.findViewById(R.id.typed_location_details_schedule_appointment);
        // The page name passed to the schedule button matches the analytics state used by the
        // other click tracking here.
        detailsSchedule.setPageName(getString(R.string.analytics_state_collision_shop));
        detailsSchedule.setButtonText(getString(R.string.typed_collision_shop_details_schedule_button_text));
    }



    @Override
    protected void fillTypedLocationDetails(String locationId, String typeCodes) {
        // The shop is looked up in the unfiltered list (false), which matches
        // shouldUseFilteredTypedLocations returning false.
        AutobodyShop shop = null;
        if (locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null ||
                locationsAdapter.getTypedLocations(false).size() <= 0) {
            // A missing adapter or empty list returns quietly, and the views keep whatever an
            // earlier selection put there.
            return;
        }

        for(PelvizoLocationInterface location : locationsAdapter.getTypedLocations(false)) {
            if(location.getLocationId() != null && location.getLocationId().equals(locationId)) {
                // The cast assumes the adapter holds only AutobodyShop objects, which
                // searchForCollisionShops supplies.
                shop = (AutobodyShop)location;
                break;
            }
        }
        // An id that matches no shop leaves the details unchanged.
        if(shop == null)
            return;

        // A final copy is needed because shop is reassigned in the loop, so the anonymous
        // listeners below cannot capture it.
        final AutobodyShop shopFinal = shop;

        // Format address, since it may or may not be present
        if (!TextUtils.isEmpty(shop.getCity())
                && !TextUtils.isEmpty(shop.getState())
                && !TextUtils.isEmpty(shop.getAddress1())) {
            // The address appears only when street, city and state are all non-empty. It is laid
            // out as street, a line break, then "city, state zip", with the zip passed through
            // Util.formatZipCode.
            detailsAddress.setVisibility(View.VISIBLE);

            log("current shop zipcode = " + shop.getZipcode());

            String address = shop.getAddress1() + "\n" + shop.getCity() + ", " + shop.getState() + " "
                    + Util.formatZipCode(shop.getZipcode());
            detailsAddress.setText(address);
        } else {
            detailsAddress.setVisibility(View.GONE);
        }

        // Format phone, since it isn't always provided
        if (TextUtils.isEmpty(shop.getPhone())) {
            // With no phone the call button is hidden. Note that its old listener is not cleared.
            detailsCall.setVisibility(View.GONE);
        } else {
            detailsCall.setVisibility(View.VISIBLE);
            detailsCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Track phone number click
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                            "Phone Number Icon", getString(R.string.analytics_state_collision_shop));

                    // Make the phone call to the shop
                    Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(),
                            String.format(getString(R.string.dealership_details_call_title), shopFinal.getPhone()), null);
                }
            });
        }

        // Handle directions
        detailsDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The directions URL always has the shop as its destination, in driving mode.
                String directionsURL = "https://maps.google.com/maps?daddr=" + shopFinal.getLocationLatitude() +
                        "," + shopFinal.getLocationLongitude() + "&mode=driving";

                // A start point is added only when location services are on and a device fix is
                // known; otherwise the URL carries no start address.
                if (locationServicesEnabled && lastKnownDeviceLocation != null) {
                    // Add latitude and longitude of current location
                    directionsURL += "&saddr=" + lastKnownDeviceLocation.getLatitude() + "," +
                            lastKnownDeviceLocation.getLongitude();
                }

                Intent directions = new Intent(Intent.ACTION_VIEW);
                directions.setData(Uri.parse(directionsURL));
                // The intent is started only if some installed app resolves it; otherwise a dialog
                // with a single OK button is shown, and OK just dismisses it.
                if (directions.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(directions);
                } else {
                    AlertDialogUtil.showDefaultDialog(getActivity(),
                            R.string.error_dealer_web_site_title, R.string.error_dealer_web_site_message,
                            R.string.ok, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                }
            }
        });

        // Format the phone number
        if (TextUtils.isEmpty(shop.getPhone())) {
            detailsPhone.setVisibility(View.GONE);
        } else {
            detailsPhone.setVisibility(View.VISIBLE);
            // The phone number is shown formatted, but the call intent gets the raw shop value.
            detailsPhone.setText(Util.formatPhoneNumber(shop.getPhone()));
            detailsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Track phone number click
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                            "Phone Number", getString(R.string.analytics_state_collision_shop));

                    // Make the phone call to the shop
                    Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(),
                            String.format(getString(R.string.dealership_details_call_title), shopFinal.getPhone()), null);
                }
            });
        }

        // Display url, since it isn't always provided
        if (TextUtils.isEmpty(shop.getWebsite())) {
            detailsUrl.setVisibility(View.GONE);
        } else {
            detailsUrl.setVisibility(View.VISIBLE);
            if (!shop.getWebsite().contains("https") && !shop.getWebsite().contains("http")) {
                String url = "http://" + shop.getWebsite();
                detailsUrl.setText(url);
            } else {
                detailsUrl.setText(shop.getWebsite());
            }
            // The click reads the displayed text, so it opens the prefixed form, and only after a
            // network check.
            detailsUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // start the client browser
                    if(DeviceFeatureUtil.hasNetworkConnection(activity))
                        Util.startWebActivity(getActivity(), detailsUrl.getText().toString());
                    else
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);

                }
            });
        }


        // The estimate row requires the shop id, the body shop id and the body shop location id
        // all to be non-empty.
        if (!TextUtils.isEmpty(shop.getShopId()) && !TextUtils.isEmpty(shop.getBodyShopId()) &&
                !TextUtils.isEmpty(shop.getBodyShopLocationId())) {
            // tracking get estimation sent for getting estimation
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                    getString(R.string.checkdise_toolbar_title),
                    getString(R.string.analytics_state_collision_shop));

            detailGetEstimationContainer.setVisibility(View.VISIBLE);
            detailGetEstimationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The quote URL carries the three ids as query parameters plus a fixed source
                    // tracker, and it opens only with a network connection.
                    if(DeviceFeatureUtil.hasNetworkConnection(activity))
                        Util.startWebActivity(activity, "https://www.bodyshop.systems/quoteoptions.php?Customer=" +
                            shopFinal.getShopId() + "&BodyShopID=" +
                            shopFinal.getBodyShopId() + "&LocationID=" + shopFinal.getBodyShopLocationId()
                            + "&SourceTracker=API_FCA");
                    else
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                }
            });
        } else {

            detailGetEstimationContainer.setVisibility(View.GONE);
        }

        // For brand value 2 the schedule button is hidden. Otherwise its click opens the
        // appointment URL from the string resource, formatted with the shop id.
        if (pelvizoApp.getCurrentBrand() == 2) {
            detailsSchedule.setVisibility(View.GONE);
        } else {
            detailsSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //start url service
                    if(DeviceFeatureUtil.hasNetworkConnection(activity))
                        Util.startWebActivity(getActivity(), String.format(getString(R.string.dealership_ali_appointment_url), shopFinal.getShopId()));
                    else
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                }
            });
        }

    }

    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        // false makes the base class work with the full result list, the same list
        // fillTypedLocationDetails searches.
        return false;
    }

    //------------------------------------
    // Required Implementation
    //------------------------------------

    private void searchForCollisionShops(final TypedLocationSearchParameters parameters) {
        // The request uses the vehicle brand and the typed zip code; the two fixed numbers are
        // passed to the client unchanged.
        int vehicleBrand = pelvizoApp.getCurrentUser().getCurrentVehicle().getBrand();
        AutobodyLocatorClient.getAutobodyShops(activity, vehicleBrand, parameters.getZipCode(), 10, 20,
                new PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception>() {
                    @Override
                    public void start() {
                        // Nothing to do here
                    }

                    @Override
                    public void success(ArrayList<AutobodyShop> autobodyShops) {
                        // On success the progress indicator is hidden, the adapter gets the shops
                        // along with the search center, and pins are drawn in that same list
                        // order.
                        locationsProgress.setVisibility(View.GONE);
                        locationsAdapter.setTypedLocations(autobodyShops, new LatLng(parameters.getLatitude(), parameters.getLongitude()));
                        addTypedLocationsToMap(autobodyShops);
                        mDealerCount.setVisibility(View.VISIBLE);
                        // The count shown is the size of the returned list, formatted with the US
                        // locale.
                        mDealerCount.setText(String.format(Locale.US, "%d %s", autobodyShops.size(), " Dealer Near"));
                        switchLocationListToTyped();
                        // The search center and the current camera zoom are stored in the
                        // inherited fields for later use by the base class.
                        lastTypedLocationSearchLocation = new LatLng(parameters.getLatitude(), parameters.getLongitude());
                        lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                    }

                    @Override
                    public void failure(Exception e) {
                        locationsProgress.setVisibility(View.GONE);
                        mDealerCount.setVisibility(View.GONE);
                        // On failure the list is cleared and the count hidden. Markers from an
                        // earlier search are removed from the map.
                        locationsAdapter.setTypedLocations(null, null);
                        // Passing null clears the markers, because addTypedLocationsToMap removes
                        // them before its null check.
                        addTypedLocationsToMap(null);
                        switchLocationListToTyped();
                    }

                    @Override
                    public void complete() {
                        // Nothing to do here
                    }
                });
    }

    //------------------------------------
    // Helpers
    //------------------------------------

    @Override
    protected int getDetailsSheetLayout() {
        // This layout supplies every view id that setupDetailsSheet looks up; a layout missing one
        // of them would leave that field null.
        return R.layout.component_collision_shop_details_sheet;
    }

}
