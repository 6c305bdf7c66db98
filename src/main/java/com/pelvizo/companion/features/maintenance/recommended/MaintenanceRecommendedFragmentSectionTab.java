/*
 * Shows the recommended maintenance schedule for the current vehicle as a list, or an error panel
 * when no schedule can be shown. setPageState starts three independent loads: the maintenance
 * charts, the owned vehicle's odometer reading, and the chart title the user saved earlier. Each
 * load sets its own flag when it finishes and then calls showList, which fills the adapter only
 * once all three flags are set and no chart error was seen. The adapter builds one schedule-item
 * list per usable chart and lays out an optional mileage reminder row, a chart selector row and an
 * optional current-mileage row around the schedule rows. onStop cancels pending requests and notes
 * whether any load was unfinished, so that onStart can run setPageState again.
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
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.tweddleclient.TweddleAsyncCallback;
import com.obdaren.tweddleclient.TweddleClient;
import com.obdaren.tweddleclient.data.TweddleMaintSchedule;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.data.MaintenanceChartSelection;
import com.pelvizo.companion.data.PelvizoMaintRecommendedItem;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.MaintenanceFragmentSectionTabs;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.viewmanagement.MaintenanceRecommendedListDecoration;
import com.pelvizo.companion.views.BrandedEditTextSelector;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class MaintenanceRecommendedFragmentSectionTab extends PelvizoFragment {
    /**
     * Used both as the analytics action name and as the evar/prop key when a schedule row is
     * tapped.
     */
    private final static String DYNAMIC_RECOMMENDATION_SELECT = "recommendationSelect";

    BrandedProgressGif progress;
    RecyclerView list;
    View errorLayout;
    CustomFontTextView errorTextTitle;
    CustomFontTextView errorTextBody;
    CallToActionButton scheduleErrorButton;
    RecommendedAdapter adapter;

    protected MainActivity activity;
    MaintenanceFragmentSectionTabs.MaintenanceHomeCallback callback;

    PelvizoApp pelvizoApp;

    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    /**
     * Raw chart title saved for this user and VIN, or null when nothing was saved or the fetch
     * failed.
     */
    String previouslySelectedChartTitle;
    /**
     * Charts from the last successful lookup, sorted by raw title. This list is not filtered; the
     * adapter keeps its own filtered and re-sorted copy.
     */
    ArrayList<TweddleMaintenanceChart> maintenanceCharts;
    /**
     * Last odometer reading from the VADB client. 0 means no reading, either because the load
     * reset it or because the server reported none.
     */
    int currentVehicleMileage;
    Date currentVehicleMileageUpdateDate;

    /**
     * Passed unchanged to every Tweddle request made here.
     */
    int environment;
    /**
     * The three "Acquired" flags gate showList, and onStop reads them to decide whether loads must
     * be restarted. An error still counts as acquired.
     */
    boolean maintenanceChartsAcquired;
    boolean maintenanceChartsErrorReceived;
    boolean mileageAcquired;
    boolean maintenanceChartSelectionAcquired;
    boolean mileageErrorReceived;
    /**
     * Set once the current-mileage row position is first computed.
     */
    boolean initialAutoScrollComplete;
    /**
     * Set when the user closes the mileage reminder row, and never cleared in this class.
     */
    private boolean mileageReminderDismissed;
    /**
     * True when onStop ran before all three loads finished.
     */
    private boolean loadsStoppedEarly;

    /**
     * Runs when the current vehicle changes. It reloads the user and vehicle, clears the load
     * flags and the adapter, cancels requests still pending for the old vehicle, then restarts
     * everything through setPageState.
     */
    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Assumes a current user exists at this point; a null user would throw on the next line.
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();

        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        mileageAcquired = false;
        mileageErrorReceived = false;

        if (adapter != null) {
            // Passing null charts empties the adapter and sets its chart index back to -1. That
            // makes the next showList resolve the saved chart selection again instead of keeping
            // the old vehicle's index.
            adapter.setMaintenanceCharts(null, 0, null, 0);
        }
        // Both clients cancel by this fragment's logging tag, so only requests issued from here
        // are affected.
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());

        setPageState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();

        // The parent fragment must be a MaintenanceFragmentSectionTabs. Any other parent type
        // fails the cast with ClassCastException, and no parent at all fails with
        // NullPointerException on getCallback.
        callback = ((MaintenanceFragmentSectionTabs) getParentFragment()).getCallback();

        // Environment selector handed to the Tweddle client on each request.
        environment = 1;

        currentUser = pelvizoApp.getCurrentUser();
        // With no signed-in user, currentVehicle stays null and setPageState shows the error
        // panel.
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
        }

        initialAutoScrollComplete = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Analytics
        ArrayMap<String, String> contextData = new ArrayMap<>();
        // Records entry into the schedule subsection each time the view is created, including
        // after view recreation.
        contextData.put("section", "sectionMaintenance");
        contextData.put("subsection", "subSectionSchedule");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.fragment_maintenance_recommended, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.pb_progress_indicator);

        list = view.findViewById(R.id.maintenance_recommended_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new MaintenanceRecommendedListDecoration(RecyclerView.VERTICAL,
                ContextCompat.getDrawable(getActivity(), R.drawable.divider_horizontal_list)));

        // The adapter outlives the view, so when the view is recreated with loaded data,
        // setPageState can show the list at once through hasData.
        if (adapter == null) {
            adapter = new RecommendedAdapter();
        }
        list.setAdapter(adapter);

        errorLayout = view.findViewById(R.id.maintenance_recommended_error_section);
        errorTextTitle = view.findViewById(R.id.maintenance_recommended_error_title);
        errorTextBody = view.findViewById(R.id.maintenance_recommended_error_body);
        scheduleErrorButton = view.findViewById(R.id.error_schedule_appointment);

        // Cleared here because setPageState is about to start fresh loads.
        loadsStoppedEarly = false;
        setPageState();
    }

    /**
     * Chooses what to show right now, then starts all three loads unless the vehicle cannot have a
     * schedule. The early returns for a null vehicle or a missing Tweddle model skip the loads
     * entirely.
     */
    private void setPageState() {
        if (currentVehicle == null) {
            showError(false);
            return;

        } else if (TextUtils.isEmpty(currentVehicle.getModelTweddle())) {
            // getYear must parse as an int, or Integer.parseInt throws NumberFormatException.
            // Years before 2011 get the "not available" text and later years get the "no schedule"
            // text.
            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                showError(true);
            } else {
                showError(false);
            }
            return;

        } else if (adapter != null && adapter.hasData()) {
            showList();

        } else if (maintenanceChartsAcquired) {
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

        // Reached from the list, error and spinner branches alike, so every visible vehicle with a
        // Tweddle model reloads all three sources.
        acquireMaintenanceChart();

        if (currentVehicle.isOwnedVehicle()) {
            acquireVehicleMileage();
        } else {
            // Vehicles the user does not own have no mileage lookup. Marking the flag here keeps
            // showList from waiting on a load that never starts.
            mileageAcquired = true;
        }

        acquirePreviousMaintenanceChartSelection();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the loads that onStop cancelled before they finished.
        if (loadsStoppedEarly && progress != null) {
            loadsStoppedEarly = false;
            setPageState();
        }
    }

    @Override
    public void onStop() {
        // For example, charts and selection done but mileage still pending makes this true, and
        // onStart will restart all loads.
        loadsStoppedEarly = !(maintenanceChartsAcquired && mileageAcquired
                && maintenanceChartSelectionAcquired);
        TweddleClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());
        FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());

        super.onStop();
    }

    /**
     * Resetting the flags first makes showList wait for the new result rather than reuse the
     * previous vehicle's charts.
     */
    private void acquireMaintenanceChart() {
        maintenanceChartsAcquired = false;
        maintenanceChartsErrorReceived = false;
        getMaintenanceChartByYMM();
    }

    /**
     * Looks up charts by VIN. A failed request falls back to the year/make/model lookup. Unlike
     * that lookup, a successful result here is not checked for a maintenanceTable schedule.
     */
    private void getMaintenanceChartByVIN() {
        TweddleClient.getInstance().getVehicleMaintenanceSchedule(environment, getActivity(),
                getLoggingTag(), currentVehicle.getVIN(),
                new TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(
                            ArrayList<TweddleMaintenanceChart> tweddleMaintenanceCharts) {
                        maintenanceChartsAcquired = true;
                        // An empty or null result is still a finished load, but it is recorded as
                        // an error so showList will not fill the list.
                        if (tweddleMaintenanceCharts == null || tweddleMaintenanceCharts.isEmpty()) {
                            maintenanceChartsErrorReceived = true;

                            log("car year = " + currentVehicle.getYear());

                            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                                showError(true);
                            } else {
                                showError(false);
                            }

                        } else {
                            // Orders by raw title with case-sensitive String.compareTo. The
                            // adapter sorts again by cleaned title.
                            Collections.sort(tweddleMaintenanceCharts,
                                    new Comparator<TweddleMaintenanceChart>() {
                                        @Override
                                        public int compare(TweddleMaintenanceChart lhs,
                                                TweddleMaintenanceChart rhs) {
                                            return lhs.getChartTitle()
                                                    .compareTo(rhs.getChartTitle());
                                        }
                                    });
                            maintenanceCharts = tweddleMaintenanceCharts;
                            showList();

                        }
                    }

                    @Override
                    public void failure(Exception e) {

                        log("Error acquiring maintenance chart: " + e.getMessage());

                        getMaintenanceChartByYMM();

                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Looks up charts by brand name, Tweddle model and year, then either stores the sorted charts
     * and calls showList or shows the error panel.
     */
    private void getMaintenanceChartByYMM() {
        TweddleClient.getInstance().getMSMVehicleMaintenanceScheduleFinish(environment, getActivity(),
                getLoggingTag(), FCABrandTools.getBrandCappedTweddleName(pelvizoApp, currentVehicle.getBrand()),
                currentVehicle.getModelTweddle(), currentVehicle.getYear(),
                new TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(
                            ArrayList<TweddleMaintenanceChart> tweddleMaintenanceCharts) {
                        maintenanceChartsAcquired = true;
                        // A result where no chart has a "maintenanceTable" schedule is treated the
                        // same as an empty result.
                        if (tweddleMaintenanceCharts == null || tweddleMaintenanceCharts.isEmpty()
                                || !containsMaintenanceTable(tweddleMaintenanceCharts)) {
                            maintenanceChartsErrorReceived = true;

                            log("car year = " + currentVehicle.getYear());

                            if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                                showError(true);
                            } else {
                                showError(false);
                            }
                        } else {
                            Collections.sort(tweddleMaintenanceCharts,
                                    new Comparator<TweddleMaintenanceChart>() {
                                        @Override
                                        public int compare(TweddleMaintenanceChart lhs,
                                                TweddleMaintenanceChart rhs) {
                                            return lhs.getChartTitle()
                                                    .compareTo(rhs.getChartTitle());
                                        }
                                    });
                            maintenanceCharts = tweddleMaintenanceCharts;
                            showList();
                        }
                    }

                    @Override
                    public void failure(Exception e) {

                        log("Error acquiring maintenance chart: " + e.getMessage());

                        // A failure is marked as acquired, so onStop does not count it as
                        // unfinished and onStart will not retry it.
                        maintenanceChartsAcquired = true;
                        maintenanceChartsErrorReceived = true;

                        log("car year = " + currentVehicle.getYear());

                        if (Integer.parseInt(currentVehicle.getYear()) < 2011) {
                            showError(true);
                        } else {
                            showError(false);
                        }

                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Returns true at the first chart that has a "maintenanceTable" schedule; an empty list
     * returns false.
     */
    private boolean containsMaintenanceTable(ArrayList<TweddleMaintenanceChart> charts){

        for (TweddleMaintenanceChart chart : charts){
            if (chart.getScheduleByType("maintenanceTable") != null){
                return(true);
            }
        }
        return(false);
    }

    /**
     * Requests the owned vehicle's recommended-maintenance status and keeps its last odometer
     * reading and reading date.
     */
    private void acquireVehicleMileage() {
        mileageAcquired = false;
        mileageErrorReceived = false;
        // The reading and date are reset before each request. Because the date starts at now, a
        // server reading of 0 leaves the date at now, and the 60-day reminder check then fails.
        currentVehicleMileage = 0;
        currentVehicleMileageUpdateDate = new Date();

        // Counts as a social user only when a user exists and has social state. The value is
        // passed through to the VADB client as is.
        boolean isSocialUser = pelvizoApp.getCurrentUser() != null
                && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                currentVehicle.getVIN(), currentUser.getUserId(),
                currentUser.getVADBOauthCredentials(), isSocialUser,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(MaintenanceStatusData maintenanceStatusData) {
                        // The reading and its date are replaced only when the reading differs from
                        // the current value. For example, reset 0 and server 42000 stores 42000
                        // with the server's date.
                        int maxOdometerReading = maintenanceStatusData.getMileageSchedule()
                                .getLastOdometerReading();

                        if (maxOdometerReading != currentVehicleMileage) {
                            currentVehicleMileage = maxOdometerReading;

                            currentVehicleMileageUpdateDate = maintenanceStatusData.getMileageSchedule()
                                    .getLastOdometerReadingDate();

                        }
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        log("Unable to get mileage for current vehicle: " + e.getMessage());
                        // This flag hides both the current-mileage row and the reminder row in the
                        // adapter.
                        mileageErrorReceived = true;
                    }

                    @Override
                    public void complete() {
                        // Marks the mileage load finished after a success or a failure, and lets
                        // showList proceed if the other loads are done.
                        mileageAcquired = true;
                        showList();

                    }
                });
    }

    /**
     * Reads the chart title this user last chose for this VIN, so showList can open the list on
     * that chart.
     */
    private void acquirePreviousMaintenanceChartSelection() {
        maintenanceChartSelectionAcquired = false;

        new MaintenanceChartSelection.Fetch(getActivity(), currentUser.getUserId(),
                currentVehicle.getVIN(), new PelvizoAsyncCallback<String, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(String s) {
                previouslySelectedChartTitle = s;

            }

            @Override
            public void failure(Exception t) {
                // A failed read falls back to the first chart.
                previouslySelectedChartTitle = null;
            }

            @Override
            public void complete() {
                maintenanceChartSelectionAcquired = true;
                showList();
            }
        }).execute();
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it hides the spinner and list and
     * fills the error panel for the given age bucket.
     */
    private void showError(boolean olderThan2011) {
        if (getActivity() != null) {
            progress.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorTextTitle.setVisibility(View.VISIBLE);
            errorTextTitle.setText(R.string.maintenance_no_data_schedule_text);

            if (olderThan2011) {
                errorTextTitle.setText(R.string.maintenance_error_not_available);
                errorTextBody.setText(R.string.maintenance_error_not_available_body);
            } else {
                errorTextTitle.setText(R.string.maintenance_error_no_schedule_title);
                errorTextBody.setText(R.string.maintenance_error_no_schedule_body);
            }
            // When the current brand equals 2, the dealer button is hidden. Any other brand shows
            // a select-dealer button that opens the dealer picker.
            if (pelvizoApp.getCurrentBrand() == 2) {
                scheduleErrorButton.setVisibility(View.GONE);
            } else {
                scheduleErrorButton.setVisibility(View.VISIBLE);
                scheduleErrorButton.setButtonIcon(ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_formkit_calendar));
                scheduleErrorButton.setButtonText(getString(R.string.maintenance_schedule_select_dealer));
                scheduleErrorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NavigationUtil.goToOpenSelectDealerScreen(getActivity(), null);
                    }
                });
            }
        }
    }

    /**
     * Each load's completion calls this, so the last load to finish is the one that fills the
     * adapter. A chart error blocks it entirely and leaves the error panel in place.
     */
    private void showList() {
        if (mileageAcquired && maintenanceChartSelectionAcquired && maintenanceChartsAcquired
                && !maintenanceChartsErrorReceived) {

            // A non-negative index means a chart is already showing, for example the user's pick
            // before a mileage reload, and it is kept. -1 only occurs before the first fill or
            // after the adapter was cleared.
            int chartIndexToDisplay = adapter.getCurrentChartIndex();
            String chartTitleToFind = null;
            if (chartIndexToDisplay == -1) {
                chartIndexToDisplay = 0;

                if (!TextUtils.isEmpty(previouslySelectedChartTitle)) {
                    // Checks the saved title against the fragment's list, then selects the
                    // matching chart in the adapter's list. If titles repeat, the last match wins.
                    boolean savedChartFound = false;
                    for (int i = 0; i < maintenanceCharts.size(); i++) {
                        if (maintenanceCharts.get(i).getChartTitle()
                                .equals(previouslySelectedChartTitle)) {
                            savedChartFound = true;
                        }
                    }
                    // if it didn't find the chart in our list, we should
                    // clean up the
                    // value in the server and reset to the base selection
                    if (!savedChartFound) {
                        new MaintenanceChartSelection.Write(getActivity(), true,
                                currentUser.getUserId(), currentVehicle.getVIN(),
                                null, null).execute();
                    } else {
                        chartTitleToFind = previouslySelectedChartTitle;
                    }
                }
            }
            // Rebuilds the adapter's lists and shows the chosen index, which is clamped if the
            // filtered list is shorter.
            adapter.setMaintenanceCharts(maintenanceCharts, currentVehicleMileage,
                    currentVehicleMileageUpdateDate, chartIndexToDisplay);
            // The saved title is matched against keptCharts, because the adapter filters and
            // re-sorts charts. Its index there can differ from its index in maintenanceCharts.
            if (chartTitleToFind != null) {
                for (int i = 0; i < adapter.keptCharts.size(); i++) {
                    if (adapter.keptCharts.get(i).getChartTitle().equals(chartTitleToFind)) {
                        adapter.setChartIndexToDisplay(i);
                    }
                }
            }
            // Only reached when the list was filled, so the spinner and error panel are hidden
            // together.
            progress.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Request code 5 is the one both mileage links use to start UpdateMileageActivity. Only
     * RESULT_OK reloads the reading, and showList then refills the adapter while keeping the
     * current chart.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                currentVehicle = pelvizoApp.getCurrentUser().getCurrentVehicle();
                acquireVehicleMileage();
            }
        }
    }

    /**
     * Only owned vehicles may have their mileage edited.
     */
    private boolean canEditMileage() {
        return currentVehicle.isOwnedVehicle();
    }

    /**
     * Lays out the rows for the chart being shown. The order is the mileage reminder first, when
     * shown, then the chart selector row, then the schedule items, with the current-mileage row
     * inserted between the two items whose mile boundaries bracket the reading.
     */
    private class RecommendedAdapter extends RecyclerView.Adapter<RecommendedAdapter.ViewHolder> {

        /**
         * Schedule rows use RecyclerView's default view type 0, which none of these constants use.
         */
        private static final int MILEAGE_REMINDER_ITEM = 1;
        private static final int VEHICLE_OPTIONS_ITEM = 2;
        private static final int CURRENT_MILEAGE_ITEM = 3;

        /**
         * Adapter position of the current-mileage row. Both
         * calculateInitialCurrentMileageItemPosition and getItemViewType write it, and
         * onBindViewHolder reads it to map positions to items.
         */
        int currentMileageItemPosition;

        int adapterCurrentVehicleMileage;
        Date adapterCurrentVehicleMileageUpdateDate;
        /**
         * pelvizoScheduleItemLists, chartTitles and keptCharts are index-aligned: entry i in each
         * belongs to the same kept chart.
         */
        ArrayList<ArrayList<PelvizoMaintRecommendedItem>> pelvizoScheduleItemLists;
        ArrayList<TweddleMaintenanceChart> adapterMaintenanceCharts;
        ArrayList<String> chartTitles;
        ArrayList<TweddleMaintenanceChart> keptCharts;
        /**
         * -1 means no chart is shown. Otherwise it indexes the three aligned lists.
         */
        int currentlyDisplayedChartIndex = -1;

        /**
         * Replaces all chart data. null clears the adapter; otherwise the charts are copied,
         * sorted by cleaned title, and filtered to those that yield schedule items, and then the
         * given index is shown.
         */
        void setMaintenanceCharts(ArrayList<TweddleMaintenanceChart> maintenanceCharts,
                int currentVehicleMileage, Date currentVehicleMileageUpdateDate,
                int chartIndexToDisplay) {

            // A fresh list, so the sort below does not reorder the fragment's own list.
            adapterMaintenanceCharts = new ArrayList<>();
            if (maintenanceCharts == null) {
                pelvizoScheduleItemLists = null;
                chartTitles = null;
                keptCharts = null;
                currentlyDisplayedChartIndex = -1;
                notifyDataSetChanged();
                return;
            } else {
                adapterMaintenanceCharts.addAll(maintenanceCharts);
            }

            // Compares cleaned titles case-insensitively. For example, "Severe — Maintenance
            // Chart" loses the dash and the phrase, is trimmed, and sorts as "Severe". A title
            // that cleans to empty falls back to its raw form.
            Collections.sort(adapterMaintenanceCharts, new Comparator<TweddleMaintenanceChart>() {
                @Override
                public int compare(TweddleMaintenanceChart lhs, TweddleMaintenanceChart rhs) {
                    String leftString = StringUtils.replace(lhs.getChartTitle(), "—", "");
                    leftString = StringUtils.replace(leftString, "Maintenance Chart", "");
                    leftString = leftString.trim();
                    if (TextUtils.isEmpty(leftString)) {
                        leftString = lhs.getChartTitle();
                    }

                    String rightString = StringUtils
                            .replace(rhs.getChartTitle(), "—", "");
                    rightString = StringUtils.replace(rightString, "Maintenance Chart", "");
                    rightString = rightString.trim();

                    if (TextUtils.isEmpty(rightString)) {
                        rightString = rhs.getChartTitle();
                    }
                    return leftString.compareToIgnoreCase(rightString);
                }
            });
            pelvizoScheduleItemLists = new ArrayList<ArrayList<PelvizoMaintRecommendedItem>>();
            chartTitles = new ArrayList<String>();
            keptCharts = new ArrayList<TweddleMaintenanceChart>();
            ArrayList<PelvizoMaintRecommendedItem> shortenedList;
            // Null charts, and charts whose built item list is empty, are skipped.
            // pelvizoScheduleItemLists and chartTitles are always filled together and stay the same
            // length, but both can be shorter than adapterMaintenanceCharts.
            for (TweddleMaintenanceChart chart : adapterMaintenanceCharts) {
                if (chart != null) {
                    shortenedList = PelvizoMaintRecommendedItem
                            .buildCompleteScheduleItemsList(getActivity(), chart);
                } else {
                    shortenedList = null;
                }
                if (shortenedList != null && !shortenedList.isEmpty()) {
                    pelvizoScheduleItemLists.add(shortenedList);

                    // The cleaned title is shown to the user, while keptCharts keeps the chart
                    // with its raw title for saving and matching.
                    String chartTitle = chart.getChartTitle();
                    // Cleans up the chart titles to show in the spinner
                    chartTitle = StringUtils.replace(chartTitle, "—", "");
                    chartTitle = StringUtils.replace(chartTitle, "Maintenance Chart", "");
                    chartTitle = chartTitle.trim();
                    if (TextUtils.isEmpty(chartTitle)) {
                        chartTitle = chart.getChartTitle();
                    }
                    chartTitles.add(chartTitle);
                    keptCharts.add(chart);
                }
            }
            // Stored for the reminder check, the mileage row and the row-position math.
            adapterCurrentVehicleMileage = currentVehicleMileage;
            adapterCurrentVehicleMileageUpdateDate = currentVehicleMileageUpdateDate;

            // Also triggers notifyDataSetChanged, unless no chart survived filtering.
            setChartIndexToDisplay(chartIndexToDisplay);
        }

        /**
         * True only when at least one chart produced schedule items.
         */
        boolean hasData() {
            return (pelvizoScheduleItemLists != null && !pelvizoScheduleItemLists.isEmpty());
        }

        /**
         * Selects the chart to show and refreshes the list. It does nothing while there is no
         * data. An index past the end is clamped to the last chart.
         */
        void setChartIndexToDisplay(int chartIndexToDisplay) {

            if (adapterMaintenanceCharts == null || adapterMaintenanceCharts.isEmpty()
                    || !hasData()) {
                log("Maintenance charts have not yet been set for RecommendedAdapter, cannot set index.");
                return;
            }

            // For example, index 3 with two lists gives 3 + 1 > 2, so the last index, 1, is used.
            if (chartIndexToDisplay + 1 > pelvizoScheduleItemLists.size()) {
                log("There is no maintenance chart at index " + chartIndexToDisplay);
                chartIndexToDisplay = pelvizoScheduleItemLists.size() - 1;
            }
            currentlyDisplayedChartIndex = chartIndexToDisplay;
            if (shouldShowCurrentMileageItem()) {
                calculateInitialCurrentMileageItemPosition();
            }

            notifyDataSetChanged();
        }

        /**
         * Works out where the current-mileage row goes for the shown chart and stores it in
         * currentMileageItemPosition.
         */
        private void calculateInitialCurrentMileageItemPosition() {
            if (currentlyDisplayedChartIndex < 0
                    || currentlyDisplayedChartIndex >= pelvizoScheduleItemLists.size()) {
                log("Invalid chart index, cannot calculate initial current mileage item position.");
                return;
            }

            // Starts at 1 for the chart selector row and adds 1 when the reminder row is shown.
            int nonRecommendedItemCount = 1;
            if (shouldShowMileageReminder()) {
                nonRecommendedItemCount++;
            }
            ArrayList<PelvizoMaintRecommendedItem> displayList =
                    pelvizoScheduleItemLists.get(currentlyDisplayedChartIndex);
            // For example, boundaries 5000, 10000 and 15000, a reading of 12000 and no reminder:
            // 12000 fits between 10000 and 15000 at i = 2, so the position is 1 + 2 = 3, right
            // before the 15000 item.
            if (adapterCurrentVehicleMileage < displayList.get(0).getMilesBoundary()) {
                currentMileageItemPosition = nonRecommendedItemCount;
            } else if (adapterCurrentVehicleMileage >= displayList.get(displayList.size() - 1)
                    .getMilesBoundary()) {
                currentMileageItemPosition = nonRecommendedItemCount + displayList.size();
            } else {
                // Boundary pairs are checked in list order, and if several pairs match, the last
                // one wins.
                for (int i = 1; i < displayList.size(); i++) {
                    int miles = adapterCurrentVehicleMileage;
                    if (miles < displayList.get(i).getMilesBoundary()
                            && miles >= displayList.get(i - 1).getMilesBoundary()) {
                        currentMileageItemPosition = nonRecommendedItemCount + i;
                    }
                }
            }

            if (!initialAutoScrollComplete) {
                initialAutoScrollComplete = true;
            }
        }

        int getCurrentChartIndex() {
            return currentlyDisplayedChartIndex;
        }

        /**
         * Shown for owned vehicles unless the mileage load failed.
         */
        boolean shouldShowCurrentMileageItem() {
            return (currentVehicle.isOwnedVehicle() && !mileageErrorReceived);
        }

        /**
         * The selector row is always counted, but it only becomes visible when more than one chart
         * has items.
         */
        boolean shouldShowVehicleOptionsItem() {
            return (pelvizoScheduleItemLists != null && pelvizoScheduleItemLists.size() > 1);
        }

        /**
         * Shows the reminder for an owned, editable vehicle with no reading, no mileage error and
         * no dismissal, and only when the reading date is missing or at least 60 days old.
         */
        boolean shouldShowMileageReminder() {
            return canEditMileage()
                    && !mileageErrorReceived
                    && !mileageReminderDismissed
                    && adapterCurrentVehicleMileage == 0
                    && (adapterCurrentVehicleMileageUpdateDate == null || adapterCurrentVehicleMileageUpdateDate
                            .getTime() <= (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 60)));
        }

        /**
         * One holder type serves all four layouts. Views missing from a layout stay null, so the
         * bind code only touches the fields its row type has.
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
                mileageReminderLink = itemView
                        .findViewById(R.id.maintenance_list_vehicle_mileage_reminder_link);
                mileageReminderClose = itemView
                        .findViewById(R.id.maintenance_list_vehicle_mileage_reminder_close);
                vehicleOptionsSelector = itemView
                        .findViewById(R.id.maintenance_list_vehicle_options_selector);
                // Tints the selector's icon dark grey with SRC_ATOP.
                if (vehicleOptionsSelector != null) {
                    vehicleOptionsSelector.getIconButton()
                            .setColorFilter(ContextCompat.getColor(getActivity(),
                                    R.color.pelvizo_dark_grey), PorterDuff.Mode.SRC_ATOP);
                }
                tipsContainer = itemView.findViewById(R.id.maintenance_list_recommendation_tips_container);
                arrowImageView = itemView.findViewById(R.id.maintenance_list_recommendation_manuscript_image);
                if (arrowImageView != null) {
                    arrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil
                            .getBrandRightArrowDrawable(PelvizoApp.getInstance().getCurrentBrand())));
                }
                separator = itemView.findViewById(R.id.maintenance_list_recommendation_tips_view);
                // The ancillary schedule is taken from the chart shown when the holder is created,
                // and the click listener keeps that schedule.
                if (keptCharts != null && !keptCharts.isEmpty()) {
                    final TweddleMaintSchedule ancillarySchedule = keptCharts.get(getCurrentChartIndex())
                            .getScheduleByType("ancillaryTable");
                    if (ancillarySchedule != null && tipsContainer != null) {
                        tipsContainer.setVisibility(View.VISIBLE);
                        tipsContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds a tips item with no main tasks. Its ancillary tasks are
                                // first a task described by the first boundary value, when there
                                // is one, and then the schedule's recommended tasks.
                                PelvizoMaintRecommendedItem item = new PelvizoMaintRecommendedItem();
                                item.setItemTitle(getString(R.string.maintenance_schedule_tips));
                                ArrayList<TweddleMaintSchedule.MaintenanceTask> ancillaryTaskList = new ArrayList<TweddleMaintSchedule.MaintenanceTask>();
                                TweddleMaintSchedule.MaintenanceTask task = new TweddleMaintSchedule.MaintenanceTask();
                                if (ancillarySchedule.getScheduleItemBoundaries() != null
                                        && !ancillarySchedule.getScheduleItemBoundaries().isEmpty()) {
                                    ArrayList<TweddleMaintSchedule.ItemBoundary> itemBoundaries = ancillarySchedule
                                            .getScheduleItemBoundaries().get(0);
                                    if (itemBoundaries != null && !itemBoundaries.isEmpty()) {
                                        task.setDescription(itemBoundaries.get(0).getValue());
                                        ancillaryTaskList.add(task);
                                    }
                                }
                                ancillarySchedule.getScheduleItemBoundaries();
                                ArrayList<TweddleMaintSchedule.MaintenanceTask> mainTasks = new ArrayList<TweddleMaintSchedule.MaintenanceTask>();
                                item.setItemTasks(mainTasks);
                                ancillaryTaskList.addAll(ancillarySchedule.getRecommendedMaintenanceTasks());
                                item.setItemAncillaryTasks(ancillaryTaskList);
                                // true marks this item as the tips entry for the callback, unlike
                                // the schedule rows, which pass false.
                                callback.scheduleShowItem(item, true);
                            }
                        });
                    }
                }
                currentMileageTitle = itemView
                        .findViewById(R.id.maintenance_list_vehicle_mileage_main);
                currentMileageMileage = itemView.findViewById(R.id.maintenance_list_vehicle_mileage);
                currentMileageEditButton = itemView.findViewById(R.id.maintenance_list_vehicle_edit);
                currentMileageAppointmentButton = itemView
                        .findViewById(R.id.maintenance_list_vehicle_appointment);
                currentMileageAddHistoryItemButton = itemView
                        .findViewById(R.id.maintenance_list_vehicle_add_history);
                listItemMileageOrYears = itemView
                        .findViewById(R.id.maintenance_list_item_mileage_or_years);
                listItemItemType = itemView.findViewById(R.id.maintenance_list_item_type);
                listItemArrow = itemView.findViewById(R.id.maintenance_list_item_arrow);

                if (listItemItemType != null) {
                    listItemItemType.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecommendedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type inflates its own layout; any other type inflates the schedule-item
            // layout.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v;

            if (viewType == MILEAGE_REMINDER_ITEM) {
                v = inflater.inflate(R.layout.list_item_maintenance_mileage_reminder, parent, false);

            } else if (viewType == VEHICLE_OPTIONS_ITEM) {
                v = inflater.inflate(R.layout.list_item_maintenance_vehicle_options, parent, false);

            } else if (viewType == CURRENT_MILEAGE_ITEM) {
                v = inflater.inflate(R.layout.list_item_maintenance_mileage_current_mileage, parent, false);

            } else {
                v = inflater.inflate(R.layout.list_item_maintenance_recommended, parent, false);
            }
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecommendedAdapter.ViewHolder holder, final int position) {
            if (getItemViewType(position) == MILEAGE_REMINDER_ITEM) {

                // Captured at bind time and reused when the close button is tapped.
                boolean isSocialUser = pelvizoApp.getCurrentUser() != null
                        && pelvizoApp.getCurrentUser().hasSocialState();
                holder.mileageReminderLink.setTextColor(ContextCompat
                        .getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
                holder.mileageReminderLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent updateMileageIntent = new Intent(getActivity(),
                                UpdateMileageActivity.class);
                        updateMileageIntent.putExtra("updatemileage_arg_current_mileage",
                                adapterCurrentVehicleMileage);
                        // Request code 5 routes the result to onActivityResult, which reloads the
                        // mileage.
                        startActivityForResult(updateMileageIntent, 5);
                    }
                });
                holder.mileageReminderClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing the reminder sends the fragment's current mileage to the server
                        // without a result callback, then hides the reminder locally.
                        mileageReminderDismissed = true;

                        FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(),
                                                        getActivity(),
                                                        getLoggingTag(),
                                                        currentVehicle.getVIN(),
                                                        currentUser.getUserId(),
                                                        currentVehicleMileage,
                                                        currentUser.getVADBOauthCredentials(),
                                                        isSocialUser,
                                                        SignInUtil.getEncodedGigyaToken(),
                                                        SignInUtil.getEncodedGigyaSecret(),
                                                        null);

                        // A date of now also fails the 60-day check, so the reminder row stays out
                        // of the count and the positions on refresh.
                        adapterCurrentVehicleMileageUpdateDate = new Date();
                        notifyDataSetChanged();
                    }
                });

            } else if (getItemViewType(position) == VEHICLE_OPTIONS_ITEM) {

                // The row always exists but stays collapsed when there are not at least two
                // charts.
                holder.vehicleOptionsSelector.setVisibility(
                        shouldShowVehicleOptionsItem() ? View.VISIBLE : View.GONE);

                if (shouldShowVehicleOptionsItem()) {
                    holder.vehicleOptionsSelector.getEditText()
                            .setText(chartTitles.get(currentlyDisplayedChartIndex));
                    holder.vehicleOptionsSelector.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder alertBuilder =
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.select_maintenance_chart_dialog_title);

                                    // Copies the cleaned titles into the array the list dialog
                                    // needs.
                                    String[] items = new String[chartTitles.size()];
                                    for (int i = 0; i < chartTitles.size(); i++) {
                                        items[i] = chartTitles.get(i);
                                    }
                                    AlertDialogUtil.showListDialog(getActivity(),
                                            R.string.select_maintenance_chart_dialog_title,
                                            items,
                                            R.string.select_maintenance_chart_dialog_negative_button,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialogInterface,
                                                        int which) {
                                                    dialogInterface.dismiss();
                                                    // which indexes chartTitles and keptCharts directly,
                                                    // because the two are aligned.
                                                    currentlyDisplayedChartIndex = which;
                                                    holder.vehicleOptionsSelector
                                                            .getEditText().setText(
                                                            chartTitles.get(which));
                                                    // Saves the raw title rather than the cleaned one,
                                                    // so showList's getChartTitle comparison can match
                                                    // it on the next load.
                                                    new MaintenanceChartSelection.Write(
                                                            getActivity(), false,
                                                            currentUser.getUserId(),
                                                            currentVehicle.getVIN(),
                                                            keptCharts.get(which)
                                                                    .getChartTitle(),
                                                            null).execute();
                                                    notifyDataSetChanged();

                                                }
                                            },
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialogInterface,
                                                        int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            });
                                }
                            });
                }

            } else if (getItemViewType(position) == CURRENT_MILEAGE_ITEM) {

                // A reading of 0 shows the "needs mileage" texts instead of a number.
                if (adapterCurrentVehicleMileage == 0) {
                    holder.currentMileageTitle
                            .setText(R.string.maintenance_mileage_reminder_action_need_mileage);
                    holder.currentMileageMileage.setText(R.string.maintenance_no_mileage_data_text);
                } else {
                    holder.currentMileageTitle.setText(R.string.maintenance_mileage_reminder);
                    // Formats with US grouping, so 12345 shows as "12,345".
                    holder.currentMileageMileage
                            .setText(NumberFormat.getIntegerInstance(Locale.US)
                                    .format(adapterCurrentVehicleMileage));
                }

                holder.currentMileageAppointmentButton.setVisibility(View.VISIBLE);

                holder.currentMileageAppointmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigationUtil.goToMakeOSSAppt(getActivity(), null);
                        }
                    });


                // Only owned vehicles get the edit button, which opens the same mileage screen as
                // the reminder link.
                if (canEditMileage()) {
                    holder.currentMileageEditButton.setVisibility(View.VISIBLE);
                    holder.currentMileageEditButton
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent updateMileageIntent = new Intent(getActivity(),
                                            UpdateMileageActivity.class);
                                    updateMileageIntent.putExtra("updatemileage_arg_current_mileage",
                                            adapterCurrentVehicleMileage);
                                    startActivityForResult(updateMileageIntent, 5);
                                }
                            });
                } else {
                    holder.currentMileageEditButton.setVisibility(View.GONE);
                }

                // Guest users cannot add history items; everyone else gets a button that passes
                // the current reading to the callback.
                if (pelvizoApp.getCurrentUser() != null
                        && pelvizoApp.getCurrentUser().isGuestUser()) {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.GONE);
                } else {
                    holder.currentMileageAddHistoryItemButton.setVisibility(View.VISIBLE);
                    holder.currentMileageAddHistoryItemButton
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            callback.historyAddEditItem(null,
                                                    adapterCurrentVehicleMileage);
                                        }
                                    });
                }

            } else if (pelvizoScheduleItemLists.isEmpty() || pelvizoScheduleItemLists.size() <= 0) {
                // just in case something goes wrong, maybe this should be on
                // binding to null

            } else {
                // Same count of leading rows as in calculateInitialCurrentMileageItemPosition: the
                // selector plus an optional reminder.
                int nonRecommendedItemCount = 1;
                if (shouldShowMileageReminder()) {
                    nonRecommendedItemCount++;
                }

                int scheduleItemPosition;
                // Rows after the current-mileage row are shifted one more. With the 3-row example,
                // position 4 maps to item 4 - 1 - 1 = 2, the 15000 item, and position 1 maps to
                // item 0.
                if (position > currentMileageItemPosition && shouldShowCurrentMileageItem()) {
                    scheduleItemPosition = position - nonRecommendedItemCount - 1;
                } else {
                    scheduleItemPosition = position - nonRecommendedItemCount;
                }
                // A negative result means the position falls on a leading row, so there is nothing
                // to bind.
                if (scheduleItemPosition < 0) {
                    return;
                }
                try {
                    // A position past the end of the shown chart's items is left unbound, and the
                    // catch below does the same for any other out-of-range index.
                    if (scheduleItemPosition >= pelvizoScheduleItemLists
                            .get(currentlyDisplayedChartIndex).size()) {
                        return;
                    }

                    final PelvizoMaintRecommendedItem scheduleItem = pelvizoScheduleItemLists
                            .get(currentlyDisplayedChartIndex).get(scheduleItemPosition);
                    holder.listItemMileageOrYears.setText(scheduleItem.getItemTitle());
                    holder.listItemArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil
                            .getBrandRightArrowDrawable(pelvizoApp.getCurrentBrand())));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logs the tap with the item's title before the callback opens the
                            // item.
                            AnalyticsUtil.adobeTrackAction(DYNAMIC_RECOMMENDATION_SELECT, DYNAMIC_RECOMMENDATION_SELECT, "default", null);
                            PropsAndEvars dynamicPropsEvars = new PropsAndEvars();
                            dynamicPropsEvars.addBothEvarAndProp(DYNAMIC_RECOMMENDATION_SELECT, scheduleItem.getItemTitle());
                            AnalyticsUtil.adobeTrackActionWithGlobals(DYNAMIC_RECOMMENDATION_SELECT, dynamicPropsEvars);
                            callback.scheduleShowItem(scheduleItem, false);
                        }
                    });
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }

        @Override
        public int getItemCount() {

            // No charts means no rows, not even the selector.
            if (adapterMaintenanceCharts == null || adapterMaintenanceCharts.isEmpty()) {
                return 0;
            }

            int count = 0;
            // For example, three items, no reminder, a selector and a mileage row give 3 + 1 + 1 =
            // 5 rows.
            if (hasData() && currentlyDisplayedChartIndex < pelvizoScheduleItemLists.size()) {
                count += pelvizoScheduleItemLists.get(currentlyDisplayedChartIndex).size();
                if (shouldShowMileageReminder()) {
                    count++;
                }

                // vehicle options item
                count++;
                if (shouldShowCurrentMileageItem()) {
                    count++;
                }
            }


            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Classifies positions in the same order as getItemCount counts them. When a position
            // is the current-mileage row, it also records that position as a side effect.
            int nonRecommendedItemCount = 0;
            if (shouldShowMileageReminder()) {
                if (position == nonRecommendedItemCount) {
                    return MILEAGE_REMINDER_ITEM;
                }
                nonRecommendedItemCount++;
            }

            // The row right after the optional reminder is always the selector.
            if (position - nonRecommendedItemCount == 0) {
                return VEHICLE_OPTIONS_ITEM;
            }

            nonRecommendedItemCount++;

            // Offsets from here are relative to the first schedule slot. Offset 0 is before the
            // first item, offset size is after the last, and offsets in between sit between items
            // i - 1 and i.
            if (shouldShowCurrentMileageItem()) {
                ArrayList<PelvizoMaintRecommendedItem> displayList =
                        pelvizoScheduleItemLists.get(currentlyDisplayedChartIndex);
                if (position - nonRecommendedItemCount == 0) {
                    if (adapterCurrentVehicleMileage < displayList.get(0).getMilesBoundary()) {
                        // Records the row's position so that onBindViewHolder can shift later
                        // items by one.
                        currentMileageItemPosition = position;
                        return CURRENT_MILEAGE_ITEM;
                    }
                } else if (position - nonRecommendedItemCount == displayList.size()) {
                    if (adapterCurrentVehicleMileage >= displayList.get(displayList.size() - 1)
                            .getMilesBoundary()) {
                        currentMileageItemPosition = position;
                        return CURRENT_MILEAGE_ITEM;
                    }
                } else {
                    if (position - nonRecommendedItemCount >= 1
                            && position - nonRecommendedItemCount < displayList.size()) {
                        int miles = adapterCurrentVehicleMileage;
                        if (miles < displayList
                                .get(position - nonRecommendedItemCount).getMilesBoundary()
                                && miles >= displayList
                                .get(position - nonRecommendedItemCount - 1)
                                .getMilesBoundary()) {
                            currentMileageItemPosition = position;
                            return CURRENT_MILEAGE_ITEM;
                        }
                    } else {
                        // Offsets outside 0 to size are schedule rows.
                        return super.getItemViewType(position);
                    }
                }
            }

            // Falls through to the default type 0, which onCreateViewHolder and onBindViewHolder
            // treat as a schedule row.
            return super.getItemViewType(position);
        }

    }

    /**
     * Returns false to the base fragment's retain-instance query.
     */
    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

}
