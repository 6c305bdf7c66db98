/*
 * Shows a vehicle's recommended maintenance schedule as a scrolling list, plus an app
 * download/open banner for owned, CVP-enabled vehicles. Two requests run side by side: the
 * maintenance charts for the vehicle's year, brand and model, and, for owned vehicles, the last
 * recorded odometer reading. Each request records "acquired" and "error" flags in shared fields,
 * and showList fills the adapter only once both are acquired and the chart had no error; otherwise
 * showError shows a pre-2011 or a generic message. onResume resets the flags, cancels pending
 * requests under the logging tag and reruns setPageState, and onStop cancels again. The inner
 * adapter lays out an optional mileage reminder, a chart selector, one row per interval, and a
 * current-mileage row placed between the intervals whose distances bracket the reading.
 */
package com.pelvizo.companion.features.maintenance.recommended;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.Ancillary;
import com.obdaren.tweddleclient.data.Interval;
import com.obdaren.tweddleclient.data.MSXIMaintenanceRecommendedChart;
import com.obdaren.tweddleclient.data.MSXIMaintenanceResponse;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.MaintenanceRecommendedListDecoration;
import com.pelvizo.companion.views.BrandedEditTextSelector;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the click listener itself so the banner's close icon and download/open link share the
 * onClick switch below.
 */
public class MaintenanceRecommendedFragmentSectionTabNew extends PelvizoFragment implements View.OnClickListener {

    /**
     * Used as the analytics action name and as the evar/prop key when an interval row is tapped.
     */
    private static final String DYNAMIC_RECOMMENDATION_SELECT = "recommendationSelect";


    PelvizoApp pelvizoApp;
    /**
     * Taken from the parent tabs fragment; the adapter uses it to open detail pages and the
     * history add/edit screen.
     */
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    RecyclerView list;
    RecommendedAdapter adapter;
    /**
     * Set true when the chart request returns by any path (data, empty list or failure), so it
     * means "finished", not "succeeded".
     */
    boolean maintenanceChartsAcquired;
    /**
     * True when the chart request failed or returned an empty list; showList refuses to show the
     * list while this is set.
     */
    boolean maintenanceChartsErrorReceived;
    /**
     * Last non-empty chart list from the server; the adapter reads it for chart titles, the
     * selector and the tips row.
     */
    ArrayList<MSXIMaintenanceResponse> mMaintenanceChartList;

    View errorLayout;
    CustomFontTextView errorTextTitle;
    CustomFontTextView errorTextBody;
    CallToActionButton scheduleErrorButton;
    BrandedProgressGif progress;

    RelativeLayout mRlUconnectAppMainLayout;
    LinearLayout mLlDownloadNOpen;
    CustomFontTextView mTxvDescription;
    CustomFontTextView mTxvDownloadNOpen;
    ImageView mImgUconnectClose;

    /**
     * Set in the mileage callback's complete(), so it is true after success or failure; non-owned
     * vehicles skip the request and set it directly.
     */
    boolean mileageAcquired;
    boolean mileageErrorReceived;
    /**
     * A value of 0 means no reading is known; the adapter then shows the reminder row and the
     * "update mileage" text.
     */
    int currentVehicleMileage;
    Date currentVehicleMileageUpdateDate;
    int environment;
    /**
     * Never reset in onResume, so once the reminder is closed it stays hidden for the life of this
     * fragment instance.
     */
    private boolean mileageReminderDismissed;

    protected MainActivity activity;
    boolean initialAutoScrollComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();

        // The cast requires the parent to be MaintenanceFragmentSectionTabs; any other parent
        // throws ClassCastException here.
        callback = ((MaintenanceFragmentSectionTabs)getParentFragment()).getCallback();
        environment = 1;
        // Requires the host activity to be MainActivity; the banner uses it for the installed-app
        // check and for opening the store link.
        activity = ((MainActivity) getActivity());
        initialAutoScrollComplete = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sends a page-view analytics action with the section and subsection each time the view is
        // created.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("section", "sectionMaintenance");
        map.put("subsection", "subSectionSchedule");
        AnalyticsUtil.adobeTrackAction("subsection", map);


        return inflater.inflate(R.layout.fragment_maintenance_recommended_new, container, false);
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.loading_view);
        list = view.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new MaintenanceRecommendedListDecoration(RecyclerView.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.line_divider_service_child_item)));
        // The adapter is a fragment field, so when the view is recreated the existing adapter is
        // reattached instead of being replaced.
        if (adapter == null) {
            adapter = new RecommendedAdapter();
        }
        list.setAdapter(adapter);

        errorLayout = view.findViewById(R.id.error_view);
        errorTextTitle = view.findViewById(R.id.error_title);
        errorTextBody = view.findViewById(R.id.error_body);
        scheduleErrorButton = view.findViewById(R.id.schedule_button);

        // Banner views; setPageState decides their colour, text and visibility from the current
        // vehicle.
        mRlUconnectAppMainLayout = view.findViewById(R.id.rlUconnectAppMainLayout);
        mTxvDescription = view.findViewById(R.id.txvDescription);
        mTxvDownloadNOpen = view.findViewById(R.id.txvDownloadNOpen);
        mLlDownloadNOpen = view.findViewById(R.id.llDownloadNOpen);
        mImgUconnectClose = view.findViewById(R.id.imgUconnectClose);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads user and vehicle on every resume, so a vehicle switched elsewhere in the app is
        // picked up here.
        currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
        }
        // Clearing all four flags keeps showList from firing on results left over from an earlier
        // load before the new requests finish.
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        mileageAcquired = false;
        mileageErrorReceived = false;
        if (adapter != null) {
            // Passing a null list sets the adapter's charts to null, so getItemCount returns 0
            // until fresh data arrives.
            adapter.setMaintenanceCharts(null, 0, null);
        }



        progress.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        // Cancels anything still in flight under this fragment's logging tag, so callbacks from an
        // earlier resume cannot overwrite the state that was just reset.
        TweddleClient.getInstance().cancelAllRequests(getActivity(),getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());

        setPageState();
    }

    /**
     * Runs two independent steps: the banner is configured first, then the vehicle decides between
     * an immediate error and starting both data requests.
     */
    private void setPageState() {


        // Brand code 2 gets the red background and its own description string, and other brands
        // get blue; in both cases the link reads "open" when the installed-app check passes and
        // "download" otherwise.
        if (currentVehicle != null && currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled() && currentVehicle.getBrand() == 2) {
            mRlUconnectAppMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_red));
            mTxvDescription.setText(getString(R.string.install_uconnect_app_alfa_description));
            mTxvDownloadNOpen.setText(Util.isUconnectAppInstalled(activity, true) ? getString(R.string.label_open) : getString(R.string.download));
            mImgUconnectClose.setOnClickListener(this);
            mLlDownloadNOpen.setOnClickListener(this);
        } else if (currentVehicle != null && currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled() && currentVehicle.getBrand() != 2) {
            mRlUconnectAppMainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_blue));
            mTxvDescription.setText(getString(R.string.install_uconnect_app_description));
            mTxvDownloadNOpen.setText(Util.isUconnectAppInstalled(activity, false) ? getString(R.string.label_open) : getString(R.string.download));
            mImgUconnectClose.setOnClickListener(this);
            mLlDownloadNOpen.setOnClickListener(this);
        } else {
            // Guests, non-owned vehicles and vehicles without CVP get no banner.
            mRlUconnectAppMainLayout.setVisibility(View.GONE);
        }


        // With no vehicle there is nothing to request, so the generic error shows.
        if (currentVehicle == null) {
            showError(false);
        } else {
            // Without a chart model name the chart cannot be requested; the year decides the
            // message, and getYear must be a numeric string or parseInt throws
            // NumberFormatException.
            if (TextUtils.isEmpty(currentVehicle.getModelTweddle())) {
                if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                    showError(true);
                } else {
                    showError(false);
                }
            } else {
                if (adapter == null) {
                    if (maintenanceChartsAcquired){
                        if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                            showError(true);
                        } else {
                            showError(false);
                        }
                    } else {
                        progress.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.GONE);
                    }
                } else {
                    showList();
                }
                // Both requests are started together; their completion order does not matter,
                // because showList checks both flags whichever callback runs last.
                acquireMaintenanceChart();
                if (currentVehicle.isOwnedVehicle()) {
                    acquireVehicleMileage();
                } else {
                    // Non-owned vehicles have no reading to fetch, so marking mileage as acquired
                    // lets the chart result alone release showList, with mileage left at 0.
                    mileageAcquired = true;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgUconnectClose:

                // Only the analytics label depends on brand code 2; both branches then hide the
                // banner.
                if (currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled() && currentVehicle.getBrand() == 2) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                            "Close Alfaconnect Banner", getString(R.string.label_tell_us_what_you_think));
                } else if (currentVehicle.isOwnedVehicle() && currentVehicle.isCVPEnabled() && currentVehicle.getBrand() != 2) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick",
                            "Close Uconnect Banner", getString(R.string.label_tell_us_what_you_think));
                }
                // Nothing in setPageState sets the banner visible again, so it stays hidden while
                // this view exists.
                mRlUconnectAppMainLayout.setVisibility(View.GONE);
                break;
            case R.id.llDownloadNOpen:
                // Brand code 2 opens its own store listing; every other brand opens the other
                // listing.
                if (currentVehicle.getBrand() == 2) {
                    Util.openUconnectApp(activity, getString(R.string.alfa_play_store_url));
                } else {
                    Util.openUconnectApp(activity, getString(R.string.uconnect_companion_play_store_url));
                }
                break;
            default:
        }
    }

    @Override
    public void onStop() {
        // Cancels both clients' pending requests before stopping, so their callbacks do not touch
        // this fragment's views after it stops.
        TweddleClient.getInstance().cancelAllRequests(getActivity(),getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    /**
     * Resets the chart flags before the request, so a stale true from an earlier load cannot
     * release showList early.
     */
    private void acquireMaintenanceChart() {
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        getMaintenanceChart();
    }

    private void getMaintenanceChart() {
        // The request is keyed by year, brand name and chart model name; all four callback methods
        // below run against this fragment's shared fields.
        TweddleClient.getInstance().getMSXIMaintenanceChart(getContext(), getLoggingTag(),
                currentVehicle.getYear(),
                BrandUtil.getBrandName(currentVehicle.getBrand()),
                currentVehicle.getModelTweddle(),
                new TweddleAsyncCallback<ArrayList<MSXIMaintenanceResponse>, Exception>() {
                    @Override
                    public void success(ArrayList<MSXIMaintenanceResponse> data) {
                        // Marked as acquired before the emptiness check, so an empty result also
                        // counts as finished for complete() and showList.
                        maintenanceChartsAcquired = true;
                        if (data != null && !data.isEmpty()) {
                            mMaintenanceChartList = data;
                            showList();
                        } else {
                            // An empty list is treated like a failure, so the error layout shows
                            // and the list is never released.
                            maintenanceChartsErrorReceived = true;
                            log("car year = "+currentVehicle.getYear());
                            // Example: a year of "2009" shows the pre-2011 message, and "2015"
                            // shows the generic maintenance error.
                            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                                showError(true);
                            } else {
                                showError(false);
                            }
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        log("Error acquiring maintenance chart: " + e.getMessage());
                        // Sets both flags, so complete() hides the spinner even while the mileage
                        // request is still pending.
                        maintenanceChartsAcquired = true;
                        maintenanceChartsErrorReceived = true;
                        log("car year = "+currentVehicle.getYear());
                        if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                            showError(true);
                        } else {
                            showError(false);
                        }
                    }

                    @Override
                    public void complete() {
                        // Runs on success and failure alike; the spinner stays only while the
                        // mileage is still pending after a usable chart.
                        if (mileageAcquired || maintenanceChartsErrorReceived) {
                            progress.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void start() {

                    }
                });
    }

    /**
     * Resets the mileage state, then requests the vehicle's maintenance status and keeps only its
     * last odometer reading and date.
     */
    private void acquireVehicleMileage() {
        mileageAcquired = false;
        mileageErrorReceived = false;
        // Starting from 0 and the current time means that a failed request leaves the adapter
        // showing the "update mileage" prompt.
        currentVehicleMileage = 0;
        currentVehicleMileageUpdateDate = new Date();

        // A social sign-in state plus the encoded token and secret are passed along with the OAuth
        // credentials for authentication.
        boolean isSocialUser = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(),
                    getLoggingTag(),
                    currentVehicle.getVIN(), currentUser.getUserId(), currentUser.getVADBOauthCredentials(),
                    isSocialUser,SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                        @Override
                        public void success(MaintenanceStatusData data) {
                            // Since the field was just reset to 0, a non-zero reading replaces
                            // both the value and the date; a reading of 0 leaves the date at the
                            // request time. Example: a reading of 12000 takes the server's date,
                            // while 0 keeps "now".
                            int rawLast = data.getMileageSchedule().getLastOdometerReading();
                            if (rawLast != currentVehicleMileage) {
                                currentVehicleMileage = rawLast;
                                currentVehicleMileageUpdateDate = data.getMileageSchedule().getLastOdometerReadingDate();
                            }
                        }

                        @Override
                        public void failure(FCAClientException e) {
                            log("Unable to get mileage for current vehicle: " + e.getMessage());
                            // The error flag hides both the current-mileage row and the reminder,
                            // through shouldShowCurrentMileageItem and shouldShowMileageReminder.
                            mileageErrorReceived = true;
                        }

                        @Override
                        public void complete() {
                            // Runs after success or failure alike; if the chart already returned
                            // usable data, this call is the one that shows the list.
                            mileageAcquired = true;
                            showList();
                        }

                        @Override
                        public void start() {

                        }
                    });
    }

    /**
     * Replaces the spinner and list with the error layout; legacyCar selects the pre-2011 title
     * and body instead of the generic ones.
     */
    private void showError(boolean legacyCar) {

        // Activity could be null if we have destroyed this fragment
        if (getActivity() != null) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.something_went_wrong_not_vehicle_error);

            if (legacyCar) {
                errorTextTitle.setText(R.string.pre_2011_maintenance_title);
                errorTextBody.setText(R.string.pre_2011_maintenance);
            } else {
                errorTextTitle.setText(R.string.maintenance_error_title);
                errorTextBody.setText(R.string.maintenance_error);
            }

            // The schedule-appointment button is hidden for brand code 2; for other brands it is
            // branded, given an icon and text, and opens dealer selection.
            if (pelvizoApp.getCurrentBrand() == 2) {
                scheduleErrorButton.setVisibility(View.GONE);
            } else {
                scheduleErrorButton.setVisibility(View.VISIBLE);
                scheduleErrorButton.setBrand(pelvizoApp.getCurrentBrand());
                scheduleErrorButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_schedule_appointment_white));
                scheduleErrorButton.setButtonText(getString(R.string.schedule_appointment));
                scheduleErrorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    }
                });
            }
        }
    }

    /**
     * Called from both request callbacks; only the call that finds both flags acquired and no
     * chart error fills the adapter. Example: if the chart succeeds first, nothing happens until
     * the mileage complete() runs.
     */
    private void showList() {
        if (mileageAcquired && maintenanceChartsAcquired && !maintenanceChartsErrorReceived) {
            adapter.setMaintenanceCharts(mMaintenanceChartList, currentVehicleMileage, currentVehicleMileageUpdateDate);
            progress.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User changed their mileage in the mileage selection screen
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            // Request code 5 matches the mileage screen started from the adapter; only the mileage
            // is fetched again, and the charts stay as they are.
            currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
            acquireVehicleMileage();
        }
    }

    /**
     * Only owned vehicles may edit mileage; this gates both the reminder row and the edit button.
     */
    private boolean canEditMileage() {
        return (currentVehicle.isOwnedVehicle());
    }

    /**
     * Row order is: reminder (optional), chart selector, then intervals with the current-mileage
     * row inserted. Example with intervals 3000/6000/9000, no reminder and mileage 4000: 0
     * selector, 1 interval 3000, 2 current mileage, 3 interval 6000, 4 interval 9000.
     */
    private class RecommendedAdapter extends RecyclerView.Adapter<RecommendedAdapter.ViewHolder> {

        /**
         * Interval rows have no constant here; they use the default type 0 returned by
         * super.getItemViewType.
         */
        private static final int MILEAGE_REMINDER_ITEM = 1;
        private static final int VEHICLE_OPTIONS_ITEM = 2;
        private static final int CURRENT_MILEAGE_ITEM = 3;

        /**
         * A separate list built in setMaintenanceCharts; null or empty makes getItemCount return
         * 0.
         */
        ArrayList<MSXIMaintenanceResponse> mAdapterMaintenanceCharts;
        int mAdapterCurrentVehicleMileage;
        Date mAdapterCurrentVehicleMileageUpdateDate;
        /**
         * Which chart from the list is shown; reset to 0 on new data and changed by the selector
         * dialog.
         */
        int mCurrentlyDisplayedChartIndex = 0;
        /**
         * Adapter position of the current-mileage row; written by
         * calculateInitialCurrentMileageItemPosition and getItemViewType, and read by
         * onBindViewHolder to shift interval indexes.
         */
        int currentMileageItemPosition;


        /**
         * One holder class serves all four layouts; findViewById returns null for ids a layout
         * lacks, so the null checks limit each setup to the rows that have those views.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            CustomFontTextView mileageReminderLink;
            ImageView mileageReminderClose;
            BrandedEditTextSelector vehicleOptionsSelector;
            RelativeLayout tipsContainer;
            ImageView arrowImageView;
            View separator;
            CustomFontTextView currentMileageTitle;
            CustomFontTextView currentMileageMileage;
            ImageView currentMileageEditButton;
            CallToActionButton currentMileageAppointmentButton;
            CallToActionButton currentMileageAddHistoryItemButton;
            CustomFontTextView listItemMileageOrYears;
            CustomFontTextView listItemItemType;
            ImageView listItemArrow;

            ViewHolder(View itemView) {
                super(itemView);
                mileageReminderLink = itemView.findViewById(R.id.link);
                mileageReminderClose = itemView.findViewById(R.id.close);
                vehicleOptionsSelector = itemView.findViewById(R.id.vehicle_selector);

                if (vehicleOptionsSelector != null) {
                    vehicleOptionsSelector.getIconButton().setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_three), PorterDuff.Mode.SRC_ATOP);
                }
                tipsContainer = itemView.findViewById(R.id.tips_container);
                arrowImageView = itemView.findViewById(R.id.arrowImageView);

                if (arrowImageView != null) {
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                }

                separator = itemView.findViewById(R.id.separator);

                // The tips row appears only when the fragment has chart data; tapping it flattens
                // the chart's ancillaries into title rows each followed by their services.
                // Example: A with two services and B with one gives [A, s1, s2, B, s3].
                if (mMaintenanceChartList != null && !mMaintenanceChartList.isEmpty() && tipsContainer != null) {
                    tipsContainer.setVisibility(View.VISIBLE);
                    tipsContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the chart index when tapped, so it follows the chart chosen in
                            // the selector after the holder was created.
                            ArrayList<Ancillary> ancillaryList = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getAncillary();
                            if (ancillaryList != null) {
                                ArrayList<MSXIMaintenanceRecommendedChart> listItems = new ArrayList<>();
                                if (ancillaryList.size() > 0) {
                                    for (int i = 0; i < ancillaryList.size(); i++) {
                                        listItems.add(new MSXIMaintenanceRecommendedChart(ancillaryList.get(i).getTitle(), null));
                                        int ancillaryListSize = ancillaryList.get(i).getServices().size();
                                        for (int j = 0; j < ancillaryListSize; j++) {
                                            listItems.add(new MSXIMaintenanceRecommendedChart(null, ancillaryList.get(i).getServices().get(j)));
                                        }
                                    }
                                }
                                callback.maintenanceDetailPage(listItems, getString(R.string.maintenance_other_recommendations));
                            }
                        }
                    });
                }

                currentMileageTitle = itemView.findViewById(R.id.title);
                currentMileageMileage = itemView.findViewById(R.id.current_mileage);
                currentMileageEditButton = itemView.findViewById(R.id.edit_button);
                currentMileageAppointmentButton = itemView.findViewById(R.id.appointment_button);
                currentMileageAddHistoryItemButton = itemView.findViewById(R.id.addhistoryitem_button);

                listItemMileageOrYears = itemView.findViewById(R.id.schedule_list_item_mileage_or_years);
                listItemItemType = itemView.findViewById(R.id.item_type);
                listItemArrow = itemView.findViewById(R.id.schedule_list_item_arrow);
                if (listItemItemType != null) {
                    listItemItemType.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null list clears the adapter; otherwise it copies the list into a new one, resets to
         * the first chart, stores mileage and date, and recomputes positions.
         */
        void setMaintenanceCharts(ArrayList<MSXIMaintenanceResponse> maintenanceChartList, int currentVehicleMileage, Date dataTimestamp) {
            mAdapterMaintenanceCharts = new ArrayList<>();

            if (maintenanceChartList == null) {
                mAdapterMaintenanceCharts = null;
                notifyDataSetChanged();

            } else {
                mAdapterMaintenanceCharts.addAll(maintenanceChartList);
                mCurrentlyDisplayedChartIndex = 0;
                mAdapterCurrentVehicleMileage = currentVehicleMileage;
                mAdapterCurrentVehicleMileageUpdateDate = dataTimestamp;
                setChartIndexToDisplay();
            }
        }

        /**
         * Builds the detail rows for one interval: index = position - offset gives the interval,
         * whose services are indexes into the chart's service list. Services met during the scan
         * that have no intervals become title rows, and the matching service becomes a description
         * row.
         */
        private ArrayList<MSXIMaintenanceRecommendedChart> fetchMaintenanceRecommendedListItem(int position, int offset) {
            int index = position - offset;
            ArrayList<MSXIMaintenanceRecommendedChart> arrayList = new ArrayList<>();
            int serviceCount = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().size();
            int intervalServiceCount = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().get(index).getServices().size();
            // The service index carries over between interval services
            int i = 0;
            // Because i is never reset between j steps, matches are found only when the interval's
            // service indexes ascend. Example: services 1 and 3 have no intervals and the interval
            // lists [2,4]: the result is [title s1, s2, title s3, s4].
            for (int j = 0; j < intervalServiceCount; j++) {
                for (; i < serviceCount; i++) {
                    if (mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().get(index).getServices().get(j) == i) {
                        arrayList.add(new MSXIMaintenanceRecommendedChart(null,
                                mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().get(i).getDescription()));
                        break;
                    } else if (mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().get(i).getIntervals().size() == 0) {
                        arrayList.add(new MSXIMaintenanceRecommendedChart(mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getServices().get(i).getDescription(), null));
                    }
                }
            }
            return arrayList;
        }

        boolean hasData() {
            return !(mAdapterMaintenanceCharts == null || mAdapterMaintenanceCharts.isEmpty());
        }

        /**
         * Called on new data and after a selector pick; it recomputes the current-mileage position
         * only when that row is shown, then redraws every row.
         */
        void setChartIndexToDisplay() {
            if (mAdapterMaintenanceCharts == null || mAdapterMaintenanceCharts.isEmpty()) {
                log("Maintenance charts have not yet been set for RecommendedAdapter, cannot set index.");
            } else {
                if(shouldShowCurrentMileageItem())
                    calculateInitialCurrentMileageItemPosition();
                notifyDataSetChanged();
            }
        }

        /**
         * currentPosition starts past the selector row (1), plus 1 if the reminder is shown; the
         * chart's interval list must be non-empty, because get(0) is read.
         */
        private void calculateInitialCurrentMileageItemPosition() {
            if (mCurrentlyDisplayedChartIndex < 0 || mCurrentlyDisplayedChartIndex >= mAdapterMaintenanceCharts.size()) {
                log("Invalid chart index, cannot calculate initial current mileage item position.");
            } else {
                int currentPosition = 1;
                if (shouldShowMileageReminder()) currentPosition++;

                ArrayList<Interval> listItems = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals();

                // Below the first distance, the row sits right after the selector; at or above the
                // last distance, it sits after every interval; otherwise it sits at the first
                // interval whose distance exceeds the mileage. Example: 4000 with 3000/6000/9000
                // and no reminder gives 1 + 1 = 2.
                if (mAdapterCurrentVehicleMileage < parseDistance(listItems.get(0))) {
                    currentMileageItemPosition = currentPosition;
                } else if (mAdapterCurrentVehicleMileage >= parseDistance(listItems.get(listItems.size() - 1))) {
                    currentMileageItemPosition = currentPosition + listItems.size();
                } else {
                    for (int i = 1; i < listItems.size(); i++) {
                        if (mAdapterCurrentVehicleMileage < parseDistance(listItems.get(i)) && mAdapterCurrentVehicleMileage >= parseDistance(listItems.get(i - 1))) {
                            currentMileageItemPosition = currentPosition + i;
                        }
                    }
                }
                if (!initialAutoScrollComplete) {
                    initialAutoScrollComplete = true;
                }
            }
        }

        /**
         * Strips commas before parsing, so "12,000" gives 12000 and a null distance counts as 0;
         * any other non-numeric text throws NumberFormatException.
         */
        private int parseDistance(Interval interval) {
            String distance = interval.getDistance();
            return distance == null ? 0 : Integer.parseInt(distance.replaceAll(",", ""));
        }

        /**
         * The current-mileage row needs an owned vehicle whose mileage request did not fail.
         */
        boolean shouldShowCurrentMileageItem() {
            return (currentVehicle.isOwnedVehicle() && !mileageErrorReceived);
        }

        /**
         * The selector control is shown only with two or more charts, though its row is always
         * counted in getItemCount.
         */
        boolean shouldShowVehicleOptionsItem() {
            return (mMaintenanceChartList!=null && mMaintenanceChartList.size() > 1);
        }

        /**
         * The reminder needs an editable vehicle, no mileage error, no earlier dismissal and a
         * reading of 0.
         */
        boolean shouldShowMileageReminder() {
            return (canEditMileage() && !mileageErrorReceived && !mileageReminderDismissed
                    && mAdapterCurrentVehicleMileage==0);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View itemView;
            if (viewType == MILEAGE_REMINDER_ITEM) {
                itemView = layoutInflater.inflate(R.layout.item_maintenance_mileage_reminder, parent, false);
            } else if (viewType == VEHICLE_OPTIONS_ITEM) {
                itemView = layoutInflater.inflate(R.layout.item_maintenance_vehicle_options, parent, false);
            } else if (viewType == CURRENT_MILEAGE_ITEM){
                itemView = layoutInflater.inflate(R.layout.item_maintenance_current_mileage, parent, false);
            } else {
                itemView = layoutInflater.inflate(R.layout.item_maintenance_list_item, parent, false);
            }

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // The link starts the mileage screen with request code 5, and onActivityResult then
            // fetches the mileage again.
            if (getItemViewType(position) == MILEAGE_REMINDER_ITEM) {
                final boolean isSocialUser = ((pelvizoApp.getCurrentUser() != null) && pelvizoApp.getCurrentUser().hasSocialState());

                holder.mileageReminderLink.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
                holder.mileageReminderLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
                        intent.putExtra("updatemileage_arg_current_mileage", mAdapterCurrentVehicleMileage);
                        startActivityForResult(intent, 5);
                    }
                });

                holder.mileageReminderClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing sends the fragment's current mileage to the server with a null
                        // callback, so the result is never observed; the dismissed flag then
                        // removes the row, and notifyDataSetChanged shifts every position down by
                        // one.
                        mileageReminderDismissed = true;

                        FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), currentVehicle.getVIN(),
                                currentUser.getUserId(), currentVehicleMileage, currentUser.getVADBOauthCredentials(), isSocialUser, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), null);

                        mAdapterCurrentVehicleMileageUpdateDate = new Date();
                        notifyDataSetChanged();
                    }
                });
            } else if (getItemViewType(position) == VEHICLE_OPTIONS_ITEM) {
                if(shouldShowVehicleOptionsItem()){
                    holder.vehicleOptionsSelector.setVisibility(View.VISIBLE);
                } else {
                    holder.vehicleOptionsSelector.setVisibility(View.GONE);
                }
                holder.arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                // Shows the current chart's title; picking an entry in the dialog sets the index
                // and calls setChartIndexToDisplay to rebuild the rows for that chart.
                if (shouldShowVehicleOptionsItem()) {
                    holder.vehicleOptionsSelector.getEditText().setText(mMaintenanceChartList.get(mCurrentlyDisplayedChartIndex).getTitle());
                    holder.vehicleOptionsSelector.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                            b.setTitle(R.string.choose_maintenance_chart_intro);
                            String[] arrayChoiceList = new String[mMaintenanceChartList.size()];
                            for (int i = 0; i < mMaintenanceChartList.size(); i++) {
                                arrayChoiceList[i] = mMaintenanceChartList.get(i).getTitle();
                            }

                            // The dialog items are the chart titles in list order, so which is the
                            // index into mMaintenanceChartList and mAdapterMaintenanceCharts
                            // alike.
                            AlertDialogUtil.showListDialog(getActivity(),
                                    R.string.choose_maintenance_chart_intro,
                                    arrayChoiceList,
                                    R.string.dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mCurrentlyDisplayedChartIndex = which;
                                            holder.vehicleOptionsSelector.getEditText().setText(mMaintenanceChartList.get(which).getTitle());
                                            setChartIndexToDisplay();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        }
                    });
                }

            } else if(getItemViewType(position) == CURRENT_MILEAGE_ITEM){
                // A reading of 0 shows the update prompt; otherwise the mileage is formatted with
                // US grouping, e.g. 45231 is shown as "45,231".
                if (mAdapterCurrentVehicleMileage == 0) {
                    holder.currentMileageTitle.setText(R.string.current_mileage_update_title);
                    holder.currentMileageMileage.setText(R.string.current_mileage_update_value);
                } else {
                    holder.currentMileageTitle.setText(R.string.current_mileage_title);
                    holder.currentMileageMileage.setText(NumberFormat.getIntegerInstance(Locale.US).format(mAdapterCurrentVehicleMileage));
                }
                holder.currentMileageAppointmentButton.setVisibility(View.VISIBLE);
                holder.currentMileageAppointmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    }
                });
                if (canEditMileage()) {
                    holder.currentMileageEditButton.setVisibility(View.VISIBLE);
                    holder.currentMileageEditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
                            intent.putExtra("updatemileage_arg_current_mileage", mAdapterCurrentVehicleMileage);
                            startActivityForResult(intent, 5);
                        }
                    });
                } else {
                    holder.currentMileageEditButton.setVisibility(View.GONE);
                }
                // Guest users get no add-history button; other users open the history editor with
                // the current mileage.
                if(pelvizoApp.getCurrentUser()!=null && pelvizoApp.getCurrentUser().isGuestUser()){
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.GONE);
                }else {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.VISIBLE);
                    holder.currentMileageAddHistoryItemButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            callback.historyAddEditItem(null, mAdapterCurrentVehicleMileage);
                        }
                    });
                }
            } else {
                // The offset is 1 for the selector, plus 1 when the reminder shows, plus 1 for
                // rows past the current-mileage row. Example: with no reminder and the current row
                // at 2, position 3 gives index 3 - 2 = 1.
                if (!(mAdapterMaintenanceCharts.isEmpty()) && mAdapterMaintenanceCharts.size() > 0) {
                    int positionOffset = 1; // Header offset
                    if (shouldShowMileageReminder()) positionOffset++;
                    if (position > currentMileageItemPosition && shouldShowCurrentMileageItem()) {
                        positionOffset++;
                    }
                    int index = position - positionOffset;
                    if (index < 0) return;
                    try {
                        if (index < mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().size()) {
                            ArrayList<Interval> listItems = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals();
                            // The label depends on which of distance, years and months are
                            // present, with the singular used for "1". Example: distance "3,000"
                            // alone gives "3,000 Miles"; "30,000" with years "2" gives "30,000
                            // Miles or 2 Years".
                            if (listItems.get(index).getYears() == null && listItems.get(index).getMonths() == null) {
                                holder.listItemMileageOrYears.setText(String.format("%s Miles", listItems.get(index).getDistance()));
                            } else if (listItems.get(index).getDistance() == null && listItems.get(index).getMonths() == null) {
                                holder.listItemMileageOrYears.setText(listItems.get(index).getYears().equalsIgnoreCase("1") ? String.format("%s Year", listItems.get(index).getYears()) : String.format("%s Years", listItems.get(index).getYears()));
                            } else if (listItems.get(index).getDistance() == null && listItems.get(index).getYears() == null) {
                                holder.listItemMileageOrYears.setText(listItems.get(index).getMonths().equalsIgnoreCase("1") ? String.format("%s Month", listItems.get(index).getMonths()) : String.format("%s Months", listItems.get(index).getMonths()));
                            } else if (listItems.get(index).getMonths() == null) {
                                holder.listItemMileageOrYears.setText(listItems.get(index).getYears().equalsIgnoreCase("1") ? String.format("%s Miles or %s Year", listItems.get(index).getDistance(), listItems.get(index).getYears()) : String.format("%s Miles or %s Years", listItems.get(index).getDistance(), listItems.get(index).getYears()));
                            } else if (listItems.get(index).getYears() == null) {
                                holder.listItemMileageOrYears.setText(String.format(listItems.get(index).getMonths().equalsIgnoreCase("1") ?
                                        String.format("%s Miles or %s Month", listItems.get(index).getDistance(), listItems.get(index).getMonths()) :
                                        "%s Miles or %s Months", listItems.get(index).getDistance(), listItems.get(index).getMonths()));
                            }
                            holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                            // The listener resolves the same interval from the bound position and
                            // this offset when it builds the detail rows.
                            final int finalPositionOffset = positionOffset;

                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // Records the tap as an action and then as an evar/prop
                                    // carrying the row's label before opening the detail page.
                                    AnalyticsUtil.adobeTrackAction(DYNAMIC_RECOMMENDATION_SELECT, DYNAMIC_RECOMMENDATION_SELECT, "default", null);

                                    PropsAndEvars evars = new PropsAndEvars();
                                    evars.addBothEvarAndProp(DYNAMIC_RECOMMENDATION_SELECT, holder.listItemMileageOrYears.getText().toString());
                                    AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_RECOMMENDATION_SELECT, evars);


                                    // The detail page gets the interval's service rows, and the
                                    // row label becomes its title.
                                    callback.maintenanceDetailPage(fetchMaintenanceRecommendedListItem(position, finalPositionOffset), holder.listItemMileageOrYears.getText().toString());
                                }
                            });
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            if (mAdapterMaintenanceCharts == null || mAdapterMaintenanceCharts.isEmpty()) {
                return 0;
            }

            int size = 0;
            if (hasData()) {
                // A chart index beyond the list leaves the size at 0, so no rows show.
                if (mCurrentlyDisplayedChartIndex < mAdapterMaintenanceCharts.size()) {
                    size = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals().size();
                    if (shouldShowMileageReminder()) {
                        size++;
                    }
                    size++; // Vehicle selector
                    if (shouldShowCurrentMileageItem()) {
                        size++;
                    }
                }
            }

            return size;
        }

        @Override
        public int getItemViewType(int position) {
            int positionOffset = 0;

            if (shouldShowMileageReminder()) {
                if (position == 0) return MILEAGE_REMINDER_ITEM;
                positionOffset++; // Reminder offset
            }
            if (position - positionOffset == 0) return VEHICLE_OPTIONS_ITEM;
            positionOffset++; //vehicle selector offset

            if (shouldShowCurrentMileageItem()) {

                ArrayList<Interval> listItems = mAdapterMaintenanceCharts.get(mCurrentlyDisplayedChartIndex).getMaintenance().getIntervals();
                int adjustedPosition = position - positionOffset;
                // adjustedPosition 0 matches below the first distance; adjustedPosition equal to
                // the interval count matches at or above the last; otherwise it matches between
                // bracketing neighbours. Example: mileage 4000 with 3000/6000/9000 matches at
                // adjustedPosition 1.
                if (adjustedPosition == 0 && mAdapterCurrentVehicleMileage < parseDistance(listItems.get(0))){
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                } else if (adjustedPosition == listItems.size() && mAdapterCurrentVehicleMileage >= parseDistance(listItems.get(listItems.size() - 1))){
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                } else if (adjustedPosition >= 1 && adjustedPosition < listItems.size()
                        && mAdapterCurrentVehicleMileage < parseDistance(listItems.get(adjustedPosition))
                        && mAdapterCurrentVehicleMileage >= parseDistance(listItems.get(adjustedPosition - 1))) {
                    currentMileageItemPosition = position;
                    return CURRENT_MILEAGE_ITEM;
                }
            }

            // Every position not claimed above is an interval row with type 0.
            return super.getItemViewType(position);
        }
    }

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }
}
