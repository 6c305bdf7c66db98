/*
 * Runs the date-and-time step of appointment booking. It shows the chosen vehicle, contact
 * details, selected services and a price summary. It then loads the favourite dealer's department
 * and, from the links in that department, the dealer's time segments, advisors and transportation
 * options. Three flags record which loads have finished, and finishAllDealerData fills the pickers
 * only once all three are set. Each picker opens a list dialog whose handler narrows the working
 * slot list by advisor or transportation code, rebuilds the day labels and copies the advisor,
 * transport option and parsed date to the host through saveToOSSHost.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSAdvisorCollection;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTimeSegment;
import com.obdaren.fcaclient.data.oss.OSSTimeSegmentCollection;
import com.obdaren.fcaclient.data.oss.OSSTimeSlot;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSTransportationCollection;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssFooterView;
import com.pelvizo.companion.views.OssServiceRepairItemView;
import com.pelvizo.companion.views.OssServiceRepairView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the edit-button callbacks of the vehicle/contact and service/repair summary views.
 * Both are registered at the end of onViewCreated. Most fields outlive the view, so a rebuilt view
 * can reuse data that was already loaded.
 */
public class OssDateTimeFragment extends OssMainFragment implements OssServiceRepairView.ServiceRepairListener, OssVehicleContactInfoView.VehicleContactInfoListener {

    /**
     * Marker searched for inside time slot names. A slot whose name contains it carries a
     * transportation code after its last colon, e.g. "transportation-options:ABC" yields code
     * "ABC".
     */
    public static final String TRANSPORTATION_OPTION_KEY = "transportation-options";
    // 30 days in milliseconds
    static final long thirtyDays = 2592000000L;
    private OssVehicleContactInfoView mVehicleContactView;
    private OSSVehicle mCurrentVehicle;
    private OssServiceRepairView mServiceRepairView;
    private OssFooterView mOssFooterView;
    private String mVIN;
    private UserManagerInterface mCurrentUser;
    OSSCustomer mOssUser;

    private CallToActionButton mBtnContinue;
    private CustomFontTextView subTotalTV;
    private CustomFontTextView salesTaxTv;
    private CustomFontTextView estimateTotalTv;
    private CustomFontTextView mTxvVehicleContactInfo;
    private CustomFontTextView mDealerName,
            mDealerAddress,
            mDealerCity,
            mDealerPhoneNumber;
    private CustomFontEditText scheduleSelector;
    private CustomFontEditText appointmentPreference;
    private CustomFontEditText appointmentTimePreference;
    private CustomFontEditText serviceAdvisor;
    private PelvizoDealer favDealer;

    /**
     * Each format is created lazily by its getter and then reused. Day labels made with the day
     * format are shown in the fields and later parsed back with the same pattern, so the day text
     * must round-trip exactly.
     */
    public SimpleDateFormat dayFormat, timeFormat, fullDateFormat;

    /**
     * Day label pattern, used for the day list, the schedule field text and the parse in
     * getTimesByDay.
     */
    SimpleDateFormat getDayFormat() {
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        }
        return dayFormat;
    }

    /**
     * Time pattern for the time list and the time field. Its output follows a day label in
     * getSelectedTime.
     */
    SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
        return timeFormat;
    }

    /**
     * Equals the day pattern plus a space plus a time pattern. getSelectedTime can therefore parse
     * the schedule text and the time text joined with one space.
     */
    SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        }
        return fullDateFormat;
    }

    /**
     * Day labels offered in the schedule dialog, rebuilt by generateAvailableDays from
     * currentlySelectedTimeSlots. The day dialog handler indexes into this array with the same
     * positions.
     */
    String[] daysAvailable;
    /**
     * Time strings for the chosen day, built when the time field is tapped. The time dialog
     * handler reads it by the same index.
     */
    String[] timesFromDays;
    OSSTransportationCollection allDealerTransportOptions;
    OSSDealerDepartment dealerDepartment;
    FCAOSSClient fcaossClient;
    PelvizoApp pelvizoApp;

    /**
     * Dealer-wide segments left after dropping days that already hold another appointment of the
     * user. Choosing "no preference" for the advisor restores the working list from here.
     */
    OSSTimeSegmentCollection allDealerTimeSlots;

    /**
     * Working slot list, narrowed by advisor and then by transportation code. After the dealer
     * load it is the same list object as allDealerTimeSlots.getAllAvailableSegments(), and
     * fillSpinners relies on that identity.
     */
    ArrayList<OSSTimeSegment> currentlySelectedTimeSlots;

    /**
     * Set by the three loads started after the department arrives, and reset together by
     * getDealerDepartment. All three true lets finishAllDealerData proceed and lets onViewCreated
     * skip reloading.
     */
    boolean allDealerTimeSlotsAcquired, allDealerTransportOptionsAcquired, allDealerAdvisorsAcquired;

    /**
     * Services the last department request was made for. onViewCreated compares them with equals
     * to decide whether the loaded data still applies.
     */
    OSSSelectedServicesSorted lastSelectedServices;

    ArrayList<OSSTransportation> currentDealerTransportOptions;
    /**
     * Maps a transportation code to the segments offering it. It is rebuilt together with
     * currentDealerTransportOptions by populateCurrentTransportOptionsAndSegments.
     */
    HashMap<String, ArrayList<OSSTimeSegment>> segmentsByTransportationOption;

    /**
     * Current picks. They are restored from the host in fillSpinners and written back to the host
     * by saveToOSSHost.
     */
    OSSTimeSegment currentlySelectedApptTime;
    OSSAdvisor currentlySelectedAdvisor;
    OSSTransportation currentlySelectedTransportOption;

    OSSAdvisorCollection allDealerAdvisors;

    @Override
    protected OssMainFragment newInstance() {
        return new OssDateTimeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Caches the singletons and the host's dealer, user and vehicle. mOssHostInterface must
        // already be set here because it is read before any view exists.
        pelvizoApp = PelvizoApp.getInstance();
        fcaossClient = FCAOSSClient.getInstance();
        favDealer = mOssHostInterface.getFavDealer();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        mOssUser = mOssHostInterface.getOssCurrentUser();
        mCurrentVehicle = mOssHostInterface.getOssCurrentVehicle();
        // A null VIN becomes "", so TextUtils.isEmpty in onViewCreated picks the contact text
        // without a VIN line.
        mVIN = (mOssHostInterface.getOssCurrentVehicle().getVin() != null) ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_date_time, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_appointment_title_schedule_service), getString(R.string.oss_appointment_sub_two_speed), true);

        // The back button pops one step, the same as the service/repair edit button.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        // Continue button
        mBtnContinue = (CallToActionButton) view.findViewById(R.id.id_oss_date_time_continue);
        mBtnContinue.setPageName(getString(R.string.ga_oss_dashboard_date_time));
        mBtnContinue.setOnClickListener(continueListener);
        // Continue starts disabled. It is enabled only when fillSpinners restores a time or the
        // user picks one in the time dialog.
        mBtnContinue.setEnabled(false);

        // Set up Vehicle / Contact Info view
        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.vehicle_contact_view);
        mVehicleContactView.showTickIcon(View.VISIBLE);
        mVehicleContactView.showEditButton(View.VISIBLE);
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.oss_text_color_green));

        mOssFooterView = (OssFooterView) view.findViewById(R.id.oss_footer);
        mOssFooterView.hideServiceRepairView(View.GONE);
        mOssFooterView.hideDateTimeView(View.GONE);

        // -- Contact details
        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_contact_info);

        // Phone fallback order: the appointment customer's number, then the app user's home,
        // mobile and work numbers. Each step runs only while the result so far is null or empty.
        // Example: customer number empty, home null, mobile set gives the mobile number. If all
        // are empty, the last value read is passed to formatPhoneNumber.
        String phoneNumber = mOssUser.getPhoneNumber();
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            if (mCurrentUser != null) {
                phoneNumber = mCurrentUser.getUserHomePhoneNumber();
            }
        }

        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            if (mCurrentUser != null) {
                phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
            }
        }

        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            if (mCurrentUser != null) {
                phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
            }
        }

        // The two contact texts differ only by the VIN line. Mileage comes from the appointment
        // request object, so that object and its mileage must be set before this step.
        if (!TextUtils.isEmpty(mVIN)) {
            String contactInfo = mCurrentVehicle.getVehicleName()
                    + "\n" + mCurrentVehicle.getSpecification()
                    + "\n" + "VIN: " + mCurrentVehicle.getVin()
                    + "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.all_miles)
                    + "\n" + mOssUser.getFirstName() + " " + mOssUser.getLastName()
                    + "\n" + mOssUser.getEmail()
                    + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(contactInfo);
        } else {
            String contactInfo = mCurrentVehicle.getVehicleName() + "\n"
                    + mCurrentVehicle.getSpecification() + "\n"
                    + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.all_miles) + "\n"
                    + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n"
                    + mOssUser.getEmail() + "\n"
                    + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(contactInfo);
        }

        // Set up Service Repair View
        mServiceRepairView = (OssServiceRepairView) view.findViewById(R.id.service_repair_view);
        mServiceRepairView.showTickIcon(View.VISIBLE);
        mServiceRepairView.showEditButton(View.VISIBLE);
        mServiceRepairView.setHeadingColor(getResources().getColor(R.color.oss_text_color_green));

        // estimate total
        subTotalTV = (CustomFontTextView) view.findViewById(R.id.oss_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.oss_sales_tax);
        estimateTotalTv = (CustomFontTextView) view.findViewById(R.id.oss_total_estimate);

        mDealerName = (CustomFontTextView) view.findViewById(R.id.txv_dealer_info_name);
        mDealerAddress = (CustomFontTextView) view.findViewById(R.id.txv_dealer_info_address);
        mDealerCity = (CustomFontTextView) view.findViewById(R.id.txv_dealer_info_city);
        mDealerPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_dealer_info_phone);

        // Must run after the four dealer text views are found, since it writes into them.
        setDealerDetails();

        serviceAdvisor = (CustomFontEditText) view.findViewById(R.id.id_spn_service_advisor);
        // Stops the framework from saving and restoring this field's text, so its content comes
        // only from fillSpinners and the dialog handlers. The same applies to the three fields
        // below.
        serviceAdvisor.setSaveEnabled(false);

        scheduleSelector = (CustomFontEditText) view.findViewById(R.id.id_spn_schedule_selector);
        scheduleSelector.setSaveEnabled(false);

        appointmentPreference = (CustomFontEditText) view.findViewById(R.id.id_spn_appointment_pref);
        appointmentPreference.setSaveEnabled(false);

        appointmentTimePreference = (CustomFontEditText) view.findViewById(R.id.id_spn_appt_time);
        appointmentTimePreference.setSaveEnabled(false);

        // if the last information we acquired about the services is up to date with the new information, show the data we already had
        if (allDealerAdvisorsAcquired
                && allDealerTimeSlotsAcquired
                && allDealerTransportOptionsAcquired
                && lastSelectedServices != null
                && lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {

            fillSpinners();
        } else { // the selected services have changed so we need to update the data for services

            // Services changed since the last load. Advisor, time and transport were chosen
            // against the old department data, so they are cleared both here and on the host. On a
            // first load lastSelectedServices is null and nothing is cleared.
            if (lastSelectedServices != null
                    && !lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {
                currentlySelectedAdvisor = null;
                mOssHostInterface.setApptAdvisor(null);

                currentlySelectedTimeSlots = null;
                currentlySelectedApptTime = null;
                mOssHostInterface.setApptDate(null);

                currentlySelectedTransportOption = null;
                mOssHostInterface.setApptTransportationOption(null);
            }

            getDealerDepartment();
        }

        // Runs on every view creation. It appends one item view per selected service to the
        // freshly inflated layout.
        setServiceRepair(view);
        mVehicleContactView.setVehicleContactInfoListener(this);
        mServiceRepairView.setServiceRepairListener(this);
    }

    @Override
    public void onStop() {
        // Cancels the client's requests made under this fragment's logging tag when the screen
        // stops.
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onVehicleContactInfoEditBtnClick() {
        // Passes the tags of this step and the service/repair step, with a count of 2, to the
        // host, which performs the back navigation.
        mOssHostInterface.removeFragmentToSpecificFragment(new String[]{"tag_fragment_date_time", "tag_fragment_service_repair"}, 2);
    }

    @Override
    public void onServiceRepairEditBtnClick() {
        pelvizoFragmentCallback.goBack();
    }

    /**
     * Fills the three price fields from the summary and adds one item row per selected repair,
     * factory-required service and dealer-recommended service, in that order. Company cars show 0
     * for all three prices. When the vehicle, the services or the summary is missing, prices show
     * 0 and the list and its separator are hidden.
     */
    private void setServiceRepair(View v) {

        OSSVehicle selectedVehicle = mOssHostInterface.getOssCurrentVehicle();
        OSSSelectedServicesSorted selectedServices = mOssHostInterface.getApptRequestServices();
        OSSServicesPriceSummary servicesPriceSummary = mOssHostInterface.getApptRequestedServicesSummary();
        LinearLayout layoutItems = (LinearLayout) v.findViewById(R.id.id_layout_services_and_repairs);
        View separator = v.findViewById(R.id.id_sep_services_and_repairs);

        if (selectedVehicle != null && selectedServices != null && servicesPriceSummary != null) {

            // Subtotal is total minus both tax amounts. Example: total 110, taxes 6, taxesGt 4
            // give subtotal 100, sales tax 10 and estimate 110.
            subTotalTV.setText(Util.formatNumber((selectedVehicle.isCompanyCar) ? 0
                    : (servicesPriceSummary.getTotal()
                    - servicesPriceSummary.getTaxes()
                    - servicesPriceSummary.getTaxesGt())));
            salesTaxTv.setText(Util.formatNumber((selectedVehicle.isCompanyCar) ? 0
                    : (servicesPriceSummary.getTaxesGt() + servicesPriceSummary.getTaxes())));
            estimateTotalTv.setText(Util.formatNumber((!selectedVehicle.isCompanyCar) ? servicesPriceSummary.getTotal() : 0));

            List<OSSService.Repair> selectedRepairs = selectedServices.getSelectedRepairs();
            if (selectedRepairs.size() > 0) {
                for (OSSService.Repair r : selectedRepairs) {
                    OssServiceRepairItemView view = new OssServiceRepairItemView(getContext());
                    view.setServiceRepairItemData(r.getName(), r.getPrice());
                    layoutItems.addView(view);
                }
            }

            List<OSSService.FactoryRequired> selectedFactoryRequired = selectedServices.getSelectedFactoryRequiredServices();
            if (selectedFactoryRequired.size() > 0) {
                for (OSSService.FactoryRequired factoryRequiredService : selectedFactoryRequired) {
                    OssServiceRepairItemView view = new OssServiceRepairItemView(getContext());
                    view.setServiceRepairItemData(factoryRequiredService.getName(), factoryRequiredService.getPrice());
                    layoutItems.addView(view);
                }
            }

            List<OSSService.DealerRecommended> selectedDealerRecommended = selectedServices.getSelectedDealerRecommendedServices();
            if (selectedDealerRecommended.size() > 0) {
                for (OSSService.DealerRecommended dealerRecommendedService : selectedDealerRecommended) {
                    OssServiceRepairItemView view = new OssServiceRepairItemView(getContext());
                    view.setServiceRepairItemData(dealerRecommendedService.getName(), dealerRecommendedService.getPrice());
                    layoutItems.addView(view);
                }
            }
        } else {
            // Fallback when any of the three inputs is null: zero prices and no item list.
            subTotalTV.setText(Util.formatNumber(0.0f));
            salesTaxTv.setText(Util.formatNumber(0.0f));
            estimateTotalTv.setText(Util.formatNumber(0.0f));

            separator.setVisibility(View.GONE);
            layoutItems.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the dealer name, address and city line, and picks the first non-empty phone in the
     * order main, sales, service, parts, body shop. The chosen number is kept in mDealerPhone for
     * phoneListener, and it is null if all are empty.
     */
    private void setDealerDetails() {
        mDealerName.setText(favDealer.getName());
        mDealerAddress.setText(favDealer.getAddress());
        // City line layout: city, comma and space, state, two spaces, then the zip code formatted
        // by Util.
        mDealerCity.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));

        String phone = null;
        if (!TextUtils.isEmpty(favDealer.getPhone())) {
            phone = favDealer.getPhone();
        } else if (!TextUtils.isEmpty(favDealer.getSalesPhone())) {
            phone = favDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(favDealer.getServicePhone())) {
            phone = favDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(favDealer.getPartsPhone())) {
            phone = favDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(favDealer.getBodyShopPhone())) {
            phone = favDealer.getBodyShopPhone();
        }

        mDealerPhone = phone;
        mDealerPhoneNumber.setText(Util.formatPhoneNumber(phone));
        mDealerPhoneNumber.setOnClickListener(phoneListener);
    }

    /**
     * Records the services being requested, preferring the request object's services and falling
     * back to the host's requested services. It resets the three flags and asks for the dealer
     * department. The progress shown in start stays up until finishAllDealerData or a failure
     * handler hides it. On failure, the error dialog's button reruns this whole method.
     */
    private void getDealerDepartment() {
        lastSelectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if (lastSelectedServices == null) {
            lastSelectedServices = mOssHostInterface.getApptRequestServices();
        }
        allDealerTimeSlotsAcquired = false;
        allDealerAdvisorsAcquired = false;
        allDealerTransportOptionsAcquired = false;

        // The sorted service selection is wrapped in a merged form for the department request.
        fcaossClient.getDealerDepartmentForServices(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), new OSSSelectedServicesMerged(lastSelectedServices), new FCAAsyncCallback<OSSDealerDepartment, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(OSSDealerDepartment department) {
                OssDateTimeFragment.this.dealerDepartment = department;

                // The department is also handed to the host, in addition to this fragment's own
                // copy.
                mOssHostInterface.setOssDealerDepartment(department);

                // All three loads read links from dealerDepartment, so they can start only after
                // it is set. They then run independently, and each reports to finishAllDealerData.
                getAllDealerTimeSlots();
                getAllDealerAdvisors();
                getAllDealerTransportOptions();
            }

            @Override
            public void failure(FCAClientException error) {
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getDealerDepartment();
                            }
                        });
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * filters the segments from the server by checking the user's existing appointments at the dealership
     *
     * @param segments the unfiltered segments
     * @return filtered segments
     */
    private OSSTimeSegmentCollection filterSegmentsByCurrentAppointments(OSSTimeSegmentCollection segments) {

        // this will be the collection we work with
        OSSTimeSegmentCollection filteredSegs = new OSSTimeSegmentCollection();
        // this will be the filtered time slots for the segments
        ArrayList<OSSTimeSegment> filteredTimeSlots = new ArrayList<OSSTimeSegment>();

        // we'll compare the dates of the time slots against the dates of existing appointments
        SimpleDateFormat comparisonFormat = new SimpleDateFormat("MM-dd-yyyy");

        // we'll check dates with existing appointments
        ArrayList<String> existingApptDates = new ArrayList<String>();

        // get the user's existing appointments
        ArrayList<OSSApptInfo> existingAppointments = mOssHostInterface.getFavDealer().getApptInfo();

        // if they have existing appointments, we want to check the dates
        if (existingAppointments != null) {
            // go through the existing appointments's dates and add them to an array
            for (OSSApptInfo eachApptInfo : existingAppointments) {
                // The appointment ID is the last path segment of the appointment link, e.g.
                // "a/b/42" gives "42".
                String apptId;
                String href = eachApptInfo.getAppointmentLink().getHref();
                String[] serviceNumIdSplit = href.split("/");
                apptId = serviceNumIdSplit[serviceNumIdSplit.length - 1];

                // When no appointment is being edited this may be null. String.equals(null) is
                // false, so every existing appointment's day is then excluded.
                String currentApptId = mOssHostInterface.getAppointmentId();

                // if this is in edit appt mode, and the existing appointment's href is different than the edit href, then add it to the array
                if (!apptId.equals(currentApptId)) {
                    // Days are keyed as month-day-year strings, so the time of day plays no part
                    // in the match.
                    existingApptDates.add(comparisonFormat.format(eachApptInfo.getScheduledTime()));
                }
            }
        }

        // with a user's filtered segments, we will check if there is already an appointment on that day, and if there is, even if it's a different time, we will filter that out
        if (segments != null && segments.getAllAvailableSegments() != null) {
            // go through each segment and see if they have an appointment already
            for (OSSTimeSegment eachSegment : segments.getAllAvailableSegments()) {
                // if the segment has an existing appointment, we want to filter it out
                if (!existingApptDates.contains(comparisonFormat.format(eachSegment.getTime()))) {
                    filteredTimeSlots.add(eachSegment);
                }
            }
        }

        // set the filtered list of segments back into the filtered collection
        filteredSegs.setSegments(filteredTimeSlots);

        return filteredSegs;
    }

    private void getAllDealerTimeSlots() {
        // Requests dealer segments from now until thirty days later. The failure handler hides the
        // progress and offers a retry of this load only. Its flag stays false until a success, so
        // the pickers keep waiting.
        fcaossClient.getDealerTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getTimeSegmentsLink(), new Date(), new Date(System.currentTimeMillis() + thirtyDays), new com.obdaren.fcaclient.util.FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
            @Override
            public void success(OSSTimeSegmentCollection timeSegments) {
                // Existing appointment days are removed before anything else sees the list.
                OssDateTimeFragment.this.allDealerTimeSlots = filterSegmentsByCurrentAppointments(timeSegments);

                // The working list is the same object as the dealer list here. fillSpinners uses
                // that identity to tell that no advisor-specific slots are loaded.
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();

                // Unlike the other two loads, this flag is set in success, after the day labels
                // are built, because fillSpinners needs allDealerTimeSlots.
                allDealerTimeSlotsAcquired = true;
                generateAvailableDays();
                finishAllDealerData();
            }

            @Override
            public void failure(FCAClientException error) {
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getAllDealerTimeSlots();
                            }
                        });
                    }
                });
            }

            @Override
            public void complete() {

            }

            @Override
            public void start() {

            }
        });
    }

    /**
     * Re-inserts the time of the appointment being edited into the working list, but only while
     * the advisor and transport fields show that appointment's original values. The list is
     * assumed sorted by time. Example: slots 9:00, 10:00, 11:00 and original 10:30; 11:00 is the
     * first later slot, so the new segment goes in at index 2. An exact match returns without
     * change, and no later slot means append. The list may be shared with allDealerTimeSlots or a
     * map entry, so the insert is visible there too.
     */
    private void insertEditDateIntoTimeSlots() {
        if (mOssHostInterface.getOriginalAdvisor() != null && mOssHostInterface.getOriginalTransportationOption() != null) {
            if (serviceAdvisor.getText().toString().equals(mOssHostInterface.getOriginalAdvisor().getName()) &&
                    appointmentPreference.getText().toString().equals(mOssHostInterface.getOriginalTransportationOption().getDescription())) {
                // if the original appointment date isn't already in our slots, put it in
                Date originalApptDate = mOssHostInterface.getOriginalApptDate();
                if (originalApptDate != null) {
                    // appended at the end unless a later slot is found
                    int indexOfPutIn = currentlySelectedTimeSlots.size();
                    for (int i = 0; i < currentlySelectedTimeSlots.size(); i++) {

                        Date compareDate = currentlySelectedTimeSlots.get(i).getTime();

                        // if they're equal, there's no need to add it
                        if (originalApptDate.compareTo(compareDate) == 0) {
                            return;
                        }

                        // if the original date is less than this date, then we will put it in position just before this date
                        else if (originalApptDate.compareTo(compareDate) < 0) {
                            indexOfPutIn = i;
                            break;
                        }
                    }

                    // A synthetic segment marked available carries the original time so it can be
                    // listed and picked.
                    OSSTimeSegment originalTimeSegment = new OSSTimeSegment();
                    originalTimeSegment.setTime(originalApptDate);
                    originalTimeSegment.setAvailable(true);
                    currentlySelectedTimeSlots.add(indexOfPutIn, originalTimeSegment);
                    currentlySelectedTimeSlots.size();
                }
            }
        }
    }

    /**
     * Copies the times of the working list into an array and turns them into unique day labels.
     * When the list is null or empty, daysAvailable keeps its previous value.
     */
    private void generateAvailableDays() {

        Date currentAppt[] = new Date[0];

        if (currentlySelectedTimeSlots != null) {
            currentAppt = new Date[currentlySelectedTimeSlots.size()];

            for (int i = 0; i < currentAppt.length; i++) {
                currentAppt[i] = currentlySelectedTimeSlots.get(i).getTime();
            }
        }

        if (currentAppt.length > 0) {
            daysAvailable = getUniqueDays(currentAppt);
        }
    }

    private void getAllDealerAdvisors() {
        // Success only stores the advisors. The flag is set in complete rather than success, so
        // allDealerAdvisors can still be null afterwards, which fillSpinners and
        // serviceAdvisorListener check for. The failure dialog's retry reruns this request.
        fcaossClient.getDealerAdvisorsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getAdvisorsLink(), new com.obdaren.fcaclient.util.FCAAsyncCallback<OSSAdvisorCollection, FCAClientException>() {
            @Override
            public void success(OSSAdvisorCollection advisors) {
                OssDateTimeFragment.this.allDealerAdvisors = advisors;
            }

            @Override
            public void failure(FCAClientException error) {
                AlertDialogUtil.showDefaultDialog(getActivity(), R.string.oss_generic_no_response_title, R.string.oss_generic_no_response_message, R.string.dialog_retry, R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getAllDealerAdvisors();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);

            }

            @Override
            public void complete() {
                allDealerAdvisorsAcquired = true;
                finishAllDealerData();
            }

            @Override
            public void start() {

            }
        });
    }

    private void getAllDealerTransportOptions() {
        // The failure dialog's button only dismisses. allDealerTransportOptions then stays null,
        // every code lookup returns null, and no transportation options are offered.
        fcaossClient.getDealerTransportationOptionsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getTransportationOptionsLink(), new com.obdaren.fcaclient.util.FCAAsyncCallback<OSSTransportationCollection, FCAClientException>() {
            @Override
            public void success(OSSTransportationCollection transportOptions) {
                allDealerTransportOptions = transportOptions;
            }

            @Override
            public void failure(FCAClientException error) {

                AlertDialogUtil.showDefaultDialog(getActivity(), R.string.oss_generic_no_available_transportation_options_title, R.string.oss_generic_no_available_transportation_options_message, R.string.dialog_retry, R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
            }

            @Override
            public void complete() {
                // Sets the flag in complete, whether or not options were stored.
                allDealerTransportOptionsAcquired = true;
                finishAllDealerData();
            }

            @Override
            public void start() {

            }
        });
    }

    /**
     * Linear search by exact code over the loaded options. Returns null when nothing was loaded or
     * no option matches.
     */
    private OSSTransportation transportationFromCode(String code) {

        if (allDealerTransportOptions != null) {
            for (OSSTransportation allDealerTransportOption : allDealerTransportOptions.getOptions()) {
                if (allDealerTransportOption.getCode().equals(code)) {
                    return allDealerTransportOption;
                }
            }
        }

        return null;
    }

    /**
     * Rebuilds the options list and the code-to-segments map from the given segments. For each
     * slot whose name holds the key and whose count is above zero, the code after the last colon
     * is looked up. A known option is added once to the list, and the segment is added to that
     * code's list. A segment offering two codes lands in both lists. Options keep the order of
     * first appearance, and segment lists keep input order.
     */
    private void populateCurrentTransportOptionsAndSegments(ArrayList<OSSTimeSegment> segments) {

        currentDealerTransportOptions = new ArrayList<OSSTransportation>();
        segmentsByTransportationOption = new HashMap<String, ArrayList<OSSTimeSegment>>();

        for (OSSTimeSegment eachSegment : segments) {

            for (OSSTimeSlot eachTimeSlot : eachSegment.getSlots()) {

                // Slots with a zero or negative count are skipped even when their name holds the
                // key.
                if (eachTimeSlot.getName().contains(TRANSPORTATION_OPTION_KEY) && eachTimeSlot.getCount() > 0) {

                    String transportationOptionCodes[] = eachTimeSlot.getName().split(":");
                    String transportationCode = transportationOptionCodes[transportationOptionCodes.length - 1];

                    OSSTransportation transportationObject = transportationFromCode(transportationCode);

                    // Codes not among the loaded options are ignored entirely.
                    if (transportationObject != null) {
                        if (!currentDealerTransportOptions.contains(transportationObject)) {
                            currentDealerTransportOptions.add(transportationObject);
                        }

                        if (segmentsByTransportationOption.containsKey(transportationCode)) {
                            segmentsByTransportationOption.get(transportationCode).add(eachSegment);
                        } else {
                            ArrayList<OSSTimeSegment> segmentsForCode = new ArrayList<OSSTimeSegment>();
                            segmentsForCode.add(eachSegment);
                            segmentsByTransportationOption.put(transportationCode, segmentsForCode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each loader calls this, so it does nothing until the last of the three finishes. The
     * progress is then hidden. Only after the hide succeeds are the transport data built from the
     * dealer-wide segments and the pickers filled.
     */
    private void finishAllDealerData() {
        if (allDealerAdvisorsAcquired
                && allDealerTimeSlotsAcquired
                && allDealerTransportOptionsAcquired) {

            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    populateCurrentTransportOptionsAndSegments(allDealerTimeSlots.getAllAvailableSegments());
                    fillSpinners();
                }
            });
        }
    }

    /**
     * Attaches the picker listeners and disables the day and time fields. It then matches the
     * host's saved advisor, transport option and date against fresh data and sets the field texts.
     * It needs currentDealerTransportOptions and allDealerTimeSlots to be non-null. On the reuse
     * path in onViewCreated they are kept from the earlier load.
     */
    private void fillSpinners() {
        appointmentTimePreference.setOnClickListener(scheduleTimeListener);
        appointmentPreference.setOnClickListener(appointmentPrefListener);
        scheduleSelector.setOnClickListener(scheduleListener);
        serviceAdvisor.setOnClickListener(serviceAdvisorListener);

        scheduleSelector.setEnabled(false);
        appointmentTimePreference.setEnabled(false);

        // look for if the advisor is still in the new advisor list
        if (mOssHostInterface.getApptAdvisor() != null && allDealerAdvisors != null) {
            for (OSSAdvisor eachAdvisor : allDealerAdvisors.getServiceAdvisors()) {
                // The saved advisor is kept only if an advisor with the same id is still offered.
                if (eachAdvisor.getId() == mOssHostInterface.getApptAdvisor().getId()) {
                    currentlySelectedAdvisor = eachAdvisor;
                    break;
                }
            }
        }

        // look for if the transportation option is still in our new transportation list
        if (mOssHostInterface.getApptTransportationoption() != null) {
            // The saved transport choice is matched by code against options built from the current
            // segments.
            for (OSSTransportation eachTransportation : currentDealerTransportOptions) {
                if (eachTransportation.getCode().equals(mOssHostInterface.getApptTransportationoption().getCode())) {
                    currentlySelectedTransportOption = eachTransportation;
                    scheduleSelector.setEnabled(true);
                    break;
                }
            }
        }

        // look for appointment date/time in our current
        Date editAppointmentDateTime;
        editAppointmentDateTime = mOssHostInterface.getApptDate();
        if (editAppointmentDateTime != null) {
            currentlySelectedApptTime = null;
            // Looks for an exact millisecond match in the dealer-wide list. When none exists, a
            // synthetic available segment keeps the saved time displayable.
            for (OSSTimeSegment eachTimeSlot : allDealerTimeSlots.getAllAvailableSegments()) {
                if (eachTimeSlot.getTime().getTime() == editAppointmentDateTime.getTime()) {
                    currentlySelectedApptTime = eachTimeSlot;
                    appointmentTimePreference.setEnabled(true);
                    break;
                }
            }

            if (currentlySelectedApptTime == null) {
                OSSTimeSegment editTimeSlot = new OSSTimeSegment();
                editTimeSlot.setTime(editAppointmentDateTime);
                editTimeSlot.setAvailable(true);
                currentlySelectedApptTime = editTimeSlot;
            }
        }

        // A single offered option is selected automatically, overriding any saved choice.
        if (currentDealerTransportOptions.size() == 1) {
            currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
        }

        if (currentlySelectedAdvisor != null) {
            serviceAdvisor.setText(currentlySelectedAdvisor.getName());

            // A working list that differs from the dealer-wide list means narrowed slots are
            // already held, so only the day labels are rebuilt. Otherwise the advisor's slots are
            // fetched.
            if (currentlySelectedTimeSlots != null
                    && currentlySelectedTimeSlots != allDealerTimeSlots.getAllAvailableSegments()) {
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                getSelectedAdvisorTimeSlots();
            }
        } else {
            serviceAdvisor.setText(getString(R.string.oss_date_time_no_preference));
        }

        if (currentlySelectedTransportOption != null) {
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            // Narrows the working list to this code's segments. If the code has no entry the
            // result is null, and generateAvailableDays leaves the day labels unchanged.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();

            scheduleSelector.setEnabled(true);
        }

        if (currentlySelectedApptTime != null) {
            // Both fields are derived from the same restored segment, so getSelectedTime can parse
            // them back together.
            scheduleSelector.setText(getMainDateOfAppointment(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setText(getTimeFormat().format(currentlySelectedApptTime.getTime()));

            appointmentTimePreference.setEnabled(true);

            mBtnContinue.setEnabled(true);
        }
    }


    private void getSelectedAdvisorTimeSlots() {

        fcaossClient.getAdvisorTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), currentlySelectedAdvisor.getTimeSegmentsLink(), new Date(), new Date(System.currentTimeMillis() + thirtyDays),
                new com.obdaren.fcaclient.util.FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {

                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSTimeSegmentCollection advisorSlots) {

                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                // A null collection is treated like a failure: the error dialog is
                                // shown and the field returns to "no preference", while the
                                // advisor stays selected.
                                if (advisorSlots == null) {
                                    showAdvisorTimeSlotsErrorMessage();
                                    serviceAdvisor.setText(getString(R.string.oss_date_time_no_preference));
                                    return;
                                }
                                // Advisor slots go through the same day-exclusion filter as the
                                // dealer slots.
                                currentlySelectedTimeSlots = filterSegmentsByCurrentAppointments(advisorSlots).getAllAvailableSegments();

                                if (currentlySelectedTimeSlots != null && !currentlySelectedTimeSlots.isEmpty()) {
                                    // The earliest returned segment becomes the current time,
                                    // although the fields are not filled from it here.
                                    currentlySelectedApptTime = currentlySelectedTimeSlots.get(0);
                                }

                                // Transport options are now limited to those the advisor's
                                // segments offer.
                                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);

                                // getActivity() must be non-null when this callback runs.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // As in fillSpinners, exactly one option is selected
                                        // automatically, and the working list is narrowed to its
                                        // segments.
                                        if (currentDealerTransportOptions.size() == 1) {
                                            currentlySelectedTransportOption = currentDealerTransportOptions.get(0);
                                            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());

                                            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
                                            generateAvailableDays();
                                            scheduleSelector.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // The failed advisor choice is undone both locally and on the host.
                        currentlySelectedTimeSlots = null;
                        currentlySelectedAdvisor = null;
                        mOssHostInterface.setApptAdvisor(currentlySelectedAdvisor);
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                showAdvisorTimeSlotsErrorMessage();
                                serviceAdvisor.setText(getString(R.string.oss_date_time_no_preference));
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Both buttons only close the dialog; the retry-labelled one does not repeat any request.
     */
    private void showAdvisorTimeSlotsErrorMessage() {
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.oss_date_time_advisor_time_slots_title, R.string.oss_date_time_advisor_time_slots_message, R.string.dialog_retry, R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * Only checks the given list for emptiness. generateAvailableDays reads
     * currentlySelectedTimeSlots itself, so callers pass that same list.
     */
    private void setUpAdvisorTimeSlots(ArrayList<OSSTimeSegment> segments) {
        if (segments != null && !segments.isEmpty()) {
            generateAvailableDays();
        } else {
            showAdvisorTimeSlotsErrorMessage();
            serviceAdvisor.setText(getString(R.string.oss_date_time_no_preference));
        }
    }


    /**
     * Called after every dialog choice so the host mirrors the screen. The date is parsed from the
     * field texts, so it is null whenever either field is empty.
     */
    private void saveToOSSHost() {
        mOssHostInterface.setApptAdvisor(currentlySelectedAdvisor);
        mOssHostInterface.setApptTransportationOption(currentlySelectedTransportOption);
        Date apptDate = getSelectedTime();
        mOssHostInterface.setApptDate(apptDate);
    }

    /**
     * Deduplicates consecutive runs by comparing each date with the last date that started a new
     * label, using year and day of year. The input must be sorted for every label to be unique.
     * Example: D1 9:00, D1 14:00, D2 10:00 gives the labels for D1 and D2. Null or empty input
     * gives an empty array.
     */
    private String[] getUniqueDays(Date[] dates) {
        List<String> uniqueDays = new ArrayList<String>();

        Calendar specialSegmentCalendar = GregorianCalendar.getInstance();

        if (dates != null && dates.length > 0) {
            specialSegmentCalendar.setTime(dates[0]);
            uniqueDays.add(getMainDateOfAppointment(dates[0]));


            Date checkDate = dates[0];
            Calendar currentCal = Calendar.getInstance();
            Calendar checkCal = Calendar.getInstance();
            for (int i = 1; i < dates.length; ++i) {

                currentCal.setTime(checkDate);
                checkCal.setTime(dates[i]);

                boolean sameDate = (currentCal.get(Calendar.YEAR) == checkCal.get(Calendar.YEAR) && currentCal.get(Calendar.DAY_OF_YEAR) == checkCal.get(Calendar.DAY_OF_YEAR));

                if (!sameDate) {
                    uniqueDays.add(getMainDateOfAppointment(dates[i]));
                    checkDate = dates[i];
                }
            }
        }

        return uniqueDays.toArray(new String[uniqueDays.size()]);
    }


    /**
     * Produces the day label that fields, the day list and the day dialog handler compare by
     * string equality.
     */
    private String getMainDateOfAppointment(Date date) {
        return getDayFormat().format(date);
    }

    /**
     * Parses the day label back to a date. A parse failure, such as an empty schedule field,
     * returns null, while a null working list returns an empty array. Otherwise the edited
     * appointment's time may be inserted, and the times of segments with the same month and day of
     * month are collected in list order.
     */
    private String[] getTimesByDay(String day) {
        List<String> times = new ArrayList<String>();

        Date date;
        try {
            date = getDayFormat().parse(day);
        } catch (ParseException e) {
            return null;
        }

        Calendar mJustDayCalendar = GregorianCalendar.getInstance();
        mJustDayCalendar.setTime(date);
        Calendar checkCal = GregorianCalendar.getInstance();

        if (currentlySelectedTimeSlots == null) {
            return new String[0];
        }
        // Runs before listing so the original time of an edited appointment can be picked again.
        insertEditDateIntoTimeSlots();

        ArrayList<OSSTimeSegment> specialAppointmentSegment = currentlySelectedTimeSlots;

        for (int i = 0; i < specialAppointmentSegment.size(); ++i) {

            checkCal.setTime(specialAppointmentSegment.get(i).getTime());

            if (mJustDayCalendar.get(Calendar.MONTH) == checkCal.get(Calendar.MONTH) &&
                    mJustDayCalendar.get(Calendar.DAY_OF_MONTH) == checkCal.get(Calendar.DAY_OF_MONTH))
                times.add(getTimeFormat().format(currentlySelectedTimeSlots.get(i).getTime()));
        }

        return times.toArray(new String[times.size()]);
    }

    /**
     * Proceeds only while Continue is enabled. It saves the current choices to the host before
     * showing the confirmation step.
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mBtnContinue.isEnabled()) {
                saveToOSSHost();
                mOssHostInterface.showConfirmationFragment();
            }
        }
    };

    /**
     * Joins the schedule and time texts with one space and parses them with the full pattern.
     * Returns null when the result does not parse, e.g. when either field is empty.
     */
    private Date getSelectedTime() {
        String mergedSelectedDateAndTime = scheduleSelector.getText() + " " + appointmentTimePreference.getText();
        Date returnDate;

        try {
            returnDate = getFullDateFormat().parse(mergedSelectedDateAndTime);
        } catch (ParseException e) {
            returnDate = null;
        }

        return returnDate;
    }

    /**
     * The list dialog shown most recently, kept so cancelListener can dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * Set by setDealerDetails. May be null when the dealer has no phone number.
     */
    private String mDealerPhone;

    private View.OnClickListener phoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.makePhoneCallIntent(mDealerPhone, getActivity(), String.format(getString(R.string.alert_dialog_call_dealer_message), mDealerPhone), null);
        }
    };

    /**
     * Does nothing until advisors have loaded. Index 0 is "no preference" and advisor i sits at
     * index i + 1, which advisorDialogOnTouchListener undoes by subtracting 1.
     */
    private View.OnClickListener serviceAdvisorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (allDealerAdvisors == null) {
                return;
            }

            String[] advisorNames = new String[allDealerAdvisors.getServiceAdvisors().size() + 1];
            advisorNames[0] = getString(R.string.oss_date_time_no_preference);

            for (int i = 0; i < allDealerAdvisors.getServiceAdvisors().size(); ++i) {
                advisorNames[i + 1] = allDealerAdvisors.getServiceAdvisors().get(i).getName();
            }

            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_date_time_spinner_service_advisor, advisorNames, R.string.button_cancel, advisorDialogOnTouchListener, cancelListener);
        }
    };

    private View.OnClickListener scheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offers the current day labels. The array is null until a non-empty slot list has
            // produced labels.
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_date_time_spinner_schedule_selector, daysAvailable, R.string.button_cancel, scheduleDayDialogOnTouchListener, cancelListener);
        }
    };

    private View.OnClickListener scheduleTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Times are computed at tap time from the day text, so they reflect any insert done by
            // getTimesByDay.
            timesFromDays = getTimesByDay(scheduleSelector.getText().toString());
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_date_time_spinner_appt_time, timesFromDays, R.string.button_cancel, scheduleTimeDialogOnTouchListener, cancelListener);
        }
    };

    private View.OnClickListener appointmentPrefListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Dialog entries follow the order of currentDealerTransportOptions, so
            // preferenceDialogOnTouchListener indexes it directly.
            String[] options = new String[currentDealerTransportOptions.size()];

            for (int i = 0; i < options.length; i++) {
                options[i] = currentDealerTransportOptions.get(i).getDescription();
            }
            alertDialog = AlertDialogUtil.showListDialog(getActivity(), R.string.oss_date_time_spinner_appt_pref, options, R.string.button_cancel, preferenceDialogOnTouchListener, cancelListener);
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener advisorDialogOnTouchListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            if (which == 0) { //means we have no advisor preference now. set to null and refetch the normal slots
                currentlySelectedAdvisor = null;
                // Restores the dealer-wide list object itself, so fillSpinners later treats this
                // as no narrowing.
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();

                serviceAdvisor.setText(getString(R.string.oss_date_time_no_preference));

                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                // Shifts the dialog index back by one to skip the "no preference" entry.
                currentlySelectedAdvisor = allDealerAdvisors.getServiceAdvisors().get(which - 1);
                serviceAdvisor.setText(currentlySelectedAdvisor.getName());
                // The advisor request is asynchronous, so the field resets below run before its
                // slots arrive.
                getSelectedAdvisorTimeSlots();
            }

            // With a single option it stays selected, matching the automatic choice in
            // fillSpinners and the advisor callback.
            if (currentDealerTransportOptions.size() > 1) {
                appointmentPreference.setText("");
                scheduleSelector.setEnabled(false);
            }

            appointmentTimePreference.setText("");
            scheduleSelector.setText("");

            appointmentTimePreference.setEnabled(false);
            mBtnContinue.setEnabled(false);

            // Saves the new advisor. The date saved is null because both date fields were just
            // cleared.
            saveToOSSHost();
        }
    };

    private DialogInterface.OnClickListener scheduleDayDialogOnTouchListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Guards the index against the day list. The first segment whose label matches the
            // chosen day becomes the current time.
            if (which < daysAvailable.length && which >= 0) {

                currentlySelectedApptTime = null;
                if (currentlySelectedTimeSlots != null) {
                    for (OSSTimeSegment eachSegment : currentlySelectedTimeSlots) {
                        if (getMainDateOfAppointment(eachSegment.getTime()).equals(daysAvailable[which])) {
                            currentlySelectedApptTime = eachSegment;
                            break;
                        }
                    }
                }

                scheduleSelector.setText(daysAvailable[which]);
                mBtnContinue.setEnabled(false);
                appointmentTimePreference.setEnabled(true);
                appointmentTimePreference.setText("");
                // The time field was cleared, so the date stored on the host is null until a time
                // is picked.
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener scheduleTimeDialogOnTouchListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // A time pick is the only handler that enables Continue. The saved date is parsed from
            // the chosen day and time.
            if (which < timesFromDays.length && which >= 0) {
                appointmentTimePreference.setText(timesFromDays[which]);
                mBtnContinue.setEnabled(true);
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener preferenceDialogOnTouchListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

            // The index maps straight into currentDealerTransportOptions, which fixed the dialog's
            // order.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(which);
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            mBtnContinue.setEnabled(false);

            appointmentTimePreference.setEnabled(false);
            scheduleSelector.setEnabled(true);
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");

            // Uses the map built from whichever list last populated it, the dealer-wide list or
            // the advisor's. The result is null when the code has no entry.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());

            // you may have a filtered list for available slots based on advisor, so we need to get that
            generateAvailableDays();

            saveToOSSHost();
        }
    };

}
