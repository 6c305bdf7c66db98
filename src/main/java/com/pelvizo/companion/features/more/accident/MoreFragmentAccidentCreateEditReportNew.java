/*
 * Runs the screen for creating or editing one accident report: free text and photos for the driver
 * and the damage, a location chosen on a map or typed in, then saving through the user manager and
 * optionally emailing the report. onAttach binds the host activity, onCreate builds the location
 * request and the Play services client, and onViewCreated finds or creates the report and fills
 * the views from it. onStart connects the client only when location permission is held;
 * onConnected then checks the device location settings, and that check decides whether the
 * location section shows a pannable map or a fallback message. accidentReport is the one model
 * that the photo results change and that saveReport fills from the views before it is stored. The
 * map fields rely on order: populateMap does nothing until getMapAsync has delivered the map.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import android.widget.Toast;

import androidx.annotation.ColorInt;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.components.PhotoFullScreenViewActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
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

import java.util.ArrayList;
import java.util.Date;

public class MoreFragmentAccidentCreateEditReportNew extends PelvizoFragment {
    /**
     * Argument key whose long value is the millisecond timestamp of an existing report's date.
     * When it is present, onViewCreated edits the report with exactly that date instead of
     * starting a new one, and onCreate skips the start analytics event.
     */
    public static final String ARG_EXISTING_REPORT_DATE = "arg_existing_report_date";

    /**
     * Request codes passed to the add-photo action sheet and matched again in onActivityResult, so
     * that each returned photo path joins either the driver list or the damage list.
     */
    public static final int REQUEST_DRIVER_PHOTOS = 1;
    public static final int REQUEST_DAMAGE_PHOTOS = 2;

    /**
     * Fallback camera target, used with DEFAULT_LOCATION_ZOOM when the device location is
     * unavailable and the user taps OK instead of trying again in moveMapToCurrentLocation.
     */
    static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864);
    static final float DEFAULT_LOCATION_ZOOM = 3.2f;

    /**
     * The report being edited, read by view setup and written by photo results and saveReport. The
     * field outlives view recreation, which is how onViewCreated tells a first show from a return
     * to this fragment.
     */
    AccidentReport accidentReport;
    private DocumentAccidentActivity activity;

    PelvizoApp pelvizoApp;
    UserManagerInterface userManager;
    VehicleManagerInterface currentVehicle;
    @ColorInt int currentBrandColor;
    int currentBrand;

    ScrollView parent;

    /**
     * Map centre the user last panned to, stored when the camera goes idle after a move. While it
     * is non-null it takes priority in populateMap and keeps later device fixes from recentring
     * the map.
     */
    LatLng lastKnownMapLocation;
    /**
     * Latest device fix from the fused location listener. It is cleared when the API client is
     * suspended or fails, and moveMapToCurrentLocation needs it to be non-null before it can move.
     */
    Location lastKnownLocation;
    CreateReportCallback callback;
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    LocationListener locationListener;
    boolean locationServicesEnabled;
    boolean locationPermissionsGranted;

    /**
     * Map edit mode, toggled by the location header button. It controls map gestures, whether the
     * my-location button shows, and whether touching the map stops the scroll view from taking the
     * gesture.
     */
    boolean locationEditEnabled = false;
    /**
     * Set when a camera move starts and cleared once the idle listener has handled that move, so
     * an idle event with no move before it does not start a reverse-geocode lookup.
     */
    boolean mapMoved;

    EditText driverText;
    RecyclerView driverPhotos;
    PhotoPreviewAdapter driverPhotosAdapter;
    CallToActionButton driverPhotosButton;

    EditText damageText;
    RecyclerView damagePhotos;
    PhotoPreviewAdapter damagePhotosAdapter;
    CallToActionButton damagePhotosButton;

    SectionHeaderV2 locationHeader;
    TextView locationBody;
    EditText locationText;
    ImageView mapButton;
    ViewGroup locationMapContainer;
    WorkAroundMapFragment mapFragment;
    ImageView mapPin;
    TextView locationMapAddress;
    GoogleMap map;

    TextView claimsBody;
    LinearLayout claimsWrapper;

    CallToActionButton emailButton;
    CallToActionButton doneButton;
    /**
     * Set to true after the save in goBack succeeds; set back to false on every resume and after a
     * failed save.
     */
    boolean reportSaved;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any other host raises ClassCastException here. This happens before onCreate, which
            // already needs activity for the brand colour and for the API client builder.
            activity = (DocumentAccidentActivity ) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by DocumentAccidentActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();

        currentBrand = pelvizoApp.getCurrentBrand();
        // The brand text colour is resolved once and reused for the clickable spans in the claims
        // notice and in the no-location message.
        currentBrandColor = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(currentBrand));

        // Only a new report (no existing-date argument) counts as the start of the accident
        // assistant for analytics.
        if (getArguments() == null || !getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
            AnalyticsUtil.adobeTrackAction("AccAssistStart", "AccAssistStart", "default", null);
        }

        // Balanced-power updates no faster than every 60,000 ms (60 * 1000) and nominally every
        // 3,600,000 ms (60 * 60 * 1000, one hour). The same request is what DeviceFeatureUtil
        // checks the device settings against.
        locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setFastestInterval(60 * 1000)
                .setInterval(60 * 60 * 1000);

        // Every fix is stored, but the map is only recentred while the user has not chosen a
        // position, so a background update cannot undo a manual pan.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastKnownLocation = location;
                if (lastKnownMapLocation == null) {
                    populateMap();
                }
            }
        };

        // The client is only built here. onStart connects it, and onConnected runs the settings
        // check that leads into the map setup.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        log("google api client gained connection");
                        checkLocationServicesEnabled();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        log("google api client connection suspended");
                        // Suspension and failure are handled the same way: the fix is dropped as
                        // stale and the retry dialog is shown.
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
     * Try again calls connect again, which reruns onConnected if it succeeds. OK rebuilds the
     * location section with the current flags, which keeps manual text entry available without the
     * map.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.more_accident_reports_google_play_connect_error,
                R.string.more_accident_reports_google_play_retry,
                R.string.dialog_button_try_again,
                R.string.dialog_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        googleApiClient.connect();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setupLocationInformation();

                        dialog.dismiss();
                    }
                });
    }

    private void checkLocationServicesEnabled() {
        // The result decides the location UI. Enabled sets the services flag, rebuilds the section
        // into its map branch, sets up the map and subscribes to fixes. Disabled or an error
        // clears the flag.
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient,
                locationRequest,
                new PelvizoAsyncCallback<Boolean, Exception>() {
                    @Override public void start() {}
                    @Override public void success(Boolean enabled) {
                        if (enabled) {
                            log("location services found enabled");
                            locationServicesEnabled = true;

                            setupLocationInformation();
                            setupMap();

                            try {
                                // A SecurityException here means permission was revoked after
                                // onStart checked it. The permission flag is cleared so the next
                                // setupLocationInformation shows the fallback branch.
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
                    @Override public void failure(Exception e) {
                        log("error checking location services");
                        locationServicesEnabled = false;
                    }
                    @Override public void complete() {
                        // complete runs after success and after failure, so the section is rebuilt
                        // once more from the final flags. With services off, for example, it ends
                        // on the no-location message and the map stays hidden.
                        setupLocationInformation();
                    }
                }
        );
    }

    @Override
    public void onStart() {
        // Permission is checked on every start, so granting or revoking it in system settings and
        // coming back is picked up here.
        if (PermissionsManager.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("location permissions granted");
            locationPermissionsGranted = true;
        }else{
            log("location permissions denied");
            locationPermissionsGranted = false;
        }
        // Without permission the client stays disconnected, and setupLocationInformation keeps
        // showing the fallback text with the link to the app settings.
        if (locationPermissionsGranted && googleApiClient != null) {
            googleApiClient.connect();
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Each resume starts with the report marked as not yet saved.
        reportSaved = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                // Location updates are removed only while connected. The client is then
                // disconnected unconditionally so it can be connected again in onStart.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }

            googleApiClient.disconnect();
        }

        // Pending reverse-geocode lookups are cancelled so that their callbacks do not write into
        // locationMapAddress after the fragment has stopped.
        GoogleGeocodeClient.cancelAllRequests(activity);

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2_more_fragment_accident_reports_create_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayMap<String,String> data = new ArrayMap<>();
        data.put("section","sectionOptions");
        data.put("subsection","subSectionDocumentAccident");
        AnalyticsUtil.adobeTrackAction("subsection", data);

        // The host must also implement CreateReportCallback. onAttach only checks its class, and
        // this cast throws if the interface is missing.
        callback = (CreateReportCallback) activity;

        setupToolbar();
        acquireViews(view);

        // The vehicle is read again on every view creation. If there is no current user it stays
        // null, which hides the claims notice and skips both company-car prompts.
        UserManagerInterface user = pelvizoApp.getCurrentUser();
        if (user != null) {
            currentVehicle = user.getCurrentVehicle();
        }

        // A null report means the fragment instance is new. A retained instance coming back from
        // the back stack keeps its report and goes straight to setupViews.
        if (accidentReport == null) {
            // make the assumption this happens the first time we are called

            if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                // The company-car claims prompt is shown once at the start with sendOnOk false, so
                // its OK button only closes it.
                showCompanyCarCallAlert(false);
            }

            if (getArguments() != null && getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {

                Long existingReportDate = getArguments().getLong(ARG_EXISTING_REPORT_DATE);

                // Linear search that matches the exact millisecond timestamp; the first match
                // wins. This works as a key because saveReport assigns a report's date only once.
                for (AccidentReport report : userManager.getAccidentReports()) {
                    if (report.getDate().getTime() == existingReportDate) {
                        accidentReport = report;
                        break;
                    }
                }

                // With no match the views are not filled, and the error dialog lets the user leave
                // without saving.
                if (accidentReport == null) {
                    // if this fails, we'll go backwards
                    onEditReportError();
                } else {
                    setupViews();
                }
            } else {
                // A new report starts empty. Its date, user and fields are assigned in saveReport.
                accidentReport = new AccidentReport();
                setupViews();
            }
        } else {
            // Returning with a retained report rebuilds the views from the model, which also
            // refills the EditTexts created by the new layout.
            setupViews();
        }
    }

    @Override
    protected void onFragmentTransactionStart(Animation anim, boolean enter) {
        View view = getView();
        if (view != null) {
            // The view is kept invisible for the whole transition animation and shown again when
            // it ends.
            view.setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation anim, boolean enter) {
        View view = getView();
        if (view != null) {
            view.setAlpha(1);
        }
    }

    private void onEditReportError() {
        // OK leaves without saving through goBack. Cancel only closes the dialog and leaves the
        // screen on an unfilled report.
        AlertDialogUtil.showDefaultDialog(activity,
                0,
                R.string.more_accident_reports_edit_error,
                R.string.dialog_button_ok,
                R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // wrap up this fragment
                        goBack(false, false);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void setupToolbar() {
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.more_accident_reports_title),
                getString(R.string.more_document_accident_toolbar_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.toolbar_back_button_help_text),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack(false, false);
                    }
                });
        // The right toolbar button treats the bottom Done button's enabled state as "the user has
        // entered something". It saves without the overlay that the bottom Done button shows;
        // before any input it only shows a toast.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.share_feature_generic_done_button),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doneButton.isEnabled()) {
                            goBack(true, false);
                        } else {
                            Toast.makeText(getContext(), R.string.more_accident_reports_generic_done_empty_message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void acquireViews(View view) {
        parent = (ScrollView) view.findViewById(R.id.scrollView);

        driverText = (EditText) view.findViewById(R.id.driver_info_edit_text);
        // we need to watch this for text change
        driverText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();
                driverText.removeTextChangedListener(this);
            }
        });
        driverPhotos = (RecyclerView) view.findViewById(R.id.driver_photos_container);
        // Photos scroll in a horizontal strip, with the standard padding placed between items by
        // SimpleListDecoration.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        driverPhotos.setLayoutManager(layoutManager);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.standard_spacing_padding);

        driverPhotos.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.HORIZONTAL, padding));
        driverPhotosButton = (CallToActionButton) view.findViewById(R.id.driver_photos_button);

        damageText = (EditText) view.findViewById(R.id.damage_info_edit_text);
        // we need to watch this for text change
        damageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();
                damageText.removeTextChangedListener(this);
            }
        });
        damagePhotos = (RecyclerView) view.findViewById(R.id.damage_photos_container);
        LinearLayoutManager damagePhotosLayoutManager = new LinearLayoutManager(activity);
        damagePhotosLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        damagePhotos.setLayoutManager(damagePhotosLayoutManager);
        int damagePhotosPadding = activity.getResources().getDimensionPixelSize(R.dimen.standard_spacing_padding);
        damagePhotos.addItemDecoration(new SimpleListDecoration(LinearLayoutManager.HORIZONTAL, damagePhotosPadding));
        damagePhotosButton = (CallToActionButton) view.findViewById(R.id.damage_photos_button);

        locationHeader = (SectionHeaderV2) view.findViewById(R.id.location_header);
        locationBody = (TextView) view.findViewById(R.id.location_body);
        locationMapContainer = (ViewGroup) view.findViewById(R.id.location_map);
        // A fresh map fragment is added as a child on every view creation. The commit is
        // asynchronous, so the GoogleMap is only obtained later through getMapAsync in setupMap.
        mapFragment = new WorkAroundMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.location_map_fragment, mapFragment).commit();

        mapPin = (ImageView) view.findViewById(R.id.map_pin);
        mapButton = (ImageView) view.findViewById(R.id.my_location_button);

        locationText = (EditText) view.findViewById(R.id.location_info_edit_text);
        // we need to watch this for text change
        locationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();
                locationText.removeTextChangedListener(this);
            }
        });
        locationMapAddress = (TextView) view.findViewById(R.id.location_map_address);


        emailButton = (CallToActionButton) view.findViewById(R.id.email_button);
        // Both buttons start disabled until the first text edit, a tap on an add-photo button, or
        // a camera move in map edit mode.
        emailButton.setEnabled(false);
        doneButton = (CallToActionButton) view.findViewById(R.id.done_button);
        doneButton.setEnabled(false);

        claimsWrapper = (LinearLayout) view.findViewById(R.id.claims_notice);
        claimsBody = (TextView) view.findViewById(R.id.claims_body);
    }

    private void setupViews() {
        // Requires acquireViews to have run and accidentReport to be non-null. The location
        // section is built here and again by the asynchronous Play services callbacks.
        setupClaimsBody();

        setupDriverInformation();
        setupDamageInformation();
        setupLocationInformation();

        setupBottomButtons();
    }

    private void callClaims() {
        // Opens the dialer flow through Util with the claims number and a localized title.
        Util.makePhoneCallIntent("1-800-555-0199",
                activity,
                getString(R.string.more_accident_reports_claims_call_title),
                null);
    }

    private void setupClaimsBody() {
        if (currentVehicle != null) {
            // only company vehicles
            int visibility = currentVehicle.isCompanyCar() ? View.VISIBLE : View.GONE;
            claimsWrapper.setVisibility(visibility);

            SpannableString claims = new SpannableString(getString(R.string.more_accident_reports_claims_body));

            if (DeviceFeatureUtil.hasCallCapacity(activity)) {
                ClickableSpan span = new NoUnderlineClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        callClaims();
                    }
                };
                // The clickable range is the last 15 characters except the final one. For an
                // 80-character string that is 65 to 79 (end exclusive), so a trailing period is
                // left out of the link.
                int startPos = claims.length() - 15;
                int endPos = claims.length() - 1;

                claims.setSpan(span, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                claims.setSpan(new ForegroundColorSpan(currentBrandColor), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                claims.setSpan(new StyleSpan(Typeface.BOLD), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // LinkMovementMethod is what delivers taps to the ClickableSpan. Without call
                // capability the text is shown plainly, with no span.
                claimsBody.setMovementMethod(LinkMovementMethod.getInstance());
            }
            claimsBody.setText(claims);
        }
    }

    private void launchAddPhotosActionSheet(int request) {
        // The request code comes back in onActivityResult to route the photo. The single-top flag
        // and the zero transition make the action sheet open over this screen without animation.
        Intent actionSheetIntent = new Intent(activity, ActionSheetAddPhotoActivity.class);
        actionSheetIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(actionSheetIntent, request);
        activity.overridePendingTransition(0,0);
    }

    private void showPhotoLimitDialog() {
        // One-button dialog. The zero and the null listener leave out the second button.
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.generic_error_title,
                R.string.more_accident_reports_photo_limit_message,
                R.string.dialog_button_ok,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);

    }

    private void setupDriverInformation() {
        if (!TextUtils.isEmpty(accidentReport.getDriverInfo())) {
            driverText.setText(accidentReport.getDriverInfo());
        }

        // An empty or missing list hides the strip. populateDriverPhotos shows it again when the
        // first photo arrives.
        if (accidentReport.getDriverImages() != null && accidentReport.getDriverImages().size() > 0) {
            populateDriverPhotos();
        } else {
            driverPhotos.setVisibility(View.GONE);
        }

        driverPhotosButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // enables share and done even when no text was changed
                        enableShareAndDone();

                        // The limit is checked before launching. With 9 photos the sheet opens and
                        // the tenth can be added; with 10 the dialog appears instead. Each result
                        // adds one path, so this button cannot take a list beyond 10.
                        if (accidentReport.getDriverImages() != null && accidentReport.getDriverImages().size() >= 10) {
                            showPhotoLimitDialog();
                        } else {
                            launchAddPhotosActionSheet(REQUEST_DRIVER_PHOTOS);
                        }
                    }
                }
        );
    }

    private void populateDriverPhotos() {
        // The adapter is created once per fragment instance and reused; later calls only push the
        // report's current list into it.
        if (driverPhotosAdapter == null) {
            driverPhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDriverImages(), new PhotoPreviewAdapter.PhotoPreviewCallback() {
                @Override
                public void onPhotoDeleted(String internalFilePath) {
                    // Adapter callbacks can arrive after the host is finishing or the fragment is
                    // detached; in that case they return without touching the report or the views.
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    ArrayList<String> driverImages = accidentReport.getDriverImages();
                    // Removes the first entry equal to the path and writes the list back. When the
                    // list becomes empty the strip is hidden and the adapter is not refreshed.
                    driverImages.remove(internalFilePath);
                    accidentReport.setDriverImages(driverImages);

                    if (accidentReport.getDriverImages().isEmpty()) {
                        driverPhotos.setVisibility(View.GONE);
                    } else {
                        driverPhotosAdapter.setImages(accidentReport.getDriverImages());
                    }
                }

                @Override
                public void onPhotoClicked(String internalFilePath) {
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    // The full-screen viewer receives the file path under the arg_file_path extra
                    // and opens with the drop-up animation pair.
                    Intent viewerIntent = new Intent(activity, PhotoFullScreenViewActivity.class);
                    viewerIntent.putExtra("arg_file_path", internalFilePath);
                    startActivity(viewerIntent);
                    activity.overridePendingTransition(R.anim.activity_drop_up_enter, R.anim.activity_drop_up_exit);
                }
            });
        } else {
            driverPhotosAdapter.setImages(accidentReport.getDriverImages());
        }

        driverPhotos.setAdapter(driverPhotosAdapter);
        driverPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors setupDriverInformation for the damage text, the damage photos and their 10-photo
     * limit.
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

        damagePhotosButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping add photo enables share and done even when no photo is then
                        // added.
                        enableShareAndDone();

                        if (accidentReport.getDamageImages() != null && accidentReport.getDamageImages().size() >= 10) {
                            showPhotoLimitDialog();
                        } else {
                            launchAddPhotosActionSheet(REQUEST_DAMAGE_PHOTOS);
                        }
                    }
                }
        );
    }

    private void populateDamagePhotos() {
        // Same lazily created, reused adapter as the driver strip, with the same lifecycle guards
        // and delete and view behaviour for damage photos.
        if (damagePhotosAdapter == null) {
            damagePhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDamageImages(), new PhotoPreviewAdapter.PhotoPreviewCallback() {
                @Override
                public void onPhotoDeleted(String internalFilePath) {
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    ArrayList<String> damageImages = accidentReport.getDamageImages();
                    damageImages.remove(internalFilePath);
                    accidentReport.setDamageImages(damageImages);

                    if (accidentReport.getDamageImages().isEmpty()) {
                        damagePhotos.setVisibility(View.GONE);
                    } else {
                        damagePhotosAdapter.setImages(accidentReport.getDamageImages());
                    }
                }

                @Override
                public void onPhotoClicked(String internalFilePath) {
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    Intent viewerIntent = new Intent(activity, PhotoFullScreenViewActivity.class);
                    viewerIntent.putExtra("arg_file_path", internalFilePath);
                    startActivity(viewerIntent);
                    activity.overridePendingTransition(R.anim.activity_drop_up_enter, R.anim.activity_drop_up_exit);
                }
            });
        } else {
            damagePhotosAdapter.setImages(accidentReport.getDamageImages());
        }

        damagePhotos.setAdapter(damagePhotosAdapter);
        damagePhotos.setVisibility(View.VISIBLE);
    }

    private void setupLocationInformation() {
        // This method is also called from the settings check and the Play services error dialog,
        // which can complete before onViewCreated has assigned a report.
        if (accidentReport == null) {
            // can happen when async data calls return
            return;
        }

        // The typed location field shows in both branches, so the user can always describe the
        // place in words.
        locationText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(accidentReport.getLocationInfo())) {
            locationText.setText(accidentReport.getLocationInfo());
        }

        // The map branch needs both the permission and enabled location services. Losing either
        // one shows the fallback text and the saved address instead.
        if (locationPermissionsGranted && locationServicesEnabled) {
            locationHeader.setButtonText(getString(R.string.more_accident_reports_location_change_to_edit_text));
            // The header button toggles edit mode. Entering it turns on pan and zoom, shows the
            // my-location button and makes camera moves enable share and done. Leaving it reverses
            // all three.
            locationHeader.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locationEditEnabled) {
                        locationEditEnabled = false;
                        locationHeader.setButtonText(getString(R.string.more_accident_reports_location_change_to_edit_text));

                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(false);
                            map.getUiSettings().setScrollGesturesEnabled(false);
                        }
                        if (mapButton != null) {
                            mapButton.setVisibility(View.GONE);
                        }


                        if (map != null) {
                            // This replaces the listener from onMapReady, so it must still set
                            // mapMoved.
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int reason) {
                                    mapMoved = true;
                                }
                            });
                        }
                    } else {
                        locationEditEnabled = true;

                        locationHeader.setButtonText(getString(R.string.share_feature_generic_done_button));

                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(true);
                            map.getUiSettings().setScrollGesturesEnabled(true);
                        }
                        if (mapButton != null) {
                            mapButton.setVisibility(View.VISIBLE);
                        }

                        if (map != null) {
                            // In edit mode a camera move both marks the map as moved, for the idle
                            // listener's geocoding, and enables the share and done buttons.
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int reason) {
                                    mapMoved = true;
                                    enableShareAndDone();
                                }
                            });
                        }
                    }
                }
            });

            locationBody.setVisibility(View.VISIBLE);
            locationBody.setText(getString(R.string.more_accident_reports_location_info_body));

            // The map is set up only once the client is connected. Before that, the map container
            // and the address stay hidden.
            if (googleApiClient.isConnected()) {
                // maybe we're still loading, but the map and map pin should show up
                locationMapAddress.setVisibility(View.VISIBLE);

                setupMap();
            } else {
                locationMapContainer.setVisibility(View.GONE);
                locationMapAddress.setVisibility(View.GONE);
            }
        } else {
            // A null button text removes the header action, since edit mode means nothing without
            // the map.
            locationHeader.setButtonText(null);

            locationBody.setVisibility(View.VISIBLE);
            locationMapContainer.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(accidentReport.getAddress())) {
                locationMapAddress.setVisibility(View.VISIBLE);
                String address = accidentReport.getAddress();
                String safeAddress = address;
                String firstRegex = ",\\s*";

                // Only the first comma and the whitespace after it become a line break. "12 Main
                // St, Springfield, IL" is shown as "12 Main St" above "Springfield, IL".
                if (address.contains(",")) {
                    safeAddress = address.replaceFirst(firstRegex, "\n");
                }
                locationMapAddress.setText(safeAddress);
            } else {
                locationMapAddress.setVisibility(View.GONE);
            }

            SpannableString noPermissionSpan = new SpannableString(getString(R.string.more_accident_reports_no_location_message));
            // The tap target depends on which flag is false. Missing permission opens this app's
            // details page in system settings; otherwise, with services off, it opens the location
            // source settings. Both intents start in a new task.
            ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (!locationPermissionsGranted) {
                        // no permissions, so open the application settings
                        Intent goPermissionSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        goPermissionSettings.addCategory(Intent.CATEGORY_DEFAULT);
                        goPermissionSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goPermissionSettings);
                    } else if (!locationServicesEnabled) {
                        // location services disabled, so open settings
                        Intent gpsOptionsIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(gpsOptionsIntent);
                    }
                }
            };
            // Link, brand colour and bold all cover characters 0 to 24 (end exclusive) of the
            // no-location message.
            noPermissionSpan.setSpan(clickableSpan, 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            noPermissionSpan.setSpan(new ForegroundColorSpan(currentBrandColor), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            noPermissionSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            locationBody.setText(noPermissionSpan);
            locationBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void setupMap() {
        // setup pin
        int drawable = BrandUtil.getBrandMapPin(currentBrand);
        Drawable pinDrawable = ContextCompat.getDrawable(activity, drawable);
        mapPin.setImageDrawable(pinDrawable);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int mapHeight = activity.getResources().getDimensionPixelSize(R.dimen.more_fragment_accident_reports_create_location_height_new);
        int pinDiameter = activity.getResources().getDimensionPixelSize(R.dimen.standard_container_padding);

        // pin point is offset 10% of the pin size from the left and 20% from the bottom
        double pinPointMargin = pinDiameter * .2;
        double pinPointMarginLeft = pinDiameter * .1;
        // The margins place the pin's tip over the map centre. With a screen width of 1080, a map
        // height of 600 and a pin of 40, the left margin is 540 - 4 = 536 and the bottom margin is
        // 300 - 8 = 292.
        int xPos = (screenWidth / 2) - (int) pinPointMarginLeft;
        int yPos = (mapHeight / 2) - (int) pinPointMargin;

        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mapPin.getLayoutParams();
        layout.setMargins(xPos, 0, 0, yPos);
        mapPin.setLayoutParams(layout);

        // The my-location button forces a move: if no fix is known it asks the user instead of
        // silently doing nothing.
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
        mapButton.setBackground(ContextCompat.getDrawable(activity,
                R.drawable.locate_me_rounded_background_circle));

        // The scroll view is only stopped from taking the gesture in edit mode; otherwise a drag
        // over the map scrolls the page.
        mapFragment.setListener(new WorkAroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                if (locationEditEnabled) {
                    // keep the page from scrolling while the map is being panned
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        // Gestures are set from the current edit mode when the map arrives. Then the move and idle
        // listeners are installed, and populateMap places the camera now that map is non-null.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap passedMap) {
                map = passedMap;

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
                        // Only a move that actually happened leads to a lookup. The new centre is
                        // then reverse-geocoded into locationMapAddress, whose text saveReport
                        // later stores as the address.
                        if (mapMoved) {
                            double latitude = map.getCameraPosition().target.latitude;
                            double longitude = map.getCameraPosition().target.longitude;
                            updateMapAddress(latitude, longitude);

                            // remembered so populateMap can restore this position
                            lastKnownMapLocation = new LatLng(latitude, longitude);
                            mapMoved = false;
                        }
                    }
                });

                populateMap();
            }
        });
    }

    private void populateMap() {
        // Both guards matter because populateMap is called from the location listener as well as
        // from onMapReady, in either order.
        if (accidentReport == null) {
            // can happen when async data calls return
            return;
        }
        if (map == null) {
            // can happen when async calls return before the map is ready
            return;
        }

        // Reaching this point means a map exists, so the container is shown even if the camera
        // does not move below.
        locationMapContainer.setVisibility(View.VISIBLE);

        // Priority order: the position the user panned to, then the saved coordinates, then the
        // device location. All of them use zoom 14.
        if (lastKnownMapLocation != null) {
            // after rotation for example
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownMapLocation, 14));
            updateMapAddress(lastKnownMapLocation.latitude, lastKnownMapLocation.longitude);
        } else {
            // A latitude and longitude of both exactly 0 is treated as "no saved position", and the
            // map falls back to the device's location.
            if (accidentReport.getLongitude() == 0 &&
                    accidentReport.getLatitude() == 0) {
                // A non-compulsory move quietly does nothing when no fix exists yet. The location
                // listener calls populateMap again when the first fix arrives.
                moveMapToCurrentLocation(false);
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(accidentReport.getLatitude(), accidentReport.getLongitude()), 14));
            }
        }
    }

    /**
     * compulsoryMove is true only from the my-location button. It turns a missing fix into a
     * dialog instead of a silent return.
     */
    private void moveMapToCurrentLocation(boolean compulsoryMove) {
        if (map == null) {
            return;
        }

        if (lastKnownLocation == null) {
            if (!compulsoryMove) {
                return;
            } else {
                AlertDialogUtil.showDefaultDialog(activity,
                        R.string.generic_error_title,
                        R.string.more_accident_reports_location_unavailable_message,
                        R.string.dialog_button_try_again,
                        R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Try again reads the client's last known location and calls
                                    // this method again; if the fix is still null the same dialog
                                    // opens again.
                                    lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                    moveMapToCurrentLocation(true);
                                }catch(SecurityException e){
                                    // Removed on device permissions
                                    log("Location permissions revoked");
                                    // The permission was revoked while the screen was open, so the
                                    // user leaves without saving.
                                    goBack(false, false);
                                }
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK gives up on the device location and shows the wide default
                                // view.
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_LOCATION_ZOOM));

                                dialog.dismiss();
                            }
                        });
            }
        } else {
            LatLng latlng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
        }
    }

    private void updateMapAddress(double lat, double lng) {
        // Reverse geocoding fills the address label. A result that is null or has an empty
        // formatted address, and any failure, show the unable-to-find text instead, which
        // saveReport would then store as the address.
        GoogleGeocodeClient.getAddress(activity, lat, lng, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            @Override
            public void start() {}

            @Override
            public void success(GeocodeResult reverseGeocodedAddress) {
                if (reverseGeocodedAddress != null && !TextUtils.isEmpty(reverseGeocodedAddress.getFormatted_address())) {
                    String address = reverseGeocodedAddress.getFormatted_address();
                    String firstRegex = ",\\s*";

                    // Uses the same first-comma-to-line-break layout as the saved address in
                    // setupLocationInformation.
                    if (address.contains(",")) {
                        String safeAddress = address.replaceFirst(firstRegex, "\n");
                        locationMapAddress.setText(safeAddress);
                    } else {
                        locationMapAddress.setText(address);
                    }
                } else {
                    locationMapAddress.setText(R.string.more_accident_reports_location_unable_to_find_address);
                }
            }

            @Override
            public void failure(Exception e) {
                locationMapAddress.setText(R.string.more_accident_reports_location_unable_to_find_address);
            }

            @Override
            public void complete() {

            }
        });
    }

    private void setupBottomButtons() {
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send capability is checked before anything is saved, so a device that cannot
                // send loses nothing and only sees the error dialog.
                if (!DeviceFeatureUtil.hasSendCapacity(activity)) {
                    AlertDialogUtil.showDefaultDialog(activity,
                            R.string.generic_error_title,
                            R.string.more_accident_reports_device_no_send,
                            R.string.dialog_button_ok,
                            0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                    return;
                }

                // For a company car the claims prompt comes first. Its OK button saves and sends;
                // its call button calls claims instead and does not send.
                if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                    showCompanyCarCallAlert(true);
                } else {
                    saveReportAndSend();
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom Done button saves and shows the completion overlay, unlike the
                // toolbar Done button.
                goBack(true, true);
            }
        });
    }

    private void showCompanyCarCallAlert(final boolean sendOnOk) {
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.more_accident_reports_claims_dialog_title,
                R.string.more_accident_reports_claims_dialog_message,
                R.string.dialog_button_ok,
                R.string.more_accident_reports_claims_dialog_call,
                new DialogInterface.OnClickListener() {
                    // OK closes the dialog first and sends only when opened from the email button.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (sendOnOk) {
                            saveReportAndSend();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The second button replaces the send with a call to claims.
                        callClaims();
                    }
                });
    }

    private void saveReportAndSend() {
        // The progress page goes up when the save starts. After success it is hidden by the
        // callbacks of the email builder, not here.
        saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {
                if (activity.isFinishing() || !isAdded()) {
                    // destroyed
                    return;
                }

                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Boolean reportSaved) {
                if (activity.isFinishing() || !isAdded()) {
                    // destroyed
                    return;
                }

                // Capability is checked again after the save, because the email intent can only be
                // built and started once the report is stored.
                if (DeviceFeatureUtil.hasSendCapacity(activity)) {
                    createAccidentReportEmailIntent();
                } else {
                    AlertDialogUtil.showDefaultDialog(activity,
                            R.string.generic_error_title,
                            R.string.more_accident_reports_device_no_send,
                            R.string.dialog_button_ok,
                            0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                }
            }

            @Override
            public void failure(Exception e) {
                if (activity.isFinishing() || !isAdded()) {
                    // destroyed
                    return;
                }

                // The error dialog waits until the progress page has finished hiding, so the two
                // are not on screen together.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        showUnableToSaveDialog();
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    private void createAccidentReportEmailIntent() {
        // The task builds the attachments and the HTML body from the report, and its callbacks
        // here turn them into an email.
        new BuildAccidentReportEmailTask(activity, accidentReport, new PelvizoAsyncCallback<BuildAccidentReportEmailTask.SendableAccidentReport, Exception>() {
            @Override
            public void start() {
                if (activity.isFinishing() || !isAdded()) {
                    // destroyed
                    return;
                }

                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(BuildAccidentReportEmailTask.SendableAccidentReport sendableReport) {
                if (activity.isFinishing() || !isAdded()) {
                    // destroyed
                    return;
                }

                // The subject uses the report's date as formatted by Util. saveReport has assigned
                // that date before this runs.
                String subject = "Your Accident Report from " + Util.getAccidentReportDateFormat().format(accidentReport.getDate());

                // ACTION_SEND_MULTIPLE carries the attachment list in EXTRA_STREAM. The HTML
                // string is converted to styled text for EXTRA_TEXT.
                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendableReport.getAttachments());
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sendableReport.getHtmlString()));

                AnalyticsUtil.adobeTrackAction("AccAssistSend", "AccAssistSend", "default", null);

                // The email app is started only after the progress page has hidden, so the page is
                // not left over this screen on return.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        startActivity(emailIntent);
                    }
                });
            }

            @Override
            public void failure(Exception e) {
                if (activity.isFinishing() || !isAdded()) {
                    // destroyed
                    return;
                }

                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(activity,
                                R.string.generic_error_title,
                                R.string.more_accident_reports_build_email_error_message,
                                R.string.dialog_button_ok,
                                0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }
                });
            }

            @Override
            public void complete() {
            }
        }).execute();
    }

    private void goBack(boolean saveReport, boolean showOverlay) {
        // The keyboard is hidden first in every exit path, saved or not.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

        if (saveReport) {
            // The overlay is shown before the save starts, so it appears even if the save later
            // fails. Company cars get their own layout.
            if (showOverlay) {
                if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                    InfoOverlayDialog.newInstance(R.layout.info_overlay_document_accident_done_company, Color.WHITE).show(activity.getSupportFragmentManager(), "overlay_info_dialog");
                } else {
                    InfoOverlayDialog.newInstance(R.layout.info_overlay_document_accident_done, Color.WHITE).show(activity.getSupportFragmentManager(), "overlay_info_dialog");
                }
            }

            saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
                @Override
                public void start() {
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Boolean saved) {
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    // Only a successful save marks the report saved and tells the host to leave
                    // the screen.
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            reportSaved = true;

                            callback.createReportOnGoBack();
                        }
                    });
                }

                @Override
                public void failure(Exception e) {
                    if (activity.isFinishing() || !isAdded()) {
                        // destroyed
                        return;
                    }

                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // On failure the user stays on the screen with their input and sees
                            // the save error.
                            reportSaved = false;

                            showUnableToSaveDialog();
                        }
                    });
                }

                @Override
                public void complete() {
                }
            });
        } else {
            // Leaving without saving hands straight to the host; whatever was entered is not
            // written to the report.
            callback.createReportOnGoBack();
        }
    }

    /**
     * Copies the view state into accidentReport and passes it to the user manager. The report must
     * be non-null and the views acquired before this runs.
     */
    private void saveReport(PelvizoAsyncCallback<Boolean, Exception> saveCallback) {
        accidentReport.setUserId(userManager.getUserId());
        // The date is assigned only on the first save. It stays stable across later saves, and
        // onViewCreated uses it as the lookup key through ARG_EXISTING_REPORT_DATE.
        if (accidentReport.getDate() == null) {
            accidentReport.setDate(new Date());
        }

        // Coordinates and the geocoded address are taken from the camera and the label only while
        // the map is shown; otherwise the saved values are kept unchanged.
        if (locationPermissionsGranted && locationMapContainer.getVisibility() == View.VISIBLE) {
            accidentReport.setLatitude(map.getCameraPosition().target.latitude);
            accidentReport.setLongitude(map.getCameraPosition().target.longitude);
            accidentReport.setAddress(locationMapAddress.getText().toString().trim());
        }
        // The text fields are trimmed and always overwritten, including with empty strings.
        accidentReport.setLocationInfo(locationText.getText().toString().trim());

        accidentReport.setDriverInfo(driverText.getText().toString().trim());
        accidentReport.setDamageInfo(damageText.getText().toString().trim());

        userManager.addAccidentReport(accidentReport, false, saveCallback);
    }

    private void showUnableToSaveDialog() {
        // Both buttons only close the dialog; the user then stays on the screen with the entered
        // data.
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.generic_error_title,
                R.string.more_accident_reports_save_error,
                R.string.dialog_button_ok,
                R.string.dialog_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the host started finishing or the fragment was detached; it is
        // then dropped.
        if (activity.isFinishing() || !isAdded()) {
            // destroyed
            return;
        }

        // A cancelled action sheet returns here without any message.
        if (resultCode != Activity.RESULT_OK) {

            return;
        }

        if (data != null) {
            // A report is created if none exists yet, so a returning photo always has a model to
            // join.
            if (accidentReport == null) {
                accidentReport = new AccidentReport();
            }

            // The action sheet returns the stored photo's path in the key_internal_photo_path
            // extra. A request code other than the two defined ones adds nothing.
            String photoFilePath = data.getStringExtra("key_internal_photo_path");
            switch (requestCode) {
                case REQUEST_DRIVER_PHOTOS: {
                    if (accidentReport.getDriverImages() == null) {
                        accidentReport.setDriverImages(new ArrayList<String>());
                    }
                    accidentReport.getDriverImages().add(photoFilePath);

                    populateDriverPhotos();
                    break;
                }

                case REQUEST_DAMAGE_PHOTOS: {
                    if (accidentReport.getDamageImages() == null) {
                        accidentReport.setDamageImages(new ArrayList<String>());
                    }
                    accidentReport.getDamageImages().add(photoFilePath);

                    populateDamagePhotos();
                    break;
                }
            }
        } else {
            // RESULT_OK without an intent means no photo was delivered, so the user is told and no
            // path is added.
            AlertDialogUtil.showDefaultDialog(activity,
                    R.string.more_documents_photo_void_title,
                    R.string.more_documents_photo_void_message,
                    R.string.dialog_button_ok,
                    0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
        }

    }

    /**
     * Exit hook the host activity implements. It is called after a successful save in goBack, or
     * directly when the user leaves without saving.
     */
    public interface CreateReportCallback {
        void createReportOnGoBack();
    }

    /**
     * Enables both buttons and nothing more; it is called from the text watchers, the add-photo
     * buttons and camera moves in map edit mode.
     */
    private void enableShareAndDone() {
        emailButton.setEnabled(true);
        doneButton.setEnabled(true);
    }
}
