/*
 * Shows an editable accident report form with driver notes and photos, damage notes and photos,
 * and a location section backed by a map, then saves the report through the user manager and can
 * pass it to an email app. onViewCreated picks the report (retained, looked up by date, or new)
 * and fills the views. onStart checks location permission and connects the Google API client,
 * whose callbacks check device location settings, start location updates and redraw the location
 * section. Map camera moves are turned into a shown address. saveReport writes the form back into
 * the report on pause, in goBack and before sending.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.components.PhotoFullScreenViewActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.BuildAccidentReportEmailTask;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.PhotoPreviewAdapter;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.viewmanagement.WorkAroundMapFragment;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeaderV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps its state in fields: accidentReport is the model that the setup methods read and
 * saveReport writes, and the view fields can only be used after acquireViews has run in
 * onViewCreated.
 */
public class MoreFragmentAccidentCreateEditReport extends MainActivityFragment {

    /**
     * Implemented by the host's tab object fetched in onViewCreated; goBack calls
     * createReportOnGoBack to leave this screen.
     */
    public interface CreateReportCallback {
        void createReportOnGoBack();
        void createReportOnClickRepairShop();
    }

    /**
     * Request codes passed to the photo action sheet; onActivityResult uses them to decide which
     * list the returned photo path joins, and it ignores any other code.
     */
    public static final int REQUEST_DRIVER_PHOTOS = 1;
    public static final int REQUEST_DAMAGE_PHOTOS = 2;
    /**
     * Argument key holding a report's date in epoch milliseconds; when it is present, the report
     * whose getDate().getTime() equals it exactly is edited, and when it is absent a new report is
     * started.
     */
    public static final String ARG_EXISTING_REPORT_DATE = "arg_existing_report_date";

    CreateReportCallback callback;
    AccidentReport accidentReport;
    VehicleManagerInterface currentVehicle;
    UserManagerInterface userManager;
    int currentBrand;
    int currentBrandColor;
    /**
     * True once the current report has been saved since the last onResume, so onPause does not
     * save it a second time after goBack saved successfully.
     */
    boolean reportSaved;

    ScrollView parent;
    EditText driverText;
    RecyclerView driverPhotos;
    CallToActionButton driverPhotosButton;
    EditText damageText;
    RecyclerView damagePhotos;
    CallToActionButton damagePhotosButton;
    SectionHeaderV2 locationHeader;
    TextView locationBody;
    EditText locationText;
    ViewGroup locationMapContainer;
    TextView locationMapAddress;
    WorkAroundMapFragment mapFragment;
    ImageView mapButton;
    ImageView mapPin;

    CallToActionButton emailButton;
    CallToActionButton doneButton;

    LinearLayout claimsWrapper;
    TextView claimsBody;

    /**
     * Refreshed in onStart from the runtime permission check and cleared when a location call
     * throws; together with locationServicesEnabled it picks which branch setupLocationInformation
     * shows.
     */
    boolean locationPermissionsGranted;
    boolean locationServicesEnabled;
    /**
     * True while the user is placing the map pin; it enables map gestures and the recenter button,
     * and the location header button toggles it.
     */
    boolean locationEditEnabled = false;
    /**
     * Latest device fix, from the location listener or getLastLocation, and reset to null when the
     * API client is suspended or fails. This differs from lastKnownMapLocation, which is where the
     * map camera last came to rest.
     */
    Location lastKnownLocation;

    PhotoPreviewAdapter driverPhotosAdapter;
    PhotoPreviewAdapter damagePhotosAdapter;

    GoogleMap map;
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    LocationListener locationListener;
    /**
     * Camera target recorded after a move settles; populateMap prefers it over the saved
     * coordinates, and while it is null every new device fix recenters the map.
     */
    LatLng lastKnownMapLocation;

    final static LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864); // Center of the US
    /**
     * Zoom used only when the user gives up on finding a location; the other camera moves in this
     * fragment use zoom 14.
     */
    final static float DEFAULT_LOCATION_ZOOM = 3.2f;

    PelvizoApp pelvizoApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();
        currentBrand = pelvizoApp.getCurrentBrand();
        // This brand color tints the clickable spans in the claims text and the location text.
        currentBrandColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand));

        // Only a new report, one with no date argument, is tracked as a start; reopening a saved
        // report is not tracked here.
        if (getArguments() == null || !getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
            AnalyticsUtil.adobeTrackAction("AccAssistStart", "AccAssistStart", "default", null);
        }

        // Asks for balanced-power updates at most once a minute (1000 * 60 = 60,000 ms) with a
        // regular interval of one hour (1000 * 60 * 60 = 3,600,000 ms).
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setFastestInterval(1000 * 60);
        locationRequest.setInterval(1000 * 60 * 60);
        // Stores each fix. populateMap runs only while no settled camera position has been
        // recorded, so fixes keep centering the map until a camera move has settled; after that,
        // later fixes leave the map where it is.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastKnownLocation = location;
                if (lastKnownMapLocation == null) {
                    populateMap();
                }
            }
        };
        // The connection outcome drives the location UI: on connect the location settings are
        // checked, and on suspension or failure the fix is dropped and the retry dialog is shown.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    log("google api client gained connection");
                    checkLocationServicesEnabled();
                }

                @Override
                public void onConnectionSuspended(int i) {
                    log("google api client connection suspended");
                    // Dropping the fix sends moveMapToCurrentLocation down its no-fix path until a
                    // new fix arrives.
                    lastKnownLocation = null;
                    showGoogleApiError();
                }
            })
            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    log("google api client connection failed");
                    lastKnownLocation = null;
                    showGoogleApiError();
                }
            })
            .addApi(LocationServices.API)
            .build();
    }

    /**
     * Retry dialog. The first button reconnects the client, and a successful connection runs
     * checkLocationServicesEnabled again. The second button rebuilds the location section from
     * whatever flags are currently set and closes the dialog.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_location_error_some_features_title, R.string.more_accident_location_error_some_features_body, R.string.more_accident_location_error_some_features_try_again, R.string.more_accident_email_error_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                googleApiClient.connect();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setupLocationInformation();
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks DeviceFeatureUtil whether the device settings meet locationRequest. On true it sets the
     * flag, builds the location section and the map, and requests updates. A SecurityException or
     * any other exception from that request clears locationPermissionsGranted instead. On false or
     * failure the flag is cleared.
     */
    private void checkLocationServicesEnabled() {
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest, new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(Boolean result) {
                if (result) {
                    log("location services found enabled");
                    locationServicesEnabled = true;
                    setupLocationInformation();
                    setupMap();
                    try {
                        // Needs a connected client and the runtime permission; either can be lost
                        // between the check in onStart and this callback, which is why there are
                        // two catch blocks.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    } catch (SecurityException e) {
                        log("Location permissions revoked");
                        locationPermissionsGranted = false;
                    } catch (Exception e) {
                        log("google api not initialized");
                        locationPermissionsGranted = false;
                    }
                } else {
                    log("location services found not enabled");
                    locationServicesEnabled = false;
                }
            }

            @Override
            public void failure(Exception e) {
                log("error checking location services");
                locationServicesEnabled = false;
            }

            // Runs setupLocationInformation whatever the result, so the disabled branch with its
            // settings link also appears when the check returns false or fails.
            @Override
            public void complete() {
                setupLocationInformation();
            }
        });
    }

    @Override
    public void onStart() {
        if (PermissionsManager.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("location permissions granted");
            locationPermissionsGranted = true;
        } else {
            log("location permissions denied");
            locationPermissionsGranted = false;
        }
        if (locationPermissionsGranted && googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        reportSaved = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!reportSaved && accidentReport != null) {
            saveReport(null);
            reportSaved = true;
        }
    }

    @Override
    public void onStop() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_fragment_accident_create_edit_report, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayMap<String, String> mMap = new ArrayMap<>();
        mMap.put("section", "sectionOptions");
        mMap.put("subsection", "subSectionDocumentAccident");

        AnalyticsUtil.adobeTrackAction("subsection", mMap);

        // The host's tab at index 6 must implement CreateReportCallback; otherwise this cast
        // throws ClassCastException.
        callback = (CreateReportCallback) activity.getTabs().get(6);
        setupToolbar();
        acquireViews(view);
        UserManagerInterface currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
        }
        if (accidentReport != null) {
            // If object was retained
            setupViews();
        } else {
            // The company-car notice appears only on a fresh entry, not for a retained report; its
            // OK button sends nothing because shouldSendOnOk is false.
            if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                showCompanyCarCallAlert(false);
            }
            if (getArguments() != null && getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
                // Looks for the saved report with an exact millisecond match on its date, which
                // saveReport sets only when it is null. For example, an argument of 1500000000000
                // matches only a report whose getDate().getTime() returns that value. The first
                // match wins.
                Long existingReportDate = getArguments().getLong(ARG_EXISTING_REPORT_DATE);
                List<AccidentReport> accidentReports = userManager.getAccidentReports();
                for (AccidentReport curReport : accidentReports) {
                    if (curReport.getDate().getTime() == existingReportDate) {
                        accidentReport = curReport;
                        break;
                    }
                }
                // When nothing matches, accidentReport stays null, the views are never filled, and
                // the error dialog is shown.
                if (accidentReport != null) {
                    setupViews();
                } else {
                    // We failed to acquire the report
                    onEditReportError();
                }
            } else {
                accidentReport = new AccidentReport();
                setupViews();
            }
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation animation, boolean inTransaction) {
        View view = getView();
        if (view != null) {
            view.setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation animation, boolean inTransaction) {
        View view = getView();
        if (view != null) {
            view.setAlpha(1);
        }
    }

    /**
     * Shown when the requested report cannot be found. The first button leaves without saving. The
     * second only closes the dialog, which leaves unfilled views and a null accidentReport;
     * onPause, setupLocationInformation and populateMap all check for that null.
     */
    private void onEditReportError() {
        AlertDialogUtil.showDefaultDialog(activity, 0, R.string.more_accident_edit_report_error_body, R.string.more_accident_email_error_ok, R.string.more_accident_edit_report_error_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBack(false, false);
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The toolbar's Cancel and Done buttons both call goBack(true, false), so both save. Done does
     * nothing until a first edit has enabled doneButton, while Cancel saves even an untouched
     * report.
     */
    private void setupToolbar() {
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_accident_img_alt_title), getString(R.string.more_accident_create_edit_title), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.more_accident_create_edit_cancel_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(true, false);
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.more_accident_create_edit_done_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doneButton.isEnabled()) {
                    goBack(true, false);
                }
            }
        });
    }

    /**
     * Finds the views and attaches the text watchers before setupViews runs. As a result, setText
     * on a loaded report's non-empty fields fires a watcher and enables Email and Done right away.
     * Each watcher removes itself after its first change, since enabling the buttons is one-way.
     * Email and Done start disabled.
     */
    private void acquireViews(View view) {
        parent = (ScrollView) view.findViewById(R.id.parent);
        driverText = (EditText) view.findViewById(R.id.driver_text);
        driverPhotos = (RecyclerView) view.findViewById(R.id.driver_photos);
        driverPhotosButton = (CallToActionButton) view.findViewById(R.id.driver_photos_button);

        driverText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();
                driverText.removeTextChangedListener(this);
            }
        });

        // Photo previews scroll sideways with padding between items; the damage photo strip below
        // is set up the same way.
        LinearLayoutManager driverPhotosLayoutManager = new LinearLayoutManager(getActivity());
        driverPhotosLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        driverPhotos.setLayoutManager(driverPhotosLayoutManager);
        driverPhotos.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.HORIZONTAL, getActivity().getResources().getDimensionPixelSize(R.dimen.activity_padding)));

        damageText = (EditText) view.findViewById(R.id.damage_text);
        damagePhotos = (RecyclerView) view.findViewById(R.id.damage_photos);
        damagePhotosButton = (CallToActionButton) view.findViewById(R.id.damage_photos_button);

        damageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();
                damageText.removeTextChangedListener(this);
            }
        });

        LinearLayoutManager damagePhotosLayoutManager = new LinearLayoutManager(getActivity());
        damagePhotosLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        damagePhotos.setLayoutManager(damagePhotosLayoutManager);
        damagePhotos.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.HORIZONTAL, getActivity().getResources().getDimensionPixelSize(R.dimen.activity_padding)));

        locationHeader = (SectionHeaderV2) view.findViewById(R.id.location_header);
        locationBody = (TextView) view.findViewById(R.id.location_body);
        locationMapContainer = (ViewGroup) view.findViewById(R.id.location_map_container);
        // A new map fragment is added as a child each time this runs; setupMap later receives its
        // map through getMapAsync.
        mapFragment = new WorkAroundMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.location_map, mapFragment).commit();
        mapPin = (ImageView) view.findViewById(R.id.location_map_pin);
        mapButton = (ImageView) view.findViewById(R.id.location_map_button);
        locationText = (EditText) view.findViewById(R.id.location_text);
        locationMapAddress = (TextView) view.findViewById(R.id.location_map_address);

        locationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();
                locationText.removeTextChangedListener(this);
            }
        });

        emailButton = (CallToActionButton) view.findViewById(R.id.bottom_email);
        emailButton.setEnabled(false);
        doneButton = (CallToActionButton) view.findViewById(R.id.bottom_done);
        doneButton.setEnabled(false);

        claimsWrapper = (LinearLayout) view.findViewById(R.id.bottom_claims_wrapper);
        claimsBody = (TextView) view.findViewById(R.id.bottom_claims_call);
    }

    /**
     * Fills the claims, driver, damage, location and button sections from accidentReport; it needs
     * acquireViews to have run and a non-null report.
     */
    private void setupViews() {
        setupClaimsBody();
        setupDriverInformation();
        setupDamageInformation();
        setupLocationInformation();
        setupBottomButtons();
    }

    /**
     * Dials the claims line through Util, using a display label from resources; it is called from
     * the claims link and from the company-car alert.
     */
    private void callClaims() {
        Util.makePhoneCallIntent("1-800-555-0100", getActivity(), getString(R.string.more_cover_hotel_reimbursement_not_covered_call_number), null);
    }

    private void setupClaimsBody() {
        // The claims section is visible only for a company car; when currentVehicle is null, none
        // of the claims views are touched.
        if (currentVehicle != null) {
            claimsWrapper.setVisibility(currentVehicle.isCompanyCar() ? View.VISIBLE : View.GONE);
            SpannableString spannableBody = new SpannableString(getString(R.string.more_accident_create_edit_claims_body));
            if (DeviceFeatureUtil.hasCallCapacity(getActivity())) {
                final ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        callClaims();
                    }
                };
                // Styles and links the characters from 15 before the end up to, but not including,
                // the last character. With a 60-character body that is indices 45 through 58,
                // since end 59 is exclusive. This requires the string to end with the text to link
                // followed by one more character.
                int start = spannableBody.length() - 15;
                int end = spannableBody.length() - 1;
                spannableBody.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableBody.setSpan(new ForegroundColorSpan(currentBrandColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableBody.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what makes the ClickableSpan respond to taps; without call
                // capacity the text is shown unstyled and without a link.
                claimsBody.setMovementMethod(LinkMovementMethod.getInstance());
            }
            claimsBody.setText(spannableBody);
        }
    }

    /**
     * The request code comes back in onActivityResult and decides which list the photo joins;
     * overridePendingTransition(0, 0) removes the opening animation.
     */
    private void launchAddPhotosActionSheet(int requestCode) {
        Intent intent = new Intent(getActivity(), ActionSheetAddPhotoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Shown when the chosen list already holds 10 photos; the single button just dismisses it.
     */
    private void showPhotoLimitDialog() {
        AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_title_label, R.string.more_accident_photo_error_body, R.string.more_accident_email_error_ok, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null);
    }

    private void setupDriverInformation() {
        // Restores the driver text and photos; both an empty list and a null list hide the strip.
        // The add button also enables Email and Done, then either refuses once there are 10 photos
        // (size >= 10) or opens the action sheet.
        if (!TextUtils.isEmpty(accidentReport.getDriverInfo())) {
            driverText.setText(accidentReport.getDriverInfo());
        }
        if (accidentReport.getDriverImages() != null && accidentReport.getDriverImages().size() > 0) {
            populateDriverPhotos();
        } else {
            driverPhotos.setVisibility(View.GONE);
        }

        driverPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableShareAndDone();
                if (accidentReport.getDriverImages() != null && accidentReport.getDriverImages().size() >= 10) {
                    showPhotoLimitDialog();
                } else {
                    launchAddPhotosActionSheet(REQUEST_DRIVER_PHOTOS);
                }
            }
        });
    }

    private void populateDriverPhotos() {
        // Creates the adapter once, over the report's driver list, and on later calls passes the
        // current list to setImages; in both cases the strip gets the adapter and is shown.
        if (driverPhotosAdapter == null) {
            driverPhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDriverImages(), new PhotoPreviewAdapter.PhotoPreviewCallback() {
                @Override
                public void onPhotoDeleted(String path) {
                    // Removes the first entry equal to path and writes the list back. An empty
                    // list hides the strip; otherwise the adapter is refreshed. The isFinishing
                    // and isAdded guard ignores callbacks after the fragment is gone.
                    if (!activity.isFinishing() && isAdded()) {
                        ArrayList<String> images = accidentReport.getDriverImages();
                        images.remove(path);
                        accidentReport.setDriverImages(images);
                        if (accidentReport.getDriverImages().isEmpty()) {
                            driverPhotos.setVisibility(View.GONE);
                        } else {
                            driverPhotosAdapter.setImages(accidentReport.getDriverImages());
                        }
                    }
                }

                @Override
                public void onPhotoClicked(String path) {
                    // Opens the photo full screen, passing its file path under arg_file_path, with
                    // a slide-up transition.
                    if (!activity.isFinishing() && isAdded()) {
                        Intent intent = new Intent(getActivity(), PhotoFullScreenViewActivity.class);
                        intent.putExtra("arg_file_path", path);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                    }
                }
            });
        } else {
            driverPhotosAdapter.setImages(accidentReport.getDriverImages());
        }
        driverPhotos.setAdapter(driverPhotosAdapter);
        driverPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Follows the same flow as setupDriverInformation, applied to the damage text and the damage
     * photo list, with the same 10-photo limit.
     */
    private void setupDamageInformation() {
        if (!TextUtils.isEmpty(accidentReport.getDamageInfo())) {
            damageText.setText(accidentReport.getDamageInfo());
        }
        if (accidentReport.getDamageImages() != null && accidentReport.getDamageImages().size() > 0) {
            populateDamagePhotos();
        } else {
            damagePhotos.setVisibility(View.GONE);
        }

        damagePhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableShareAndDone();
                if (accidentReport.getDamageImages() != null && accidentReport.getDamageImages().size() >= 10) {
                    showPhotoLimitDialog();
                } else {
                    launchAddPhotosActionSheet(REQUEST_DAMAGE_PHOTOS);
                }
            }
        });
    }

    /**
     * Mirrors populateDriverPhotos for damage photos, with its own adapter that is created once
     * and then refreshed.
     */
    private void populateDamagePhotos() {
        if (damagePhotosAdapter == null) {
            damagePhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDamageImages(), new PhotoPreviewAdapter.PhotoPreviewCallback() {
                @Override
                public void onPhotoDeleted(String path) {
                    if (!activity.isFinishing() && isAdded()) {
                        ArrayList<String> images = accidentReport.getDamageImages();
                        images.remove(path);
                        accidentReport.setDamageImages(images);
                        if (accidentReport.getDamageImages().isEmpty()) {
                            damagePhotos.setVisibility(View.GONE);
                        } else {
                            damagePhotosAdapter.setImages(accidentReport.getDamageImages());
                        }
                    }
                }

                @Override
                public void onPhotoClicked(String path) {
                    if (!activity.isFinishing() && isAdded()) {
                        Intent intent = new Intent(getActivity(), PhotoFullScreenViewActivity.class);
                        intent.putExtra("arg_file_path", path);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
                    }
                }
            });
        } else {
            damagePhotosAdapter.setImages(accidentReport.getDamageImages());
        }
        damagePhotos.setAdapter(damagePhotosAdapter);
        damagePhotos.setVisibility(View.VISIBLE);
    }

    private void setupLocationInformation() {
        // Called from setupViews, from both outcomes of the location-settings check and from the
        // retry dialog, so it has to cope with repeated calls; it returns early while no report
        // exists. With permission and location services it offers map editing. Otherwise it hides
        // the map, shows any saved address and turns the start of the body text into a settings
        // link.
        if (accidentReport == null) {
            return;
        }
        locationText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(accidentReport.getLocationInfo())) {
            locationText.setText(accidentReport.getLocationInfo());
        }

        if (locationPermissionsGranted && locationServicesEnabled) {
            locationHeader.setButtonText(getString(R.string.more_accident_create_edit_location_edit));
            locationHeader.setButtonClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving edit mode locks the map gestures, hides the recenter button and
                    // clears the camera-move listener. Entering edit mode does the reverse, and
                    // any camera move then enables Email and Done.
                    if (locationEditEnabled) {
                        locationEditEnabled = false;
                        locationHeader.setButtonText(getString(R.string.more_accident_create_edit_location_edit));
                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(false);
                            map.getUiSettings().setScrollGesturesEnabled(false);
                        }
                        if (mapButton != null) {
                            mapButton.setVisibility(View.GONE);
                        }
                        if (map != null) {
                            map.setOnCameraMoveStartedListener(null);
                        }
                    } else {
                        locationEditEnabled = true;
                        locationHeader.setButtonText(getString(R.string.more_accident_create_edit_done_button));
                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(true);
                            map.getUiSettings().setScrollGesturesEnabled(true);
                        }
                        if (mapButton != null) {
                            mapButton.setVisibility(View.VISIBLE);
                        }
                        if (map != null) {
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int reason) {
                                    enableShareAndDone();
                                }
                            });
                        }
                    }
                }
            });
            locationBody.setVisibility(View.VISIBLE);
            locationBody.setText(getString(R.string.more_accident_location_body));
            // The map is built only when the client is connected; otherwise the map container and
            // address are hidden. populateMap makes the container visible once a map exists.
            if (googleApiClient.isConnected()) {
                locationMapAddress.setVisibility(View.VISIBLE);
                setupMap();
            } else {
                locationMapContainer.setVisibility(View.GONE);
                locationMapAddress.setVisibility(View.GONE);
            }
        } else {
            locationHeader.setButtonText(null);
            locationBody.setVisibility(View.VISIBLE);
            locationMapContainer.setVisibility(View.GONE);
            // A saved address is shown even without location access. The first comma and any
            // spaces after it become a line break, so "12 Main St, Springfield, IL" reads "12 Main
            // St" with "Springfield, IL" on the next line.
            if (!TextUtils.isEmpty(accidentReport.getAddress())) {
                locationMapAddress.setVisibility(View.VISIBLE);
                String address = accidentReport.getAddress();
                if (address.contains(",")) {
                    address = address.replaceFirst(",\\s*", "\n");
                }
                locationMapAddress.setText(address);
            } else {
                locationMapAddress.setVisibility(View.GONE);
            }
            SpannableString spannableBody = new SpannableString(getString(R.string.more_accident_location_body_disabled));
            // The link opens this app's details screen when permission is missing, or else the
            // location source settings when services are off; it does nothing when both flags are
            // true. The next onStart picks up any change the user makes.
            ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View textView) {
                    if (!locationPermissionsGranted) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (!locationServicesEnabled) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            };
            // The link, color and bold style cover characters 0 through 23 of the
            // disabled-location text, since end 24 is exclusive.
            spannableBody.setSpan(clickableSpan, 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableBody.setSpan(new ForegroundColorSpan(currentBrandColor), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableBody.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            locationBody.setText(spannableBody);
            locationBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Places the pin overlay, wires the recenter button and the touch hook, then requests the map
     * asynchronously. onMapReady sets the gestures from locationEditEnabled, records camera moves
     * and calls populateMap.
     */
    private void setupMap() {
        mapPin.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandMapPin(currentBrand)));

        RelativeLayout.LayoutParams params;

        DisplayMetrics displayMetrics= getActivity().getResources().getDisplayMetrics();
        int xCenter = displayMetrics.widthPixels/2;
        int mapYHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.more_accident_map_height);
        int pinHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.more_map_asset_height);
        int yCenter = mapYHeight/2;
        int yCorrection = (int)(pinHeight * 0.2);

        params = (RelativeLayout.LayoutParams) mapPin.getLayoutParams();
        // The pin's left margin is half the screen width minus a tenth of the pin height, and its
        // bottom margin is half the map height minus a fifth of the pin height. With a 1080 px
        // wide screen, a 600 px map and a 100 px pin, xCenter is 540, yCenter is 300 and
        // yCorrection is 20, giving a 530 px left margin and a 280 px bottom margin.
        params.setMargins(xCenter - (int)(pinHeight * 0.1), 0, 0, yCenter - yCorrection);
        mapPin.setLayoutParams(params);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMapToCurrentLocation(true);
            }
        });
        if (locationEditEnabled) {
            mapButton.setVisibility(View.VISIBLE);
        } else {
            mapButton.setVisibility(View.GONE);
        }
        mapButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.more_btn_disabled_selector));
        // While editing, a touch on the map stops the ScrollView from taking the gesture, so
        // dragging pans the map instead of scrolling the page.
        mapFragment.setListener(new WorkAroundMapFragment.OnTouchListener() {
            public void onTouch() {
                if (locationEditEnabled) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            // Set when a camera move starts and cleared after the idle handler runs, so idle
            // events with no move before them do not trigger a geocode.
            boolean mapMoved;

            @SuppressWarnings({"MissingPermission"})
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (locationEditEnabled) {
                    map.getUiSettings().setScrollGesturesEnabled(true);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                } else {
                    map.getUiSettings().setScrollGesturesEnabled(false);
                    map.getUiSettings().setZoomGesturesEnabled(false);
                }
                map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        mapMoved = true;
                    }
                });
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // After a move settles, the camera target is geocoded for the address
                        // label and stored as lastKnownMapLocation, which stops later device fixes
                        // from recentering the map.
                        if (mapMoved) {
                            double lat = map.getCameraPosition().target.latitude;
                            double lng = map.getCameraPosition().target.longitude;
                            updateMapAddress(lat, lng);
                            lastKnownMapLocation = new LatLng(lat, lng);
                            mapMoved = false;
                        }
                    }
                });
                populateMap();
            }
        });
    }

    @SuppressWarnings({"MissingPermission"})
    private void populateMap() {
        if (accidentReport == null) {
            return;
        }
        if (map == null) {
            return;
        }
        locationMapContainer.setVisibility(View.VISIBLE);
        if (lastKnownMapLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownMapLocation, 14));
            updateMapAddress(lastKnownMapLocation.latitude, lastKnownMapLocation.longitude);
        } else if (accidentReport.getLongitude() != 0 || accidentReport.getLatitude() != 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(accidentReport.getLatitude(), accidentReport.getLongitude()), 14));
        } else {
            moveMapToCurrentLocation(false);
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void moveMapToCurrentLocation(boolean compulsoryMove) {
        if (map == null) {
            return;
        }
        if (lastKnownLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 14));
        } else {
            if (compulsoryMove) {
                AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_title_label, R.string.more_accident_location_error_dialog_body, R.string.more_accident_location_error_some_features_try_again, R.string.more_accident_email_error_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Retry reads the client's last known location and calls this method
                            // again with compulsoryMove true, so a fix that is still missing shows
                            // this dialog again. A SecurityException here leaves the screen
                            // without saving.
                            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            moveMapToCurrentLocation(true);
                        } catch (SecurityException e) {
                            log("Location permissions revoked");
                            goBack(false, false);
                        }
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // Giving up shows DEFAULT_LOCATION at DEFAULT_LOCATION_ZOOM.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_LOCATION_ZOOM));
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Reverse-geocodes a coordinate into locationMapAddress, replacing the first comma and any
     * spaces after it with a line break. A null result, an empty formatted address and a failure
     * all show the loading-error string. saveReport copies whatever this label shows into the
     * report's address.
     */
    private void updateMapAddress(double lat, double lng) {
        GoogleGeocodeClient.getAddress(getActivity(), lat, lng, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(GeocodeResult result) {
                if (result != null && !TextUtils.isEmpty(result.getFormatted_address())) {
                    String formattedAddress = result.getFormatted_address();
                    if (formattedAddress.contains(",")) {
                        formattedAddress = formattedAddress.replaceFirst(",\\s*", "\n");
                    }
                    locationMapAddress.setText(formattedAddress);
                } else {
                    locationMapAddress.setText(R.string.more_accident_location_map_address_loading_error);
                }
            }

            @Override
            public void failure(Exception e) {
                locationMapAddress.setText(R.string.more_accident_location_map_address_loading_error);
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Email first checks that the device can send; for a company car it goes through the claims
     * alert, whose OK then saves and sends. Done saves, shows the saved overlay and leaves.
     */
    private void setupBottomButtons() {
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceFeatureUtil.hasSendCapacity(getActivity())) {
                    if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                        showCompanyCarCallAlert(true);
                    } else {
                        saveReportAndSend();
                    }
                } else {
                    AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_title_label, R.string.more_accident_email_error_no_capacity_body, R.string.more_accident_email_error_ok, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(true, true);
            }
        });
    }

    /**
     * Two-button alert. The first button dismisses and, when shouldSendOnOk is set, continues to
     * saveReportAndSend; the second dismisses and dials claims.
     */
    private void showCompanyCarCallAlert(final boolean shouldSendOnOk) {
        AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_create_edit_claims_title, R.string.more_accident_create_edit_claims_alert_body, R.string.more_accident_email_error_ok, R.string.more_accident_create_edit_claims_call, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (shouldSendOnOk) {
                    saveReportAndSend();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callClaims();
            }
        });
    }

    /**
     * Saves, then builds the email from the saved report. The progress overlay shown in start is
     * not hidden on success, because createAccidentReportEmailIntent shows and hides it again. On
     * failure the overlay is hidden and the save-error dialog appears.
     */
    private void saveReportAndSend() {
        saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.showFullPageProgress();
                }
            }

            @Override
            public void success(Boolean result) {
                if (!activity.isFinishing() && isAdded()) {
                    // Send capacity is checked again after the save finishes, before the email is
                    // built.
                    if (DeviceFeatureUtil.hasSendCapacity(getActivity())) {
                        createAccidentReportEmailIntent();
                    } else {
                        AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_title_label, R.string.more_accident_email_error_no_capacity_body, R.string.more_accident_email_error_ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
                    }
                }
            }

            @Override
            public void failure(Exception e) {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            showUnableToSaveDialog();
                        }
                    });
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Runs BuildAccidentReportEmailTask to get the HTML body and the attachments, then starts an
     * ACTION_SEND_MULTIPLE intent of type text/html. It carries the subject, the attachments as
     * EXTRA_STREAM, and the body rendered through Html.fromHtml. The intent starts only after the
     * progress overlay reports it has hidden; a failure shows the no-attachments dialog instead.
     */
    private void createAccidentReportEmailIntent() {
        new BuildAccidentReportEmailTask(getActivity(), accidentReport, new PelvizoAsyncCallback<BuildAccidentReportEmailTask.SendableAccidentReport, Exception>() {
            @Override
            public void start() {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.showFullPageProgress();
                }
            }

            @Override
            public void success(BuildAccidentReportEmailTask.SendableAccidentReport result) {
                if (!activity.isFinishing() && isAdded()) {
                    SimpleDateFormat dateFormat = Util.getAccidentReportDateFormat();
                    // The subject formats the report date, which saveReport has already set, with
                    // Util's accident report date format.
                    String subject = "Your Accident Report from " + dateFormat.format(accidentReport.getDate());
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("text/html");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result.getAttachments());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(result.getHtmlString()));

                    // The send is counted for analytics when the email is built, before the email
                    // activity starts.
                    AnalyticsUtil.adobeTrackAction("AccAssistSend", "AccAssistSend", "default", null);

                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            startActivity(emailIntent);
                        }
                    });
                }
            }

            @Override
            public void failure(Exception e) {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_title_label, R.string.more_accident_email_error_no_attachments_body, R.string.more_accident_email_error_ok, 0, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                        }
                    });
                }
            }

            @Override
            public void complete() {

            }
        }).execute();
    }

    /**
     * With saveReport false, it just hides the keyboard and leaves. Otherwise, when
     * shouldCallClaims is set, which only the bottom Done button does, it shows an info overlay
     * chosen by company-car status. Then it saves behind the progress overlay: success sets
     * reportSaved so onPause skips its own save, then leaves; failure stays on the form and shows
     * the save-error dialog.
     */
    private void goBack(boolean saveReport, boolean shouldCallClaims) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        if (!saveReport) {
            callback.createReportOnGoBack();
        } else {
            if (shouldCallClaims) {
                if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                    InfoOverlayDialog.newInstance(R.layout.info_overlay_accident_report_saved_company_car, Color.WHITE)
                            .show(getActivity().getSupportFragmentManager(),
                                "overlay_info_dialog");
                } else {
                    InfoOverlayDialog.newInstance(R.layout.info_overlay_accident_report_saved, Color.WHITE)
                            .show(getActivity().getSupportFragmentManager(), "overlay_info_dialog");
                }
            }
            saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
                @Override
                public void start() {
                    if (!activity.isFinishing() && isAdded()) {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }
                }

                @Override
                public void success(Boolean success) {
                    if (!activity.isFinishing() && isAdded()) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                reportSaved = true;
                                callback.createReportOnGoBack();
                            }
                        });
                    }
                }

                @Override
                public void failure(Exception e) {
                    if (!activity.isFinishing() && isAdded()) {
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                reportSaved = false;
                                showUnableToSaveDialog();
                            }
                        });
                    }
                }

                @Override
                public void complete() {

                }
            });
        }
    }

    /**
     * Copies the form into accidentReport and passes it to userManager.addAccidentReport with the
     * given callback, which is null when called from onPause. The date is set only when missing,
     * which keeps the millisecond key that the lookup in onViewCreated matches on. All three text
     * fields are trimmed before storing.
     */
    private void saveReport(PelvizoAsyncCallback<Boolean, Exception> callback) {
        accidentReport.setUserId(userManager.getUserId());
        if (accidentReport.getDate() == null) {
            accidentReport.setDate(new Date(System.currentTimeMillis()));
        }
        // The map's coordinates and the address label are stored only with permission and a
        // visible map container. populateMap shows the container only after map has been set, so
        // map is non-null here.
        if (locationPermissionsGranted && locationMapContainer.getVisibility() == View.VISIBLE) {
            accidentReport.setLatitude(map.getCameraPosition().target.latitude);
            accidentReport.setLongitude(map.getCameraPosition().target.longitude);
            accidentReport.setAddress(locationMapAddress.getText().toString().trim());
        }
        accidentReport.setLocationInfo(locationText.getText().toString().trim());
        accidentReport.setDriverInfo(driverText.getText().toString().trim());
        accidentReport.setDamageInfo(damageText.getText().toString().trim());

        userManager.addAccidentReport(accidentReport, false, callback);
    }

    private void showUnableToSaveDialog() {
        // Both buttons only dismiss, leaving the user on the form with the edits still in place so
        // they can try saving again.
        AlertDialogUtil.showDefaultDialog(activity, R.string.more_accident_title_label, R.string.more_accident_create_edit_save_error_body, R.string.more_accident_email_error_ok, R.string.more_accident_edit_report_error_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activity.isFinishing() && isAdded()) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    AlertDialogUtil.showDefaultDialog(activity, R.string.more_fragment_accident_photo_error_title, R.string.more_fragment_accident_photo_error_description, R.string.more_accident_email_error_ok, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
                    return;
                }

                // The report can be null here when the saved-report lookup failed; the photo then
                // starts a new report.
                if (accidentReport == null) {
                    accidentReport = new AccidentReport();
                }
                String photoPath = data.getStringExtra("key_internal_photo_path");
                switch (requestCode) {
                    case REQUEST_DRIVER_PHOTOS:
                        if (accidentReport.getDriverImages() == null) {
                            accidentReport.setDriverImages(new ArrayList<String>());
                        }
                        accidentReport.getDriverImages().add(photoPath);
                        populateDriverPhotos();
                        break;
                    case REQUEST_DAMAGE_PHOTOS:
                        if (accidentReport.getDamageImages() == null) {
                            accidentReport.setDamageImages(new ArrayList<String>());
                        }
                        accidentReport.getDamageImages().add(photoPath);
                        populateDamagePhotos();
                        break;
                }
            }
        }
    }

    /**
     * Enables Email and Done; within this fragment, only acquireViews disables them, so after the
     * first edit, photo button tap or map move they stay enabled.
     */
    private void enableShareAndDone() {
        emailButton.setEnabled(true);
        doneButton.setEnabled(true);
    }
}
