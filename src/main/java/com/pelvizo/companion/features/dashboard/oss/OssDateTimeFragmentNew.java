/*
 * Lets the user pick a service advisor, a transportation option, a day and a time for an
 * appointment at the host's favorite dealer, and shows the vehicle, contact, dealer and price
 * details beside those choices. When the view is created, dealer data cached from an earlier load
 * is reused if the requested services still match. Otherwise getDealerDepartment runs, and its
 * success starts three parallel requests for time segments, advisors and transportation options.
 * Each request sets its flag and calls finishAllDealerData, which goes on only once all three
 * flags are true; it then builds the map from transport code to segments and fills the pickers.
 * The picker dialogs change the currentlySelected fields, which drive daysAvailable and
 * timesFromDays, and saveToOSSHost copies the current choices to the host after each pick and
 * before the confirmation screen opens.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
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
 * Class: OssDateTimeFragmentNew
 * <p/>
 * Description: This fragment will allow the user to choose the appointment time, date, advisor, and transportation options necessary to schedule an appointment
 */
public class OssDateTimeFragmentNew extends PelvizoFragment implements OssServiceRepairView.ServiceRepairListener, OssVehicleContactInfoView.VehicleContactInfoListener {


    /**
     * Thirty days in milliseconds: 1000*60*60*24*30 = 2,592,000,000, which is more than an int can
     * hold (2,147,483,647). The L suffixes keep the arithmetic in long. This value sets the end of
     * the window, counted from now, for both time-segment requests.
     */
    static final long thirtyDays = 1000L * 60L * 60L * 24L * 30L;

    /**
     * Singleton taken in onCreate that sends every dealer request. Each request carries this
     * fragment's logging tag, which lets onStop cancel them together.
     */
    FCAOSSClient fcaossClient;
    private CallToActionButton mBtnContinue;

    // These are the edittexts for scheduling and that can have click listeners added to them.
    private CustomFontEditText serviceAdvisor;
    /**
     * Holds the day string chosen from daysAvailable. Its text is parsed back in getTimesByDay and
     * getSelectedTime, so it must keep the getDayFormat pattern.
     */
    private CustomFontEditText scheduleSelector;
    /**
     * Shows the description of the chosen transportation option. insertEditDateIntoTimeSlots
     * compares this text with the original option's description.
     */
    private CustomFontEditText appointmentPreference;
    /**
     * Holds a time string in getTimeFormat's pattern. It is added to the day text to rebuild the
     * full appointment date.
     */
    private CustomFontEditText appointmentTimePreference;

    /**
     * Slot names that contain this text describe a transportation option, and the option code
     * follows the last colon of the name.
     */
    public static final String TRANSPORTATION_OPTION_KEY = "transportation-options";
    /**
     * Keeps the most recently opened list dialog so that cancelListener can dismiss it.
     */
    private AlertDialog alertDialog;


    //Host map
    protected OSSHostInterface mOssHostInterface;
    /**
     * The host activity, set in onAttach. It is the Context given to every client request and
     * dialog, and it supplies runOnUiThread.
     */
    private YourDealerActivity activity;
    private OSSVehicle mCurrentVehicle;

    // objects containing information from the OSS rest calls
    OSSCustomer mOssUser;
    /**
     * Dealer-wide segments for the next thirty days, after removing days that already have another
     * appointment at this dealer.
     */
    OSSTimeSegmentCollection allDealerTimeSlots;
    OSSAdvisorCollection allDealerAdvisors;
    OSSDealerDepartment dealerDepartment;
    /**
     * Every transportation option the dealer offers. currentDealerTransportOptions holds the
     * subset that has open slots.
     */
    OSSTransportationCollection allDealerTransportOptions;

    // costs
    private CustomFontTextView subTotalTV;
    private CustomFontTextView salesTaxTv;
    private CustomFontTextView estimateTotalTv;

    // confirmation of all data from above rest calls has returned
    boolean allDealerAdvisorsAcquired;
    /**
     * Set only after a successful time-segment load, so finishAllDealerData waits through the
     * retries that follow a failure.
     */
    boolean allDealerTimeSlotsAcquired;
    boolean allDealerTransportOptionsAcquired;

    // data objects
    OSSAdvisor currentlySelectedAdvisor;
    OSSTransportation currentlySelectedTransportOption;
    /**
     * Options that appear with a positive count in at least one slot of the current segments, in
     * the order they were first seen. Its size decides whether an option is chosen automatically.
     */
    ArrayList<OSSTransportation> currentDealerTransportOptions;
    /**
     * The segment list that the day and time pickers read from. It can be the dealer-wide list,
     * the chosen advisor's filtered list, or the list mapped to the chosen transport code.
     */
    ArrayList<OSSTimeSegment> currentlySelectedTimeSlots;
    /**
     * The segment the current choice points at. The day picker sets it to the first segment of the
     * chosen day, and fillSpinners rebuilds it from the host's saved date.
     */
    OSSTimeSegment currentlySelectedApptTime;
    /**
     * The services that the cached dealer data was loaded for. onViewCreated compares it with the
     * request to decide whether a reload is needed.
     */
    OSSSelectedServicesSorted lastSelectedServices;
    /**
     * Maps each transport code to the segments with an open slot for it. It is rebuilt by
     * populateCurrentTransportOptionsAndSegments, and HashMap.get returns the stored list itself
     * rather than a copy.
     */
    HashMap<String, ArrayList<OSSTimeSegment>> segmentsByTransportationOption;

    //For dealer information
    private CustomFontTextView mDealerName;
    private CustomFontTextView mDealerAddress;
    private CustomFontTextView mDealerCity;
    private CustomFontTextView mDealerPhoneNumber;
    private PelvizoDealer favDealer;
    private String mDealerPhone;

    //Contact information
    private UserManagerInterface mCurrentUser;
    private CustomFontTextView mTxvVehicleContactInfo;
    private String mVIN;
    private OssVehicleContactInfoView mVehicleContactView;

    //FooterView information
    private OssFooterView mOssFooterView;

    //Service Repair information
    private OssServiceRepairView mServiceRepairView;


    //Date & Time information
    public SimpleDateFormat dayFormat;

    /**
     * Creates the day formatter the first time it is needed, using the default locale. It formats
     * the entries of the day picker and parses the chosen entry back, so formatting and parsing
     * must use the same pattern.
     */
    SimpleDateFormat getDayFormat() {
        if (dayFormat == null) {
            dayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
        }
        return dayFormat;
    }

    public SimpleDateFormat timeFormat;

    /**
     * Creates the formatter for entries in the time picker, such as "9:30 AM", the first time it
     * is needed.
     */
    SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("h:mm a");
        }
        return timeFormat;
    }

    public SimpleDateFormat fullDateFormat;

    /**
     * Parses a day string, a space and a time string together. When SimpleDateFormat parses a
     * number, it ignores how many pattern letters there are unless adjacent numeric fields need
     * them, so "hh" still accepts "9:30 AM" from getTimeFormat.
     */
    SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a");
        }
        return fullDateFormat;
    }

    /**
     * Unique day strings in time order, shown by the day picker. generateAvailableDays replaces
     * them only when at least one slot exists.
     */
    String[] daysAvailable;

    /**
     * Time strings shown by the most recent time picker. The picker's listener uses them to turn
     * the tapped index back into text.
     */
    String[] timesFromDays;

    PelvizoApp pelvizoApp;


    /**
     * Stores the same context both as the activity and as the OSS host. Any failure of the cast is
     * thrown again as a ClassCastException with a clear message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            activity = ((YourDealerActivity) context);
            mOssHostInterface = ((YourDealerActivity) context);

        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }

    }

    /**
     * Reads the dealer, the app user, the OSS customer and the vehicle from the host once. A null
     * VIN becomes an empty string, so onViewCreated can choose between the two contact text
     * layouts with TextUtils.isEmpty.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();

        fcaossClient = FCAOSSClient.getInstance();

        favDealer = mOssHostInterface.getFavDealer();

        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();

        mOssUser = mOssHostInterface.getOssCurrentUser();

        mCurrentVehicle = mOssHostInterface.getOssCurrentVehicle();

        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ossdatetime_new, container, false);
    }

    /**
     * Sets up the toolbar and the detail views, then loads or reuses the dealer data. Fields
     * outlive the view when this fragment comes back from the back stack, so the acquired flags
     * and the selections can already be set at this point.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The title and back button go through the callback supplied by the base fragment, which
        // is why this comes after super.onViewCreated.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_toolbar_title), getString(R.string.oss_toolbar_title_subtitle), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();

            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        // Toolbar Car Name/Dealer Name
        CustomFontTextView headerCarName = (CustomFontTextView) view.findViewById(R.id.toolbarCarName);
        headerCarName.setVisibility(View.GONE);

        ImageView headerCarImage = (ImageView) view.findViewById(R.id.toolbarCarImage);
        headerCarImage.setVisibility(View.VISIBLE);

        CustomFontTextView headerDealerName = (CustomFontTextView) view.findViewById(R.id.toolbarDealerName);
        headerDealerName.setVisibility(View.GONE);


        ImageView headerDealerImage = (ImageView) view.findViewById(R.id.toolbarDealerImage);
        headerDealerImage.setVisibility(View.VISIBLE);

        // Brand color on Steps Icon
        ImageView toolbarSeventiethStepsIcon = (ImageView) view.findViewById(R.id.toolbarSeventiethStepsIcon);
        toolbarSeventiethStepsIcon.setVisibility(View.VISIBLE);
        toolbarSeventiethStepsIcon.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

        CustomFontTextView toolbarLocationPin = (CustomFontTextView) view.findViewById(R.id.toolbarLocationPin);
        toolbarLocationPin.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        CustomFontTextView toolbarStepsTxtView = (CustomFontTextView) view.findViewById(R.id.toolbarStepsTxtView);
        toolbarStepsTxtView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        // Continue button
        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btnContinue);

        mBtnContinue.setPageName(getString(R.string.ga_outscheduledatetime));
        mBtnContinue.setOnClickListener(continueListener);
        // Continue stays disabled until a full date and time are chosen. The time picker and
        // fillSpinners enable it.
        mBtnContinue.setEnabled(false);

        //Vehicle and contact information in expandable view

        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.oss_VehicleContactInfo);
        mVehicleContactView.showTickIcon(View.VISIBLE);
        mVehicleContactView.showEditButton(View.VISIBLE);
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.brand_black));


        //Footer view information
        mOssFooterView = (OssFooterView) view.findViewById(R.id.oss_footer);
        mOssFooterView.hideServiceRepairView(View.GONE);
        mOssFooterView.hideDateTimeView(View.GONE);

        //Contact information
        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_VehicleContactInfo);

        // Picks the phone number in order: the OSS customer's number, then the app user's home,
        // mobile and work numbers. A fallback is tried only while the number is still null or
        // empty and an app user is present.
        String phoneNumber = mOssUser.getPhoneNumber();

        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserHomePhoneNumber();
        }
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        }
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null) {
            phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        }

        // The VIN line appears only when a VIN exists. Otherwise the same lines follow without it.
        if (!TextUtils.isEmpty(mVIN)) {

            mTxvVehicleContactInfo.setText(mCurrentVehicle.getVehicleName() + "\n"
                    + mCurrentVehicle.getSpecification() + "\n"
                    + "VIN: " + mCurrentVehicle.getVin() + "\n"
                    + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.oss_miles) + "\n"
                    + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n"
                    + mOssUser.getEmail() + "\n"
                    + Util.formatPhoneNumber(phoneNumber));

        } else {

            mTxvVehicleContactInfo.setText(mCurrentVehicle.getVehicleName() + "\n"
                    + mCurrentVehicle.getSpecification() + "\n"
                    + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.oss_miles) + "\n"
                    + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n"
                    + mOssUser.getEmail() + "\n"
                    + Util.formatPhoneNumber(phoneNumber));
        }

        //Service and Repair Information
        mServiceRepairView = (OssServiceRepairView) view.findViewById(R.id.oss_servicerepairs);
        mServiceRepairView.showTickIcon(View.VISIBLE);
        mServiceRepairView.showEditButton(View.VISIBLE);
        mServiceRepairView.setHeadingColor(getResources().getColor(R.color.brand_black));


        // show the subtotal
        subTotalTV = (CustomFontTextView) view.findViewById(R.id.txt_servicerequired_subtotal_value);

        //Sale Tax information
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.salestaxvalue);

        estimateTotalTv = (CustomFontTextView) view.findViewById(R.id.txt_total_value);


        // show dealer details
        mDealerName = (CustomFontTextView) view.findViewById(R.id.txv_dealer_name);
        mDealerAddress = (CustomFontTextView) view.findViewById(R.id.txv_dealer_address);
        mDealerCity = (CustomFontTextView) view.findViewById(R.id.txv_dealer_city);
        mDealerPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_dealer_phone);
        // Must run after the four dealer text views are found, because it writes into them.
        setDealerDetails();


        // attach listeners - all edit texts - the changes are added to the views in the fill spinners
        serviceAdvisor = (CustomFontEditText) view.findViewById(R.id.et_advisor);
        // Saved state is turned off for all four pickers so the system does not restore stale text
        // after the view is recreated. fillSpinners writes their text again from the fields and
        // the host.
        serviceAdvisor.setSaveEnabled(false);

        scheduleSelector = (CustomFontEditText) view.findViewById(R.id.et_schedule);
        scheduleSelector.setSaveEnabled(false);

        appointmentPreference = (CustomFontEditText) view.findViewById(R.id.et_preference);
        appointmentPreference.setSaveEnabled(false);

        appointmentTimePreference = (CustomFontEditText) view.findViewById(R.id.et_preference_time);
        appointmentTimePreference.setSaveEnabled(false);

        // fill all options if we already have them, otherwise refresh
        // make sure that services still match
        if (allDealerAdvisorsAcquired && allDealerTimeSlotsAcquired && allDealerTransportOptionsAcquired && lastSelectedServices != null &&
                lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {
            // have everything we need
            fillSpinners();
        } else {
            // The services changed, so the advisor, time and transport choices may no longer
            // apply. They are cleared both here and in the host before the reload.
            if (lastSelectedServices != null && !lastSelectedServices.equals(mOssHostInterface.getApptRequestObject().getServices())) {
                //need to clear selected services
                currentlySelectedAdvisor = null;
                mOssHostInterface.setApptAdvisor(null);
                currentlySelectedTimeSlots = null;
                currentlySelectedApptTime = null;
                mOssHostInterface.setApptDate(null);
                currentlySelectedTransportOption = null;
                mOssHostInterface.setApptTransportationOption(null);
            }
            //need to get all dealer data if we don't have it
            getDealerDepartment();
        }

        // Runs on every view creation. The item rows go into the newly inflated container, so they
        // are not added twice.
        setServiceRepair(view);

        //Add listeners for expandable view contact information and service repair views
        mVehicleContactView.setVehicleContactInfoListener(this);
        mServiceRepairView.setServiceRepairListener(this);

    }


    @Override
    public void onStop() {
        // Cancels every request this fragment started under its logging tag before the fragment
        // stops.
        fcaossClient.cancelAllRequests(activity, getLoggingTag());
        super.onStop();
    }

    /**
     * Vehicle Contact Information - Lister for the pencil button
     */

    @Override
    public void onVehicleContactInfoEditBtnClick() {
        // Passes the host the tags of this screen and the service/repair screen with the count 2.
        // The host decides which fragments are removed.
        String[] fragStr = new String[]{"tag_fragment_date_time", "tag_fragment_service_repair"};
        mOssHostInterface.removeFragmentToSpecificFragment(fragStr, 2);
    }

    /**
     * Services and Repair Listener Implementations
     */

    @Override
    public void onServiceRepairEditBtnClick() {
        // The service/repair step is the previous screen, so going back one step is enough to edit
        // it.
        pelvizoFragmentCallback.goBack();
    }

    /**
     * Fills the price rows and appends one item row per selected service: repairs first, then
     * factory-required services, then dealer-recommended ones. If the vehicle, the services or the
     * summary is missing, every amount shows zero and both service layouts are hidden.
     */
    private void setServiceRepair(View v) {
        float tempFloat;
        OSSVehicle selectedVehicle = mOssHostInterface.getOssCurrentVehicle();
        OSSSelectedServicesSorted selectedServicesSorted = mOssHostInterface.getApptRequestServices();
        OSSServicesPriceSummary selectedPriceSummary = mOssHostInterface.getApptRequestedServicesSummary();
        LinearLayout serviceRepairLinLayout = (LinearLayout) v.findViewById(R.id.ll_servicerepairs_oss_datetime_parent);

        View servicerepairslayout = v.findViewById(R.id.layout_servicerepairs_oss_datetime);

        if (selectedVehicle != null && selectedServicesSorted != null && selectedPriceSummary != null) {

            // The subtotal is the total minus both tax parts. For example, a total of 110 with
            // taxes of 8 and taxesGt of 2 gives a subtotal of 100, tax of 10 and a total of 110.
            // For a company car all three rows show 0.
            if (!selectedVehicle.isCompanyCar)
                tempFloat = (selectedPriceSummary.getTotal() - selectedPriceSummary.getTaxes() - selectedPriceSummary.getTaxesGt());
            else
                tempFloat = 0F;
            subTotalTV.setText(Util.formatNumber(tempFloat));

            if (!selectedVehicle.isCompanyCar)
                tempFloat = (selectedPriceSummary.getTaxesGt() + selectedPriceSummary.getTaxes());
            else
                tempFloat = 0F;
            salesTaxTv.setText(Util.formatNumber(tempFloat));

            if (!selectedVehicle.isCompanyCar)
                tempFloat = selectedPriceSummary.getTotal();
            else
                tempFloat = 0F;
            estimateTotalTv.setText(Util.formatNumber(tempFloat));

            if (selectedServicesSorted.getSelectedRepairs().size() > 0) {
                for (OSSService.Repair service : selectedServicesSorted.getSelectedRepairs()) {

                    OssServiceRepairItemView lineItemView = new OssServiceRepairItemView(this.getContext());
                    lineItemView.setServiceRepairItemData(service.getName(), service.getPrice());
                    serviceRepairLinLayout.addView(lineItemView);
                }
            }

            if (selectedServicesSorted.getSelectedFactoryRequiredServices().size() > 0) {
                for (OSSService.FactoryRequired service : selectedServicesSorted.getSelectedFactoryRequiredServices()) {
                    OssServiceRepairItemView lineItemView = new OssServiceRepairItemView(this.getContext());
                    lineItemView.setServiceRepairItemData(service.getName(), service.getPrice());
                    serviceRepairLinLayout.addView(lineItemView);
                }
            }
            if (selectedServicesSorted.getSelectedDealerRecommendedServices().size() > 0) {
                for (OSSService.DealerRecommended service : selectedServicesSorted.getSelectedDealerRecommendedServices()) {
                    OssServiceRepairItemView lineItemView = new OssServiceRepairItemView(this.getContext());
                    lineItemView.setServiceRepairItemData(service.getName(), service.getPrice());
                    serviceRepairLinLayout.addView(lineItemView);
                }
            }
        } else {
            subTotalTV.setText(Util.formatNumber(0f));
            salesTaxTv.setText(Util.formatNumber(0f));
            estimateTotalTv.setText(Util.formatNumber(0f));
            servicerepairslayout.setVisibility(View.GONE);
            serviceRepairLinLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the dealer card. Address line two has the form "City, ST  ZIP", with two spaces before
     * the formatted zip.
     */
    private void setDealerDetails() {
        // set the dealer's name, address, city, and phone number
        mDealerName.setText(favDealer.getName());
        mDealerAddress.setText(favDealer.getAddress());
        mDealerCity.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));
        String dealerPhone = null;
        // Uses the first number that is not empty, in this order: main, sales, service, parts,
        // body shop.
        if (!TextUtils.isEmpty(this.favDealer.getPhone()))
            dealerPhone = this.favDealer.getPhone();
        else if (!TextUtils.isEmpty(this.favDealer.getSalesPhone()))
            dealerPhone = this.favDealer.getSalesPhone();
        else if (!TextUtils.isEmpty(this.favDealer.getServicePhone()))
            dealerPhone = this.favDealer.getServicePhone();
        else if (!TextUtils.isEmpty(this.favDealer.getPartsPhone()))
            dealerPhone = this.favDealer.getPartsPhone();
        else if (!TextUtils.isEmpty(this.favDealer.getBodyShopPhone()))
            dealerPhone = this.favDealer.getBodyShopPhone();
        mDealerPhoneNumber.setText(Util.formatPhoneNumber(dealerPhone));
        // The tap-to-call number is the same one that is displayed, or the main phone field when
        // none was found.
        mDealerPhone = dealerPhone != null ? dealerPhone : this.favDealer.getPhone();
        mDealerPhoneNumber.setOnClickListener(phoneListener);
    }


    /**
     * retrieves everything from dealer needed, fills spinners
     */
    private void getDealerDepartment() {
        // Records which services this load is for. onViewCreated compares it with the current
        // request to decide whether cached dealer data can be reused. Falls back to
        // getApptRequestServices when the request object holds none; with no service chosen at
        // all the department is asked for an empty list.
        lastSelectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if (lastSelectedServices == null) {
            lastSelectedServices = mOssHostInterface.getApptRequestServices();
        }
        // Clearing all three flags makes finishAllDealerData wait for three new responses rather
        // than act on old ones.
        allDealerTimeSlotsAcquired = false;
        allDealerAdvisorsAcquired = false;
        allDealerTransportOptionsAcquired = false;

        // The department request gets the merged services, or an empty merged set when no services
        // are known.
        fcaossClient.getDealerDepartmentForServices(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), lastSelectedServices != null ? new OSSSelectedServicesMerged(lastSelectedServices) : new OSSSelectedServicesMerged(), new FCAAsyncCallback<OSSDealerDepartment, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(OSSDealerDepartment department) {
                        // The department holds the links that the three follow-up requests use, so
                        // those requests can only start from here.
                        dealerDepartment = department;
                        mOssHostInterface.setOssDealerDepartment(department);
                        // The three requests run at the same time and may finish in any order.
                        // Each one calls finishAllDealerData, and only the last to finish gets
                        // past its check.
                        getAllDealerTimeSlots();
                        getAllDealerAdvisors();
                        getAllDealerTransportOptions();
                    }

                    @Override
                    public void failure(FCAClientException e) {

                        // The error dialog appears only after the progress screen has been hidden.
                        // Its button starts the whole load again from the department request.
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
     * Removes every segment that falls on a calendar day with another of the user's appointments
     * at this dealer, comparing days as "MM-dd-yyyy" strings. The appointment being edited is
     * skipped, found by the last path part of its link, for example "123" from a link ending in
     * "/123". That keeps its own day bookable. A null collection or segment list gives an empty
     * result.
     */
    private OSSTimeSegmentCollection filterSegmentsByCurrentAppointments(OSSTimeSegmentCollection unfilteredSegmentCollection) {
        OSSTimeSegmentCollection retVal = new OSSTimeSegmentCollection();
        ArrayList<OSSTimeSegment> filteredSegments = new ArrayList<>();
        SimpleDateFormat comparisonFormat = new SimpleDateFormat("MM-dd-yyyy");
        ArrayList<String> appointmentDates = new ArrayList<>();
        ArrayList<OSSApptInfo> appointments = mOssHostInterface.getFavDealer().getApptInfo();
        OSSApptInfo tempAppt;
        String tempString;
        String[] parsedString;
        if (appointments != null) {
            for (OSSApptInfo appointmentInfo : appointments) {
                tempAppt = appointmentInfo;
                tempString = tempAppt.getAppointmentLink().getHref();
                parsedString = tempString.split("/");
                if (!parsedString[parsedString.length - 1].equals(mOssHostInterface.getAppointmentId())) {
                    appointmentDates.add(comparisonFormat.format(tempAppt.getScheduledTime()));
                }
            }
        }
        if (unfilteredSegmentCollection != null && unfilteredSegmentCollection.getAllAvailableSegments() != null) {
            for (OSSTimeSegment segment : unfilteredSegmentCollection.getAllAvailableSegments()) {
                if (!appointmentDates.contains(comparisonFormat.format(segment.getTime()))) {
                    filteredSegments.add(segment);
                }
            }
        }
        retVal.setSegments(filteredSegments);

        return retVal;
    }

    /**
     * Asks for the dealer's segments from now until thirty days ahead. On success, the filtered
     * list becomes the picker source and its days are listed before finishAllDealerData is
     * checked.
     */
    private void getAllDealerTimeSlots() {
        fcaossClient.getDealerTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getTimeSegmentsLink(),
                new Date(), new Date(System.currentTimeMillis() + thirtyDays), new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSTimeSegmentCollection result) {
                        allDealerTimeSlots = filterSegmentsByCurrentAppointments(result);
                        currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                        allDealerTimeSlotsAcquired = true;
                        generateAvailableDays();
                        finishAllDealerData();
                    }

                    @Override
                    public void failure(FCAClientException e) {

                        // On failure the flag stays false, so the load does not finish. Closing
                        // the error dialog asks for the segments again.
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
                });
    }

    /**
     * When an appointment is being edited and neither the advisor name nor the transport
     * description has changed, puts the original appointment time back into the slot list if it is
     * missing. The original time may have been left out because that appointment already holds it.
     * Nothing happens if the host has no original advisor or option.
     */
    private void insertEditDateIntoTimeSlots() {
        if (mOssHostInterface.getOriginalAdvisor() == null || mOssHostInterface.getOriginalTransportationOption() == null) {
            return;
        }
        if (serviceAdvisor.getText().toString().equals(mOssHostInterface.getOriginalAdvisor().getName()) &&
                appointmentPreference.getText().toString().equals(mOssHostInterface.getOriginalTransportationOption().getDescription())) {
            // they didn't edit either of these, need to add date back in if it isn't there
            Date editDate = mOssHostInterface.getOriginalApptDate();
            if (editDate != null) {
                // insert after every earlier slot, so the list stays in time order
                int editedDateLocation = currentlySelectedTimeSlots.size();
                for (int i = 0; i < currentlySelectedTimeSlots.size(); ++i) {
                    Date currDate = currentlySelectedTimeSlots.get(i).getTime();
                    if (editDate.compareTo(currDate) == 0) {
                        // already present
                        return;
                    }
                    if (editDate.compareTo(currDate) < 0) {
                        editedDateLocation = i;
                        break;
                    }
                }

                OSSTimeSegment recreatedSegment = new OSSTimeSegment();
                recreatedSegment.setTime(editDate);
                recreatedSegment.setAvailable(true);
                // This changes currentlySelectedTimeSlots in place. When that list came from
                // segmentsByTransportationOption, the new segment also appears in the map's list.
                currentlySelectedTimeSlots.add(editedDateLocation, recreatedSegment);
            }
        }
    }

    /**
     * Rebuilds daysAvailable from the times in currentlySelectedTimeSlots. With a null or empty
     * list the old daysAvailable is kept.
     */
    private void generateAvailableDays() {
        Date days[] = new Date[0];
        if (currentlySelectedTimeSlots != null) {
            days = new Date[currentlySelectedTimeSlots.size()];
            for (int i = 0; i < days.length; ++i) {
                days[i] = currentlySelectedTimeSlots.get(i).getTime();
            }
        }
        if (days.length > 0) {
            daysAvailable = getUniqueDays(days);
        }
    }

    /**
     * Loads the dealer's advisors. A failure shows a dialog with no retry, and the flag is set in
     * complete() for any outcome that reaches it.
     */
    private void getAllDealerAdvisors() {
        fcaossClient.getDealerAdvisorsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getAdvisorsLink(), new FCAAsyncCallback<OSSAdvisorCollection, FCAClientException>() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void success(OSSAdvisorCollection result) {
                        allDealerAdvisors = result;
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        AlertDialogUtil.showDefaultDialog(activity, R.string.err_title, R.string.loading_cannot_retrieve_sa,
                                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);

                    }

                    @Override
                    public void complete() {
                        // Setting the flag here rather than in success() allows the fill step to
                        // run without an advisor list. The picker then offers nothing, because
                        // allDealerAdvisors stays null.
                        allDealerAdvisorsAcquired = true;
                        finishAllDealerData();
                    }
                });
    }

    /**
     * Loads the dealer's transportation options. It follows the same pattern as the advisor
     * request: a dialog on failure and the flag set in complete().
     */
    private void getAllDealerTransportOptions() {
        fcaossClient.getDealerTransportationOptionsFromOSSLink(pelvizoApp.getFCAEnvironment(),
                activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), dealerDepartment.getTransportationOptionsLink(),
                new FCAAsyncCallback<OSSTransportationCollection, FCAClientException>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(OSSTransportationCollection result) {
                        allDealerTransportOptions = result;
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        AlertDialogUtil.showDefaultDialog(activity, R.string.alert_transportationoptions_title, R.string.alert_transportationoptions_text,
                                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
                    }

                    @Override
                    public void complete() {
                        allDealerTransportOptionsAcquired = true;
                        finishAllDealerData();
                    }
                });
    }

    /**
     * Linear search by code. Returns null when the options are not loaded or no code matches, and
     * populateCurrentTransportOptionsAndSegments skips those slots.
     */
    private OSSTransportation transportationFromCode(String code) {
        OSSTransportation retVal = null;
        if (allDealerTransportOptions != null) {
            for (OSSTransportation transportOption : allDealerTransportOptions.getOptions()) {
                if (transportOption.getCode().equals(code)) {
                    retVal = transportOption;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Rebuilds both the offered options and the code-to-segments map from the given segments. For
     * example, a slot named "transportation-options:SHUTTLE" with a count of 3 yields the code
     * "SHUTTLE", and its segment is added to that code's list. Slots with a count of zero or less,
     * and codes the dealer does not list, are ignored.
     */
    private void populateCurrentTransportOptionsAndSegments(ArrayList<OSSTimeSegment> segments) {
        currentDealerTransportOptions = new ArrayList<>();
        segmentsByTransportationOption = new HashMap<>();
        for (OSSTimeSegment segment : segments) {
            for (OSSTimeSlot slot : segment.getSlots()) {
                if (slot.getName().contains(TRANSPORTATION_OPTION_KEY) && slot.getCount() > 0) {
                    String[] split = slot.getName().split(":");
                    String transportCode = split[split.length - 1];
                    OSSTransportation trans = transportationFromCode(transportCode);
                    if (trans != null) {
                        // Uses the options' equals, so each option appears once however many
                        // segments offer it.
                        if (!currentDealerTransportOptions.contains(trans)) {
                            currentDealerTransportOptions.add(trans);
                        }
                        if (segmentsByTransportationOption.containsKey(transportCode)) {
                            segmentsByTransportationOption.get(transportCode).add(segment);
                        } else {
                            ArrayList<OSSTimeSegment> optionsList = new ArrayList<>();
                            optionsList.add(segment);
                            segmentsByTransportationOption.put(transportCode, optionsList);
                        }
                    }
                }
            }
        }
    }

    private void finishAllDealerData() {
        // Leaves until all three loads have reported. Only the last of the three continues.
        if (!allDealerAdvisorsAcquired || !allDealerTimeSlotsAcquired || !allDealerTransportOptionsAcquired) {
            return;
        } else {

            // The map is built and the pickers are filled only after the progress screen has gone.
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
     * Connects the picker listeners and then restores the choices saved in the host. Date and time
     * start disabled, and each becomes enabled only when the choices it depends on are restored.
     * Advisors are matched by id, transport options by code and the date by exact milliseconds.
     */
    private void fillSpinners() {
        appointmentTimePreference.setOnClickListener(scheduleTimeListener);
        appointmentPreference.setOnClickListener(appointmentPrefListener);
        scheduleSelector.setOnClickListener(scheduleListener);
        serviceAdvisor.setOnClickListener(serviceAdvisorListener);

        scheduleSelector.setEnabled(false);
        appointmentTimePreference.setEnabled(false);

        if (mOssHostInterface.getApptAdvisor() != null && allDealerAdvisors != null) {
            for (OSSAdvisor advisor : allDealerAdvisors.getServiceAdvisors()) {
                if (advisor.getId() == mOssHostInterface.getApptAdvisor().getId()) {
                    currentlySelectedAdvisor = advisor;
                    break;
                }
            }
        }
        // Only options that still have open slots can be restored. An option whose slots are all
        // gone is quietly dropped.
        if (mOssHostInterface.getApptTransportationoption() != null) {
            for (OSSTransportation option : currentDealerTransportOptions) {
                if (option.getCode().equals(mOssHostInterface.getApptTransportationoption().getCode())) {
                    currentlySelectedTransportOption = option;
                    scheduleSelector.setEnabled(true);
                    break;
                }
            }
        }
        // Looks for the saved date among the dealer-wide segments. If none matches, as when the
        // slot belongs to the appointment being edited, a new available segment is built for that
        // exact time.
        Date selectedDate = mOssHostInterface.getApptDate();
        if (selectedDate != null) {
            currentlySelectedApptTime = null;
            for (OSSTimeSegment segment : allDealerTimeSlots.getAllAvailableSegments()) {
                if (segment.getTime().getTime() == selectedDate.getTime()) {
                    currentlySelectedApptTime = segment;
                    appointmentTimePreference.setEnabled(true);
                    break;
                }
            }
            if (currentlySelectedApptTime == null) {
                currentlySelectedApptTime = new OSSTimeSegment();
                currentlySelectedApptTime.setTime(selectedDate);
                currentlySelectedApptTime.setAvailable(Boolean.TRUE);
            }
        }
        // With a single offered option there is nothing to choose, so it is selected even if the
        // host had none saved.
        if (currentDealerTransportOptions.size() == 1) {
            currentlySelectedTransportOption = (currentDealerTransportOptions.get(0));
        }
        // A restored advisor uses the advisor's own slots already held when there are any, and
        // fetches that advisor's slots only otherwise.
        if (currentlySelectedAdvisor != null) {
            serviceAdvisor.setText(currentlySelectedAdvisor.getName());
            if (currentlySelectedTimeSlots != null
                    && currentlySelectedTimeSlots != allDealerTimeSlots.getAllAvailableSegments()) {
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                getSelectedAdvisorTimeSlots();
            }
        } else {
            serviceAdvisor.setText(getString(R.string.service_advisor_any));
        }
        if (currentlySelectedTransportOption != null) {
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            // Switches the picker source to that option's segments and rebuilds the day list from
            // them.
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();
            scheduleSelector.setEnabled(true);
        }
        // A restored time fills both text fields and enables Continue, because a complete date and
        // time exist again.
        if (currentlySelectedApptTime != null) {
            scheduleSelector.setText(getMainDateOfAppointment(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setText(getTimeFormat().format(currentlySelectedApptTime.getTime()));
            appointmentTimePreference.setEnabled(true);
            mBtnContinue.setEnabled(true);
        }
    }

    /**
     * Asks for the chosen advisor's segments over the same thirty-day window. It needs
     * currentlySelectedAdvisor to be set and its time-segment link. On success the same day filter
     * is applied, the first segment is preselected, and the transport options and map are rebuilt
     * from the advisor's slots.
     */
    private void getSelectedAdvisorTimeSlots() {
        fcaossClient.getAdvisorTimeSegmentsFromOSSLink(pelvizoApp.getFCAEnvironment(), activity, getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(), currentlySelectedAdvisor.getTimeSegmentsLink(),
                new Date(), new Date(System.currentTimeMillis() + thirtyDays), new FCAAsyncCallback<OSSTimeSegmentCollection, FCAClientException>() {
                    @Override
                    public void start() {

                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSTimeSegmentCollection result) {

                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {

                                // A null result leaves currentlySelectedAdvisor set, while the
                                // field text shows the "any advisor" label.
                                if (result == null) {
                                    showAdvisorTimeSlotsErrorMessage();
                                    serviceAdvisor.setText(getString(R.string.service_advisor_any));
                                } else {
                                    currentlySelectedTimeSlots = filterSegmentsByCurrentAppointments(result).getAllAvailableSegments();
                                    if (currentlySelectedTimeSlots != null && !currentlySelectedTimeSlots.isEmpty()) {
                                        currentlySelectedApptTime = currentlySelectedTimeSlots.get(0);
                                    }
                                    // The transport map must be rebuilt before the UI-thread block
                                    // below reads currentDealerTransportOptions and the map.
                                    populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                                    setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // As in fillSpinners, a single option is chosen
                                            // automatically and the picker source narrows to its
                                            // segments.
                                            if (currentDealerTransportOptions.size() == 1) {
                                                currentlySelectedTransportOption = (currentDealerTransportOptions.get(0));
                                                appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
                                                currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
                                                generateAvailableDays();
                                                scheduleSelector.setEnabled(true);
                                            }
                                        }
                                    });
                                }
                            }
                        });


                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // Failure clears both the advisor and its slots, here and in the host, so
                        // the fragment returns to the "any advisor" state.
                        currentlySelectedTimeSlots = null;
                        currentlySelectedAdvisor = null;
                        mOssHostInterface.setApptAdvisor(currentlySelectedAdvisor);
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                showAdvisorTimeSlotsErrorMessage();
                                serviceAdvisor.setText(getString(R.string.service_advisor_any));
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    private void showAdvisorTimeSlotsErrorMessage() {
        AlertDialogUtil.showDefaultDialog(activity, R.string.head_sa_unavailable, R.string.body_sa_unavailable,
                R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, PelvizoApp.getInstance().getCurrentBrand(), true);
    }

    /**
     * Shows the unavailable-advisor dialog for an empty or null list. Otherwise it rebuilds the
     * days from the field currentlySelectedTimeSlots, which is also the list every caller passes
     * in.
     */
    private void setUpAdvisorTimeSlots(ArrayList<OSSTimeSegment> unFilteredapptTimes) {

        ArrayList<OSSTimeSegment> apptTimes = unFilteredapptTimes;

        if (apptTimes == null || apptTimes.isEmpty()) {
            showAdvisorTimeSlotsErrorMessage();
            serviceAdvisor.setText(getString(R.string.service_advisor_any));
        } else {
            generateAvailableDays();
        }
    }

    /**
     * OnClickListeners and associated Dialog OnClickListeners
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the current choices to the host before opening the confirmation screen, so
            // that screen sees the latest date.
            if (mBtnContinue.isEnabled()) {
                saveToOSSHost();
                mOssHostInterface.showConfirmationFragment();
            }
        }
    };

    private View.OnClickListener phoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calls mDealerPhone, the number chosen in setDealerDetails. The dialog title is built
            // by inserting that number into the format string.
            Util.makePhoneCallIntent(mDealerPhone, activity, String.format(getString(R.string.pelvizo_more_call_dialog_title), mDealerPhone), null);
        }
    };


    private View.OnClickListener serviceAdvisorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (allDealerAdvisors != null) {
                // The array is one longer than the advisor list because entry 0 is the "any
                // advisor" choice. The dialog listener subtracts one to find the advisor.
                String[] advisorNames = new String[allDealerAdvisors.getServiceAdvisors().size() + 1];
                advisorNames[0] = getString(R.string.service_advisor_any);
                for (int i = 0; i < allDealerAdvisors.getServiceAdvisors().size(); ++i) {
                    advisorNames[i + 1] = allDealerAdvisors.getServiceAdvisors().get(i).getName();
                }
                alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_advisor,
                        advisorNames, R.string.cancel, advisorDialogOnTouchListener, cancelListener);
            }
        }
    };


    private View.OnClickListener scheduleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the days from the last generateAvailableDays call.
            alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_date,
                    daysAvailable, R.string.cancel, scheduleDayDialogOnTouchListener, cancelListener);
        }
    };

    private View.OnClickListener scheduleTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The time list depends on the day text, so it is rebuilt each time the picker opens.
            String dateStrDayOnly = scheduleSelector.getText().toString();
            timesFromDays = getTimesByDay(dateStrDayOnly);
            alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_time,
                    timesFromDays, R.string.cancel, scheduleTimeDialogOnTouchListener, cancelListener);
        }
    };

    private View.OnClickListener appointmentPrefListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Lists the options in the same order as currentDealerTransportOptions, so the tapped
            // index selects the same option in preferenceDialogOnTouchListener.
            String[] optionDescriptions = new String[currentDealerTransportOptions.size()];
            for (int index = 0; index < optionDescriptions.length; ++index) {
                optionDescriptions[index] = currentDealerTransportOptions.get(index).getDescription();
            }
            alertDialog = AlertDialogUtil.showListDialog(activity, R.string.oss_select_preference,
                    optionDescriptions, R.string.cancel, preferenceDialogOnTouchListener, cancelListener);
        }
    };
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
        }
    };

    /**
     * Applies an advisor choice. Entry 0 goes back to the dealer-wide slots at once, and any other
     * entry fetches that advisor's slots in the background.
     */
    private DialogInterface.OnClickListener advisorDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // first get the advisor, time slots, and set the transport options associated with those slots


            if (which == 0) {
                // any
                currentlySelectedAdvisor = null;
                // Dealer-wide slots are already loaded, so the transport options are rebuilt right
                // away, without a request.
                currentlySelectedTimeSlots = allDealerTimeSlots.getAllAvailableSegments();
                serviceAdvisor.setText(getString(R.string.service_advisor_any));
                populateCurrentTransportOptionsAndSegments(currentlySelectedTimeSlots);
                setUpAdvisorTimeSlots(currentlySelectedTimeSlots);
            } else {
                currentlySelectedAdvisor = allDealerAdvisors.getServiceAdvisors().get(which - 1);
                serviceAdvisor.setText(currentlySelectedAdvisor.getName());
                getSelectedAdvisorTimeSlots();
            }

            // The transport choice is cleared only when there is a real choice. A single option
            // stays selected. The advisor request is still running at this point, so the size
            // checked is the one from before the change.
            if (currentDealerTransportOptions.size() > 1) {
                appointmentPreference.setText("");
                scheduleSelector.setEnabled(false);
            }
            // Date and time are always cleared, and Continue is disabled until a new time is
            // picked.
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            appointmentTimePreference.setEnabled(false);
            mBtnContinue.setEnabled(false);

            // Both texts are now empty, so getSelectedTime fails to parse and the host receives a
            // null date.
            saveToOSSHost();
        }
    };


    private DialogInterface.OnClickListener scheduleDayDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ignores indexes outside daysAvailable, so a stale dialog index cannot go past the
            // end of the array.
            if (which < daysAvailable.length && which >= 0) {
                // The first segment on that day stands in for the choice until a time is picked.
                // The time text is cleared, so the date saved in the host is null until then.
                currentlySelectedApptTime = getFirstSegmentOnDay(daysAvailable[which]);
                scheduleSelector.setText(daysAvailable[which]);
                mBtnContinue.setEnabled(false);
                appointmentTimePreference.setEnabled(true);
                appointmentTimePreference.setText("");
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener scheduleTimeDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ignores indexes outside the current time list. A valid pick completes the date and
            // time, so Continue is enabled.
            if (which < timesFromDays.length && which >= 0) {
                appointmentTimePreference.setText(timesFromDays[which]);
                mBtnContinue.setEnabled(true);
                saveToOSSHost();
            }
        }
    };

    private DialogInterface.OnClickListener preferenceDialogOnTouchListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Picking an option clears the day and time and narrows the picker source to that
            // option's segments. The day picker is then enabled, while the time picker waits for a
            // day.
            currentlySelectedTransportOption = currentDealerTransportOptions.get(which);
            appointmentPreference.setText(currentlySelectedTransportOption.getDescription());
            mBtnContinue.setEnabled(false);
            appointmentTimePreference.setEnabled(false);
            scheduleSelector.setEnabled(true);
            appointmentTimePreference.setText("");
            scheduleSelector.setText("");
            currentlySelectedTimeSlots = segmentsByTransportationOption.get(currentlySelectedTransportOption.getCode());
            generateAvailableDays();
            saveToOSSHost();
        }
    };

    /**
     * Helper methods to fill ossHost info and merge dates / times
     */


    private void saveToOSSHost() {
        // Copies the three choices to the host. The date is always rebuilt from the two text
        // fields, so it is null until both a day and a time are shown.
        mOssHostInterface.setApptAdvisor(currentlySelectedAdvisor);
        mOssHostInterface.setApptTransportationOption(currentlySelectedTransportOption);
        Date totalTime = getSelectedTime();
        mOssHostInterface.setApptDate(totalTime);
    }

    /**
     * Turns sorted dates into one display string per calendar day. Each date is compared only with
     * the last one kept, so the input must be in time order. For example, 9:00 and 14:00 on one
     * day followed by 9:00 on the next day give two strings. A null or empty array gives an empty
     * array.
     */
    private String[] getUniqueDays(Date[] dates) {
        List<String> dateStrings = new ArrayList<>();
        Calendar lastDay = GregorianCalendar.getInstance();
        if (dates != null && dates.length > 0) {
            lastDay.setTime(dates[0]);
            dateStrings.add(getMainDateOfAppointment(dates[0]));

            Date last = dates[0];
            Calendar lastCal = Calendar.getInstance();
            Calendar currentCal = Calendar.getInstance();
            for (int index = 1; index < dates.length; ++index) {
                lastCal.setTime(last);
                currentCal.setTime(dates[index]);
                boolean sameDay = lastCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)
                        && lastCal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR);
                if (!sameDay) {
                    dateStrings.add(getMainDateOfAppointment(dates[index]));
                    last = dates[index];
                }
            }
        }
        return dateStrings.toArray(new String[dateStrings.size()]);
    }

    private String getMainDateOfAppointment(Date date) {
        return getDayFormat().format(date);
    }

    /**
     * Returns the first segment in the current list whose formatted day equals the given string,
     * or null when nothing matches or there is no list.
     */
    private OSSTimeSegment getFirstSegmentOnDay(String day) {
        if (currentlySelectedTimeSlots != null) {
            for (OSSTimeSegment segment : currentlySelectedTimeSlots) {
                if (getMainDateOfAppointment(segment.getTime()).equals(day)) {
                    return segment;
                }
            }
        }
        return null;
    }

    /**
     * Lists the times that fall on the given day string. Text that cannot be parsed returns null,
     * and a null slot list returns an empty array. Days are matched on month and day of month
     * only, not year.
     */
    private String[] getTimesByDay(String dateFromUI) {

        List<String> timesOnSelectedDay = new ArrayList<>();
        Date passedInUIDate;

        try {
            passedInUIDate = getDayFormat().parse(dateFromUI);

        } catch (ParseException e) {

            return null;
        }
        Calendar passedInCal = GregorianCalendar.getInstance();
        passedInCal.setTime(passedInUIDate);
        Calendar comparisonCal = GregorianCalendar.getInstance();

        if (currentlySelectedTimeSlots == null) {
            return new String[0];
        }
        // The original appointment time is put back before listing, so an unchanged edit can
        // choose its own time again.
        insertEditDateIntoTimeSlots();
        ArrayList<OSSTimeSegment> currentTimeSlots = currentlySelectedTimeSlots;

        for (int i = 0; i < currentTimeSlots.size(); ++i) {

            comparisonCal.setTime(currentTimeSlots.get(i).getTime());
            if (passedInCal.get(Calendar.MONTH) == comparisonCal.get(Calendar.MONTH) &&
                    passedInCal.get(Calendar.DATE) == comparisonCal.get(Calendar.DATE)) {


                timesOnSelectedDay.add(getTimeFormat().format(currentlySelectedTimeSlots.get(i).getTime()));
            }
        }
        return timesOnSelectedDay.toArray(new String[timesOnSelectedDay.size()]);
    }

    /**
     * Adds the day text, a space and the time text, then parses the result, for example a day
     * string followed by "9:30 AM". If either field is empty or does not fit the pattern, the
     * parse fails and the result is null.
     */
    private Date getSelectedTime() {
        String dateTime = scheduleSelector.getText() + " " + appointmentTimePreference.getText();
        try {
            return getFullDateFormat().parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

}
