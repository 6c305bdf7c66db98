/*
 * Shows the review step for booking a new service appointment or editing an existing one, and
 * submits it. onAttach takes the hosting activity as both the activity and the host interface.
 * onCreate pulls the vehicle, appointment request, dealer department and dealer from that host.
 * onViewCreated styles the screen and calls setupFragment, which copies the request's customer,
 * vehicle, service, price and dealer details into the layout. The book button calls
 * bookAppointment, which updates or books through the OSS client; both paths report to
 * updateOrBookApptCallback, which opens the details screen on success or offers a retry on
 * failure.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSBookApptRequest;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSDealerDepartment;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssDateTimeView;
import com.pelvizo.companion.views.OssServiceRepairView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OssBookApptFragmentNew extends PelvizoFragment implements View.OnClickListener,
        OssDateTimeView.DateTimeListener,
        OssServiceRepairView.ServiceRepairListener,
        OssVehicleContactInfoView.VehicleContactInfoListener{

    /**
     * Application singleton, set in onCreate; it supplies the current brand, the current user for
     * the dealer website link, and the environment passed to every client call.
     */
    PelvizoApp pelvizoApp;

    /**
     * Logged-in user, read in onCreate; setupFragment falls back to its profile phone numbers when
     * the request has no customer phone. It may be null, and then no fallback happens.
     */
    private UserManagerInterface mCurrentUser;
    private String mVIN;
    /**
     * The request being reviewed, taken from the host in onCreate. setupFragment reads every
     * displayed section from it, and a new booking sends this same object.
     */
    OSSBookApptRequest appointmentRequest;
    /**
     * Supplies the edit-appointments link used when booking a new appointment; onCreate expects it
     * to be non-null.
     */
    OSSDealerDepartment dealerDepartment;
    OSSVehicle currentVehicle;
    /**
     * The dealer shown on the review, the favorite dealer if the host has one and otherwise the
     * nearest. Its OSS dealer ID and pilot flag go into both client calls.
     */
    PelvizoDealer dealer;
    /**
     * Both are built in setupFragment from the dealer; the phone number is read again by
     * launchCallDealerIntent when the phone text is tapped.
     */
    String fullDealerAddress, dealerPhoneNumber;
    protected int filteredBrand;
    /**
     * Same object as activity, cast in onAttach; every host query and the step navigation go
     * through it.
     */
    protected OSSHostInterface mOssHostInterface;
    private YourDealerActivity activity;

    /**
     * Runs before onCreate, so onCreate can call the host interface. The host must be a
     * YourDealerActivity that also implements OSSHostInterface, because the second cast is applied
     * to that same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (YourDealerActivity)context;
            mOssHostInterface =(OSSHostInterface)activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }

    }

    /**
     * Reads all state from the host that onAttach stored. mOssHostInterface must therefore be set
     * here, which holds because onAttach always runs first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        currentVehicle =  mOssHostInterface.getOssCurrentVehicle();
        // A vehicle with a null VIN is stored as an empty string rather than null.
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        appointmentRequest = mOssHostInterface.getApptRequestObject();
        dealerDepartment = mOssHostInterface.getOssDealerDepartment();

        //Dealer could be a Favorite or a New one
        dealer = mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

        // Without a request or a department the review has nothing to show, so the fragment logs
        // and asks its callback to go back.
        if (appointmentRequest == null || dealerDepartment == null) {
            log("invalid appointment or dealer department");
            pelvizoFragmentCallback.goBack();
        }
    }

    /**
     * Requests started from this fragment carry getLoggingTag() as their tag, which lets this call
     * cancel them for the activity when the fragment stops.
     */
    @Override
    public void onStop() {
        FCAOSSClient.getInstance().cancelAllRequests(activity, getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_book_appt_new, container, false);
    }

    /**
     * Sets up the toolbar and header, styles the three summary views, wires the dealer contact
     * links and the book button, then fills the content with setupFragment. The edit listeners are
     * attached last, after the content is filled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The final true argument goes with the review title and description strings; the back
        // button added next simply returns to the previous step.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_book_appt_review_title),getString(R.string.oss_book_appt_review_description), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.maint_history_add_edit_back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // The review step has no right-hand toolbar action, so that button is hidden.
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        CustomFontTextView vehicleVin = (CustomFontTextView) view.findViewById(R.id.textHeadingGenericTitle);
        vehicleVin.setVisibility(View.GONE);
        ImageView nextBtn = (ImageView) view.findViewById(R.id.imageHeadingAddNext);
        nextBtn.setVisibility(View.VISIBLE);

        CustomFontTextView addBtn = (CustomFontTextView) view.findViewById(R.id.add_vin_text);
        addBtn.setVisibility(View.GONE);
        ImageView backBtn = (ImageView) view.findViewById(R.id.add_vin_image_view);
        backBtn.setVisibility(View.VISIBLE);

        ImageView serviceHistoryIcon = (ImageView) view.findViewById(R.id.oss_vehicle_history_icon);
        serviceHistoryIcon.setVisibility(View.VISIBLE);
        // The icon is tinted with the current brand color, and the two service history texts below
        // use the brand's text and foreground text colors for the same brand.
        serviceHistoryIcon.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

        CustomFontTextView customServiceHistoryTextView = (CustomFontTextView) view.findViewById(R.id.txt_service_history_subheading);
        customServiceHistoryTextView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        CustomFontTextView customServiceHistoryCompanyCarTexView = (CustomFontTextView) view.findViewById(R.id.txt_service_history_company_car_subheading);
        customServiceHistoryCompanyCarTexView.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        // customize OssVehicleContactInfoView
        OssVehicleContactInfoView recallsVehicle = (OssVehicleContactInfoView) view.findViewById(R.id.oss_VehicleContactInfoView);
        // All three summary views get the same treatment: a visible tick, a visible edit button
        // and the same heading color. Their edit taps arrive in the three listener methods further
        // down.
        recallsVehicle.showTickIcon(View.VISIBLE);
        recallsVehicle.showEditButton(View.VISIBLE);
        recallsVehicle.setHeadingColor(getResources().getColor(R.color.maint_history_field_text));

        // customize OssServiceRepairView
        OssServiceRepairView recallsRepairs = (OssServiceRepairView) view.findViewById(R.id.oss_ServiceRepairView);
        recallsRepairs.showTickIcon(View.VISIBLE);
        recallsRepairs.showEditButton(View.VISIBLE);
        recallsRepairs.setHeadingColor(getResources().getColor(R.color.maint_history_field_text));

        // customize OssDateTimeView
        OssDateTimeView dateTimeView = (OssDateTimeView) view.findViewById(R.id.oss_DateTimeView_new);
        dateTimeView.showTickIcon(View.VISIBLE);
        dateTimeView.showEditButton(View.VISIBLE);
        dateTimeView.setHeadingColor(getResources().getColor(R.color.maint_history_field_text));

        CustomFontTextView dealerPhone = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_dealer_contact_phone);

        // The phone view gets its click handler whether or not a number is found;
        // launchCallDealerIntent ignores taps while dealerPhoneNumber is null.
        if(dealerPhone != null){
            dealerPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCallDealerIntent();
                }
            });
        }

        CustomFontTextView dealerWebsite = (CustomFontTextView) view.findViewById(R.id.oss_book_appt_dealer_contact_website);
        // The website link comes from the logged-in user's preferred dealer, not from the dealer
        // field shown above. It is shown and clickable only when every link in that chain is
        // non-null; otherwise it is hidden.
        if(pelvizoApp != null && pelvizoApp.getCurrentUser() != null &&
                pelvizoApp.getCurrentUser().getPreferredDealer() != null && pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null){
            dealerWebsite.setText(pelvizoApp.getCurrentUser().getPreferredDealer().getUrl());
            dealerWebsite.setVisibility(View.VISIBLE);
            dealerWebsite.setOnClickListener(this);
        } else {
            dealerWebsite.setVisibility(View.GONE);
        }

        CallToActionButton btnBookAppointment = (CallToActionButton) view.findViewById(R.id.recalls_ossBookAppt_btnBookAppointment_new);
        btnBookAppointment.setPageName(getString(R.string.oss_book_appt_review_title));
        // The host decides whether this is an edit. The button label follows that choice here, and
        // bookAppointment uses the same check to pick update or book.
        if (mOssHostInterface.isEditingAppointment()) {
            btnBookAppointment.setButtonText(getString(R.string.oss_update_appointment_button));
        } else {
            btnBookAppointment.setButtonText(getString(R.string.oss_book_appointment_button));
        }
        btnBookAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bookAppointment();
            }
        });

        setupFragment(view);

        // vehicle contact info
        recallsVehicle.setVehicleContactInfoListener(this);
        // service repairs
        recallsRepairs.setServiceRepairListener(this);
        // date & time
        dateTimeView.setDateTimeListener(this);
    }

    /**
     * Copies the appointment request into the layout one section at a time. Each section looks up
     * its view and usually sets text and makes it visible only when both the view and the value
     * exist; otherwise the view keeps its layout state. It also stores fullDealerAddress and
     * dealerPhoneNumber for later use.
     */
    private void setupFragment(View rootView) {
        OSSCustomer customer = appointmentRequest.getCustomer();
        Date appointmentDate = appointmentRequest.getScheduledTime();
        OSSSelectedServicesSorted services = appointmentRequest.getServices();
        OSSTransportation transportation = appointmentRequest.getTransportationOption();
        OSSAdvisor advisor = appointmentRequest.getAdvisor();
        OSSMileage mileage = appointmentRequest.getMileage();

        CustomFontTextView tvDateTime = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_date_time_contact);
        if ( tvDateTime != null && appointmentDate != null) {
            // The pattern gives an abbreviated weekday, abbreviated month, day, four-digit year
            // and 12-hour time with an AM/PM marker. Locale.US keeps the English names whatever
            // the device language is.
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
            String strDateTime = fmt.format(appointmentDate);
            tvDateTime.setText(strDateTime);
            tvDateTime.setVisibility(View.VISIBLE);
        }

        // Show Service advisor
        CustomFontTextView tvServiceAdvisor = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_advisor_contact);
        if (tvServiceAdvisor != null) {
            // This view is always made visible. A null advisor shows the fixed text for any
            // advisor, but an advisor with a null name leaves whatever text the layout already
            // holds.
            tvServiceAdvisor.setVisibility(View.VISIBLE);

            if (advisor != null) {
                String name = advisor.getName();
                if (name != null) {
                    tvServiceAdvisor.setText(name);
                }
            } else {
                tvServiceAdvisor.setText("Any Service Advisor");
            }
        }

        // Show ride options
        CustomFontTextView tvTransOption = (CustomFontTextView) rootView.findViewById(R.id.oss_contact_ride_options);
        if ( tvTransOption != null && transportation != null) {
            String transDescription = transportation.getDescription();
            if (transDescription != null) {
                tvTransOption.setText(transDescription);
                tvTransOption.setVisibility(View.VISIBLE);
            }
        }

        // dealer info
        CustomFontTextView tvDlrName = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_dealer_contact_heading);
        String dealerName = dealer.getName();
        if ( tvDlrName != null && dealerName != null) {
            tvDlrName.setText(dealerName);
            tvDlrName.setVisibility(View.VISIBLE);
        }

        CustomFontTextView tvDlrAddress = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_dealer_contact_address);

        String subTitle = dealer.getLocationSubtitle();
        String address = dealer.getAddress() != null ? dealer.getAddress() : "";
        String addrLine1 = dealer.getAddress1() != null ? "\n"+dealer.getAddress1() : "";
        String addrLine2 = dealer.getAddress2() != null ? "\n"+dealer.getAddress2() : "";
        String sbubTitlePrefix = subTitle != null ? "\n"+subTitle : "";
        String zipCode = dealer.getZipCode() != null ? " "+dealer.getZipCode() : "";
        // the leading space plus five digits: only a longer code gets the ZIP+4 dash
        if(zipCode.length()> 6)
            zipCode = zipCode.substring(0,6) + "-" + zipCode.substring(6);
        fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address, addrLine1, addrLine2, sbubTitlePrefix, zipCode);

        if (tvDlrAddress != null && !TextUtils.isEmpty(fullDealerAddress)) {
            tvDlrAddress.setText(fullDealerAddress);
            tvDlrAddress.setVisibility(View.VISIBLE);
        }

        // The first non-empty number wins, in this order: main phone, sales, service, parts, body
        // shop. If all are empty the field stays null, which hides nothing and disables the call
        // tap.
        String dlrPhoneNum = null;
        // default number should be Sale or Phone; Fall back
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            dlrPhoneNum = dealer.getPhone();
        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
            dlrPhoneNum = dealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
            dlrPhoneNum = dealer.getServicePhone();
        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
            dlrPhoneNum = dealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            dlrPhoneNum = dealer.getBodyShopPhone();
        }
        dealerPhoneNumber = dlrPhoneNum;

        CustomFontTextView tvDlrPhone = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_dealer_contact_phone);
        if (tvDlrPhone != null && dealerPhoneNumber != null) {
            // Util.formatPhoneNumber is applied only to the displayed text; the call intent
            // receives the raw stored number.
            tvDlrPhone.setText(Util.formatPhoneNumber(dealerPhoneNumber));
            tvDlrPhone.setVisibility(View.VISIBLE);
        }

        //Vehicle Make, Model and Year
        CustomFontTextView tvVehicle = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_vehicle_contact_heading);
        // Name and specification go on two lines of the same heading.
        String vehicleDetails = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification();
        if (tvVehicle != null && !TextUtils.isEmpty(vehicleDetails)) {
            tvVehicle.setText(vehicleDetails);
            tvVehicle.setVisibility(View.VISIBLE);
        }

        //VIN
        CustomFontTextView tvvin = (CustomFontTextView) rootView.findViewById(R.id.oss_vin_number);
        String vin = currentVehicle.getVin();

        if (tvvin != null && !TextUtils.isEmpty(vin)) {
            // The VIN is inserted into a localized format string from resources; with no VIN the
            // line is hidden.
            tvvin.setText(String.format(Locale.US, getString(R.string.oss_book_appt_vin_format), vin));
            tvvin.setVisibility(View.VISIBLE);
        } else {
            tvvin.setVisibility(View.GONE);
        }

        //Mileage
        CustomFontTextView tvVehicleMileage = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_vehicle_contact_mileage);
        // The request's mileage is expected to be present here. US grouping turns 45231 into
        // "45,231", shown as "45,231 miles".
        int vehicleMileageDigits = mileage.getValue();
        String vehicleMilage = NumberFormat.getNumberInstance(Locale.US).format(vehicleMileageDigits);

        String vehicleMiles = String.format(Locale.US, "%1$s miles", vehicleMilage);
        if (tvVehicleMileage != null && vehicleMiles != null) {
            tvVehicleMileage.setText(vehicleMiles);
            tvVehicleMileage.setVisibility(View.VISIBLE);
        }

        // First & last name
        CustomFontTextView tvUserName = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_customer_contact_heading);
        // The space is attached to the last name, so a missing first name gives " Doe" and a
        // missing last name gives the first name alone. If both are missing the result is empty
        // and the heading is not changed.
        String strFirstName= "";
        if(customer.getFirstName() != null)
            strFirstName = customer.getFirstName();
        String strLastName= "";
        if(customer.getLastName() != null)
            strLastName = " "+customer.getLastName();
        String fullName = String.format(Locale.US, "%1$s%2$s", strFirstName, strLastName);

        if (tvUserName != null && !TextUtils.isEmpty(fullName)) {
            tvUserName.setText(fullName);
            tvUserName.setVisibility(View.VISIBLE);
        }

        CustomFontTextView tvVehicleComanyCar = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_vehicle_contact_company_car);

        if (tvVehicleComanyCar != null && currentVehicle.isCompanyCar) {
            tvVehicleComanyCar.setVisibility(View.GONE);
        }

        // email
        CustomFontTextView tvEmail = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_customer_contact_email);
        String strEmail = customer.getEmail();
        if (tvEmail != null && strEmail != null) {
            tvEmail.setText(strEmail);
            tvEmail.setVisibility(View.VISIBLE);
        }

        CustomFontTextView tvPhone = (CustomFontTextView) rootView.findViewById(R.id.oss_book_appt_customer_contact_phone);
        String strPhone = customer.getPhoneNumber();
        // The customer's own phone takes priority. If it is null or empty, the logged-in user's
        // home, mobile and work numbers are tried in that order, and each step runs only while the
        // result is still empty.
        if (strPhone == null || TextUtils.isEmpty(strPhone)){
            if ( mCurrentUser != null) {
                // any of the 3 phone #s in the profile can be picked in case the phone # in the appt object is blank. This is done only if user is logged in to their account
                strPhone = mCurrentUser.getUserHomePhoneNumber();
            }
        }
        if (strPhone == null || TextUtils.isEmpty(strPhone)){
            if ( mCurrentUser != null) {
                // any of the 3 phone #s in the profile can be picked in case the phone # in the appt object is blank. This is done only if user is logged in to their account
                strPhone = mCurrentUser.getUserMobilePhoneNumber();
            }
        }
        if (strPhone == null || TextUtils.isEmpty(strPhone)){
            if ( mCurrentUser != null) {
                // any of the 3 phone #s in the profile can be picked in case the phone # in the appt object is blank. This is done only if user is logged in to their account
                strPhone = mCurrentUser.getUserWorkPhoneNumber();
            }
        }
        // An empty string that survives all fallbacks is not null, so it would still be formatted
        // and shown.
        if (tvPhone != null && strPhone != null) {
            tvPhone.setText(Util.formatPhoneNumber(strPhone));
            tvPhone.setVisibility(View.VISIBLE);
        }

        // add Services
        if (services != null) {
            // The US currency formatter is shared by the service rows and the payment totals; for
            // example 100.0 formats as "$100.00".
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
            LinearLayout llSelectedServices = (LinearLayout) rootView.findViewById(R.id.llSelectedServices);

            if (llSelectedServices != null) {
                // The services section stays visible when at least one of the three groups has an
                // entry. addServices then skips any group that is null or empty, so only non-empty
                // groups add rows, in the order repairs, factory-required, dealer-recommended.
                if (   ( services.getSelectedRepairs()!=null && !services.getSelectedRepairs().isEmpty() )
                        || ( services.getSelectedFactoryRequiredServices()!=null && !services.getSelectedFactoryRequiredServices().isEmpty() )
                        || ( services.getSelectedDealerRecommendedServices()!=null && !services.getSelectedDealerRecommendedServices().isEmpty() )
                        ) {
                    // some of the services were selected -> display them
                    addServices(getString(R.string.oss_book_appt_repairs_header),services.getSelectedRepairs(),llSelectedServices,nf);
                    addServices(getString(R.string.oss_book_appt_factory_required_header),services.getSelectedFactoryRequiredServices(),llSelectedServices,nf);
                    addServices(getString(R.string.oss_book_appt_dealer_recommended_header),services.getSelectedDealerRecommendedServices(),llSelectedServices,nf);
                }
                else {
                    // no services were selected -> hide the section
                    rootView.findViewById(R.id.oss_book_appt_services_contact).setVisibility(View.GONE);

                }
            }

            // set up prices in Payment section
            CustomFontTextView tvSubTotal = (CustomFontTextView)rootView.findViewById(R.id.book_appt_payment_subtotal_price);
            CustomFontTextView tvTaxTotal = (CustomFontTextView)rootView.findViewById(R.id.book_appt_payment_taxes_price);
            CustomFontTextView tvTotal = (CustomFontTextView)rootView.findViewById(R.id.book_appt_payment_total_price);

            // Only the total and the two tax parts come from the summary; the subtotal is derived
            // from them. For example, total 107.50 with taxes 6.00 and the second tax part 1.50
            // gives taxes 7.50 and subtotal 100.00.
            OSSServicesPriceSummary ossServicesPriceSummary = services.getSummary();
            if (ossServicesPriceSummary != null) {
                float totalAmount = ossServicesPriceSummary.getTotal();
                float taxAmount = ossServicesPriceSummary.getTaxes() + ossServicesPriceSummary.getTaxesGt();
                float subTotalAmount = totalAmount - taxAmount;
                if (tvSubTotal != null) {
                    // A company car shows zero for subtotal, taxes and total regardless of the
                    // summary, matching the zero prices shown on the service rows.
                    double subTotal = currentVehicle.isCompanyCar ? 0.00 : subTotalAmount;
                    tvSubTotal.setText(nf.format(subTotal));
                }

                if (tvTaxTotal != null) {
                    double taxes = currentVehicle.isCompanyCar ? 0.00 : taxAmount;
                    tvTaxTotal.setText(nf.format(taxes));
                }

                if (tvTotal != null) {
                    double total = currentVehicle.isCompanyCar ? 0.00 : totalAmount;
                    tvTotal.setText(nf.format(total));
                }
            } else {
                // With no summary, all three fields are set to fixed zero-dollar text instead of
                // going through the formatter.
                tvSubTotal.setText("$0.00");
                tvTaxTotal.setText("$0.00");
                tvTotal.setText("$0.00");
            }
        }
    }

    /**
     * Appends one inflated price row per service to topLayout, in list order. Null or empty lists
     * add nothing. The name comes from the service, and the price is zero for a company car.
     */
    private <T extends OSSService> void addServices(String headerTxt, ArrayList<T> servicesList, LinearLayout topLayout, NumberFormat nf) {
        if (servicesList!= null && !servicesList.isEmpty()) {
            // The inflater comes from the activity stored in onAttach, so the fragment must still
            // be attached when this runs.
            LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i=0; i < servicesList.size(); i++) {
                OSSService service = servicesList.get(i);
                // The row is inflated with no parent, so the row layout's root layout parameters
                // are not applied. Rows other than the last get addView's defaults.
                View serviceButton = mInflater.inflate(R.layout.oss_book_appt_service_price_row, null);
                CustomFontTextView header = (CustomFontTextView) serviceButton.findViewById(R.id.txt_services_offered_price);
                if (header != null) {
                    header.setText(service.getName());
                }
                CustomFontTextView subHeader = (CustomFontTextView) serviceButton.findViewById(R.id.txt_services_offered_price_ron);
                if (subHeader != null) {
                    double price = currentVehicle.isCompanyCar ? 0.00 : service.getPrice();
                    subHeader.setText(nf.format(price));
                }
                // Only the last row of each group gets explicit params: full width, wrapped height
                // and a 20-pixel bottom margin that separates the group from what follows.
                if (i==servicesList.size()-1) {
                    //set params on last view for bottom margins
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0,0,0,20);
                    serviceButton.setLayoutParams(layoutParams);
                }
                topLayout.addView(serviceButton);
            }
        }
    }

    /**
     * Uses the number chosen in setupFragment. The title shown with the call action is built from
     * a resource format and that same raw number.
     */
    private void launchCallDealerIntent() {
        if(dealerPhoneNumber != null){
            Util.makePhoneCallIntent(dealerPhoneNumber, activity, String.format(Locale.US, getString(R.string.more_company_car_call_number_title_format), dealerPhoneNumber), null);
        }
    }

    /**
     * Handles the dealer website link, the only view registered with this fragment as its click
     * listener. It checks the preferred dealer's URL again when clicked and checks the network
     * before opening the browser.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.oss_book_appt_dealer_contact_website: {
                if (pelvizoApp.getCurrentUser().getPreferredDealer() != null && pelvizoApp.getCurrentUser().getPreferredDealer().getUrl() != null) {
                    if(DeviceFeatureUtil.hasNetworkConnection(getContext())) {
                        String urlString = pelvizoApp.getCurrentUser().getPreferredDealer().getUrl();
                        if (!urlString.startsWith("http")) {
                            urlString = "http://" + urlString;
                        }

                        // launch the External Browser
                        Util.startWebActivity(activity, urlString);
                    }
                    else {
                        // not connected to internet -> show warning
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                    }
                }
                break;
            }
        }
    }

    /**
     * Hands the host three step tags and the count 3, which equals the array length. The
     * service-repair editor below passes two tags with the count 2.
     */
    @Override
    public void onVehicleContactInfoEditBtnClick() {
        String[] fragmentTags = {"tag_fragment_book_appt", "tag_fragment_date_time", "tag_fragment_service_repair"};
        mOssHostInterface.removeFragmentToSpecificFragment(fragmentTags, 3);
    }

    @Override
    public void onServiceRepairEditBtnClick() {
        String[] fragmentTags = {"tag_fragment_book_appt", "tag_fragment_date_time"};
        mOssHostInterface.removeFragmentToSpecificFragment(fragmentTags, 2);
    }

    @Override
    public void onDateTimeEditBtnClick() {
        pelvizoFragmentCallback.goBack();
    }

    /**
     * Sends the reviewed appointment. An edit calls updateAppointment with the host's department
     * ID, request object and existing appointment ID. A new booking posts the request to the
     * department's edit-appointments link. Both use the same dealer ID, pilot flag and callback,
     * and the failure dialog calls this method again to retry.
     */
    private void bookAppointment () {

        boolean editingAppointment = mOssHostInterface.isEditingAppointment();
        // The dealer ID sent to analytics and both client calls use the shown dealer, the favorite
        // or, when there is none, the nearest one.
        AnalyticsUtil.adobeTrackAction("DealerID", "DealerID", dealer.getLocationId(), null);
        // The edit flag is read from the host at call time; the success callback asks the host
        // again when deciding whether to track a purchase.
        if(editingAppointment){

            FCAOSSClient.getInstance()
                    .updateAppointment(pelvizoApp.getFCAEnvironment(),
                            activity,
                            getLoggingTag(),
                            dealer.getOSSDealerId(),
                            dealer.getOssPilotFlag(),
                            String.valueOf(mOssHostInterface.getOssDealerDepartment().getId()),
                            mOssHostInterface.getApptRequestObject(),
                            mOssHostInterface.getAppointmentId(),
                            updateOrBookApptCallback);
        }else {

            FCAOSSClient.getInstance()
                    .bookAppointmentFromOSSLink(pelvizoApp.getFCAEnvironment(),
                            activity,
                            getLoggingTag(),
                            dealerDepartment.getEditAppointmentsLink(),
                            dealer.getOSSDealerId(),
                            dealer.getOssPilotFlag(),
                            appointmentRequest,
                            updateOrBookApptCallback);
        }

    }

    /**
     * Shared by both the update and the book call. It shows the full-page progress when the call
     * starts and hides it before either navigating or showing the error dialog. complete does
     * nothing.
     */
    private FCAAsyncCallback<OSSApptInfo, FCAClientException> updateOrBookApptCallback = new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {

      @Override
      public void start() {
        pelvizoFragmentCallback.showFullPageProgress();
      }

      @Override
      public void success(final OSSApptInfo result) {

        // Navigation happens in the hide listener, after the progress has been dismissed. The
        // result is passed as serialized JSON, together with the vehicle, dealer and host user,
        // and the host activity is finished so the booking flow is not left underneath the details
        // screen.
        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
          @Override
          public void onTryHideSuccessful() {

            String result2Json = OSSApptInfo.serialize(result);
            Intent intent = new Intent(getContext(), OssActivityApptDetailsNew.class);
            intent.putExtra("appt_details_arg_appt_info", result2Json);
            intent.putExtra("appt_arg_appt_created", true);
            intent.putExtra("appt_arg_vehicle_info", currentVehicle);
            intent.putExtra("appt_arg_dealer_info", dealer);
            intent.putExtra("appt_arg_user_info", mOssHostInterface.getOssCurrentUser());
            startActivity(intent);
            activity.finish();

          }
        });

        // the purchase is tracked only for a new appointment, not for an update
        if (!mOssHostInterface.isEditingAppointment()) {
          // For example, an appointment link ending in "/appointments/98765" splits so that its
          // last piece, "98765", becomes the lead ID.
          String[] strPieces = result.getAppointmentLink().getHref().split("/");

          // the ApptId is the very last part of the getAppointmentLink Href
          String leadId = strPieces[strPieces.length - 1];
          AnalyticsUtil.adobeTrackPurchaseAction(result.getServices(), leadId, false, dealer, pelvizoApp.getCurrentUser());
        }

        // These analytics calls run right after the hide request, without waiting for its
        // listener. The lifetime value is raised by the result's summary total, even for a company
        // car, where the review showed zero.
        AnalyticsUtil.adobeTrackAction("OssComplete", "OssComplete", "default", null);
        AnalyticsUtil.adobeLifetimeValueIncrease(result.getServices().getSummary().getTotal(), "OSSComplete", "default");
      }

      @Override
      public void complete() {
        // No Op
      }

      @Override
      public void failure(FCAClientException e) {
        // The error dialog appears only after the progress has been hidden. Its button dismisses
        // the dialog and calls bookAppointment again with the same state, so each retry shows the
        // progress again and may fail again.
        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
          @Override
          public void onTryHideSuccessful() {
            mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                bookAppointment();
              }
            });
          }
        });
      }

    };

}
