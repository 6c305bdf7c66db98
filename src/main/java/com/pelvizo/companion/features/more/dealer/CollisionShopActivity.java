/*
 * Hosts a collision-shop finder. The activity adds a single CollisionShopFragment, passing on
 * whether location permission was granted, and finds it again by tag after recreation. The
 * fragment plugs into OssLocationSearchFragment's search flow. A typed search with a zip code
 * calls the autobody locator, and on success the results fill the list adapter, become numbered
 * brand pins on the map and appear as a count. Selecting a shop fills the details sheet with its
 * address and with call, directions, website and scheduling actions. Locator requests are
 * cancelled when the fragment stops or when the base class cancels a search.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragment;
import com.pelvizo.companion.features.main.MainActivity;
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

import java.util.ArrayList;
import java.util.Locale;

public class CollisionShopActivity extends MainActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the tag of the fragment to look up on
     * recreation.
     */
    public static final String KEY_FRAGMENT_TAG = "collision_activity_fragment_tag_key";
    public static final String FRAGMENT_TAG_HOME = "collision_activity_fragment_tag_home";


    /**
     * The fragment shown by this activity, either newly created or found again after a restore.
     */
    Fragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the fragment. It is
            // therefore looked up by the saved tag rather than added a second time.
            fragment = getSupportFragmentManager().findFragmentByTag(savedInstanceState.getString(KEY_FRAGMENT_TAG));
        } else {
            fragment = new CollisionShopFragment();
            Bundle args = new Bundle();
            // Forwards the permission flag from the launching intent, defaulting to false when the
            // extra is absent.
            args.putBoolean("location_search_arg_location_permissions_granted", getIntent().getBooleanExtra("location_search_arg_location_permissions_granted", false));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG_HOME).commit();
        }

    }

    @Override
    public void goBack() {
        // going back is no different than a finish
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always FRAGMENT_TAG_HOME, the only tag under which this activity adds a fragment.
        outState.putString(KEY_FRAGMENT_TAG, FRAGMENT_TAG_HOME);
    }

    public static class CollisionShopFragment extends OssLocationSearchFragment {

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        @Override
        protected boolean shouldUseFilteredTypedLocations() {
            return false;
        }

        @Override
        protected void onFatalError() {
            // Errors that the base class treats as fatal close the whole activity.
            getActivity().finish();
        }

        // detail sheet views
        BrandedCommandButton detailsCall;
        BrandedCommandButton detailsDirections;
        TextView detailsAddress;
        TextView detailsPhone;
        TextView detailsUrl;
        CallToActionButton detailsSchedule;

        /**
         * Brand read once in onCreate. The details sheet uses it to color the phone and website
         * text, while map pins use the current vehicle's brand.
         */
        int currentBrand;

        PelvizoApp pelvizoApp;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            pelvizoApp = PelvizoApp.getInstance();
            currentBrand = pelvizoApp.getCurrentBrand();
        }

        @Override
        protected int getDetailsSheetLayout() {
            return R.layout.collision_details_bottom_sheet;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Colors the search close button with the brand text color, then sets the collision
            // toolbar titles.
            locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.collision_activity_toolbar_title), getString(R.string.collision_activity_toolbar_subtitle), true);
            // The right toolbar icon closes the screen, hiding the software keyboard before
            // finishing.
            pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.toolbar_stat_list_close_button_description), ContextCompat.getDrawable(getActivity(), R.drawable.close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                    getActivity().finish();
                }
            });
        }

        @Override
        public void onStop() {
            // Cancels outstanding autobody locator requests for this activity before the fragment
            // stops.
            AutobodyLocatorClient.cancelAllRequests(getActivity());
            super.onStop();
        }

        @Override
        protected void runTypedLocationSearch(TypedLocationSearchParameters locationSearchParameters) {
            // A typed search without a zip code is ignored, because the locator query below is
            // made by zip.
            if ( TextUtils.isEmpty(locationSearchParameters.getZipCode()) ) {
                return;
            }

            searchForCollisionShops( locationSearchParameters );
        }

        @Override
        protected void cancelSearch() {
            AutobodyLocatorClient.cancelAllRequests(getActivity());
        }

        @Override
        protected void addTypedLocationsToMap(ArrayList<? extends PelvizoLocationInterface> shops) {

            // Nothing can be drawn until the map exists.
            if (map == null) return;

            // Old markers are removed first, so a null or empty list leaves the map with no
            // markers.
            removeAllMapMarkers();
            if( shops == null ||  shops.isEmpty() ) {
                return;
            }

            // Pins use the brand of the user's current vehicle.
            int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
            MarkerOptions markerOptions = new MarkerOptions();
            int counter=0;
            for(PelvizoLocationInterface shop: shops) {

                // Numbers start at 1 and follow list order, so the third shop gets a pin labelled
                // 3.
                counter++;
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(generateMarker(brand, counter));
                markerOptions.position(new LatLng(shop.getLocationLatitude(), shop.getLocationLongitude()));
                markerOptions.icon(icon);
                Marker marker = map.addMarker(markerOptions);
                // Both maps are filled together, so a marker can be found from a location id and a
                // location id from a tapped marker. A repeated id keeps only its last marker in
                // markersByLocationId.
                markersByLocationId.put(shop.getLocationId(), marker);
                locationIdsByMarker.put(marker, shop.getLocationId());
            }

        }

        /**
         * Draws the marker layout off-screen into a bitmap, showing the item number as text on the
         * brand's pin background. Returns null if the view could not be inflated or its drawing
         * cache is null.
         */
        public Bitmap generateMarker(int brand, int item) {
            View marker = LayoutInflater.from(getContext()).inflate(R.layout.custom_map_marker, null);
            if (marker != null) {

                TextView title = marker.findViewById(R.id.title);

                title.setText(String.valueOf(item));
                title.setBackgroundResource(BrandUtil.getBrandMapPin(brand));

                marker.setDrawingCacheEnabled(true);
                // UNSPECIFIED lets the view take its natural size. layout then places it at that
                // size so it can be drawn.
                int spec = View.MeasureSpec.makeMeasureSpec(0  /* any */, View.MeasureSpec.UNSPECIFIED);
                marker.measure(spec, spec);
                marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
                marker.buildDrawingCache(true);
                if (marker.getDrawingCache() != null) {
                    // The drawing cache belongs to the view, so it is copied into a separate
                    // bitmap before caching is turned off.
                    Bitmap b = Bitmap.createBitmap(marker.getDrawingCache());
                    if (b != null) {
                        marker.setDrawingCacheEnabled(false);
                    }
                    return b;
                }
                else {
                    Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
                }
            }
            Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");
            return null;
        }

        @Override
        protected void setupLocationsSheet() {
            super.setupLocationsSheet();
            Resources res = getActivity().getResources();
            // Full, middle and bottom heights come from dimension resources.
            locationsSheet.setPositionHeights(
                    res.getDimensionPixelSize(R.dimen.location_finder_list_sheet_position_full),
                    res.getDimensionPixelSize(R.dimen.location_finder_list_sheet_position_middle),
                    res.getDimensionPixelSize(R.dimen.location_finder_list_sheet_position_bottom)
            );
        }

        @Override
        protected void setupDetailsSheet() {
            super.setupDetailsSheet();
            Resources res = getActivity().getResources();
            detailsSheet.setPositionHeights(
                    res.getDimensionPixelSize(R.dimen.location_finder_details_sheet_position_full),
                    res.getDimensionPixelSize(R.dimen.location_finder_details_sheet_position_middle),
                    res.getDimensionPixelSize(R.dimen.location_finder_details_sheet_position_bottom)
            );
            // The details sheet opens at position 0.
            detailsSheet.setStartingPosition(0);
            detailsCall = detailsSheet.findViewById(R.id.collision_call_button);
            detailsDirections = detailsSheet.findViewById(R.id.collision_directions_button);

            detailsAddress = detailsSheet.findViewById(R.id.collision_address);
            detailsPhone = detailsSheet.findViewById(R.id.collision_phone);
            // Phone and website text use the brand color stored in onCreate.
            detailsPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
            detailsUrl = detailsSheet.findViewById(R.id.collision_website);
            detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
            detailsSchedule = detailsSheet.findViewById(R.id.collision_schedule_button);
            detailsSchedule.setButtonText(getString(R.string.collision_schedule));
        }

        @Override
        protected void fillTypedLocationDetails(String locationId, String dealerName) {
            // Without a list of shops there is nothing in which to look up the id.
            if (locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null || locationsAdapter.getTypedLocations(false).size() <= 0) {
                return;
            }

            AutobodyShop shop = null;

            for(PelvizoLocationInterface s: locationsAdapter.getTypedLocations(false)) {
                if (s.getLocationId() != null && s.getLocationId().equals(locationId)) {
                    // The cast holds because searchForCollisionShops fills the typed list with
                    // AutobodyShop results.
                    shop =(AutobodyShop) s;
                    break;
                }
            }

            if ( shop == null ) {
                // An unknown id leaves the sheet showing whatever it held before.
                return;
            }

            // fill address
            if ( ! TextUtils.isEmpty(shop.getCity()) && ! TextUtils.isEmpty(shop.getState()) && ! TextUtils.isEmpty(shop.getAddress1()) ) {
                detailsAddress.setVisibility(View.VISIBLE);
                log("current shop zipcode = " + shop.getZipcode() );
                // Shown only when street, city and state are all present. The text reads e.g. "1
                // Main St\nSpringfield, IL " followed by the zip as Util.formatZipCode formats it.
                String fullAddress = shop.getAddress1() + "\n" + shop.getCity() + ", " + shop.getState() + " " + Util.formatZipCode(shop.getZipcode());
                detailsAddress.setText(fullAddress);
            } else {
                detailsAddress.setVisibility(View.GONE);
            }

            // fill phone
            if ( TextUtils.isEmpty(shop.getPhone() ) ) {
                // Without a phone number the call button is hidden.
                detailsCall.setVisibility(View.GONE);

            } else {

                detailsCall.setVisibility(View.VISIBLE);
                final AutobodyShop shopFinal = shop;
                detailsCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(), String.format(getString(R.string.phone_call_store_number_dialog_title), shopFinal.getPhone()), null);
                    }
                });

            }

            // Final copy so the click listeners below can use the shop.
            final AutobodyShop shopFinal = shop;
            detailsDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // daddr is the shop's coordinates. When location services are on and a device
                    // location is known, saddr adds the start point, e.g.
                    // "...daddr=42.3,-83.0&mode=driving&saddr=42.5,-83.1".
                    String url = "https://maps.google.com/maps?daddr=" + shopFinal.getLocationLatitude() + "," + shopFinal.getLocationLongitude() + "&mode=driving";
                    if ( locationServicesEnabled && lastKnownDeviceLocation != null){
                        url += "&saddr=" + lastKnownDeviceLocation.getLatitude() + "," + lastKnownDeviceLocation.getLongitude();
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no app can open the link, a dialog about maps being unavailable is shown
                    // instead.
                    if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {

                        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.dialog_no_google_maps_title, R.string.dialog_no_google_maps_message, R.string.ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
                    }
                }
            });

            // fill phone text view
            if (TextUtils.isEmpty(shop.getPhone())) {
                detailsPhone.setVisibility(View.GONE);
            } else {
                detailsPhone.setVisibility(View.VISIBLE);
                // The number is shown formatted, but the call uses the raw value from the shop.
                detailsPhone.setText(Util.formatPhoneNumber(shop.getPhone()));
                detailsPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(), String.format(getString(R.string.phone_call_store_number_dialog_title), shopFinal.getPhone()), null);
                    }
                });
            }

            // fill website
            if (TextUtils.isEmpty(shop.getWebsite())) {
                detailsUrl.setVisibility(View.GONE);
            } else {
                detailsUrl.setVisibility(View.VISIBLE);
                if ( shop.getWebsite().contains("https") || shop.getWebsite().contains("http")) {
                    detailsUrl.setText(shop.getWebsite());
                } else {
                    String url = "http://" + shop.getWebsite();
                    detailsUrl.setText(url);
                }
                detailsUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ( DeviceFeatureUtil.hasNetworkConnection(getActivity()) ) {
                            // Opens the text currently shown, so the prefixed form is the one
                            // loaded. With no connection a network error dialog appears instead.
                            Util.startWebActivity(getActivity(), detailsUrl.getText().toString());
                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }
                    }
                });
            }

            // When the current brand value is 2, the schedule button is hidden. For any other
            // value, the button opens the schedule URL built from the shop id.
            if(pelvizoApp.getCurrentBrand() == 2){
                detailsSchedule.setVisibility(View.GONE);
            }else {
                // schedule service button
                detailsSchedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                            Util.startWebActivity(getActivity(), String.format(getString(R.string.collision_schedule_url), shopFinal.getShopId()));
                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }
                    }
                });
            }
        }

        private void searchForCollisionShops( OssLocationSearchFragment.TypedLocationSearchParameters locationSearchParameters ) {
            // The search uses the current vehicle's brand, the typed zip code, a radius of 10 and
            // at most 20 results.
            int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
            String zip = locationSearchParameters.getZipCode();
            int radius = 10;
            int maxResults = 20;
            AutobodyLocatorClient.getAutobodyShops(getActivity(), brand, zip, radius, maxResults, new PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception>() {
                @Override
                public void start() {}

                @Override
                public void success(ArrayList<AutobodyShop> autobodyShops) {
                    locationsProgress.setVisibility(View.GONE);
                    // The adapter receives the results together with the searched coordinates.
                    locationsAdapter.setTypedLocations(autobodyShops,  new LatLng(locationSearchParameters.getLatitude(),  locationSearchParameters.getLongitude()));

                    addTypedLocationsToMap(autobodyShops);

                    mDealerCount.setVisibility(View.VISIBLE);
                    // Shows the result count followed by the label, e.g. 3 shops give text
                    // starting with "3".
                    mDealerCount.setText(String.format(Locale.US, "%d %s",autobodyShops.size()," Dealer Near"));

                    switchLocationListToTyped();
                    // Stores the searched point and the current map zoom in the base class's
                    // fields.
                    lastTypedLocationSearchLocation = new LatLng(locationSearchParameters.getLatitude(), locationSearchParameters.getLongitude());
                    lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                }

                @Override
                public void failure(Exception error) {
                    locationsProgress.setVisibility(View.GONE);
                    mDealerCount.setVisibility(View.GONE);
                    // On failure the typed list is cleared and the count hidden. Markers from the
                    // previous search are removed from the map.
                    locationsAdapter.setTypedLocations(null, null);
                    // Passing null is enough, because addTypedLocationsToMap removes markers
                    // before it checks the list.
                    addTypedLocationsToMap(null);

                    // The typed list view is still selected after a failure.
                    switchLocationListToTyped();
                }

                @Override
                public void complete() {}
            });
        }

    }

}
