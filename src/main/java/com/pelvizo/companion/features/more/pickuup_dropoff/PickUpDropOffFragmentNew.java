/*
 * Shows one dealer for booking a pickup/drop-off service: the user's saved preferred dealer if
 * there is one, otherwise the dealer nearest the device, found after a location-permission check,
 * a Play services location fix and a nearest-dealer network request. Control flows from
 * onViewCreated either straight to setDealerDataIntoView or through askForLocationPermission,
 * onRequestPermissionsResult, setUpGoogleClient, onConnected, getMyLocation or onLocationChanged,
 * then hitNearestDealerRequest, whose success handler calls setDealerDataIntoView. That method
 * chooses one of three layouts from the dealer's hasPUDO and hasOLSS flags and the vehicle brand,
 * and stores the phone number that the call buttons dial. onAttach must run before onCreate,
 * because the callback and host interface are taken from the activity it stores.
 */
package com.pelvizo.companion.features.more.pickuup_dropoff;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.FCASendEmailClient;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.SelectDealerNPickUpDropOffListener;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

/**
 * Acts as its own click listener, Play services connection listener and location listener, so
 * every callback below lands on this same instance and shares its fields.
 */
public class PickUpDropOffFragmentNew extends PelvizoFragment
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Passed to requestPermissions in askForLocationPermission; onRequestPermissionsResult reads
     * the live permission state instead of comparing this code.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1111;

    // request code for the location settings dialog shown when GPS is turned off
    private final static int REQUEST_CHECK_SETTINGS_GPS = 2222;
    /**
     * Static, so the value is shared by every instance of this fragment and is still there when a
     * new one is created; it stays false until a permission check has run, and onClick passes
     * whatever it holds to the host.
     */
    private static boolean mIsPermissionGiven;
    /**
     * Filled by getMyLocation, onLocationChanged or a successful settings check; setUpGoogleClient
     * reuses it when a client already exists instead of building a new one.
     */
    protected Location mLastKnownLocation;

    protected OSSHostInterface mOssHostInterface;

    private CustomFontTextView mTxvPreferredDealer;
    private CustomFontTextView mTxvDealerName;
    private CustomFontTextView mTxvDealerAddress;
    private ImageView mImgPreferredDealer;
    private ImageView mImgPudo;
    private CustomFontTextView mTxvStep1;
    private CustomFontTextView mTxvDisclaimer;
    private CustomFontTextView mTxvDescription;
    private CustomFontTextView mTxvFindAnotherDealer;
    private CustomFontTextView mTxvCallToMakeAppt;
    private CallToActionButton mBtnBookNow;
    private BrandedCommandButton mBtnDealerPhoneNumber;
    /**
     * Singleton; this fragment uses it only to cancel outstanding requests in onStop.
     */
    private FCAOSSClient mFcaOssClient;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True from building the Play services client until a location fix is taken; onStart and
     * onStop read it to decide whether to rebuild or tear down the client.
     */
    private boolean mIsLocating;
    private PelvizoApp mPelvizoApp;
    private UserManagerInterface mCurrentUser;
    /**
     * Read once in onCreate and never reassigned here; its presence decides between showing this
     * dealer and starting the nearest-dealer lookup.
     */
    private PelvizoDealer mPreferredDealer;
    /**
     * Set from the first entry of the nearest-dealer response; Book Now uses it when no preferred
     * dealer exists or the user is a guest.
     */
    private PelvizoDealer mNearestDealer;
    private SelectDealerNPickUpDropOffListener mCallback;
    private YourDealerActivity mActivity;
    private View mVwDisclaimerDivider;
    /**
     * Chosen by setDealerDataIntoView from the dealer's phone fields; null when every field is
     * empty.
     */
    private String dealerPhoneNumber;
    private BrandedCommandButton mBtnCallToMakeApptPhoneNumber;
    private View mVwDivider;
    private LinearLayout mLlFindAnotherDealerContainer;
    /**
     * Brand of the current vehicle, captured in onViewCreated and used to style the phone buttons
     * and the call dialog.
     */
    private int mFilteredBrand;

    /**
     * The host must be a YourDealerActivity that also implements OSSHostInterface; any cast
     * failure is rethrown as a ClassCastException with a fixed message. Because onCreate assigns
     * this same activity to mCallback, its type must also be a SelectDealerNPickUpDropOffListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (YourDealerActivity) context;
            mOssHostInterface = (OSSHostInterface) mActivity;
        } catch (Exception ex) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    /**
     * Relies on mActivity from onAttach. When there is no current user, mPreferredDealer stays
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
        mPelvizoApp = PelvizoApp.getInstance();
        mCallback = mActivity;
        mFcaOssClient = FCAOSSClient.getInstance();
        mCurrentUser = mPelvizoApp.getCurrentUser();
        if (mCurrentUser != null) {
            mPreferredDealer = mCurrentUser.getPreferredDealer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pick_up_drop_off_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taken before any button is styled, because setBrand below reads this value.
        mFilteredBrand = mCurrentUser.getCurrentVehicle().getBrand();
        // The toolbar back button carries the close label and simply forwards to the activity's
        // back handling.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.close_button_title), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.non_pickup_dropoff_title), getString(R.string.non_pickup_dropoff_subtitle), true);
        mLlFindAnotherDealerContainer = view.findViewById(R.id.ll_find_another_container);
        mImgPreferredDealer = view.findViewById(R.id.imv_star_icon);
        mTxvPreferredDealer = view.findViewById(R.id.txv_preferred_dealer);
        mTxvDealerName = view.findViewById(R.id.txv_dealer_name);
        mTxvDealerAddress = view.findViewById(R.id.txv_dealer_address);

        mVwDisclaimerDivider = view.findViewById(R.id.view_disclaimer_divider);
        mTxvDisclaimer = view.findViewById(R.id.txv_disclaimer);

        mImgPudo = view.findViewById(R.id.img_pudo);
        mTxvFindAnotherDealer = view.findViewById(R.id.txv_find_another_dealer);
        mBtnBookNow = view.findViewById(R.id.btn_book_now);
        mBtnBookNow.setPageName(getString(R.string.non_pickup_dropoff_title));
        mBtnDealerPhoneNumber = view.findViewById(R.id.btn_find_another_dealer);
        CallToActionButton btnFindAnotherDealer = view.findViewById(R.id.btn_find_another_dealer_single);
        btnFindAnotherDealer.setPageName(getString(R.string.non_pickup_dropoff_title));
        mTxvStep1 = view.findViewById(R.id.txv_non_pud_step_1);

        mTxvDescription = view.findViewById(R.id.txv_non_pud_step_4);
        mTxvCallToMakeAppt = view.findViewById(R.id.txv_call_to_make_appt);
        mVwDivider = view.findViewById(R.id.view_divider);
        mBtnCallToMakeApptPhoneNumber = view.findViewById(R.id.btn_call_to_make_appt_phone_number);
        // The call-to-make-appointment button gets the plain phone icon, the dealer phone button
        // the white one; both take the vehicle brand for their styling.
        mBtnCallToMakeApptPhoneNumber.setIcon(ContextCompat.getDrawable(mBtnDealerPhoneNumber.getContext(), R.drawable.ic_phone));
        mBtnCallToMakeApptPhoneNumber.setBrand(mFilteredBrand);
        mBtnDealerPhoneNumber.setIcon(ContextCompat.getDrawable(mBtnDealerPhoneNumber.getContext(), R.drawable.ic_phone_white));
        mBtnDealerPhoneNumber.setBrand(mFilteredBrand);
        // Underlines the whole link text by spanning from 0 to the full length of the text already
        // in the view.
        SpannableString content = new SpannableString(mTxvFindAnotherDealer.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mTxvFindAnotherDealer.getText().toString().length(), 0);
        mTxvFindAnotherDealer.setText(content);
        // All five clickable views share one listener; onClick tells them apart by view id.
        mBtnBookNow.setOnClickListener(this);
        mBtnDealerPhoneNumber.setOnClickListener(this);
        mTxvFindAnotherDealer.setOnClickListener(this);
        btnFindAnotherDealer.setOnClickListener(this);
        mBtnCallToMakeApptPhoneNumber.setOnClickListener(this);
        // A preferred dealer is drawn at once; otherwise the page fills in only after the
        // asynchronous location and network steps finish, or falls back to the no-dealer layout.
        if (mPreferredDealer != null) {
            setDealerDataIntoView(mPreferredDealer);
        } else {
            askForLocationPermission();
        }
    }

    /**
     * Writes the dealer's name and address, picks the layout from the dealer flags and brand, and
     * records the phone number used by callToDealer; it runs for the preferred dealer and for each
     * nearest-dealer result.
     */
    private void setDealerDataIntoView(PelvizoDealer pelvizoDealer) {
        mTxvDealerName.setText(pelvizoDealer.getName());
        String completeDealerAddress;
        // A null part becomes an empty string, so the format below prints nothing for it; every
        // part after the first street line starts with a newline so each sits on its own line.
        String dealerAddress = pelvizoDealer.getAddress() != null ? pelvizoDealer.getAddress() : "";
        String dealerAddress1 = pelvizoDealer.getAddress1() != null ? "\n" + pelvizoDealer.getAddress1() : "";
        String dealerAddress2 = pelvizoDealer.getAddress2() != null ? "\n" + pelvizoDealer.getAddress2() : "";
        String dealerSubAddress = pelvizoDealer.getLocationSubtitle() != null ? "\n" + pelvizoDealer.getLocationSubtitle() : "";
        String dealerPostalCode = pelvizoDealer.getZipCode() != null ? " " + pelvizoDealer.getZipCode() : "";

        // the postal code carries a leading space, so a hyphen is only inserted for ZIP+4 codes
        dealerPostalCode = dealerPostalCode.length() > 6 ? (dealerPostalCode.substring(0, 6) + "-" + dealerPostalCode.substring(6)) : dealerPostalCode;

        // Example: a zip of "123456789" becomes " 123456789" (length 10), so it is split after
        // index 6 into " 12345-6789"; a five-digit zip gives length 6 and is left as is.
        completeDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s",
                dealerAddress, dealerAddress1, dealerAddress2, dealerSubAddress, dealerPostalCode);

        // When the built address is empty the view keeps whatever text it already had.
        if (mTxvDealerAddress != null && !TextUtils.isEmpty(completeDealerAddress)) {
            mTxvDealerAddress.setText(completeDealerAddress);
            mTxvDealerAddress.setCustomFont(2);
        }
        // For every brand code but 2: a PUDO dealer with OLSS gets the full view with Book Now, a
        // PUDO dealer without OLSS gets the call-to-make-appointment view, and others the
        // no-dealer view. For brand code 2, Book Now is never shown: a PUDO dealer gets the call
        // view, others the no-dealer view.
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            if (pelvizoDealer.hasPUDO()) {
                if (pelvizoDealer.hasOLSS()) {
                    showDealerView();
                } else {
                    hideDealerBookNowView();
                }
            } else {
                hideDealerView();
            }
        } else {
            if (pelvizoDealer.hasPUDO()) {
                hideDealerBookNowView();
            } else {
                hideDealerView();
            }
        }
        // The empty large star for the brand is set whether the dealer shown is the preferred one
        // or the nearest one.
        mImgPreferredDealer.setImageDrawable(ContextCompat.getDrawable(mImgPreferredDealer.getContext(), BrandUtil.getBrandStarLargeEmpty(mFilteredBrand)));

        // The first non-empty number wins, in the order main, sales, service, parts, body shop;
        // for example an empty main phone with a sales phone set gives the sales phone. If all are
        // empty the number stays null.
        String phone = null;
        if (!TextUtils.isEmpty(pelvizoDealer.getPhone())) {
            phone = pelvizoDealer.getPhone();
        } else if (!TextUtils.isEmpty(pelvizoDealer.getSalesPhone())) {
            phone = pelvizoDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(pelvizoDealer.getServicePhone())) {
            phone = pelvizoDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(pelvizoDealer.getPartsPhone())) {
            phone = pelvizoDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(pelvizoDealer.getBodyShopPhone())) {
            phone = pelvizoDealer.getBodyShopPhone();
        }
        dealerPhoneNumber = phone;
    }

    /**
     * Dispatches by view id; a click on any other view does nothing.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btn_book_now) {
            // Book Now covers three cases, each needing a dealer with PUDO and an OSS id that is
            // non-empty and not "oss_not_supported": a signed-in user with no preferred dealer
            // saves the nearest dealer first and then opens vehicle selection; a signed-in user
            // with a preferred dealer opens it directly; a guest opens it with the nearest dealer
            // without saving. In any other case the tap does nothing.
            if (!mCurrentUser.isGuestUser() && mPreferredDealer == null && mNearestDealer != null && mNearestDealer.hasPUDO() &&
                    (!TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported"))) {
                makeNearestDealerAsPreferredDealer(mNearestDealer);
            } else if (!mCurrentUser.isGuestUser() && mPreferredDealer != null && mPreferredDealer.hasPUDO() &&
                    (!TextUtils.isEmpty(mPreferredDealer.getOSSDealerId()) && !mPreferredDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported"))) {
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                mCallback.onOpenSelectVehicleFragment(mPreferredDealer);
            } else if (mCurrentUser.isGuestUser() && mNearestDealer != null && mNearestDealer.hasPUDO() &&
                    (!TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported"))) {
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                mCallback.onOpenSelectVehicleFragment(mNearestDealer);
            }
        } else if (v.getId() == R.id.btn_find_another_dealer || v.getId() == R.id.btn_call_to_make_appt_phone_number) {
            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Phone Number Icon", getString(R.string.non_pickup_dropoff_title));
            callToDealer();
        } else if (v.getId() == R.id.txv_find_another_dealer) {
            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", getString(R.string.view_all_dealer),
                    getString(R.string.non_pickup_dropoff_title));
            // With a preferred dealer, the link goes through the permission check so the host
            // receives a current permission flag; without one, the stored static flag is passed on
            // as is.
            if (mPreferredDealer != null) {
                askForLocationPermission();
            } else {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            }
        } else if (v.getId() == R.id.btn_find_another_dealer_single) {
            mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
        }
    }

    /**
     * Shows a dialog whose message is the dealer number, with a Cancel button that only dismisses
     * and a Call button that starts a phone intent labelled with the same number.
     */
    private void callToDealer() {
        AlertDialogUtil.showDefaultDialog(mActivity, null, dealerPhoneNumber, "Cancel", "Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The number is read when Call is tapped, so it reflects the dealer shown at that
                // moment; a null number just dismisses the dialog.
                if (dealerPhoneNumber != null) {
                    Util.makePhoneCallIntent(dealerPhoneNumber, mActivity,
                            String.format(Locale.US, getString(R.string.call_phone_number_label), dealerPhoneNumber), null);
                }
                dialog.dismiss();
            }
        }, mFilteredBrand, true);

    }

    /**
     * Asks user all permission in single request
     */
    private void askForLocationPermission() {
        // Permission is requested only when both fine and coarse are denied; either one already
        // granted takes the granted branch, matching onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        } else {
            // permission is given
            mIsPermissionGiven = true;
            // Same split as after a permission result: a preferred dealer hands control to the
            // host's dealer list, otherwise device location is looked up.
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            } else {
                setUpGoogleClient();
            }
        }
    }

    /**
     * Re-checks both permissions live rather than reading grantResults, so the outcome depends
     * only on the permission state at that moment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int locationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int locationCoarsePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either permission being granted is enough; coarse alone counts as granted. The request
        // code is not checked, so any permission result reaching this fragment runs this logic.
        if (locationPermission == PackageManager.PERMISSION_GRANTED || locationCoarsePermission == PackageManager.PERMISSION_GRANTED) {
            mIsPermissionGiven = true;
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            } else {
                setUpGoogleClient();
            }
        } else {
            // On denial the flag is reset; without a preferred dealer no lookup can run, so the
            // no-dealer layout is shown.
            mIsPermissionGiven = false;
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            } else {
                hideDealerView();
            }
        }
    }

    /**
     * Left empty, so a failed connection starts no dealer lookup and the page keeps its current
     * layout.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Left empty; nothing is retried here when the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Builds the client only once; enableAutoManage ties it to the activity with client id 0 and
     * makes this fragment the failure listener, and a successful connect continues in onConnected.
     * When a client already exists, the cached fix, if any, is used to query again.
     */
    private synchronized void setUpGoogleClient() {
        if (mGoogleApiClient == null) {
            mIsLocating = true;
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(mActivity, 0, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        } else {
            if (mLastKnownLocation != null) {
                Location mLastLocation = mLastKnownLocation;
                double latitude = mLastLocation.getLatitude();
                double longitude = mLastLocation.getLongitude();
                hitNearestDealerRequest(latitude, longitude);
            }
        }

    }

    /**
     * The first non-null update while connected stops updates, releases the client and marks
     * locating as done before querying, so each client triggers at most one lookup from this path.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastKnownLocation = location;
        if (mLastKnownLocation != null) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.stopAutoManage(mActivity);
                mGoogleApiClient.disconnect();
                mIsLocating = false;
                double latitude = mLastKnownLocation.getLatitude();
                double longitude = mLastKnownLocation.getLongitude();
                hitNearestDealerRequest(latitude, longitude);
            }
        }
    }

    /**
     * Continues the flow started by connect() in setUpGoogleClient.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            getMyLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts a location step that onStop released before it finished.
        if (mIsLocating && mGoogleApiClient == null) {
            setUpGoogleClient();
        }
    }

    @Override
    public void onStop() {
        // The client is cleared only while it is still locating (connecting, failed or connected).
        // A client already disconnected after a fix stays set, and setUpGoogleClient will then not
        // build a new one.
        if (mGoogleApiClient != null && mIsLocating) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        // Pending client requests are cancelled on every stop, whether or not locating is still in
        // progress.
        mFcaOssClient.cancelAllRequests(getContext());
        super.onStop();
    }

    /**
     * Uses the provider's cached fix when there is one and queries at once; otherwise it requests
     * high-accuracy updates every 3000 ms and checks whether device location settings allow them.
     */
    private void getMyLocation() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastKnownLocation != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.stopAutoManage(mActivity);
                mGoogleApiClient.disconnect();
                mIsLocating = false;
                double latitude = mLastKnownLocation.getLatitude();
                double longitude = mLastKnownLocation.getLongitude();
                hitNearestDealerRequest(latitude, longitude);
            } else {
                final LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(3000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                builder.setAlwaysShow(true);
                // Updates are requested before the settings check, so a fix that arrives later
                // reaches onLocationChanged, which runs the lookup.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);


                PendingResult<LocationSettingsResult> result =
                        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                    @Override
                    public void onResult(LocationSettingsResult result) {
                        final Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // Only refreshes the cached fix; no lookup runs here, that waits
                                // for onLocationChanged.
                                mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                // All location settings are satisfied. The client can
                                // initialize location requests here.
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the user
                                // a dialog.
                                try {
                                    // Show the dialog; the result is handled in onActivityResult().
                                    startIntentSenderForResult(
                                            status.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                }
                                // A failed dialog launch is ignored; the pending location request
                                // stays registered.
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                break;
                        }
                    }
                });

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The lookup is retried only when the user accepted, and it runs only if the client is
        // still connected.
        if (requestCode == REQUEST_CHECK_SETTINGS_GPS && resultCode == Activity.RESULT_OK) {
            // Re-enters getMyLocation, which again tries the cached fix before requesting updates.
            getMyLocation();
        }
    }

    /**
     * Sends longitude before latitude, both as strings, with the dealer brand code. Progress is
     * shown in start and hidden in success, failure and complete alike, so a missed callback still
     * clears it.
     */
    private void hitNearestDealerRequest(double latitude, double longitude) {
        FCASendEmailClient.getNearestDealer(mPelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), BrandUtil.getDealerBrandCode(),
                String.valueOf(longitude), String.valueOf(latitude), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                    @Override
                    public void start() {
                        Log.d("SearchDealer", "start");
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(GetDealersData getDealersData) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                        Log.d("SearchDealer", getDealersData.toString());

                        // A null or empty dealer list gives the no-dealer layout instead of a
                        // dealer.
                        if (getDealersData.getDealer() != null && getDealersData.getDealer().size() > 0) {
                            // Only the first dealer in the response is used, and it is treated as
                            // the nearest; the heading switches to the nearest-dealer label before
                            // the dealer is drawn.
                            mNearestDealer = PelvizoDealer.makePelvizoDealer(getDealersData.getDealer().get(0));
                            mTxvPreferredDealer.setText(getString(R.string.nearest_dealer));
                            setDealerDataIntoView(mNearestDealer);
                        } else {
                            // If there are no dealers about the given location
                            hideDealerView();
                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                }
        );
    }

    /**
     * No-dealer layout: hides every dealer detail and action button and shows only the
     * find-another container; the step and description texts differ for brand code 2.
     */
    private void hideDealerView() {
        mImgPreferredDealer.setVisibility(View.GONE);
        mTxvPreferredDealer.setVisibility(View.GONE);
        mTxvDealerName.setVisibility(View.GONE);
        mTxvDealerAddress.setVisibility(View.GONE);
        mImgPudo.setVisibility(View.GONE);
        mTxvFindAnotherDealer.setVisibility(View.GONE);
        mVwDisclaimerDivider.setVisibility(View.GONE);
        mTxvDisclaimer.setVisibility(View.GONE);
        mBtnBookNow.setVisibility(View.GONE);
        mBtnDealerPhoneNumber.setVisibility(View.GONE);
        mTxvCallToMakeAppt.setVisibility(View.GONE);
        mVwDivider.setVisibility(View.GONE);
        mBtnCallToMakeApptPhoneNumber.setVisibility(View.GONE);
        mLlFindAnotherDealerContainer.setVisibility(View.VISIBLE);
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.non_pud_step_1));
            mTxvDescription.setText(getString(R.string.no_dealer_found_description));
        } else {
            mTxvStep1.setText(getString(R.string.non_pud_step_1_no_dealer));
            mTxvDescription.setText(getString(R.string.no_dealer_found_description_for_jeep));
        }
    }

    /**
     * Full layout: dealer details, Book Now and the dealer phone button are shown, while the
     * call-to-make-appointment section and the find-another container are hidden.
     */
    private void showDealerView() {
        mImgPreferredDealer.setVisibility(View.VISIBLE);
        mTxvPreferredDealer.setVisibility(View.VISIBLE);
        mTxvDealerName.setVisibility(View.VISIBLE);
        mTxvDealerAddress.setVisibility(View.VISIBLE);
        mImgPudo.setVisibility(View.VISIBLE);
        mTxvFindAnotherDealer.setVisibility(View.VISIBLE);
        mVwDisclaimerDivider.setVisibility(View.VISIBLE);
        mTxvDisclaimer.setVisibility(View.VISIBLE);
        mBtnBookNow.setVisibility(View.VISIBLE);
        mBtnDealerPhoneNumber.setVisibility(View.VISIBLE);
        mTxvCallToMakeAppt.setVisibility(View.GONE);
        mVwDivider.setVisibility(View.GONE);
        mBtnCallToMakeApptPhoneNumber.setVisibility(View.GONE);
        mLlFindAnotherDealerContainer.setVisibility(View.GONE);
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.non_pud_step_1));
        } else {
            mTxvStep1.setText(getString(R.string.non_pud_step_1_no_dealer));
        }
    }

    /**
     * Call-only layout: the dealer details are shown but Book Now and the dealer phone button are
     * hidden, and the call-to-make-appointment text, divider and number take their place.
     */
    private void hideDealerBookNowView() {
        mLlFindAnotherDealerContainer.setVisibility(View.GONE);
        mBtnBookNow.setVisibility(View.GONE);
        mBtnDealerPhoneNumber.setVisibility(View.GONE);
        mImgPreferredDealer.setVisibility(View.VISIBLE);
        mTxvPreferredDealer.setVisibility(View.VISIBLE);
        mTxvDealerName.setVisibility(View.VISIBLE);
        mTxvDealerAddress.setVisibility(View.VISIBLE);
        mImgPudo.setVisibility(View.VISIBLE);
        mTxvFindAnotherDealer.setVisibility(View.VISIBLE);
        mVwDisclaimerDivider.setVisibility(View.VISIBLE);
        mTxvDisclaimer.setVisibility(View.VISIBLE);
        mTxvCallToMakeAppt.setVisibility(View.VISIBLE);
        mVwDivider.setVisibility(View.VISIBLE);
        mBtnCallToMakeApptPhoneNumber.setVisibility(View.VISIBLE);
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.non_pud_step_1));
        } else {
            mTxvStep1.setText(getString(R.string.non_pud_step_1_no_dealer));
        }
    }

    /**
     * Saves the dealer as the user's preferred dealer through the user manager; only on success
     * does it open vehicle selection, passing mNearestDealer, which is the same dealer onClick
     * passed in. A failure hides progress and does not navigate.
     */
    private void makeNearestDealerAsPreferredDealer(final PelvizoDealer pelvizoDealer) {
        mCurrentUser.setPreferredDealer(getLoggingTag(), pelvizoDealer, new PelvizoAsyncCallback<Void, Exception>() {

            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void input) {
                pelvizoFragmentCallback.hideFullPageProgress();
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                mCallback.onOpenSelectVehicleFragment(mNearestDealer);
            }

            @Override
            public void failure(Exception e) {
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }
}
