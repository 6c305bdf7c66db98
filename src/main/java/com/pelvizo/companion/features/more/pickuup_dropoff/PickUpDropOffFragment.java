/*
 * Shows a pickup and drop-off service page for one dealer and offers to book, call, or find
 * another dealer. The dealer is the user's preferred dealer, or else the nearest dealer found from
 * the device location. onViewCreated wires the views and chooses the path: a preferred dealer is
 * shown at once; otherwise askForLocationPermission leads through setUpGoogleClient, onConnected
 * and getMyLocation to a fix from getLastLocation or onLocationChanged. That fix feeds
 * hitNearestDealerRequest, and its first result becomes mNearestDealer. setDealerDataIntoView then
 * picks one of three layouts from the dealer's flags and the vehicle brand. Navigation goes
 * through PickUpDropOffCallback, which onCreate takes from the MainActivity stored in onAttach.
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
import com.pelvizo.companion.features.main.MainActivity;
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
 * Acts as click listener for its own views and as connection and location listener for the
 * location client, so every callback lands on this one instance and shares its fields.
 */
public class PickUpDropOffFragment extends PelvizoFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Request code sent with the location permission request in askForLocationPermission.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1111;
    /**
     * Request code for the location settings dialog started in getMyLocation; onActivityResult
     * matches it together with RESULT_OK.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2222;

    /**
     * Static, so every instance of this fragment shares it, and a value set by an earlier instance
     * stays until askForLocationPermission or onRequestPermissionsResult sets it again. It is the
     * flag passed to onClickFindAnotherDealer.
     */
    private static boolean mIsPermissionGiven;

    /**
     * Vehicle brand read in onViewCreated; it brands the phone buttons, the star icon and the call
     * dialog.
     */
    private int mFilteredBrand;
    private LinearLayout mLlFindAnotherDealerContainer;
    private ImageView mImgPreferredDealer;
    private CustomFontTextView mTxvPreferredDealer;
    private CustomFontTextView mTxvDealerName;
    private CustomFontTextView mTxvDealerAddress;
    private View mVwDisclaimerDivider;
    private CustomFontTextView mTxvDisclaimer;
    private ImageView mImgPudo;
    private CustomFontTextView mTxvFindAnotherDealer;
    private CustomFontTextView mTxvStep1;
    private CustomFontTextView mTxvDescription;
    private CustomFontTextView mTxvCallToMakeAppt;
    private BrandedCommandButton mBtnDealerPhoneNumber;
    private BrandedCommandButton mBtnCallToMakeApptPhoneNumber;
    private CallToActionButton mBtnBookNow;
    private View mVwDivider;
    /**
     * Location client, built by setUpGoogleClient. After a fix it is disconnected but kept, and
     * onStop sets it to null only while mIsLocating is true.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True from the moment setUpGoogleClient builds a client until a fix is handled; onStop and
     * onStart use it to release and rebuild an unfinished location step.
     */
    private boolean mIsLocating;
    /**
     * Fix used for the nearest-dealer query; null until getLastLocation or onLocationChanged
     * supplies one.
     */
    protected Location mLastKnownLocation;
    private MainActivity mActivity;
    /**
     * Number shown and dialed by callToDealer, set by setDealerDataIntoView; null when the dealer
     * has no phone field filled.
     */
    private String dealerPhoneNumber;

    private PickUpDropOffCallback mCallback;
    private PelvizoApp mPelvizoApp;

    private FCAOSSClient mFcaOssClient;
    private UserManagerInterface mCurrentUser;
    /**
     * Taken from the current user in onCreate; while it is null the page finds a dealer from the
     * device location instead.
     */
    private PelvizoDealer mPreferredDealer;
    /**
     * Set only by a successful nearest-dealer query; Book Now uses it when there is no preferred
     * dealer or the user is a guest.
     */
    private PelvizoDealer mNearestDealer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrows with a clear message, so a wrong host fails at attach time and not later,
            // when mActivity is first used.
            mActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPelvizoApp = PelvizoApp.getInstance();
        // Relies on onAttach having set mActivity. The host's tab entry at index 6 must implement
        // PickUpDropOffCallback, or this cast throws ClassCastException.
        mCallback = (PickUpDropOffCallback) mActivity.getTabs().get(6);
        mFcaOssClient = FCAOSSClient.getInstance();
        mCurrentUser = mPelvizoApp.getCurrentUser();
        // With no current user, mPreferredDealer stays null and the location path is taken later.
        if (mCurrentUser != null) {
            mPreferredDealer = mCurrentUser.getPreferredDealer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pickup_dropoff, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before the buttons are set up, because setBrand below uses it.
        mFilteredBrand = mCurrentUser.getCurrentVehicle().getBrand();
        // The toolbar back button passes true to the callback's onBackBtnClicked.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.tvw_more), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onBackBtnClicked(true);
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null,
                null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.pudo_schedule_service_toolbar_title),
                getString(R.string.pudo_schedule_service_toolbar_subtitle), true);

        mLlFindAnotherDealerContainer = view.findViewById(R.id.fragment_pudo_find_another_dealer_container);
        mImgPreferredDealer = view.findViewById(R.id.fragment_pudo_preferred_dealer_imgv);
        mTxvPreferredDealer = view.findViewById(R.id.fragment_pudo_preferred_dealer_txv);
        mTxvDealerName = view.findViewById(R.id.fragment_pudo_dealer_name_txv);
        mTxvDealerAddress = view.findViewById(R.id.fragment_pudo_dealer_full_address_txv);
        mVwDisclaimerDivider = view.findViewById(R.id.fragment_pudo_disclaimer_divider_vw);
        mTxvDisclaimer = view.findViewById(R.id.fragment_pudo_disclaimer_txv);
        mImgPudo = view.findViewById(R.id.fragment_pudo_pu_do_imgv);
        mTxvFindAnotherDealer = view.findViewById(R.id.fragment_pudo_find_another_dealer_txv);
        mBtnBookNow = view.findViewById(R.id.fragment_pudo_book_now_cta_btn);
        mBtnBookNow.setPageName(getString(R.string.pudo_schedule_service_toolbar_title));
        mBtnDealerPhoneNumber = view.findViewById(R.id.fragment_pudo_dealer_phone_number_cbtn);
        CallToActionButton btnFindAnotherDealer = view.findViewById(R.id.fragment_pudo_find_another_dealer_cta_btn);
        btnFindAnotherDealer.setPageName(getString(R.string.pudo_schedule_service_toolbar_title));
        mTxvStep1 = view.findViewById(R.id.fragment_pudo_step_1_txv);
        mTxvDescription = view.findViewById(R.id.fragment_pudo_description_txv);
        mTxvCallToMakeAppt = view.findViewById(R.id.fragment_pudo_call_to_make_appt_txv);
        mVwDivider = view.findViewById(R.id.fragment_pudo_divider_vw);
        mBtnCallToMakeApptPhoneNumber = view.findViewById(R.id.fragment_pudo_call_dealer_cbtn);

        // Both phone buttons take their icon through the Context of mBtnDealerPhoneNumber, and
        // both take the vehicle brand.
        mBtnCallToMakeApptPhoneNumber.setIcon(ContextCompat.getDrawable(
                mBtnDealerPhoneNumber.getContext(), R.drawable.phone_small
        ));
        mBtnCallToMakeApptPhoneNumber.setBrand(mFilteredBrand);
        mBtnDealerPhoneNumber.setIcon(ContextCompat.getDrawable(
                mBtnDealerPhoneNumber.getContext(), R.drawable.phone_small_circled
        ));
        mBtnDealerPhoneNumber.setBrand(mFilteredBrand);

        // Underlines the whole link text, with a span from 0 to the text length; an empty text
        // gives a zero-length span.
        SpannableString content = new SpannableString(mTxvFindAnotherDealer.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mTxvFindAnotherDealer.getText().toString().length(), 0);
        mTxvFindAnotherDealer.setText(content);

        // All five clickable views share onClick, which branches on the view id.
        mBtnBookNow.setOnClickListener(this);
        mBtnDealerPhoneNumber.setOnClickListener(this);
        mTxvFindAnotherDealer.setOnClickListener(this);
        btnFindAnotherDealer.setOnClickListener(this);
        mBtnCallToMakeApptPhoneNumber.setOnClickListener(this);
        // A preferred dealer is shown at once. Without one, the permission step leads either to
        // the nearest-dealer query or, when the permission is denied, to hideDealerView.
        if (mPreferredDealer != null) {
            setDealerDataIntoView(mPreferredDealer);
        } else {
            askForLocationPermission();
        }
    }

    /**
     * Fills in name, address, star and phone for the dealer and picks the layout. It is called for
     * the preferred dealer from onViewCreated and for the nearest dealer when
     * hitNearestDealerRequest succeeds.
     */
    private void setDealerDataIntoView(PelvizoDealer dealer) {
        mTxvDealerName.setText(dealer.getName());

        String addressLine = dealer.getAddress() != null ? dealer.getAddress() : "";
        // Only null parts are dropped; an empty string still adds a bare newline.
        String address1Line = dealer.getAddress1() != null ? "\n" + dealer.getAddress1() : "";
        String address2Line = dealer.getAddress2() != null ? "\n" + dealer.getAddress2() : "";
        String postcodeLine = dealer.getLocationSubtitle() != null ? "\n" + dealer.getLocationSubtitle() : "";
        String zipcode = dealer.getZipCode() != null ? " " + dealer.getZipCode() : "";
        // Leading space plus five digits; longer codes get a dash after the fifth digit
        if (zipcode.length() > 6) {
            zipcode = zipcode.substring(0, 6) + "-" + zipcode.substring(6);
        }
        // For example, address "1 Main St", null address1 and address2, subtitle "Springfield, IL"
        // and zip "627011234" give " 627011234", which is cut to " 62701-1234". The result is "1
        // Main St\nSpringfield, IL 62701-1234".
        String fullAddress = String.format(
                Locale.US,
                "%1$s%2$s%3$s%4$s%5$s",
                addressLine,
                address1Line,
                address2Line,
                postcodeLine,
                zipcode
        );

        // fullAddress is empty only when every part was null; the old text then stays.
        if (mTxvDealerAddress != null && !TextUtils.isEmpty(fullAddress)) {
            mTxvDealerAddress.setText(fullAddress);
            mTxvDealerAddress.setCustomFont(2);
        }

        // The brand is read again from the app's current user here. For any brand but 2: no PUDO
        // shows the no-dealer layout, PUDO without OLSS shows the call-to-book layout, and both
        // flags show the full layout. For brand 2, PUDO alone gives the call-to-book layout,
        // whatever OLSS is.
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() !=
                2) {
            if (!dealer.hasPUDO()) {
                hideDealerView();
            } else if (!dealer.hasOLSS()) {
                hideDealerBookNowView();
            } else if (dealer.hasPUDO() && dealer.hasOLSS()) {
                showDealerView();
            }
        } else {
            if (dealer.hasPUDO()) {
                hideDealerBookNowView();
            } else {
                hideDealerView();
            }
        }

        // In this method the star is always the empty variant for the brand.
        mImgPreferredDealer
                .setImageDrawable(ContextCompat.getDrawable(mImgPreferredDealer.getContext(),
                        BrandUtil.getBrandStarLargeEmpty(mFilteredBrand)));

        // Takes the first non-empty number in this order: phone, sales, service, parts, body shop.
        // For example, an empty phone and sales "555-0100" give the sales number. If all five are
        // empty it stays null, and Call in the dialog then does nothing.
        String finalNumber = null;
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            finalNumber = dealer.getPhone();
        } else if(!TextUtils.isEmpty(dealer.getSalesPhone())) {
            finalNumber = dealer.getSalesPhone();
        } else if(!TextUtils.isEmpty(dealer.getServicePhone())) {
            finalNumber = dealer.getServicePhone();
        } else if(!TextUtils.isEmpty(dealer.getPartsPhone())) {
            finalNumber = dealer.getPartsPhone();
        } else if(!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            finalNumber = dealer.getBodyShopPhone();
        }
        dealerPhoneNumber = finalNumber;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_pudo_book_now_cta_btn) {
            // There are three Book Now cases. A signed-in user with no preferred dealer saves an
            // eligible nearest dealer as preferred, and navigation follows only when the save
            // succeeds. A signed-in user with an eligible preferred dealer goes straight on. A
            // guest goes on with an eligible nearest dealer and saves nothing. A dealer is
            // eligible when it has PUDO and a non-empty OSS id other than "oss_not_supported",
            // case ignored. In any other case the click does nothing.
            if (!mCurrentUser.isGuestUser() && mPreferredDealer == null && mNearestDealer != null && mNearestDealer.hasPUDO() && (!TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported"))) {
                makeNearestDealerAsPreferredDealer(mNearestDealer);
            } else if (!mCurrentUser.isGuestUser() && mPreferredDealer != null && mPreferredDealer.hasPUDO() && (!TextUtils.isEmpty(mPreferredDealer.getOSSDealerId()) && !mPreferredDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported")))  {
                AnalyticsUtil.adobeTrackAction("OssStart",
                        "OssStart",
                        "default", null);
                mCallback.onOpenSelectVehicleFragment(mPreferredDealer);
            } else if (mCurrentUser.isGuestUser() && mNearestDealer != null && mNearestDealer.hasPUDO() && (!TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported"))) {
                AnalyticsUtil.adobeTrackAction("OssStart",
                        "OssStart",
                        "default", null);
                mCallback.onOpenSelectVehicleFragment(mNearestDealer);
            }
        } else if (v.getId() == R.id.fragment_pudo_dealer_phone_number_cbtn || v.getId() == R.id.fragment_pudo_call_dealer_cbtn) {
            AnalyticsUtil.adobeTrackAction("ctaClick",
                    true,
                    "ctaClick",
                    "Phone Number Icon",
                    getString(R.string.pudo_schedule_service_toolbar_title));
            callToDealer();
        } else if (v.getId() == R.id.fragment_pudo_find_another_dealer_txv) {
            AnalyticsUtil.adobeTrackAction("ctaClick",
                    true,
                    "ctaClick",
                    getString(R.string.pudo_find_another_dealer_cta),
                    getString(R.string.pudo_schedule_service_toolbar_title));
            // With a preferred dealer, the permission is checked again first, and both the granted
            // and the denied branch end in onClickFindAnotherDealer. Without one, the stored flag
            // is passed at once.
            if (mPreferredDealer != null) {
                askForLocationPermission();
            } else {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            }
        } else if (v.getId() == R.id.fragment_pudo_find_another_dealer_cta_btn) {
            // The button skips the permission check and passes the stored static flag as it is.
            mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
        }
    }

    private void callToDealer() {
        // The dialog shows the number as its message. Cancel only dismisses; Call dials only if a
        // number was found, then dismisses.
        AlertDialogUtil.showDefaultDialog(mActivity, null, dealerPhoneNumber, "Cancel", "Call", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dealerPhoneNumber != null) {
                    Util.makePhoneCallIntent(dealerPhoneNumber, mActivity, String.format(Locale.US, getString(R.string.info_message_contact_us_line), dealerPhoneNumber), null);
                }
                dialog.dismiss();
            }
        }, mFilteredBrand, true);
    }

    private void askForLocationPermission() {
        // The request is made only when both fine and coarse permissions are missing, so either
        // one counts as granted and skips the prompt. The answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            this.requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    LOCATION_PERMISSIONS_REQUEST
            );
        } else {
            mIsPermissionGiven = true;
            // With a preferred dealer, this call came from the find-another-dealer link, so it
            // goes on to that screen; otherwise the location step starts.
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            } else {
                setUpGoogleClient();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionFineLocation = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Rereads the live permission state rather than grantResults and ignores requestCode. Either
        // fine or coarse alone counts as granted, as in askForLocationPermission.
        if (permissionFineLocation == PackageManager.PERMISSION_GRANTED || permissionCoarseLocation == PackageManager.PERMISSION_GRANTED) { // Granted Case
            mIsPermissionGiven = true;
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            } else {
                setUpGoogleClient();
            }
        } else { // Not granted case
            // Denied with no preferred dealer: no location means no dealer, so the
            // find-another-dealer layout is shown.
            mIsPermissionGiven = false;
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            } else {
                hideDealerView();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The location is stored even when the client is no longer connected, but only a connected
        // client leads to a query. Disconnecting here keeps later callbacks from starting a second
        // query.
        mLastKnownLocation = location;
        if (mLastKnownLocation != null) {
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.stopAutoManage(mActivity);
                mGoogleApiClient.disconnect();
                mIsLocating = false;
                hitNearestDealerRequest(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // connect() in setUpGoogleClient is asynchronous, so the location step starts here and not
        // there.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            getMyLocation();
        }
    }

    /**
     * Left empty: a suspended connection leaves mIsLocating true and no query is made until a
     * later fix arrives.
     */
    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Left empty: a failed connection leaves the page as it is; the client was registered with
     * this listener both through enableAutoManage and directly.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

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
        // Stop location updates and release the location client
        if (mGoogleApiClient != null && mIsLocating) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        // Method to Cancel the Requests
        mFcaOssClient.cancelAllRequests(getContext());
        super.onStop();
    }

    /**
     * Builds and connects a client only when none exists. If one exists and a fix is stored, the
     * nearest-dealer query runs again without locating. If one exists with no fix, nothing
     * happens. Synchronized on this fragment instance.
     */
    private synchronized void setUpGoogleClient() {
        if (mGoogleApiClient == null) {
            mIsLocating = true;
            // enableAutoManage ties the client to the host activity's lifecycle, which is why
            // every release path calls stopAutoManage before disconnect.
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(mActivity,
                            0, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API).build();
            // The result arrives in onConnected or onConnectionFailed.
            mGoogleApiClient.connect();
        } else if (mLastKnownLocation != null) {
            hitNearestDealerRequest(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
        }
    }

    /**
     * A cached fix is used at once. Otherwise updates are requested and the location settings are
     * checked, and the fix later reaches onLocationChanged. Does nothing unless the client exists
     * and is connected.
     */
    private void getMyLocation() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastKnownLocation != null) {
                    // Updates are stopped and the client is released before the query, so no later
                    // fix starts a second query.
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                    mGoogleApiClient.stopAutoManage(mActivity);
                    mGoogleApiClient.disconnect();
                    mIsLocating = false;
                    hitNearestDealerRequest(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                } else {
                    LocationRequest mLocationRequest = new LocationRequest();
                    // Asks for a fix every 3000 ms at most and at least, at high accuracy.
                    mLocationRequest.setInterval(3000);
                    mLocationRequest.setFastestInterval(3000);
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(mLocationRequest);
                    // Asks that the settings dialog be shown whenever the settings do not meet the
                    // request.
                    builder.setAlwaysShow(true);
                    // Updates are requested before the settings check, so a fix can still reach
                    // onLocationChanged whatever the check returns.
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                    PendingResult<LocationSettingsResult> result =
                            LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(LocationSettingsResult result) {
                            final Status status = result.getStatus();
                            switch (status.getStatusCode()) {
                                case LocationSettingsStatusCodes.SUCCESS:
                                    // All location settings are satisfied. The client can initialize
                                    // location requests here.
                                    mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    break;
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied, but this can be fixed
                                    // by showing the user a dialog.
                                    try {
                                        // Show the dialog and check the result in onActivityResult().
                                        startIntentSenderForResult(status.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException e) {
                                        // Ignore the error.
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    // Location settings are not satisfied. However, we have no way
                                    // to fix the settings so we won't show the dialog.
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reruns the location step only when the user accepted the settings dialog. getMyLocation
        // does nothing if the client is null or not connected.
        if (requestCode == REQUEST_CHECK_SETTINGS_GPS && resultCode == Activity.RESULT_OK) {
            getMyLocation();
        }
    }

    private void hitNearestDealerRequest(double latitude, double longitude) {
        // Sends longitude first, then latitude, each as the decimal string from String.valueOf,
        // together with the brand code from BrandUtil.
        FCASendEmailClient.getNearestDealer(mPelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                BrandUtil.getDealerBrandCode(), String.valueOf(longitude), String.valueOf(latitude),
                new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                    @Override
                    public void start() {
                        Log.d("SearchDealer", "start");
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(GetDealersData getDealersData) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                        Log.d("SearchDealer", getDealersData.toString());
                        // Only the first dealer in the list is used, and the heading changes to
                        // the nearest-dealer label. A null or empty list gives the no-dealer
                        // layout.
                        if (getDealersData.getDealer() != null
                                && getDealersData.getDealer().size() > 0) {
                            mNearestDealer = PelvizoDealer.makePelvizoDealer(getDealersData.getDealer().get(0));
                            mTxvPreferredDealer.setText(getString(R.string.fragment_pudo_nearest_dealer));
                            setDealerDataIntoView(mNearestDealer);
                        } else {
                            hideDealerView();
                        }
                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // On failure only the progress is hidden, so the layout stays as it was
                        // before the query.
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * No-dealer layout. Like the other two layout methods, it sets the visibility of the same
     * fourteen views, so any of the three can replace another. It alone also sets the description
     * text.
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
        // Brand 2 takes the second set of step and description strings; every other brand takes
        // the first.
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() !=
                2) {
            mTxvStep1.setText(getString(R.string.pudo_schedule_service_step_1_chrysler));
            mTxvDescription.setText(getString(R.string.pudo_schedule_service_service_description_nearest_dealer_pudo_chrysler));
        } else {
            mTxvStep1.setText(getString(R.string.pudo_schedule_service_step_1_jeep));
            mTxvDescription.setText(getString(R.string.pudo_schedule_service_service_description_nearest_dealer_pudo_jeep));
        }
    }

    /**
     * Full layout with Book Now and the dealer phone button; the call-to-book section and the
     * find-another-dealer container are hidden.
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
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() !=
                2) {
            mTxvStep1.setText(getString(R.string.pudo_schedule_service_step_1_chrysler));
        } else {
            mTxvStep1.setText(getString(R.string.pudo_schedule_service_step_1_jeep));
        }
    }

    /**
     * Shows the dealer but replaces Book Now and the dealer phone button with the call-to-book
     * section and its phone button, which dials the same number.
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
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() !=
                2) {
            mTxvStep1.setText(getString(R.string.pudo_schedule_service_step_1_chrysler));
        } else {
            mTxvStep1.setText(getString(R.string.pudo_schedule_service_step_1_jeep));
        }
    }

    /**
     * Saves the dealer as the user's preferred dealer. Navigation happens only on success and
     * passes the mNearestDealer field, which is the same object when called from onClick.
     * mPreferredDealer is not updated here. Failure only hides the progress.
     */
    private void makeNearestDealerAsPreferredDealer(final PelvizoDealer dealer) {
        mCurrentUser.setPreferredDealer(getLoggingTag(), dealer,
                new PelvizoAsyncCallback<Void, Exception>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(Void ignore) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                        AnalyticsUtil.adobeTrackAction("OssStart",
                                "OssStart",
                                "default", null);
                        mCallback.onOpenSelectVehicleFragment(mNearestDealer);
                    }

                    @Override
                    public void failure(Exception exception) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * Implemented by the host's tab entry taken in onCreate. The back button passes true, the
     * find-another-dealer actions pass the permission flag, and booking passes the chosen dealer.
     */
    public interface PickUpDropOffCallback {
        void onBackBtnClicked(boolean isHamBurgerBtn);

        void onClickFindAnotherDealer(boolean isPermission);

        void onOpenSelectVehicleFragment(PelvizoDealer nearestDealer);
    }
}
