/*
 * Shows one scheduled service appointment. Once the map is ready, it parses the appointment passed
 * as a JSON extra, fetches it again through its appointment link, and fills the dealer, vehicle,
 * guest, service and price views. From there the user can call or visit the dealer, get driving
 * directions, add a calendar event, cancel the appointment or edit it. onCreate takes the
 * customer, vehicle and dealer from the intent, or falls back to the app's current user, then
 * requests location permission and wires the click listeners in setupActivity. A granted
 * permission builds a location client whose updates refresh the distance to the dealer. The call,
 * directions and website handlers read fields that the fill-in step writes, and they do nothing
 * while those fields are still null.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeader;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as both the map-ready callback, registered through getMapAsync in setupActivity, and the
 * marker click listener, registered in onMapReady. The appointment details are loaded from
 * onMapReady and from nowhere else.
 */
public class OssActivityApptDetailsNew extends AppStateListenerActivity implements OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Passed with the delete request and to cancelAllRequests in onStop, so client requests made
     * with this tag are dropped when the screen stops.
     */
    private static final String TAG = PelvizoUserManager.class.getName();

    /**
     * Key of the String extra that holds the appointment JSON. addAppointmentDetails finishes the
     * activity when this key is absent or its value fails to parse.
     */
    public static final String ARG_APPT_INFO = "appt_details_arg_appt_info";
    /**
     * Boolean extra. When true, onCreate shows the rate prompt, setupActivity shows the
     * add-appointment container, and the edit button takes the edit flow instead of the
     * make-appointment flow.
     */
    public static final String ARG_APPT_CREATED = "appt_arg_appt_created";
    /**
     * This key and the next two hold Serializable extras cast in onCreate. If any of the three is
     * missing, the app's current user is read as the fallback source.
     */
    public static final String ARG_VEHICLE_INFO = "appt_arg_vehicle_info";
    public static final String ARG_DEALER_INFO = "appt_arg_dealer_info";
    public static final String ARG_USER_INFO = "appt_arg_user_info";
    /**
     * Request code handed to PermissionsManager and matched in onRequestPermissionsResult. Results
     * carrying any other code are ignored there.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 8;

    /**
     * Starts as the appointment parsed from the intent extra and is replaced by the fetched result
     * on success. It is later serialized for the edit flow and sent with the delete request.
     */
    OSSApptInfo apptInfo = null;
    /**
     * Written by addAppointmentDetailsFinal and read by syncToCalendar. While this is null, the
     * calendar event is created without a begin time.
     */
    Date apptDate = null;
    /**
     * Joined address text from the fill-in step. It becomes the calendar event location and stays
     * null until the details have loaded.
     */
    String fullDealerAddress = null;

    /**
     * This field and the next two are cleared to null at the start of every fill-in, then set from
     * the appointment's getters.
     */
    OSSAdvisor apptAdvisor = null;
    OSSTransportation apptTransportation = null;
    OSSSelectedServicesSorted apptServices = null;

    /**
     * Created only in onRequestPermissionsResult after location permission is granted. Until then
     * it is null, and onStart and onStop skip it.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * Built in onConnected before the settings check runs, because both the check and
     * requestLocationUpdates take it as an argument.
     */
    LocationRequest locationRequest;
    LocationListener locationListener;
    /**
     * Set true only when the settings check passed and the update request did not throw. Every
     * failure path sets it false.
     */
    boolean locationServicesEnabled;

    /**
     * Copied from the ARG_APPT_CREATED extra and false when that extra is absent. It is reset in
     * onCreate before the extras are read.
     */
    boolean appointmentCreated;

    /**
     * Set in onMapReady. The fill-in step adds the dealer marker and sets dealerLocation only when
     * this is non-null.
     */
    protected GoogleMap map;
    /**
     * Taken from the intent extra, or from the current user's preferred dealer when that extra is
     * missing. The fill-in, distance, calendar and delete code dereference it.
     */
    protected PelvizoDealer mUserSelectedDealer;

    /**
     * Set only when at least one of the customer, vehicle or dealer extras is missing. When all
     * three are supplied, it stays null.
     */
    private UserManagerInterface mAlreadyScheduledApptUser;
    /**
     * Fallback vehicle, set only when no vehicle extra was passed. Every vehicle-dependent branch
     * reads currentVehicle first and uses this only when currentVehicle is null.
     */
    protected VehicleManagerInterface mAlreadyScheduledApptVehicle;

    protected OSSCustomer currentUser;
    protected OSSVehicle currentVehicle;
    /**
     * Chosen in the fill-in from the dealer's phone fields, in a fixed order of preference. The
     * call button and the phone text both stay inert while it is null.
     */
    protected String dealerPhoneNumber;
    protected String dealerUrl;
    protected LatLng dealerLocation;
    /**
     * Updated by the location listener and cleared when the client's connection is suspended or
     * fails. It feeds the dealer distance and the directions start point.
     */
    protected Location lastKnownLocation;
    /**
     * Brand code read from the app at creation. It selects the map pin and is passed to the
     * branded dialogs.
     */
    protected int filteredBrand;

    /**
     * Shown when each client request starts and hidden when it ends, or just before a result
     * dialog appears.
     */
    FullPageBrandedProgress progress;
    protected PelvizoApp pelvizoApp;

    @Override
    public void onBackPressed() {
        // Closes the screen without calling setResult, so the caller gets whatever result was last
        // set. On Android that is RESULT_CANCELED unless a result was set earlier.
        finish();
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // The brand is read once here. Later brand changes do not restyle this screen.
        filteredBrand = pelvizoApp.getCurrentBrand();

        // Reset before the extras are read, so a missing bundle or a missing key leaves the flag
        // false.
        appointmentCreated = false;

        // If we got here from an activity, extract the possible parameters passed to the intent
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null)
        {
            appointmentCreated = intentBundle.getBoolean(OssActivityApptDetailsNew.ARG_APPT_CREATED, false);
            if (appointmentCreated)
            {
                // The rating prompt is considered only right after an appointment was created, not
                // when an existing one is reopened.
                RatePrompter.getInstance().showPromptIfNecessary(OssActivityApptDetailsNew.this);
            }

            // A value of another type under any of these three keys makes the cast throw
            // ClassCastException. A missing key yields null and triggers the fallbacks below.
            currentVehicle = (OSSVehicle) intentBundle.getSerializable(OssActivityApptDetailsNew.ARG_VEHICLE_INFO);
            mUserSelectedDealer = (PelvizoDealer) intentBundle.getSerializable(OssActivityApptDetailsNew.ARG_DEALER_INFO);
            currentUser = (OSSCustomer) intentBundle.getSerializable(OssActivityApptDetailsNew.ARG_USER_INFO);
        }

        // Without a passed customer, vehicle or dealer, the app's current user is used, and the
        // vehicle and dealer below fall back to that user's current vehicle and preferred dealer.
        if (currentUser == null || currentVehicle == null || mUserSelectedDealer == null)
        {
            // getCurrentUser is read only in this case, so when all three extras are present,
            // mAlreadyScheduledApptUser stays null and no fallback object exists.
            mAlreadyScheduledApptUser = pelvizoApp.getCurrentUser();
        }

        if (currentVehicle == null)
        {
            // Reaching this line means the vehicle extra was missing, so the block above has
            // already set the fallback user this line dereferences.
            mAlreadyScheduledApptVehicle = mAlreadyScheduledApptUser.getCurrentVehicle();
        }

        if (mUserSelectedDealer == null)
        {
            // The preferred dealer becomes the dealer for every later call, including the distance
            // calculation, the map marker and the delete request.
            mUserSelectedDealer = mAlreadyScheduledApptUser.getPreferredDealer();
        }

        // Make my permissions request
        PermissionsManager.getPermission(this, LOCATION_PERMISSIONS_REQUEST, R.string.oss_appt_details_title, R.string.permission_location_message, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});

        // The layout is inflated before setupActivity, so its view lookups and the map fragment
        // lookup can find their targets.
        setContentView(R.layout.activity_oss_appt_details);

        // The app's selected vehicle changes only when both customer and vehicle came from the
        // intent, the app user is not a guest, and the vehicle has a VIN and VehicleType 1.
        if (currentUser != null && currentVehicle != null) {

            if (pelvizoApp.getCurrentUser().isGuestUser() == false) {

                if (currentVehicle != null && currentVehicle.getVin() != null) {

                    if (currentVehicle.VehicleType == 1){

                        pelvizoApp.getCurrentUser().switchCurrentlySelectedVehicleTo(currentVehicle.getVin());


                    }

                }

            }

        }

        // Listeners are attached before any data exists. Handlers that depend on loaded data check
        // their fields for null when tapped.
        setupActivity();
        return;
    }

    @Override
    public void onStart() {
        // On the first start the permission result has usually not arrived yet, so the client is
        // still null. Later restarts reconnect the client built after the grant.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }

        super.onStart();
        return;
    }

    @Override
    public void onStop() {
        if (googleApiClient != null) {
            // removeLocationUpdates needs a connected client, so it is skipped when the connection
            // never succeeded, while disconnect runs in both cases.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }

            googleApiClient.disconnect();
        }

        // Cancelling here stops a late delete response from touching views or dialogs after the
        // activity is no longer visible.
        FCAOSSClient.getInstance().cancelAllRequests(this, TAG);
        super.onStop();
        return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        log("On Request Permissions Result!");
        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
            log("Location Permissions request");
            // Only the first entry is checked, which is coarse location, the first permission
            // requested. An empty array, which Android returns for an interrupted request, counts
            // as denied.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                // Each successful grant builds a new client and assigns it over any earlier one.
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(new ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                // The request is built only once the client connects. Balanced
                                // power accuracy favours battery life over precision.
                                locationRequest = new LocationRequest();
                                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                // Updates come no faster than one per 60 * 1000 = 60,000 ms, with
                                // a target interval of 60 * 60 * 1000 = 3,600,000 ms, which is one
                                // hour.
                                locationRequest.setFastestInterval(60 * 1000);
                                locationRequest.setInterval(60 * 60 * 1000);

                                locationListener = new LocationListener() {
                                    public void onLocationChanged(Location location) {
                                        // Each fix replaces the stored location and recomputes the
                                        // distance text straight away. Directions built later pick
                                        // up the newest fix.
                                        lastKnownLocation = location;
                                        updateDealerDistance();
                                    }
                                };

                                // The settings check runs only after locationRequest and
                                // locationListener exist, because a successful check passes both
                                // to requestLocationUpdates.
                                checkLocationServicesEnabled();
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                                log("google api client connection suspended");
                                // Once the location is cleared, directions built afterwards omit
                                // the start point. The distance text keeps its last value until
                                // the next update.
                                lastKnownLocation = null;
                            }
                        })
                        .addOnConnectionFailedListener(new OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                log("google api client connection failed");
                                lastKnownLocation = null;
                            }
                        })
                        .addApi(LocationServices.API)
                        .build();

                // establish the connection
                googleApiClient.connect();
            }
        }
    }

    private void checkLocationServicesEnabled() {
        // Asks whether the device's location settings satisfy locationRequest. Only a true result
        // leads to subscribing for updates.
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest, new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {
                // do nothing
            }

            @Override
            public void success(Boolean result) {
                if (result == true) {
                    locationServicesEnabled = true;

                    // try to start requesting location
                    try {
                        // Updates go to locationListener, which stores each fix and refreshes the
                        // dealer distance.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    }
                    catch (SecurityException ex) {
                        log("Location permissions revoked");
                        locationServicesEnabled = false;
                    }
                    catch (Exception ex) {
                        log("Other problem with GoogleApiClient");
                        locationServicesEnabled = false;
                    }
                }
                else {
                    // location data is disabled
                    locationServicesEnabled = false;
                }
            }

            @Override
            public void failure(Exception error) {
                // A failed settings check is treated the same as disabled location services.
                locationServicesEnabled = false;
            }

            @Override
            public void complete() {
                // do nothing
            }
        });
    }

    /**
     * Finds the toolbar, map fragment and action views, and attaches click handlers. Text and
     * visibility for data-driven views are set later by addAppointmentDetailsFinal.
     */
    protected void setupActivity() {
        progress = (FullPageBrandedProgress) findViewById(R.id.progress);

        // Set the page title!
        final CustomFontTextView pageTitle = (CustomFontTextView) this.findViewById(R.id.toolbar_title);
        if (pageTitle != null) {
            pageTitle.setText(R.string.oss_appt_details_title);
            pageTitle.setGravity(Gravity.CENTER);
        }

        // set the Done button's text and listener
        final CustomFontTextView doneButton = (CustomFontTextView) this.findViewById(R.id.toolbar_button_done);
        if (doneButton != null) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(getResources().getString(R.string.done));

            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tap with the Done label and the page title as context, then
                    // closes the screen without setting a result.
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", OssActivityApptDetailsNew.this.getString(R.string.done), OssActivityApptDetailsNew.this.getString(R.string.oss_appt_details_title));
                    finish();
                }
            });
        }

        LinearLayout addApptLayout = (LinearLayout) findViewById(R.id.oss_appt_details_add_appt_container);
        if (addApptLayout != null)
        {
            // The add-appointment container appears only on the screen shown right after a new
            // appointment was created.
            int visibility = (appointmentCreated == true) ? LinearLayout.VISIBLE : LinearLayout.GONE;
            addApptLayout.setVisibility(visibility);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null)
        {
            // The details load starts in onMapReady, so without this fragment no appointment data
            // is ever fetched or shown.
            mapFragment.getMapAsync(this);
        }

        // Set the action for the call button
        BrandedCommandButton callButton = (BrandedCommandButton) findViewById(R.id.oss_appt_details_call);
        if (callButton != null)
        {
            // The call button and the phone text view both route to launchCallDealerIntent, which
            // ignores taps until a dealer phone number has been resolved.
            callButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCallDealerIntent();
                }
            });
        }

        // Set the action for the directions button
        BrandedCommandButton directionsButton = (BrandedCommandButton) findViewById(R.id.oss_appt_details_directions);
        if (directionsButton != null)
        {
            directionsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDealerDirectionsIntent();
                }
            });
        }

        // Set the action for the "Call" textview
        CustomFontTextView dealerPhone = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_phone);
        if (dealerPhone != null)
        {
            dealerPhone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchCallDealerIntent();
                }
            });
        }

        // Set the action for the "Url" textview
        CustomFontTextView dealerUrl = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_url);
        // Inside this method, the name refers to the view found above, which hides the String
        // field of the same name. launchDealerWebViewIntent reads the field.
        if (dealerUrl != null)
        {
            dealerUrl.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchDealerWebViewIntent();
                }
            });
        }

        // Set the action for the "Sync To Calendar" button
        BrandedCommandButton syncToCalendarButton = (BrandedCommandButton) findViewById(R.id.oss_appt_details_add_to_calendar);
        if (syncToCalendarButton != null)
        {
            // The fill-in step sets a listener on this same button again, with the same action,
            // when the device can insert calendar events.
            syncToCalendarButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncToCalendar();
                }
            });
        }

        // Set the action for the cancel button
        CallToActionButton cancel = (CallToActionButton) findViewById(R.id.oss_appt_details_cancel);
        if (cancel != null)
        {
            // The page name is given to the button along with the listener, so it can label the
            // tap with the screen title.
            cancel.setPageName(getString(R.string.oss_appt_details_title));
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelAppointmentConfirmation();
                }
            });
        }

        // Set the action for the edit button
        CallToActionButton edit = (CallToActionButton) findViewById(R.id.oss_appt_details_edit);
        if (edit != null)
        {
            edit.setPageName(getString(R.string.oss_appt_details_title));
            edit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A newly created appointment goes to the edit flow. An existing one goes to
                    // the make-appointment flow, or back to the caller when started for a result.
                    if (appointmentCreated == true)
                    {
                        // The app keeps the dealer and vehicle as guest values for the next
                        // screen. This happens even when no navigation follows.
                        pelvizoApp.setGuestDealer(mUserSelectedDealer);
                        pelvizoApp.setGuestVehicle(currentVehicle);
                        // When the screen was started for a result, this branch only stores the
                        // guest dealer and vehicle and stays open.
                        if (getCallingActivity() == null)
                        {
                            // Finishing before navigating removes this screen from the back stack
                            // while the edit screen starts.
                            finish();

                            Bundle bundle = new Bundle();
                            // All three exit paths pass the appointment as JSON under the same key
                            // string, serialized from the currently held apptInfo.
                            bundle.putString("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                            NavigationUtil.goToEditOSSAppt(OssActivityApptDetailsNew.this, bundle);
                        }
                    }
                    else
                    {
                        if (getCallingActivity() == null)
                        {
                            finish();

                            Bundle bundle = new Bundle();
                            bundle.putString("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                            NavigationUtil.goToMakeOSSAppt(OssActivityApptDetailsNew.this, bundle, null);
                        }
                        else
                        {
                            // Return the appointment info to the calling activity.
                            Intent dataIntent = new Intent();
                            dataIntent.putExtra("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                            // RESULT_OK with the JSON tells the caller which appointment to reopen
                            // for editing.
                            setResult(RESULT_OK, dataIntent);
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Marker taps go to onMarkerClick, which consumes them.
        map.setOnMarkerClickListener(this);

        // The appointment load starts only once the map exists, so the fill-in can place the
        // dealer marker.
        addAppointmentDetails();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // return true indicates we've consumed any default behavior associated with the listener
        // return false indicates we have NOT consumed any default behavior associated with the listener
        return true;
    }

    protected void launchCallDealerIntent() {
        // The number is set only by the fill-in step, so taps before the details load do nothing.
        if (dealerPhoneNumber != null)
        {
            // The auth_error_call_dealer template receives the raw number as its argument, and the
            // result is passed to the call helper along with the number.
            Util.makePhoneCallIntent(dealerPhoneNumber, OssActivityApptDetailsNew.this, String.format(Locale.US, getString(R.string.auth_error_call_dealer), dealerPhoneNumber), null);
        }
        return;
    }

    protected void launchDealerDirectionsIntent() {
        // dealerLocation is set only when the fill-in placed the map marker, so without a ready
        // map the directions button does nothing.
        if (dealerLocation != null)
        {
            // append the user's location if we have one
            String intentString = "https://maps.google.com/maps?daddr="+dealerLocation.latitude+","+dealerLocation.longitude+"&mode=driving";

            // When a fix exists, the current location becomes the start address. Otherwise the
            // maps app chooses the starting point itself.
            if (lastKnownLocation != null) {
                intentString += "&saddr="+lastKnownLocation.getLatitude()+","+lastKnownLocation.getLongitude();
            }

            Intent mapIntent = new Intent(Intent.ACTION_VIEW);
            mapIntent.setData(Uri.parse(intentString));

            // resolveActivity returns null when no installed app can view the maps URL. In that
            // case a dialog explains that no maps app is available.
            if (mapIntent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(mapIntent);
            }
            else
            {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // The dialog has only a positive button, whose listener dismisses it, and passes 0
                // for the negative label.
                AlertDialogUtil.showDefaultDialog(this, R.string.oss_no_maps_dialog_title, R.string.oss_no_maps_dialog_message, R.string.ok, 0, listener, null);
            }
        }
        return;
    }

    protected void launchDealerWebViewIntent() {
        if (dealerUrl != null)
        {
            // Without a network connection, the default connection error dialog is shown instead
            // of opening a page.
            if (DeviceFeatureUtil.hasNetworkConnection(this))
            {
                // add a scheme if the dealer url has none
                String url = dealerUrl;
                if (!url.startsWith("http"))
                {
                    url = "http://" + url;
                }

                Util.startWebActivity(this, url);
            }
            else
            {
                AlertDialogUtil.showDefaultNetworkConnectionError(this);
            }
        }
        return;
    }

    /**
     * Asks for confirmation first. The positive button dismisses the dialog and runs
     * cancelAppointment, and the negative button only dismisses it.
     */
    protected void cancelAppointmentConfirmation(){
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelAppointment();
            }
        };
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // No message text is shown, only the title. The positive button is the cancel label and
        // the negative button keeps the appointment, styled with filteredBrand.
        AlertDialogUtil.showDefaultDialog(this, R.string.oss_generic_cancel_appt_title, 0, R.string.oss_cancel_button, R.string.keep_appointment, listener, negativeListener, filteredBrand, false);
        return;
    }

    /**
     * Sends the delete request for apptInfo to the selected dealer's id and pilot flag, then
     * reports the outcome in a dialog that closes the screen.
     */
    protected void cancelAppointment() {

        // Kept in a local variable because inside the anonymous callbacks, this refers to the
        // callback object rather than the activity.
        final Activity act = this;

        FCAOSSClient.getInstance().deleteAppointment(pelvizoApp.getFCAEnvironment(), OssActivityApptDetailsNew.this, TAG, mUserSelectedDealer.getOSSDealerId(), mUserSelectedDealer.getOssPilotFlag(), apptInfo, new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
            @Override
            public void start() {
                progress.show();
                return;
            }

            @Override
            public void success(OSSApptInfo info) {
                // ADOBE ANALYTICS LIFETIME VALUE
                AnalyticsUtil.adobeTrackAction("cancellation", "cancellation", "default", null);
                // The appointment total is negated to lower the tracked lifetime value. A total of
                // 120.5 is sent as -120.5.
                AnalyticsUtil.adobeLifetimeValueIncrease(info.getServices().getSummary().getTotal() * -1, "cancellation", "default");

                // The success dialog opens only after the progress view reports that it has
                // hidden, so the two never overlap.
                progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(act, R.string.oss_generic_cancel_appt_response_success_title, R.string.oss_generic_cancel_appt_response_success_message, R.string.oss_cancel_appt_dialog_ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Success and failure both finish with RESULT_CANCELED, so the
                                // caller cannot tell them apart by result code alone.
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }, null, filteredBrand, false);
                        return;
                    }
                });
            }

            @Override
            public void failure(FCAClientException error) {
                progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(act, R.string.oss_generic_cancel_appt_response_failure_title, R.string.oss_generic_cancel_appt_response_failure_message, R.string.oss_cancel_appt_dialog_ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }, null, filteredBrand, false);
                        return;
                    }
                });
            }

            @Override
            public void complete() {
                // Hides the progress without a listener. The success and failure paths use their
                // own hide calls, which open the result dialogs.
                progress.hide();
                return;
            }
        });
        return;

    }

    /**
     * Builds an ACTION_INSERT calendar intent for the appointment, and only when the device
     * reports that it can insert calendar events.
     */
    protected void syncToCalendar() {
        if (DeviceFeatureUtil.hasCalendarInsertCapacity(OssActivityApptDetailsNew.this)) {

            String dealerName = mUserSelectedDealer.getName();
            String title = getString(R.string.car_care);
            // When there is no advisor, the "with" line is left out of the description.
            String advisorName = (apptAdvisor != null) ? apptAdvisor.getName() : null;

            StringBuilder locationBuilder = new StringBuilder();
            // The phone line and the trailing blank line depend on a dealer name being present.
            // With name, phone and advisor, the text reads: name, newline, formatted phone,
            // newline, blank line, then the with_x text, newline.
            if (dealerName != null) {
                locationBuilder.append(dealerName);
                locationBuilder.append('\n');

                if (dealerPhoneNumber != null) {
                    locationBuilder.append(Util.formatPhoneNumber(dealerPhoneNumber));
                    locationBuilder.append('\n');
                }

                locationBuilder.append('\n');
            }

            if (advisorName != null) {
                locationBuilder.append(String.format(Locale.US, getString(R.string.with_x), advisorName));
                locationBuilder.append('\n');
            }

            // The built text goes into the event description, while fullDealerAddress is added
            // separately as the event location.
            Intent calendarIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, locationBuilder.toString())
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            // if the appt date isn't null, use it as the event's begin time
            if (apptDate != null) {
                // The Calendar round trip yields the same milliseconds as apptDate.getTime(). The
                // begin time is omitted when the date is null.
                Calendar cal = Calendar.getInstance();
                cal.setTime(apptDate);

                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
            }

            if (fullDealerAddress != null) {
                // fullDealerAddress is null until the fill-in step has run, so an event created
                // before then has no location.
                calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, fullDealerAddress);
            }

            startActivity(calendarIntent);
        }

        return;
    }

    /**
     * Puts each service name after a newline. Names A and B give "\nA\nB", and a null or empty
     * list gives an empty string.
     */
    protected <T extends OSSService> String createServicesString(ArrayList<T> services) {
        StringBuilder result = new StringBuilder();
        if (services != null) {
            String serviceName;
            for (T service : services) {
                result.append('\n');
                serviceName = service.getName();
                result.append(serviceName);
            }
        }
        return result.toString();
    }

    /**
     * Called from the location listener. It shows the distance from the last fix to the selected
     * dealer, or hides the view when there is no fix.
     */
    protected void updateDealerDistance()
    {
        // set the "x miles from current location" string
        CustomFontTextView distance = (CustomFontTextView) findViewById(R.id.oss_appt_details_miles_away);
        if (distance != null)
        {
            if (lastKnownLocation != null)
            {
                // The dealer's coordinates are strings parsed with Double.parseDouble, so a null
                // value or non-numeric text throws here.
                float miles = Util.getDistanceFrom(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), Double.parseDouble(mUserSelectedDealer.getLatitude()), Double.parseDouble(mUserSelectedDealer.getLongitude()));
                // Formatted with one decimal place in US locale, so 3.456 becomes "3.5 Miles".
                String milesString = String.format(Locale.US, "%.1f Miles", miles);
                if (milesString != null) {
                    distance.setText(milesString);
                    distance.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // With no fix available, the view is hidden rather than showing a stale or zero
                // distance.
                distance.setVisibility(View.GONE);
            }
        }
        return;
    }

    /**
     * Parses the appointment extra, then fetches the full appointment through its link. Its
     * completion hands off to addAppointmentDetailsFinal.
     */
    protected void addAppointmentDetails() {

        // get the info from the intent
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_APPT_INFO)) {
            String apptString = getIntent().getExtras().getString(ARG_APPT_INFO);
            try {
                // The parsed object is enough to supply the appointment link for the fetch that
                // follows.
                apptInfo = OSSApptInfo.deserialize(apptString);
            }
            catch (JsonParseException ex) {
                log("Error parsing appointment details JSON");
                // An unparseable extra closes the screen at once, and no request is sent.
                finish();
                return;
            }
        }
        else {
            log("No appointment details!");

            // really no sense in continuing here without any appointment details
            finish();
            return;
        }

        // fetch the full appointment info through its link, then fill in the views
        FCAOSSClient.getInstance().getAppointmentInfo(pelvizoApp.getFCAEnvironment(),
                OssActivityApptDetailsNew.this,
                getLoggingTag(),
                mUserSelectedDealer.getOSSDealerId(),
                mUserSelectedDealer.getOssPilotFlag(),
                apptInfo.getAppointmentLink(),
                new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
                    @Override
                    public void start() {
                        progress.show();
                    }

                    @Override
                    public void success(OSSApptInfo result) {
                        // On success the fetched appointment replaces the one parsed from the
                        // extra, and the fill-in uses the replacement.
                        apptInfo = result;
                    }

                    // Nothing is done on failure, so apptInfo keeps the version parsed from the
                    // extra, and the fill-in shows that version.
                    @Override
                    public void failure(FCAClientException error) {

                    }

                    @Override
                    public void complete() {

                        // do the final fillin
                        addAppointmentDetailsFinal();
                    }

                }
        );
    }

    /**
     * Shows a message dialog with no title. Its OK button hides the progress and closes the
     * screen.
     */
    private void showPromptAndExit() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progress.hide();
                finish();
            }
        };

        AlertDialogUtil.showDefaultDialog(this, 0, R.string.oss_appt_details_null_pointer_message, R.string.ok, 0, listener, null, Boolean.FALSE);
    }

    /**
     * Copies the appointment's parts into fields and fills every detail view. The fields it sets
     * are later read by the click handlers and the calendar export.
     */
    private void addAppointmentDetailsFinal() {

        // Cleared first, so a failed fill-in cannot leave values from an earlier run.
        apptDate = null;
        apptAdvisor = null;
        apptTransportation = null;
        apptServices = null;

        OSSCustomer customer;
        OSSMileage mileage;

        // With a null apptInfo the first getter call throws. The catch logs the problem, shows the
        // exit prompt and returns before any view is touched.
        try {
            apptDate = apptInfo.getScheduledTime();
            apptAdvisor = apptInfo.getAdvisor();
            customer = apptInfo.getCustomer();
            mileage = apptInfo.getMileage();
            apptTransportation = apptInfo.getTransportationOptions();
            apptServices = apptInfo.getServices();
        } catch (NullPointerException e) {
            log("Appointment details are null");
            showPromptAndExit();
            return;
        }

        // Without a customer, the view filling is skipped entirely, and the exit prompt closes the
        // screen.
        if (apptInfo.getCustomer() != null) {

            // Headers
            SectionHeader apptBuilderSectionHeader = (SectionHeader) findViewById(R.id.oss_mob_app_header_2);

            String firstName = apptInfo.getCustomer().getFirstName();

            if (apptBuilderSectionHeader != null && firstName != null) {
                // The summary header uses the customer's first name as its only format argument.
                // It keeps its layout text when the first name is null.
                apptBuilderSectionHeader.setText(String.format(Locale.US, getString(R.string.summary), firstName));
            }

            // guest information section
            LinearLayout infoSection = (LinearLayout) findViewById(R.id.oss_appt_details_info_container);

            if (infoSection != null && apptInfo.getCustomer() != null) {
                // The info section appears only when the customer has no id, and is hidden for
                // customers that have one.
                infoSection.setVisibility(apptInfo.getCustomer().getId() == null ? View.VISIBLE : View.GONE);
            }

            CustomFontTextView confirmationNum = (CustomFontTextView) findViewById(R.id.oss_appt_details_confirmation);

            String email = apptInfo.getCustomer().getEmail();

            if (confirmationNum != null) {
                String confirmationText;
                // With an email, the text is the confirmation label, a space, the email and a full
                // stop. Without one, a second label is shown on its own.
                if (email != null) {
                    confirmationText = getString(R.string.oss_appt_details_confirmation_label) + " " + email + ".";
                } else {
                    confirmationText = getString(R.string.oss_appt_details_confirmation_label_2);
                }

                confirmationNum.setText(confirmationText);
            }

            // format e.g. Thu, Dec 17, 2015  5:15 PM
            CustomFontTextView apptDateText = (CustomFontTextView) findViewById(R.id.oss_appt_details_date);
            if (apptDateText != null && apptDate != null) {
                // Locale.US keeps day and month names in English whatever the device language is.
                DateFormat dateFormatter = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
                String apptDateString = dateFormatter.format(apptDate);
                apptDateText.setText(apptDateString);
                apptDateText.setVisibility(View.VISIBLE);
            }

            // the advisor's name
            CustomFontTextView advisorText = (CustomFontTextView) findViewById(R.id.oss_appt_details_advisor);
            // Like the other optional rows below, it becomes visible only when both its view and
            // its value exist. Otherwise it keeps its layout default.
            if (advisorText != null && apptAdvisor != null) {
                String advisor = apptAdvisor.getName();
                if (advisor != null) {
                    advisorText.setText(advisor);
                    advisorText.setVisibility(View.VISIBLE);
                }
            }

            // the transportation option's description
            CustomFontTextView transportText = (CustomFontTextView) findViewById(R.id.oss_appt_details_transportation);
            if (transportText != null && apptTransportation != null) {
                String transportation = apptTransportation.getDescription();
                if (transportation != null) {
                    transportText.setText(transportation);
                    transportText.setVisibility(View.VISIBLE);
                }
            }

            CustomFontTextView newCar = (CustomFontTextView) findViewById(R.id.oss_appt_details_new_car);
            if (currentVehicle != null) {
                // Company cars hide the new-car text. The flag comes from currentVehicle when it
                // is set, and from the fallback vehicle otherwise.
                if (newCar != null && currentVehicle.isCompanyCar) {
                    newCar.setVisibility(View.GONE);
                }
            } else {
                if (newCar != null && mAlreadyScheduledApptVehicle.isCompanyCar()) {
                    newCar.setVisibility(View.GONE);
                }
            }

            FrameLayout mapContainer = (FrameLayout) findViewById(R.id.oss_appt_details_map_container);
            if (mapContainer != null && map != null) {
                // dealerLocation is set only here, inside the map branch, so
                // launchDealerDirectionsIntent depends on the map having been ready.
                dealerLocation = new LatLng(mUserSelectedDealer.getLocationLatitude(), mUserSelectedDealer.getLocationLongitude());

                MarkerOptions marker = new MarkerOptions()
                        .position(dealerLocation)
                        .draggable(false);

                // The pin image is chosen by brand code, so each brand shows its own marker.
                marker.icon(BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(filteredBrand)));

                map.addMarker(marker);
                // The camera is centred on the dealer without changing the zoom level.
                map.moveCamera(CameraUpdateFactory.newLatLng(dealerLocation));

                mapContainer.setVisibility(View.VISIBLE);

                // The directions button is revealed only together with the map, since it needs the
                // dealerLocation set above.
                BrandedCommandButton directionsButton = (BrandedCommandButton) findViewById(R.id.oss_appt_details_directions);
                if (directionsButton != null) {
                    directionsButton.setVisibility(View.VISIBLE);
                }
            }

            CustomFontTextView dealerNameText = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_name);
            String dealerName  = mUserSelectedDealer.getName();
            if (dealerNameText != null && dealerName != null) {
                dealerNameText.setText(dealerName);
                dealerNameText.setVisibility(View.VISIBLE);
            }


            CustomFontTextView subTitleText = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_subtitle);
            // The subtitle is read once and used twice: for its own view and as a line of the full
            // address.
            String subtitle = mUserSelectedDealer.getLocationSubtitle();
            if (subTitleText != null && subtitle != null) {
                subTitleText.setText(subtitle);
                subTitleText.setVisibility(View.VISIBLE);
            }

            CustomFontTextView addressText = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_address);

            // set the address value here
            String address = "";

            // Each optional part starts as an empty string, so a missing part adds nothing to the
            // joined address.
            String address1Val = "";
            String address2Val = "";
            String subtitleVal = "";
            String zipcodeVal = "";

            if (mUserSelectedDealer.getAddress() != null) {
                address = mUserSelectedDealer.getAddress();
            }
            // Address lines and the subtitle each get a leading newline, while the ZIP code gets a
            // leading space so it follows the previous line.
            if (mUserSelectedDealer.getAddress1() != null) {
                address1Val = mUserSelectedDealer.getAddress1();
                address1Val = "\n" + address1Val;
            }

            if (mUserSelectedDealer.getAddress2() != null) {
                address2Val = mUserSelectedDealer.getAddress2();
                address2Val = "\n" + address2Val;
            }

            if (subtitle != null) {
                subtitleVal = subtitle;
                subtitleVal = "\n" + subtitleVal;
            }

            if (mUserSelectedDealer.getZipCode() != null) {
                zipcodeVal = mUserSelectedDealer.getZipCode();
                zipcodeVal = " " + zipcodeVal;
            }

            // zipcodeVal starts with a space, so a ZIP+4 is longer than 6 characters
            if (zipcodeVal.length() > 6) {
                // The value " 123456789" splits into " 12345" and "6789", giving " 12345-6789". A
                // five-digit ZIP is 6 characters with its space, so it stays as it is.
                String preZip = zipcodeVal.substring(0, 6);
                String postZip = zipcodeVal.substring(6);

                zipcodeVal = preZip + "-" + postZip;
            }

            fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address, address1Val, address2Val, subtitleVal, zipcodeVal);

            if (addressText != null && !TextUtils.isEmpty(fullDealerAddress)) {
                addressText.setText(fullDealerAddress);
                addressText.setVisibility(View.VISIBLE);
            }


            // Picks the first non-empty number in the order main, sales, service, parts, body
            // shop, and null when all of them are empty. Empty strings count as missing.
            String phone = !TextUtils.isEmpty(mUserSelectedDealer.getPhone()) ? mUserSelectedDealer.getPhone() :
                    (!TextUtils.isEmpty(mUserSelectedDealer.getSalesPhone()) ? mUserSelectedDealer.getSalesPhone() :
                            !TextUtils.isEmpty(mUserSelectedDealer.getServicePhone()) ? mUserSelectedDealer.getServicePhone() :
                                    (!TextUtils.isEmpty(mUserSelectedDealer.getPartsPhone()) ? mUserSelectedDealer.getPartsPhone() :
                                            !TextUtils.isEmpty(mUserSelectedDealer.getBodyShopPhone()) ? mUserSelectedDealer.getBodyShopPhone() : null));

            dealerPhoneNumber = phone;

            CustomFontTextView phoneText = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_phone);
            if (phoneText != null && dealerPhoneNumber != null) {
                String formattedNumber = Util.formatPhoneNumber(dealerPhoneNumber);
                SpannableString spannableNumberString = new SpannableString(formattedNumber);
                // The whole formatted number is underlined, so the text reads as tappable. The tap
                // handler was attached in setupActivity.
                spannableNumberString.setSpan(new UnderlineSpan(), 0, formattedNumber.length(), 0);
                phoneText.setText(spannableNumberString);
                phoneText.setVisibility(View.VISIBLE);
            }

            BrandedCommandButton callDealerButton = (BrandedCommandButton) findViewById(R.id.oss_appt_details_call);
            // The call button appears only when one of the dealer's phone fields supplied a
            // number.
            if (callDealerButton != null && dealerPhoneNumber != null) {
                callDealerButton.setVisibility(View.VISIBLE);
            }

            BrandedCommandButton addToCalendarButton = (BrandedCommandButton) findViewById(R.id.oss_appt_details_add_to_calendar);
            // Sets the same syncToCalendar action as setupActivity did, and shows the button only
            // on devices that can insert calendar events.
            if (addToCalendarButton != null && DeviceFeatureUtil.hasCalendarInsertCapacity(OssActivityApptDetailsNew.this)) {
                addToCalendarButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        syncToCalendar();
                    }
                });
                addToCalendarButton.setVisibility(View.VISIBLE);
            }

            CustomFontTextView urlText = (CustomFontTextView) findViewById(R.id.oss_appt_details_dealer_url);
            // Assigns the field that launchDealerWebViewIntent reads. Until this runs, website
            // taps do nothing.
            dealerUrl = mUserSelectedDealer.getUrl();
            if (urlText != null && dealerUrl != null) {
                urlText.setText(dealerUrl);
                urlText.setVisibility(View.VISIBLE);
            }

            CustomFontTextView vehicleName = (CustomFontTextView) findViewById(R.id.oss_appt_details_vehicle_name);

            if (currentVehicle != null) {
                // A passed vehicle shows its name and specification on two lines. The fallback
                // vehicle shows its year, make and model display name.
                String vehicleNameText = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification();
                if (vehicleName != null) {
                    vehicleName.setText(vehicleNameText);
                    vehicleName.setVisibility(View.VISIBLE);
                }
            } else {
                String vehicleNameText = mAlreadyScheduledApptVehicle.getYMMDisplayName();
                if (vehicleName != null) {
                    vehicleName.setText(vehicleNameText);
                    vehicleName.setVisibility(View.VISIBLE);
                }
            }

            CustomFontTextView vehicleVIN = (CustomFontTextView) findViewById(R.id.oss_appt_details_vehicle_vin);

            if (currentVehicle != null) {
                String vin = currentVehicle.getVin();
                if (vehicleVIN != null && vin != null) {
                    // The VIN is placed into the oss_summary_vin_template format. The row is
                    // hidden when no VIN is available.
                    vehicleVIN.setText(String.format(Locale.US, getString(R.string.oss_summary_vin_template), vin));
                    vehicleVIN.setVisibility(View.VISIBLE);
                } else {
                    vehicleVIN.setVisibility(View.GONE);
                }

            } else {
                String vin = mAlreadyScheduledApptVehicle.getVIN();
                if (vehicleVIN != null && vin != null) {
                    vehicleVIN.setText(String.format(Locale.US, getString(R.string.oss_summary_vin_template), vin));
                    vehicleVIN.setVisibility(View.VISIBLE);
                } else {
                    vehicleVIN.setVisibility(View.GONE);
                }
            }

            CustomFontTextView vehicleMileage = (CustomFontTextView) findViewById(R.id.oss_appt_details_vehicle_mileage);
            // -1 marks missing mileage. The row stays hidden unless a value of zero or more was
            // read.
            int mileageNum = -1;
            if (mileage != null) {
                mileageNum = mileage.getValue();
            }

            if (mileageNum >= 0) {
                // Grouped in US style, so 12345 becomes "12,345" and is shown as "12,345 Miles".
                String mileageText = NumberFormat.getNumberInstance(Locale.US).format(mileageNum);
                String mileageVal = String.format(Locale.US, "%1$s Miles", mileageText);
                if (vehicleMileage != null && mileageVal != null) {
                    vehicleMileage.setText(mileageVal);
                    vehicleMileage.setVisibility(View.VISIBLE);
                }
            }

            if (customer != null) {
                CustomFontTextView guestName = (CustomFontTextView) findViewById(R.id.oss_appt_details_guest_name);

                String guestNameVal = "";
                String guestFirstName = "";
                String guestLastName = "";

                if (customer.getFirstName() != null){
                    guestFirstName = customer.getFirstName();
                }

                if (customer.getLastName() != null){
                    // The last name carries its own leading space. A last name with no first name
                    // therefore shows with a leading space, and both missing gives an empty string
                    // that keeps the row hidden.
                    guestLastName = " " + customer.getLastName();
                }

                guestNameVal = String.format(Locale.US, "%1$s%2$s", guestFirstName, guestLastName);

                if (guestName != null && !TextUtils.isEmpty(guestNameVal)) {
                    guestName.setText(guestNameVal);
                    guestName.setVisibility(View.VISIBLE);
                }

                CustomFontTextView guestEmail = (CustomFontTextView) findViewById(R.id.oss_appt_details_guest_email);
                String guestEmailVal = apptInfo.getCustomer().getEmail();
                if (guestEmail != null && guestEmailVal != null) {
                    guestEmail.setText(guestEmailVal);
                    guestEmail.setVisibility(View.VISIBLE);
                }

                CustomFontTextView guestPhone = (CustomFontTextView) findViewById(R.id.oss_appt_details_guest_phone);
                // The guest phone is shown through the same formatter as the dealer's number.
                String guestPhoneNum = customer.getPhoneNumber();
                if (guestPhone != null && guestPhoneNum != null) {
                    guestPhone.setText(Util.formatPhoneNumber(guestPhoneNum));
                    guestPhone.setVisibility(View.VISIBLE);
                }
            }

            if (apptServices != null) {
                // US currency format, so 92 shows as "$92.00".
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);

                LinearLayout serviceContainer = (LinearLayout) findViewById(R.id.ll_oss_services_list);
                if (serviceContainer != null) {
                    // Sections are added only when at least one of the three lists has items. With
                    // all three empty or null, the services header is hidden instead.
                    if ((apptServices.getSelectedRepairs() != null && !apptServices.getSelectedRepairs().isEmpty()) ||
                            (apptServices.getSelectedFactoryRequiredServices() != null && !apptServices.getSelectedFactoryRequiredServices().isEmpty()) ||
                            (apptServices.getSelectedDealerRecommendedServices() != null && !apptServices.getSelectedDealerRecommendedServices().isEmpty())) {
                        // Sections appear in a fixed order: repairs, factory required, then dealer
                        // recommended. Each call skips its own list when that list is empty.
                        addServices(getString(R.string.repairs), apptServices.getSelectedRepairs(), serviceContainer, format);
                        addServices(getString(R.string.factory_required), apptServices.getSelectedFactoryRequiredServices(), serviceContainer, format);
                        addServices(getString(R.string.dealer_recommended), apptServices.getSelectedDealerRecommendedServices(), serviceContainer, format);
                    } else {
                        SectionHeader serviceHeader = (SectionHeader) findViewById(R.id.oss_appt_details_services_summary_header);
                        serviceHeader.setVisibility(View.GONE);
                    }
                }

                // summary
                OSSServicesPriceSummary serviceSummary = apptServices.getSummary();
                if (serviceSummary != null) {
                    // The subtotal is derived by removing both tax amounts from the total. A total
                    // of 100 with taxes of 6 and 2 gives a tax line of 8 and a subtotal of 92.
                    float total = serviceSummary.getTotal();
                    float taxesTotal = serviceSummary.getTaxes() + serviceSummary.getTaxesGt();
                    float subtotal = total - taxesTotal;

                    CustomFontTextView subtotalText = (CustomFontTextView) findViewById(R.id.oss_appt_summary_services_subtotal);
                    if (subtotalText != null) {
                        if (currentVehicle != null) {
                            // For a company car, every price field shows $0.00, including the
                            // subtotal, taxes and total here and each service row price.
                            subtotalText.setText(format.format((currentVehicle.isCompanyCar ? 0.0 : subtotal)));
                        } else {
                            subtotalText.setText(format.format((mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.0 : subtotal)));
                        }
                    }

                    CustomFontTextView taxesText = (CustomFontTextView) findViewById(R.id.oss_appt_summary_services_taxes);
                    if (taxesText != null) {
                        if (currentVehicle != null) {
                            taxesText.setText(format.format((currentVehicle.isCompanyCar ? 0.0 : taxesTotal)));
                        } else {
                            taxesText.setText(format.format((mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.0 : taxesTotal)));
                        }
                    }

                    CustomFontTextView totalText = (CustomFontTextView) findViewById(R.id.oss_appt_summary_services_total);
                    if (totalText != null) {
                        if (currentVehicle != null) {
                            totalText.setText(format.format(!currentVehicle.isCompanyCar ? total : 0.0));
                        } else {
                            totalText.setText(format.format(!mAlreadyScheduledApptVehicle.isCompanyCar() ? total : 0.0));
                        }
                    }
                }
            }
        }
        else
        {
            // Reached when the appointment has no customer. The prompt's OK button closes the
            // screen.
            showPromptAndExit();
            return;
        }
        // Reached only after a full fill-in. Both exit paths return earlier and leave the progress
        // to the prompt's OK handler.
        progress.hide();

        return;
    }

    // adds a header and one row per service to the container
    private <T extends OSSService> void addServices(String header, ArrayList<T> selectedServices, LinearLayout serviceContainer, NumberFormat format) {
        // An empty or null list adds nothing, not even its header.
        if (selectedServices != null && !selectedServices.isEmpty()) {
            CustomFontTextView headerText = new CustomFontTextView(this);
            LinearLayout.LayoutParams headerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the header gets a bottom margin of 14 px before the
            // first row.
            headerLayout.setMargins(0, 0, 0, 14);

            headerText.setLayoutParams(headerLayout);
            headerText.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
            headerText.setTextSize(14f);
            // Header text uses the app's titling typeface at 14sp, coloured with the pelvizo_red
            // resource.
            headerText.setTextColor(ContextCompat.getColor(this, R.color.pelvizo_red));
            headerText.setText(header);
            serviceContainer.addView(headerText);

            LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Computed over the whole list, null items included. If the last item is null, no row
            // receives the extra bottom margin.
            int lastIdx = selectedServices.size() - 1;

            for (int i = 0; i < selectedServices.size(); i++) {
                OSSService service = selectedServices.get(i);
                if (service != null) {
                    // Inflating with no parent means the row's layout parameters from XML are not
                    // applied, and the container supplies its defaults when the row is added.
                    View serviceItemRow = mInflater.inflate(R.layout.oss_appt_summary_services_row, null);

                    CustomFontTextView serviceText = (CustomFontTextView) serviceItemRow.findViewById(R.id.oss_appt_summary_services_service_name);
                    if (serviceText != null) {
                        serviceText.setText(service.getName());
                    }

                    CustomFontTextView priceText = (CustomFontTextView) serviceItemRow.findViewById(R.id.oss_appt_summary_services_service_price);
                    if (priceText != null) {
                        if (currentVehicle != null) {
                            // Company cars show a price of 0.0 for each service, matching the
                            // zeroed totals in the summary.
                            priceText.setText(format.format((currentVehicle.isCompanyCar ? 0.0 : service.getPrice())));
                        } else {
                            priceText.setText(format.format((mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.0 : service.getPrice())));
                        }
                    }

                    // Only the last row gets a 20 px bottom margin, which separates this section
                    // from the next header.
                    if (i == lastIdx) {
                        LinearLayout.LayoutParams serviceItemLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        serviceItemLayout.setMargins(0, 0, 0, 20);
                        serviceItemRow.setLayoutParams(serviceItemLayout);
                    }

                    serviceContainer.addView(serviceItemRow);
                }
            }
        }
        return;
    }

    /**
     * User data change events are received but ignored, so this screen keeps the data it loaded
     * when it was opened.
     */
    @Override
    protected void onReceiveUserDataChangeEvent() {}
}
