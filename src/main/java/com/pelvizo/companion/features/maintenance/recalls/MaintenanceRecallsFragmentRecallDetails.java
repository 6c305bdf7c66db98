/*
 * Shows the details of one recall taken from the fragment arguments and, when the recall is
 * incomplete, a dealer card whose phone number can be tapped to call. onCreate reads the arguments
 * and the user's preferred dealer, and onViewCreated fills the views. When the recall is
 * incomplete and there is no preferred dealer, it starts a location lookup: checkPermissions, then
 * setUpGoogleClient, onConnected and getMyLocation (or onLocationChanged), and finally
 * hitNearestDealerRequest, whose success stores the dealer and calls showDealerView.
 * googleApiClient, lastKnownLocation and resumeLocationLookup are shared by these steps and by
 * onStop and onStart, so a lookup cut off before its client connected is started again on the next
 * start. Analytics events fire when the view is created and when the scroll view reaches its
 * bottom.
 */
package com.pelvizo.companion.features.maintenance.recalls;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.PositionTrackingScrollView;

public class MaintenanceRecallsFragmentRecallDetails extends MainActivityFragment implements View.OnClickListener
                                                             , GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult rechecks the
     * permissions themselves rather than reading this code or the grant results.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 2221;
    /**
     * Request code for the location-settings resolution dialog; onActivityResult matches it to
     * retry getMyLocation.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2222;

    /**
     * A change of current vehicle makes this screen stale, so the host is told to leave it with
     * vehicleChange set to true.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent()
    {
        callback.onRecallDetailsGoBack(true);
    }

    /**
     * Implemented by the host tab. The argument is true when leaving because the vehicle changed
     * and false for the toolbar back button.
     */
    public interface Callback
    {
        void onRecallDetailsGoBack(boolean vehicleChange);
    }

    private View mRoot;
    private Callback callback;
    private String recallDesc;
    /**
     * True means the recall is complete. It picks the status icon and text, and only a false value
     * leads to the dealer card or the location lookup.
     */
    private boolean recallStatus;
    private String defectReportDate;
    private String recallIssueDate;
    /**
     * A null or empty value switches the screen to the campaign layout and hides the NHTSA row.
     */
    private String NHTSANumber;
    private String safetyDefectDesc;
    private String recallSafteyRepairDesc;

    private String FCARecallNumber;
    private ImageView completeOrNot;

    private TextView dateTV;
    private TextView statusTV;
    private TextView FCANumTV;
    private TextView NHTSANumTV;
    private TextView recallDetailsHeader;
    private TextView recallDetailsBody;
    private TextView repairDescBody;
    private TextView vinStatusTV;
    private String recallVinStatus;
    private TextView recallStatusTv;

    private RelativeLayout rlScheduleRecallServiceContainer;
    private CustomFontTextView txvDealerName;
    private CustomFontTextView txvDealerAddress;
    private CustomFontTextView txvDealerCity;
    private CustomFontTextView txvDealerPhoneNumber;

    /**
     * Starts as the user's preferred dealer; when that is null it may be replaced by the first
     * result of the nearest-dealer query.
     */
    private PelvizoDealer mPelvizoDealer;

    /**
     * Null while no lookup is running. onStop nulls it, and setUpGoogleClient builds a new one
     * only when it is null.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Filled by getMyLocation or onLocationChanged. When setUpGoogleClient runs again with a
     * client already present, it reuses this value instead of connecting.
     */
    private Location lastKnownLocation;
    /**
     * Set by onStop when the client had not connected yet, and consumed by onStart to restart the
     * lookup.
     */
    private boolean resumeLocationLookup;

    private LinearLayout nhtsaWrapper;

    private LinearLayout repairDescWrapper;

    private CallToActionButton reimbursementBtn;

    private ImageView pdfIcon;
    private LinearLayout recallNumberWrapper;

    public MaintenanceRecallsFragmentRecallDetails() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments. Missing keys give null for the strings and
        // false for recall_status, which shows the recall as incomplete.
        Bundle args = getArguments();
        recallDesc = args.getString("recall_desc");
        recallStatus = args.getBoolean("recall_status");
        defectReportDate = args.getString("defect_report_date");
        recallIssueDate = args.getString("recall_issue_date");
        FCARecallNumber = args.getString("Chrysler_recall_number");
        NHTSANumber = args.getString("NHTSA_recall_number");
        safetyDefectDesc  = args.getString("safety_defect_desc");
        recallSafteyRepairDesc = args.getString("safety_repair_desc");
        recallVinStatus = args.getString("vin_recall_status");

        // May be null, and onViewCreated then falls back to finding the nearest dealer by
        // location.
        mPelvizoDealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ArrayMap<String, String> contextData = new ArrayMap<>();
        // Identifies the recall for analytics by its NHTSA number, falling back to FCARecallNumber
        // when that is null or empty.
        contextData.put("detailsView", !TextUtils.isEmpty(NHTSANumber) ? NHTSANumber : FCARecallNumber);
        contextData.put("vin", AnalyticsUtil.getEncryptedVIN());
        contextData.put("accountDN", AnalyticsUtil.getEncryptedUserId());
        AnalyticsUtil.adobeTrackAction("recallDetailViewed", contextData);

        mRoot = inflater.inflate(R.layout.fragment_maintenance_recalls_recall_details_screen, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        completeOrNot = (ImageView) mRoot.findViewById(R.id.completeOrNotImg);
        statusTV = (TextView) mRoot.findViewById(R.id.statusTV);
        dateTV = (TextView) mRoot.findViewById(R.id.dateTV);
        FCANumTV = (TextView) mRoot.findViewById(R.id.FCANumTV);
        NHTSANumTV = (TextView) mRoot.findViewById(R.id.NHTSANumTV);
        recallDetailsHeader = (TextView) mRoot.findViewById(R.id.descriptionTV);
        recallDetailsBody = (TextView) mRoot.findViewById(R.id.descriptionText);
        repairDescBody = (TextView) mRoot.findViewById(R.id.repairDescBody);
        vinStatusTV = (TextView) mRoot.findViewById(R.id.vinStatusTV);
        reimbursementBtn =  (CallToActionButton) mRoot.findViewById(R.id.reimbursementBtn);
        recallStatusTv =  (TextView) mRoot.findViewById(R.id.recallStatusTv);

        nhtsaWrapper = (LinearLayout) mRoot.findViewById(R.id.nhtsaWrapper);
        repairDescWrapper = (LinearLayout) mRoot.findViewById(R.id.repairDescWrapper);

        pdfIcon = (ImageView) mRoot.findViewById(R.id.pdfIcon);
        recallNumberWrapper = (LinearLayout) mRoot.findViewById(R.id.recallNumberWrapper);

        rlScheduleRecallServiceContainer = (RelativeLayout)mRoot.findViewById(R.id.rl_schedule_recall_service_container);
        txvDealerName = (CustomFontTextView) mRoot.findViewById(R.id.txv_dealer_name);
        txvDealerAddress = (CustomFontTextView) mRoot.findViewById(R.id.txv_dealer_address);
        txvDealerCity = (CustomFontTextView) mRoot.findViewById(R.id.txv_dealer_city);
        txvDealerPhoneNumber = (CustomFontTextView) mRoot.findViewById(R.id.txv_dealer_phone_number);

        // The host's tab at index 2 must implement Callback, or this cast throws
        // ClassCastException. The back button and the vehicle-change handler both use this field.
        callback = (MaintenanceRecallsFragmentRecallDetails.Callback)activity.getTabs().get(2);

        // Show toolbar back button and add back button click listener
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.btn_back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callback.onRecallDetailsGoBack(false);
            }
        });

        // Set toolbar title
        pelvizoFragmentCallback.setToolbarTitle(recallDesc, recallDesc + getString(R.string.maintenance_recalls_recall_details_screen_title), true);

        // The right toolbar button opens dealer selection with no extra data, the same action
        // scheduleServiceListener performs.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true,
                                                         getString(R.string.schedule_service_val),
                                                         getResources().getDrawable(R.drawable.call_dealer),
                                                         new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                                                             }
                                                         });

        // The scroll view is looked up by id and null-checked before the bottom-reached analytics
        // listener is attached.
        PositionTrackingScrollView bottomScrollView = (PositionTrackingScrollView) mRoot.findViewById(R.id.fragment_maintenance_recalls_recall_details_screen_scroll_view);
        if (bottomScrollView != null) {
            bottomScrollView.setScrollViewListener(scrollViewListener);
        }

        if (recallStatus)
        {
            completeOrNot.setImageDrawable(ContextCompat.getDrawable(getActivity(), (R.drawable.green_tick)));
            statusTV.setText("COMPLETE");
            statusTV.setTextColor(ContextCompat.getColor(getActivity(),(R.color.green_text)));
        }
        else
        {
            completeOrNot.setImageDrawable(ContextCompat.getDrawable(getActivity(), (R.drawable.orange_with_stripes)));
            statusTV.setText("INCOMPLETE");
            statusTV.setTextColor(ContextCompat.getColor(getActivity(),(R.color.orange_incomplete)));
        }

        int currentBrand = PelvizoApp.getInstance().getCurrentBrand();

        FCANumTV.setText(FCARecallNumber);
        FCANumTV.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(currentBrand)));
        pdfIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandPdfIcon(currentBrand)));

        recallNumberWrapper.setOnClickListener(recallNumberListener);

        NHTSANumTV.setText(NHTSANumber);

        // With no NHTSA number the screen shows the campaign form: issue date, the recall
        // description as body, and no NHTSA row. Otherwise it shows the defect report date and the
        // safety defect description.
        if ((NHTSANumber ==  null) || (NHTSANumber.isEmpty()))
        {
            dateTV.setText(recallIssueDate);
            recallStatusTv.setText("Campaign Status");
            recallDetailsHeader.setText(getString(R.string.recall_details_desc_header));
            recallDetailsBody.setText(recallDesc);
            nhtsaWrapper.setVisibility(View.GONE);
        }
        else
        {
            dateTV.setText(defectReportDate);
            recallDetailsHeader.setText(getString(R.string.recall_campaign));
            recallDetailsBody.setText(safetyDefectDesc);
        }

        // The repair section is made visible only when there is repair text; otherwise it keeps
        // the visibility set in the layout.
        if ((recallSafteyRepairDesc != null) && (!TextUtils.isEmpty(recallSafteyRepairDesc)))
        {
            repairDescBody.setText(recallSafteyRepairDesc);
            repairDescWrapper.setVisibility(View.VISIBLE);
        }

        vinStatusTV.setText(recallVinStatus);

        // recallVinStatus must be non-null here. The match ignores case, so "Recall Incomplete"
        // becomes "RECALL INCOMPLETE" and turns orange, while "Complete" keeps the default color.
        if (recallVinStatus.toUpperCase().contains("INCOMPLETE"))
        {
            vinStatusTV.setTextColor(ContextCompat.getColor(getActivity(),(R.color.orange_incomplete)));
        }

        // Only incomplete recalls look for a dealer. A preferred dealer is shown at once; without
        // one, the location lookup may fill the card later.
        if (!recallStatus)
        {
            if (mPelvizoDealer == null) {
                checkPermissions();
            } else {
                showDealerView();
            }
        }

        txvDealerPhoneNumber.setOnClickListener(this);

        reimbursementBtn.setButtonText(getResources().getString(R.string.reimbursement_recall_btn));
        reimbursementBtn.setOnClickListener(reimbursementListener);
    }

    /**
     * The fragment is registered only on the dealer phone number view, so that is the only id
     * handled.
     */
    @Override
    public void onClick(View view){

        int id = view.getId();

        switch (id) {
            case R.id.txv_dealer_phone_number:
                // Relies on mPelvizoDealer being set. showDealerView fills this number only when it
                // is.
                Util.makePhoneCallIntent(mPelvizoDealer.getDealerPhoneNumber(), getActivity(),
                        String.format(getString(R.string.cta_phone_prefix), mPelvizoDealer.getName()),
                        getString(R.string.call) + " " + getString(R.string.dealer_capital));
                break;
        }
    }


    /**
     * Only the bottom-reached event is used. It can fire on every arrival at the bottom, so the
     * analytics event may repeat.
     */
    private PositionTrackingScrollView.ScrollViewListener scrollViewListener = new PositionTrackingScrollView.ScrollViewListener()
    {
        @Override
        public void onScrollChanged(PositionTrackingScrollView pSourcePtsv, int pXPosition, int pYPosition, int pOldX, int pOldY)
        {
        }

        @Override
        public void onBottomReached()
        {
            ArrayMap<String, String> contextData = new ArrayMap<>();
            // Uses the same NHTSA-or-FCA choice of identifier as the view event in onCreateView.
            contextData.put("viewBottomDetails", !TextUtils.isEmpty(NHTSANumber) ? NHTSANumber : FCARecallNumber);
            contextData.put("vin", AnalyticsUtil.getEncryptedVIN());
            contextData.put("accountDN", AnalyticsUtil.getEncryptedUserId());
            AnalyticsUtil.adobeTrackAction("recallBottomOut", contextData);
        }

        @Override
        public void onTopReached()
        {

        }
    };


    /**
     * Restarts a lookup that onStop tore down before its client connected. The flag is cleared
     * first so the lookup resumes only once per stop.
     */
    @Override
    public void onStart(){
        super.onStart();
        if(resumeLocationLookup){
            resumeLocationLookup = false;
            setUpGoogleClient();
        }
    }

    @Override
    public void onStop(){

        // Teardown runs for every client; one not yet connected is set up again on start. Nulling
        // it lets setUpGoogleClient build a new one next time.
        if(googleApiClient != null){
            resumeLocationLookup = !googleApiClient.isConnected();
            if(googleApiClient.isConnected()){
                // Removing updates needs a connected client, so it is skipped for a client that
                // never finished connecting.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            // Releases the auto-manage slot tied to the activity, because setUpGoogleClient
            // registers a new client with the same client id 0.
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onStop();
    }

    /**
     * Shows the card only when a dealer exists and the recall is incomplete, and hides it
     * otherwise. The city line is joined as "city, state, zip", for example "Springfield, IL, "
     * plus the formatted zip code. The phone number is underlined along its full length and
     * colored by brand.
     */
    private void showDealerView(){

        if(mPelvizoDealer != null && !recallStatus) {
            rlScheduleRecallServiceContainer.setVisibility(View.VISIBLE);
            txvDealerName.setText(mPelvizoDealer.getName());
            txvDealerAddress.setText(mPelvizoDealer.getAddress());
            txvDealerCity.setText(String.format("%s, %s, %s", mPelvizoDealer.getCity(), mPelvizoDealer.getState(), Util.formatZipCode(mPelvizoDealer.getZipCode())));
            SpannableString content = new SpannableString(Util.formatPhoneNumber(mPelvizoDealer.getDealerPhoneNumber()));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txvDealerPhoneNumber.setText(content);
            txvDealerPhoneNumber.setTextColor(ContextCompat.getColor(getContext(),
                                                                     BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        } else {
            rlScheduleRecallServiceContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Either fine or coarse location is enough to proceed. The prompt asks for both, and its
     * answer comes back in onRequestPermissionsResult.
     */
    private void checkPermissions(){

        if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            setUpGoogleClient();

        } else {

            requestPermissions(new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSIONS_REQUEST);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Reads the current grant state instead of grantResults, so the outcome depends only on
        // what the user has granted.
        int intFineLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int intCoarseLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        // After the prompt, either permission is enough. Denying both hides the dealer section.
        if (intFineLocationPermission == PackageManager.PERMISSION_GRANTED || intCoarseLocationPermission == PackageManager.PERMISSION_GRANTED) {

            setUpGoogleClient();

        } else {
            rlScheduleRecallServiceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * On the first call it builds and connects a client, and the flow continues in onConnected.
     * Later calls while a client exists reuse lastKnownLocation if there is one, and otherwise do
     * nothing.
     */
    private synchronized void setUpGoogleClient(){
        if(googleApiClient == null) {

            // enableAutoManage ties connect and disconnect to the activity's lifecycle and
            // registers this fragment as the failure listener for that managed connection.
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(activity, 0 /* clientId */, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        } else if (lastKnownLocation != null){

            hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
    }

    /**
     * Asks the dealer service for the nearest dealer of the current brand. The service call takes
     * longitude before latitude, both passed as strings.
     */
    private void hitNearestDealerRequest(double latitude, double longitude) {

        FCASendEmailClient.getNearestDealer(PelvizoApp.getInstance().getFCAEnvironment(), getContext(), getLoggingTag(),
                                            BrandUtil.getDealerBrandCode(), String.valueOf(longitude), String.valueOf(latitude), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {

                Log.d("SearchDealer", "start");
                // The full-page progress shown here is hidden again in success, failure and
                // complete.
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(GetDealersData getDealersData) {

                pelvizoFragmentCallback.hideFullPageProgress();

                Log.d("SearchDealer", getDealersData.toString());

                // Array of matching Dealer objects
		        if (getDealersData.getDealer() != null && getDealersData.getDealer().size() > 0) {

                    mPelvizoDealer = PelvizoDealer.makePelvizoDealer(getDealersData.getDealer().get(0));
                    showDealerView();
                } else {
                    rlScheduleRecallServiceContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(FCAClientException fcaClientException) {

                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {

                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {

        // The first location that arrives while the client is connected stops updates, disconnects
        // and queries the dealer service. Because the disconnected client stays non-null, a later
        // onStop sets resumeLocationLookup, and the next start runs a fresh lookup.
        lastKnownLocation = location;

        if(lastKnownLocation != null && googleApiClient != null && googleApiClient.isConnected()){

            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();

            hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * The same listener is passed to enableAutoManage. Failures take no action, so no dealer
     * lookup follows.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

        // Continues the lookup that setUpGoogleClient began once the client has connected.
        if(googleApiClient != null && googleApiClient.isConnected()) {
            getMyLocation();
        }
    }

    /**
     * Uses the cached last location straight away when there is one. Otherwise it requests
     * high-accuracy updates every 3000 ms and checks the device location settings, and the first
     * update then arrives in onLocationChanged.
     */
    private void getMyLocation(){

        if(googleApiClient != null && googleApiClient.isConnected()) {

            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (lastKnownLocation != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                googleApiClient.stopAutoManage(activity);
                googleApiClient.disconnect();

                hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            } else {

                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(3000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                // setAlwaysShow asks for the settings dialog to be shown to the user whenever a
                // settings change is needed.
                builder.setAlwaysShow(true);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                        .checkLocationSettings(googleApiClient, builder.build());

                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {
                        final Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:

                                // Settings already allow location, so this only refreshes the
                                // cached value. The dealer query still waits for
                                // onLocationChanged.
                                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                                break;

                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                                try {

                                    // Opens the system dialog to change location settings, and its
                                    // result comes back to onActivityResult with
                                    // REQUEST_CHECK_SETTINGS_GPS. If the intent cannot be sent,
                                    // the exception is ignored and the pending updates keep
                                    // running.
                                    startIntentSenderForResult(status.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);

                                } catch (IntentSender.SendIntentException e) {

                                }

                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code for the settings request retries getMyLocation, whether the user
        // accepted or declined. The retry acts only if the client is still connected.
        switch (requestCode)
        {
            case REQUEST_CHECK_SETTINGS_GPS:
                getMyLocation();
                break;
        }
    }


    /**
     * Opens the recall self-service VIN form page in the app's web activity.
     */
    private View.OnClickListener reimbursementListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Util.startWebActivity(getActivity(), "https://www.vehicle-recalls.example/selfservice/VinInputForm.jsp");
        }
    };

    private View.OnClickListener recallNumberListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {

            // Opens the PDF download screen for this recall, passing the target folder, the file
            // name and FCARecallNumber as extras.
            Intent lIntent = new Intent(getActivity(), PdfDownloadActivity.class);
            // The PDF goes in a PELVIZO folder under the public Pictures directory. It is named by
            // the FCA recall number, so a recall number R1 becomes R1.pdf.
            lIntent.putExtra("file_path",
                             Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/");
            lIntent.putExtra("asset_name", FCARecallNumber + ".pdf");
            lIntent.putExtra("recall_number", FCARecallNumber);
            startActivity(lIntent);
        }
    };

    private View.OnClickListener scheduleServiceListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
        }
    };
}
