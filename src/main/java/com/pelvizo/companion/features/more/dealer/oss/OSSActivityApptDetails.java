/*
 * Shows one service appointment that arrives as a JSON extra, refreshes it through FCAOSSClient,
 * and lets the user call the dealer, get driving directions, open the dealer site, add the
 * appointment to the calendar or cancel it. onCreate checks for a current user, vehicle and
 * preferred dealer, asks for location permission and wires the buttons in setupActivity. When the
 * map is ready, addAppointmentDetails parses the extra and requests fresh data, and its complete
 * callback calls addAppointmentDetailsFinal to fill the views. A location client, built only after
 * permission is granted, feeds lastKnownLocation, which drives the distance label and the
 * directions start point. The dealer coordinates and phone number that the action buttons read are
 * set only during that final render.
 */
package com.pelvizo.companion.features.more.dealer.oss;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * OSSActivityApptDetails.java
 * <p>
 * Detailed view of an appointment with operations listed below:
 * 1) view details of appointment including services selected
 * 2) add to calendar
 * 3) directions to dealer via external app
 */
public class OSSActivityApptDetails extends AppStateListenerActivity implements GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    /**
     * Request tag passed to deleteAppointment, and the same tag is given to cancelAllRequests in
     * onStop, so the cancel request is tied to this activity's lifetime.
     */
    private static final String TAG = PelvizoUserManager.class.getName();
    /**
     * Request code handed to PermissionsManager and matched in onRequestPermissionsResult; only
     * this code leads to building the location client.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 8;
    /**
     * Boolean extra the caller sets when the appointment was just booked; it triggers the rating
     * prompt and makes the bottom next-button container visible.
     */
    public static final String ARG_APPT_CREATED = "appt_arg_appt_created";
    /**
     * Extra holding the appointment as a JSON string for OSSApptInfo.deserialize; if it is missing
     * or unparsable, the activity finishes once the map is ready.
     */
    public static final String ARG_APPT_INFO = "appt_details_arg_appt_info";

    /**
     * The request and listener are both created in onConnected, and the listener is removed from
     * the fused API in onStop while the client is connected.
     */
    LocationRequest locationRequest;
    LocationListener locationListener;
    /**
     * Outcome of the last checkLocationServicesEnabled run; it is set to false when the check
     * fails or when requesting updates throws.
     */
    boolean locationServicesEnabled;
    protected PelvizoApp pelvizoApp;
    protected UserManagerInterface currentUser;
    protected VehicleManagerInterface currentVehicle;
    protected PelvizoDealer preferredDealer;
    protected String dealerUrl;
    /**
     * Brand id read once in onCreate and used for text colors, the map pin and dialog styling.
     */
    protected int filteredBrand;
    FullPageBrandedProgress progress;
    protected GoogleMap map;
    protected GoogleApiClient googleApiClient;
    /**
     * Newest fix from the listener. It is reset to null when the connection is suspended or fails,
     * which drops the start point from directions; the distance label keeps its last text until
     * updateDealerDistance runs again.
     */
    protected Location lastKnownLocation;
    /**
     * Set during the final render from the first non-empty dealer number; while it is null, the
     * call button and the phone label do nothing when tapped.
     */
    protected String dealerPhoneNumber;
    /**
     * Dealer coordinates, assigned only when both the map and its frame exist during the final
     * render; the directions button does nothing while this is null.
     */
    protected LatLng dealerLocation;
    /**
     * Copied from ARG_APPT_CREATED in onCreate and read by setupActivity, so it must be set before
     * setupActivity runs.
     */
    boolean appointmentCreated;

    // appt details
    OSSApptInfo apptInfo = null;
    /**
     * These hold pieces of the parsed appointment. addAppointmentDetailsFinal resets and refills
     * them, and syncToCalendar reads the date, advisor and address from them.
     */
    Date apptDate = null;
    String fullDealerAddress = null;
    OSSAdvisor apptAdvisor = null;
    OSSTransportation apptTransportation = null;
    OSSSelectedServicesSorted apptServices = null;

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so a caller that used startActivityForResult receives
        // RESULT_CANCELED and no data.
        finish();
    }

    @Override
    protected void onReceiveUserDataChangeEvent() {
        // Only the user is refreshed; currentVehicle and preferredDealer keep the values read in
        // onCreate.
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        // get current user and vehicle
        currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
            preferredDealer = currentUser.getPreferredDealer();
        }
        // Later steps dereference the user, vehicle and dealer without further checks, so a
        // missing one ends the activity before any layout is set or request is made.
        if (currentUser == null || currentVehicle == null || preferredDealer == null) {
            log("invalid current user, vehicle, or dealer");
            finish();
            return;
        }

        // Asked before setContentView. The grant arrives separately in onRequestPermissionsResult,
        // and that is the only place the location client gets built.
        PermissionsManager.getPermission(this, LOCATION_PERMISSIONS_REQUEST, R.string.title_activity_oss_appt_details,
                R.string.text_pelvizo_needs_location, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION});

        setContentView(R.layout.activity_oss_details);
        Bundle extras = getIntent().getExtras();
        // Defaults to false when the intent carries no extras, so the rating prompt appears only
        // for a newly created appointment.
        appointmentCreated = false;

        if (extras != null) {
            appointmentCreated = extras.getBoolean(ARG_APPT_CREATED, false);
            if (appointmentCreated) {
                RatePrompter.getInstance().showPromptIfNecessary(this);
            }
        }
        // setupActivity looks views up, so it must follow setContentView. It also reads
        // appointmentCreated, which is why that flag is filled in first.
        setupActivity();
    }

    @Override
    public void onStart() {
        // Null until location permission has been granted in this instance, so the first start
        // connects nothing; later restarts reconnect the same client, and its onConnected requests
        // updates again.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Updates are removed only while connected, because the fused API call needs a connected
        // client. The client is then disconnected so that onStart can reconnect it.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }
        // Cancels the FCAOSSClient requests that were registered under TAG for this activity.
        FCAOSSClient.getInstance().cancelAllRequests(this, TAG);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("On Request Permissions Result!");
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST:
                log("Location Permissions request");
                // Only the first result is checked, which matches ACCESS_COARSE_LOCATION in the
                // requested order. A denial leaves googleApiClient null, so no fix arrives and
                // updateDealerDistance is never called.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                                @Override
                                public void onConnected(Bundle bundle) {
                                    // init location request
                                    locationRequest = new LocationRequest();
                                    // Balanced power accuracy trades precision for battery use,
                                    // which is enough for a distance shown to one decimal place.
                                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                    // The fastest interval, 60 × 1000 = 60,000 ms, is one minute
                                    // and caps how often fixes are delivered, even when other apps
                                    // request location more often.
                                    locationRequest.setFastestInterval(60 * 1000); // ms
                                    // The regular interval, 60 × 60 × 1000 = 3,600,000 ms, asks
                                    // for roughly one fix an hour, so after the first fix the
                                    // distance rarely changes during a visit.
                                    locationRequest.setInterval(60 * 60 * 1000); // ms
                                    locationListener = new LocationListener() {
                                        @Override
                                        public void onLocationChanged(Location location) {
                                            // Each fix is stored for the directions URL and
                                            // immediately recomputes the distance label.
                                            lastKnownLocation = location;
                                            updateDealerDistance();
                                        }
                                    };
                                    // Updates are not requested here directly; they start only
                                    // after the settings check below reports that location
                                    // services meet locationRequest.
                                    checkLocationServicesEnabled();
                                }

                                @Override
                                public void onConnectionSuspended(int cause) {
                                    // Clearing the fix makes directions omit the start point; the
                                    // distance label is not touched here.
                                    log("google api client connection suspended");
                                    lastKnownLocation = null;
                                }
                            }
                    ).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            log("google api client connection failed");
                            lastKnownLocation = null;
                        }
                    }).addApi(LocationServices.API).build();
                    googleApiClient.connect();
                }
                break;
        }
    }


    /**
     * checks to see if location services are currently running
     * and, if so, starts location updates
     */
    private void checkLocationServicesEnabled() {
        // Asks DeviceFeatureUtil whether the device settings satisfy locationRequest. This needs a
        // connected client and an existing request and listener, which is why it is called from
        // onConnected after both are created.
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest,
                new PelvizoAsyncCallback<Boolean, Exception>() {

                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(Boolean result) {
                        if (result) {
                            // location services listener
                            locationServicesEnabled = true;
                            try {
                                // This call can throw SecurityException if permission was revoked
                                // after the grant. Either catch leaves updates off and marks
                                // services disabled instead of crashing.
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                            } catch (SecurityException e) {
                                log("Location permissions revoked");
                                locationServicesEnabled = false;
                            } catch (Exception e) {
                                log("Other problem with GoogleApiClient");
                                locationServicesEnabled = false;
                            }
                        } else {
                            locationServicesEnabled = false;
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        locationServicesEnabled = false;
                    }

                    @Override
                    public void complete() {
                    }
                }
        );
    }

    protected void setupActivity() {
        // progress indicator
        progress = (FullPageBrandedProgress) findViewById(R.id.progress);

        // header
        CustomFontTextView header = (CustomFontTextView) findViewById(R.id.header_brand_text);
        // Each view lookup is null-checked, so the same method works with layouts that leave out
        // the header, back button or any action view.
        if (header != null) {
            header.setText(R.string.title_activity_oss_appt_details);
        }
        // header back button
        ImageView backButton = (ImageView) findViewById(R.id.header_brand_back);
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }


        // next button container
        LinearLayout nextButtonContainer = (LinearLayout) findViewById(R.id.oss_details_bottom_next_button_container);
        if (nextButtonContainer != null) {
            // The next button is offered only right after booking; for an existing appointment the
            // container is removed from the layout.
            nextButtonContainer.setVisibility(appointmentCreated ? View.VISIBLE : View.GONE);
        }

        // map fragment
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.oss_details_fragment_map);
        if (mapFragment != null) {
            // onMapReady starts loading and rendering the appointment, so without this map
            // fragment the details are never loaded.
            mapFragment.getMapAsync(this);
        }

        // dealer call button
        BrandedCommandButton phoneButton = (BrandedCommandButton) findViewById(R.id.oss_details_btn_call);
        if (phoneButton != null) {
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler reads dealerPhoneNumber at tap time, so it does something only
                    // after the final render has chosen a number.
                    launchCallDealerIntent();
                }
            });
        }

        // dealer get directions button
        BrandedCommandButton getDirections = (BrandedCommandButton) findViewById(R.id.oss_details_btn_get_directions);
        if (getDirections != null) {
            getDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDealerDirectionsIntent();
                }
            });
        }

        // dealer phone number
        CustomFontTextView phoneNumber = (CustomFontTextView) findViewById(R.id.oss_details_dealer_phonenumber_textview);
        if (phoneNumber != null) {
            // Brand color marks the phone number and dealer site as tappable links.
            phoneNumber.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(filteredBrand)));
            phoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCallDealerIntent();
                }
            });
        }

        // dealer web URL
        CustomFontTextView dealerSite = (CustomFontTextView) findViewById(R.id.oss_details_dealer_webview_textview);
        if (dealerSite != null) {
            dealerSite.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(filteredBrand)));
            dealerSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDealerWebViewIntent();
                }
            });
        }
        // calendar sync button
        BrandedCommandButton addToCalendar = (BrandedCommandButton) findViewById(R.id.layout_oss_details_appt_info_bottom_button_add_to_calendar);
        if (addToCalendar != null) {
            addToCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An equivalent listener is set again during the final render, and that is
                    // also where the button is made visible.
                    syncToCalendar();
                }
            });
        }

        // cancel appointment button
        CallToActionButton cancel = (CallToActionButton) findViewById(R.id.layout_oss_details_appt_bottom_cancel_button_container);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show confirmation dialog
                    cancelAppointmentConfirmation();
                }
            });
        }

        // next button
        CallToActionButton next = (CallToActionButton) findViewById(R.id.layout_next_button_container);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getCallingActivity is null when this screen was not started for a result. In
                    // that case it closes and opens the make-appointment flow with the appointment
                    // serialized into a bundle; otherwise it returns the same serialized
                    // appointment under key_appointment_info with RESULT_OK.
                    if (getCallingActivity() == null) {
                        // finish() only schedules the close, so the bundle is still built and the
                        // navigation still runs from this activity.
                        finish();
                        Bundle b = new Bundle();
                        b.putString("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                        NavigationUtil.goToMakeOSSAppt(OSSActivityApptDetails.this, b, null);
                    } else {
                        Intent data = new Intent();
                        data.putExtra("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
        }
    }


    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before rendering because the final render adds the dealer marker only
        // when map is non-null; the click listener consumes marker taps.
        this.map = map;
        this.map.setOnMarkerClickListener(this);
        addAppointmentDetails();
    }


    // call dealer
    protected void launchCallDealerIntent() {
        // Does nothing until the final render has picked a number. The prompt text is
        // text_call_dealer formatted with that number.
        if (dealerPhoneNumber != null) {
            Util.makePhoneCallIntent(dealerPhoneNumber, OSSActivityApptDetails.this,
                    String.format(Locale.US, getString(R.string.text_call_dealer), dealerPhoneNumber), null);
        }
    }

    // get directions to dealer using installed map app
    protected void launchDealerDirectionsIntent() {
        // create directions intent
        if (dealerLocation != null) {
            // The query carries daddr as latitude,longitude and mode=driving. saddr is appended
            // only when a fix exists; without it, the map app chooses its own start point.
            String directionsUrl = "https://maps.google.com/maps?" +
                    "daddr=" + dealerLocation.latitude + "," + dealerLocation.longitude +
                    "&mode=driving";
            if (lastKnownLocation != null) {
                directionsUrl += "&" + "saddr=" + lastKnownLocation.getLatitude() +
                        "," + lastKnownLocation.getLongitude();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(directionsUrl));
            // resolveActivity returns null when no installed app can view the URI, so a dialog is
            // shown instead of startActivity throwing ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogUtil.showDefaultDialog(this, R.string.title_dialog_no_map_application_installed,
                        R.string.message_no_map_application_installed, R.string.button_ok, 0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
            }
        }
    }

    // load dealer URL in web view
    protected void launchDealerWebViewIntent() {
        if (dealerUrl != null) {
            // When the device is offline, the standard network error dialog is shown and nothing
            // is opened.
            if (DeviceFeatureUtil.hasNetworkConnection(this)) {
                String formattedUrl = dealerUrl;
                if (!formattedUrl.startsWith("http")) {
                    formattedUrl = "http://" + formattedUrl;
                }
                Util.startWebActivity(this, formattedUrl);
            } else {
                AlertDialogUtil.showDefaultNetworkConnectionError(OSSActivityApptDetails.this);
            }
        }
    }

    // confirm appointment cancellation
    protected void cancelAppointmentConfirmation() {
        // Title only, with message 0. The positive button dismisses the dialog and then calls
        // cancelAppointment; the negative button only dismisses it.
        AlertDialogUtil.showDefaultDialog(OSSActivityApptDetails.this, R.string.title_dialog_oss_cancel_confirm, 0,
                R.string.button_cancel_appointment, R.string.button_not_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelAppointment();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, filteredBrand, false);
    }

    // cancel appointment
    protected void cancelAppointment() {
        final Activity act = this;
        // Deletes the appointment at the preferred dealer. The call is registered under TAG, so
        // the cancelAllRequests call in onStop covers it.
        FCAOSSClient.getInstance().deleteAppointment(pelvizoApp.getFCAEnvironment(), OSSActivityApptDetails.this, TAG,
                preferredDealer.getOSSDealerId(), preferredDealer.getOssPilotFlag(),
                apptInfo, new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {

                    @Override
                    public void start() {
                        // The progress overlay covers the screen while the delete runs, and both
                        // outcomes hide it before showing their dialog.
                        progress.show();
                    }

                    @Override
                    public void success(final OSSApptInfo cancelledAppt) {
                        AnalyticsUtil.adobeTrackAction("cancellation",
                                "cancellation",
                                "default", null);

                        // The lifetime value is lowered by the cancelled appointment's total; a
                        // total of 150.0 is reported as -150.0.
                        AnalyticsUtil.adobeLifetimeValueIncrease(-1.0f * cancelledAppt.getServices().getSummary().getTotal(),
                                "cancellation",
                                "default");

                        // The dialog is shown from the hide listener, so it appears only after the
                        // progress overlay has gone.
                        progress.hide(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                AlertDialogUtil.showDefaultDialog(act, R.string.title_dialog_oss_canceled,
                                        R.string.message_oss_canceled, R.string.button_okay, 0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                progress.hide();
                                                // The success path and the failure path both finish
                                                // with RESULT_CANCELED, so a caller cannot tell them
                                                // apart by result code.
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        }, null, filteredBrand, false);
                            }
                        });
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        progress.hide(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                // On failure, the user sees the dealer-cancelled title and message
                                // instead of the cancelled confirmation.
                                AlertDialogUtil.showDefaultDialog(act, R.string.title_dialog_oss_dealer_cancelled,
                                        R.string.message_oss_dealer_cancelled, R.string.button_okay, 0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                progress.hide();
                                                dialog.dismiss();
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        }, null, filteredBrand, false);
                            }
                        });
                    }

                    @Override
                    public void complete() {
                    }

                });
    }

    // sync appointment details to default calendar
    protected void syncToCalendar() {
        // This is a silent no-op when the device has no handler for a calendar insert.
        if (DeviceFeatureUtil.hasCalendarInsertCapacity(this)) {
            final String title = preferredDealer.getName();
            // set naming convention
            String eventTitle = getString(R.string.text_calendar_oss_appt_title);

            // The advisor name becomes a contact line in the event description when an advisor is
            // known.
            final String titleContact = apptAdvisor != null ? apptAdvisor.getName() : null;
            final StringBuilder descriptionBuilder = new StringBuilder();
            // set some basic description details
            if (title != null) {
                // The description has the dealer name, the formatted phone, a blank line and then
                // the contact line. The phone is added only when the dealer name is non-null.
                descriptionBuilder.append(title).append('\n');
                if (dealerPhoneNumber != null) {
                    descriptionBuilder.append(Util.formatPhoneNumber(dealerPhoneNumber)).append('\n');
                }
                descriptionBuilder.append('\n');
            }
            if (titleContact != null) {
                descriptionBuilder.append(String.format(Locale.US, getString(R.string.text_calendar_oss_appt_contact), titleContact)).append('\n');
            }
            // start calendar insert
            Intent calIntent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, eventTitle)
                    .putExtra(CalendarContract.Events.DESCRIPTION, descriptionBuilder.toString())
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            // set begin time
            if (apptDate != null) {
                // Only a begin time is supplied, and no end time, so the calendar app decides the
                // event length; without apptDate neither time is set.
                Calendar apptDay = Calendar.getInstance();
                apptDay.setTime(apptDate);
                calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, apptDay.getTimeInMillis());
            }
            // set location
            if (fullDealerAddress != null) {
                // The same multi-line address that is shown on screen becomes the event location.
                calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, fullDealerAddress);
            }
            startActivity(calIntent);
        }
    }

    // CONVENIENCE METHODS

    // create services string, one service name per line
    protected <T extends OSSService> String createServicesString(ArrayList<T> services) {
        // Each name is preceded by a newline: services named Oil and Tires give "\nOil\nTires",
        // and a null or empty list gives an empty string.
        StringBuilder apptServicesStringBuilder = new StringBuilder();
        if (services != null) {
            for (T service : services) {
                apptServicesStringBuilder.append('\n').append(service.getName());
            }
        }
        return apptServicesStringBuilder.toString();
    }

    // update distance to dealer
    protected void updateDealerDistance() {
        final CustomFontTextView distanceView = (CustomFontTextView) findViewById(R.id.oss_details_location_distance);
        if (distanceView != null) {
            if (lastKnownLocation != null) {
                // The dealer's string coordinates are parsed on every call; Double.parseDouble
                // throws NumberFormatException for non-numeric text. The label keeps one decimal,
                // so 3.46 shows as "3.5 Miles".
                final float distance = Util.getDistanceFrom(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                        Double.parseDouble(preferredDealer.getLatitude()), Double.parseDouble(preferredDealer.getLongitude()));
                final String distanceStr = String.format(Locale.US, "%.1f Miles", distance);
                if (distanceStr != null) {
                    distanceView.setText(distanceStr);
                    distanceView.setVisibility(View.VISIBLE);
                }
            } else {
                // With no fix, the label is hidden rather than left showing a stale distance.
                distanceView.setVisibility(View.GONE);
            }
        }
    }

    // add appointment details
    protected void addAppointmentDetails() {
        // get current item details
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_APPT_INFO)) {
            // The intent copy is parsed first because its appointment link is needed to request
            // the fresh version.
            final String apptDetailsJSON = getIntent().getExtras().getString(ARG_APPT_INFO);
            try {
                this.apptInfo = OSSApptInfo.deserialize(apptDetailsJSON);
            } catch (JsonParseException e) {
                log("Error parsing appointment details JSON");
                // Unparsable JSON ends the activity before any network request is sent.
                finish();
                return;
            }
        } else {
            log("No appointment details!");
            finish();
            return;
        }

        // refresh appointment details
        FCAOSSClient.getInstance().getAppointmentInfo(pelvizoApp.getFCAEnvironment(), OSSActivityApptDetails.this, getLoggingTag(),
                preferredDealer.getOSSDealerId(), preferredDealer.getOssPilotFlag(),
                apptInfo.getAppointmentLink(), new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {

                    @Override
                    public void start() {
                        // The progress overlay is shown here, and it is hidden by the final render
                        // or by showPromptAndExit.
                        progress.show();
                    }

                    @Override
                    public void success(OSSApptInfo result) {
                        // A successful refresh replaces the intent copy; on failure the copy
                        // parsed from the intent stays in apptInfo.
                        apptInfo = result;
                    }

                    @Override
                    public void failure(FCAClientException error) {
                    }

                    @Override
                    public void complete() {
                        // Renders from whatever apptInfo holds at this point: the refreshed object
                        // if success replaced it, otherwise the intent copy.
                        addAppointmentDetailsFinal();
                    }

                });
    }

    /**
     * The OK button hides the progress overlay and finishes, so this dialog ends the screen
     * whenever the details cannot be shown.
     */
    private void showPromptAndExit() {
        AlertDialogUtil.showDefaultDialog(OSSActivityApptDetails.this, 0,
                R.string.text_unable_to_recall_oss_appt_details,
                R.string.button_ok,
                0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress.hide();
                        finish();
                    }
                }, null, Boolean.FALSE.booleanValue());
    }

    // add appointment details after refreshing: on_complete callback
    private void addAppointmentDetailsFinal() {
        // set up nullable variables
        apptDate = null;
        // All fields are cleared first, so a failed read leaves none of an earlier render's values
        // for syncToCalendar.
        apptAdvisor = null;
        apptTransportation = null;
        apptServices = null;
        OSSCustomer customer = null;
        OSSMileage dropoffMileage = null;
        try {
            // details
            apptDate = apptInfo.getScheduledTime();
            apptAdvisor = apptInfo.getAdvisor();
            customer = apptInfo.getCustomer();
            dropoffMileage = apptInfo.getMileage();
            apptTransportation = apptInfo.getTransportationOptions();
            apptServices = apptInfo.getServices();
        } catch (NullPointerException e) {
            // Reached when apptInfo itself is null, for example when a refresh reports success
            // with a null result. The user sees the prompt and the activity closes.
            log("Appointment details are null");
            showPromptAndExit();
            return;
        }

        // make sure all the info exists
        if (apptInfo.getCustomer() != null) {
            // header (user first name)
            final SectionHeader apptSectionHeaderText = (SectionHeader) findViewById(R.id.layout_schedule_oss_details_section_header);
            // The customer is required; without one the whole render is skipped and the prompt is
            // shown instead.
            String customerFirstName = apptInfo.getCustomer().getFirstName();
            if (apptSectionHeaderText != null && customerFirstName != null) {
                apptSectionHeaderText.setText(String.format(Locale.US, getString(R.string.text_schedule_oss_appointment_details), customerFirstName));
            }

            // login/sign up container, shown only for customers without an id
            LinearLayout loginSignupContainer = (LinearLayout) findViewById(R.id.layout_login_signup_container);
            if (loginSignupContainer != null && apptInfo.getCustomer() != null) {
                // The login/sign-up block is shown only when the customer has no id.
                loginSignupContainer.setVisibility(apptInfo.getCustomer().getId() == null ? View.VISIBLE : View.GONE);
            }

            // contact email address
            CustomFontTextView contactEmail = (CustomFontTextView) findViewById(R.id.layout_oss_details_appt_info_bottom_appointment_noncalendar_nickname_contact_email_address_value);
            String contactEmailStr = apptInfo.getCustomer().getEmail();
            if (contactEmail != null) {
                // With an email, the label reads the viewable-by-advisor text, a space, the
                // address and a period; without one, it shows the will-not-be-shared text.
                contactEmail.setText(contactEmailStr != null ? getString(R.string.text_email_viewable_by_advisor)
                        + " " + contactEmailStr + "." : getString(R.string.text_email_will_not_be_shared));
            }

            // appointment date & time
            CustomFontTextView apptDateTime = (CustomFontTextView) findViewById(R.id.oss_details_appointment_date_textview);
            if (apptDateTime != null && apptDate != null) {
                // The pattern gives abbreviated weekday and month, day of month, four-digit year
                // and 12-hour time with AM/PM, always in US form whatever the device language.
                SimpleDateFormat apptFormatter = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
                apptDateTime.setText(apptFormatter.format(apptDate));
                apptDateTime.setVisibility(View.VISIBLE);
            }

            // advisor name
            CustomFontTextView advisorName = (CustomFontTextView) findViewById(R.id.oss_details_advisor_name_textview);
            if (advisorName != null && apptAdvisor != null) {
                String apptAdvisorName = apptAdvisor.getName();
                if (apptAdvisorName != null) {
                    advisorName.setText(apptAdvisorName);
                    advisorName.setVisibility(View.VISIBLE);
                }
            }

            // transportation options
            CustomFontTextView apptTransportationOptions = (CustomFontTextView)
                    findViewById(R.id.oss_details_appointment_transportation_options_textview);
            if (apptTransportationOptions != null && apptTransportation != null) {
                String apptTransportationOptionsStr = apptTransportation.getDescription();
                if (apptTransportationOptionsStr != null) {
                    apptTransportationOptions.setText(apptTransportationOptionsStr);
                    apptTransportationOptions.setVisibility(View.VISIBLE);
                }
            }

            // company car text
            CustomFontTextView companyCarTextView = (CustomFontTextView) findViewById(R.id.details_company_car_text);
            if (companyCarTextView != null && currentVehicle.isCompanyCar()) {
                companyCarTextView.setVisibility(View.GONE);
            }

            // map
            FrameLayout mapLayout = (FrameLayout) findViewById(R.id.oss_details_dealer_mapview_framelayout);
            if (mapLayout != null && this.map != null) {
                // add service center marker
                // get marker details
                this.dealerLocation = new LatLng(preferredDealer.getLocationLatitude(), preferredDealer.getLocationLongitude());

                // add marker to map
                MarkerOptions markerOpts = new MarkerOptions()
                        .position(dealerLocation)
                        .draggable(false);
                // The marker uses the brand's pin image and cannot be dragged.
                markerOpts.icon(BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(filteredBrand)));
                this.map.addMarker(markerOpts);
                // move camera to focus on marker
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(dealerLocation);
                // newLatLng centers on the dealer and keeps the current zoom level.
                this.map.moveCamera(cameraUpdate);
                // The map frame and the directions button become visible only here, so without a
                // ready map neither appears and dealerLocation stays null.
                mapLayout.setVisibility(View.VISIBLE);
                // get directions button
                BrandedCommandButton getDirections = (BrandedCommandButton) findViewById(R.id.oss_details_btn_get_directions);
                if (getDirections != null) {
                    getDirections.setVisibility(View.VISIBLE);
                }
            }
            // dealer name
            CustomFontTextView dealerName = (CustomFontTextView) findViewById(R.id.oss_details_dealer_information_name_textview);
            String prefDealerName = preferredDealer.getName();
            if (dealerName != null && prefDealerName != null) {
                dealerName.setText(prefDealerName);
                dealerName.setVisibility(View.VISIBLE);
            }

            // dealer subtitle
            CustomFontTextView dealerSubtitle = (CustomFontTextView) findViewById(R.id.oss_details_dealer_information_subtitle_textview);
            String prefDealerSubtitle = preferredDealer.getLocationSubtitle();
            if (dealerSubtitle != null && prefDealerSubtitle != null) {
                dealerSubtitle.setText(prefDealerSubtitle);
                dealerSubtitle.setVisibility(View.VISIBLE);
            }

            // dealer address
            CustomFontTextView dealerAddressText = (CustomFontTextView) findViewById(R.id.oss_details_dealer_information_address_textview);
            // Each missing address part becomes an empty string, and every part after the first
            // starts on its own line.
            String prefDealerLineOne = preferredDealer.getAddress() != null ? preferredDealer.getAddress() : "";
            String prefDealerLineTwo = preferredDealer.getAddress1() != null ? "\n" + preferredDealer.getAddress1() : "";
            String prefDealerLineThree = preferredDealer.getAddress2() != null ? "\n" + preferredDealer.getAddress2() : "";
            String prefDealerLineFour = prefDealerSubtitle != null ? "\n" + prefDealerSubtitle : "";
            String prefDealerLineFive = "";
            if (preferredDealer.getZipCode() != null) {
                String zipCodeStr = " " + preferredDealer.getZipCode();
                // hyphenate ZIP+4 codes after the first five digits
                if (zipCodeStr.length() > 6) {
                    // Example: a nine-digit zip gives a 10-character string with its leading
                    // space, longer than 6, so a hyphen goes after the fifth digit. A five-digit
                    // zip gives exactly 6 characters and stays as it is.
                    zipCodeStr = zipCodeStr.substring(0, 6) + "-" + zipCodeStr.substring(6);
                }
                prefDealerLineFive = zipCodeStr;
            }
            // Street, address1, address2 and subtitle are joined, and the zip goes on the last
            // line after a space. If every part is missing the result is empty and the label stays
            // hidden.
            fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s",
                    prefDealerLineOne, prefDealerLineTwo, prefDealerLineThree, prefDealerLineFour, prefDealerLineFive);
            if (dealerAddressText != null && !TextUtils.isEmpty(fullDealerAddress)) {
                dealerAddressText.setText(fullDealerAddress);
                dealerAddressText.setVisibility(View.VISIBLE);
            }

            // dealer phone number: first non-empty of the dealer's numbers
            String phoneNumberStr = null;
            // Numbers are tried in the order phone, sales, service, parts, body shop, and the
            // first non-empty one wins; if all are empty, the field stays null.
            if (!TextUtils.isEmpty(preferredDealer.getPhone())) {
                phoneNumberStr = preferredDealer.getPhone();
            } else if (!TextUtils.isEmpty(preferredDealer.getSalesPhone())) {
                phoneNumberStr = preferredDealer.getSalesPhone();
            } else if (!TextUtils.isEmpty(preferredDealer.getServicePhone())) {
                phoneNumberStr = preferredDealer.getServicePhone();
            } else if (!TextUtils.isEmpty(preferredDealer.getPartsPhone())) {
                phoneNumberStr = preferredDealer.getPartsPhone();
            } else if (!TextUtils.isEmpty(preferredDealer.getBodyShopPhone())) {
                phoneNumberStr = preferredDealer.getBodyShopPhone();
            }
            // The field is assigned before the local view of the same name is declared; below this
            // point, dealerPhoneNumber refers to the TextView.
            dealerPhoneNumber = phoneNumberStr;
            CustomFontTextView dealerPhoneNumber = (CustomFontTextView) findViewById(R.id.oss_details_dealer_phonenumber_textview);
            if (dealerPhoneNumber != null && phoneNumberStr != null) {
                dealerPhoneNumber.setText(Util.formatPhoneNumber(phoneNumberStr));
                dealerPhoneNumber.setVisibility(View.VISIBLE);
            }
            BrandedCommandButton callDealerButton = (BrandedCommandButton) findViewById(R.id.oss_details_btn_call);
            if (callDealerButton != null && phoneNumberStr != null) {
                callDealerButton.setVisibility(View.VISIBLE);
            }
            // sync to calendar button
            BrandedCommandButton calendarButton = (BrandedCommandButton) findViewById(R.id.layout_oss_details_appt_info_bottom_button_add_to_calendar);
            // Replaces the listener from setupActivity with an equivalent one, and shows the
            // button only when a calendar insert handler exists.
            if (calendarButton != null && DeviceFeatureUtil.hasCalendarInsertCapacity(this)) {
                calendarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        syncToCalendar();
                    }
                });
                calendarButton.setVisibility(View.VISIBLE);
            }
            // dealer url
            CustomFontTextView dealerWebsite = (CustomFontTextView) findViewById(R.id.oss_details_dealer_webview_textview);
            // Stored for launchDealerWebViewIntent; when it is null, the link stays hidden and
            // taps do nothing.
            dealerUrl = preferredDealer.getUrl();
            if (dealerWebsite != null && dealerUrl != null) {
                dealerWebsite.setText(dealerUrl);
                dealerWebsite.setVisibility(View.VISIBLE);
            }
            // vehicle nickname
            CustomFontTextView vehicleNickname = (CustomFontTextView) findViewById(R.id.vehicle_nickname_textview);
            String vehicleNicknameString = currentVehicle.getNickname();
            if (vehicleNickname != null && vehicleNicknameString != null) {
                // The text comes from getYMMDisplayName of the app's current vehicle, while
                // visibility depends on the nickname of currentVehicle.
                vehicleNickname.setText(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getYMMDisplayName());
                vehicleNickname.setVisibility(View.VISIBLE);
            }
            // vin
            CustomFontTextView vinview = (CustomFontTextView) findViewById(R.id.tv_vin_number);
            String vinStr = currentVehicle.getVIN();
            if (vinview != null && vinStr != null) {
                vinview.setText(String.format(Locale.US, getString(R.string.mysavedcar_vin_number), vinStr));
                vinview.setVisibility(View.VISIBLE);
            }
            // mileage
            CustomFontTextView milesTextView = (CustomFontTextView) findViewById(R.id.tv_miles);
            // -1 marks missing mileage. A value of 12345 is shown as "12,345 miles", and zero is
            // still shown.
            int mileage = dropoffMileage != null ? dropoffMileage.getValue() : -1;
            if (mileage >= 0) {
                String milesName = NumberFormat.getNumberInstance(Locale.US).format(mileage);
                String milesValueNameString = String.format(Locale.US, "%1$s miles", milesName);
                if (milesTextView != null && milesValueNameString != null) {
                    milesTextView.setText(milesValueNameString);
                    milesTextView.setVisibility(View.VISIBLE);
                }
            }
            // contact details
            if (customer != null) {
                // name
                CustomFontTextView contactName = (CustomFontTextView) findViewById(R.id.oss_details_appointment_customer_name_textview);
                String customerFName = customer.getFirstName() != null ? customer.getFirstName() : "";
                String customerLName = customer.getLastName() != null ? " " + customer.getLastName() : "";
                // First name A and last name B give "A B"; a last name alone keeps its leading
                // space; neither gives an empty string, and the label stays hidden.
                String customerFullName = String.format(Locale.US, "%1$s%2$s", customerFName, customerLName);
                if (contactName != null && !TextUtils.isEmpty(customerFullName)) {
                    contactName.setText(customerFullName);
                    contactName.setVisibility(View.VISIBLE);
                }
                // email
                CustomFontTextView contactEmailTextView = (CustomFontTextView) findViewById(R.id.oss_details_appointment_customer_contact_email_address_value);
                String contactEmailVal = apptInfo.getCustomer().getEmail();
                if (contactEmailTextView != null && contactEmailVal != null) {
                    contactEmailTextView.setText(contactEmailVal);
                    contactEmailTextView.setVisibility(View.VISIBLE);
                }
                // phone
                CustomFontTextView contactPhoneTextView = (CustomFontTextView) findViewById(R.id.oss_details_appointment_customer_contact_phonenumber_value);
                String contactPhoneVal = customer.getPhoneNumber();
                if (contactPhoneTextView != null && contactPhoneVal != null) {
                    // The customer's phone goes through the same formatter as the dealer number.
                    contactPhoneTextView.setText(Util.formatPhoneNumber(contactPhoneVal));
                    contactPhoneTextView.setVisibility(View.VISIBLE);
                }
            }
            // services and pricing summary
            if (apptServices != null) {
                NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

                LinearLayout servicesList = (LinearLayout) findViewById(R.id.oss_appt_cofirmation_services_container);
                if (servicesList != null) {
                    // make sure there are services
                    if ((apptServices.getSelectedRepairs() != null && !apptServices.getSelectedRepairs().isEmpty())
                            || (apptServices.getSelectedFactoryRequiredServices() != null && !apptServices.getSelectedFactoryRequiredServices().isEmpty())
                            || (apptServices.getSelectedDealerRecommendedServices() != null && !apptServices.getSelectedDealerRecommendedServices().isEmpty())) {
                        addServices(getString(R.string.text_oss_services_repairs), apptServices.getSelectedRepairs(), servicesList, currencyFormat);
                        addServices(getString(R.string.text_oss_services_factory_required), apptServices.getSelectedFactoryRequiredServices(), servicesList, currencyFormat);
                        addServices(getString(R.string.text_oss_services_dealer_recommended), apptServices.getSelectedDealerRecommendedServices(), servicesList, currencyFormat);
                    } else {
                        ((SectionHeader) findViewById(R.id.oss_choose_alternative_services_header)).setVisibility(View.GONE);
                    }
                }

                OSSServicesPriceSummary conf_summary = apptServices.getSummary();
                if (conf_summary != null) {
                    float totalValue = conf_summary.getTotal();
                    // Example: total 120.00, taxes 8.00 and taxesGt 2.00 give taxes of 10.00 and a
                    // subtotal of 110.00. For a company car, all three amounts show as $0.00.
                    float taxesValue = conf_summary.getTaxes() + conf_summary.getTaxesGt();
                    float subtotalValue = totalValue - taxesValue;
                    CustomFontTextView subtotal = (CustomFontTextView) findViewById(R.id.oss_confirm_summary_subtotal);
                    if (subtotal != null) {
                        subtotal.setText(currencyFormat.format(currentVehicle.isCompanyCar() ? 0.00 : subtotalValue));
                    }
                    CustomFontTextView taxes = (CustomFontTextView) findViewById(R.id.oss_confirm_summary_taxes);
                    if (taxes != null) {
                        taxes.setText(currencyFormat.format(currentVehicle.isCompanyCar() ? 0.00 : taxesValue));
                    }
                    CustomFontTextView total = (CustomFontTextView) findViewById(R.id.oss_confirm_summary_total);
                    if (total != null) {
                        total.setText(currencyFormat.format(currentVehicle.isCompanyCar() ? 0.00 : totalValue));
                    }
                }
            }
            // complete progress indicator
            this.progress.hide();
        } else {
            showPromptAndExit();
        }
    }

    /**
     * add the services of one category as list elements
     *
     * @param serviceType   name of type
     * @param selectedList  list of services in this category
     * @param servicesList  list to add items to
     * @param currencyInstance number formatter
     */
    private <T extends OSSService> void addServices(String serviceType, ArrayList<T> selectedList, LinearLayout servicesList, NumberFormat currencyInstance) {
        // An empty or null category adds nothing, not even its title.
        if (selectedList != null && !selectedList.isEmpty()) {
            final CustomFontTextView servicesTypeTitle = new CustomFontTextView(this);
            LinearLayout.LayoutParams serviceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 14 bottom margin separates the category title from its first item.
            serviceParams.setMargins(0, 0, 0, 14);
            servicesTypeTitle.setLayoutParams(serviceParams);
            servicesTypeTitle.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
            servicesTypeTitle.setTextSize(14);
            servicesTypeTitle.setTextColor(ContextCompat.getColor(OSSActivityApptDetails.this, R.color.Black));
            servicesTypeTitle.setText(serviceType);
            servicesList.addView(servicesTypeTitle);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < selectedList.size(); i++) {
                T service = selectedList.get(i);
                if (service != null) {
                    // The item is inflated with a null parent, so the layout params on its XML
                    // root are not applied and the item gets default params when added; only the
                    // last item gets explicit ones.
                    View itemLayout = inflater.inflate(R.layout.oss_details_services_line_item, null);
                    CustomFontTextView name = (CustomFontTextView) itemLayout.findViewById(R.id.oss_details_services_line_item_name_textview);
                    if (name != null) {
                        name.setText(service.getName());
                    }
                    CustomFontTextView price = (CustomFontTextView) itemLayout.findViewById(R.id.oss_details_services_line_item_price_textview);
                    if (price != null) {
                        // Company cars show $0.00 for every line, matching the zeroed summary.
                        price.setText(currencyInstance.format(currentVehicle.isCompanyCar() ? 0.00 : service.getPrice()));
                    }
                    // need special padding for last item
                    if (i == selectedList.size() - 1) {
                        // The last index gets full width and a 20 bottom margin to separate
                        // categories; if the last entry is null, the preceding item does not get
                        // it.
                        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        p.setMargins(0, 0, 0, 20);
                        itemLayout.setLayoutParams(p);
                    }
                    servicesList.addView(itemLayout);
                }
            }
        }
    }

    // Google Maps API
    @Override
    public boolean onMarkerClick(Marker markerClicked) {
        // Returning true marks the tap as consumed, so the map neither opens an info window nor
        // recenters on the marker.
        return true;
    }


}
