/*
 * Runs the services-and-repairs step of an appointment request. It shows the vehicle and contact
 * details, one row per selected service with an optional note, a free-text concerns field and a
 * price breakdown. The selection and its price summary are held in fields and copied into the host
 * through saveToOSSHost, which runs after every edit, so the host holds the latest state when the
 * user moves on. Adding services opens a separate picker activity; its result replaces the
 * selection, keeps earlier notes by service id, and asks the server for a new price summary before
 * the rows are rebuilt. Row views are collected in inflatedViews and attached to listWrapper only
 * by fillServicesViews, so both must be emptied before a rebuild.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesMerged;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityServices;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssFooterView;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the contact view's listener at the end of onViewCreated, so the edit button
 * reaches onVehicleContactInfoEditBtnClick only after the view is fully set up.
 */
public class OssServiceRepairFragment extends OssMainFragment implements OssVehicleContactInfoView.VehicleContactInfoListener {

    /**
     * Request code for the service picker; onActivityResult ignores any result that lacks this
     * code together with RESULT_OK.
     */
    public static final int REQUEST_SERVICES = 5;
    /**
     * Current selection, shared by the row delete buttons, the price request and saveToOSSHost;
     * while it is null no rows are built.
     */
    OSSSelectedServicesSorted selectedServices;
    /**
     * Last known price summary; it may be null before the first request or after a failed one, and
     * it is saved to the host in either state.
     */
    OSSServicesPriceSummary priceSummary;
    private View mRoot;
    private ScrollView mScrollView;
    private OssVehicleContactInfoView mVehicleContactView;
    private CustomFontTextView mTxvVehicleContactInfo;
    private OssFooterView mOssFooterView;
    private UserManagerInterface mCurrentUser;
    private CallToActionButton mBtnAddServiceRepairs;
    OSSCustomer mOssUser;
    private CustomFontEditText textField;
    private CustomFontTextView subtotalTV;
    private CustomFontTextView salesTaxTv;
    private CustomFontTextView estimatedTotalTv;
    private CallToActionButton mBtnContinue;
    private LinearLayout listWrapper;
    private String mVIN;
    private OSSVehicle currentVehicle;
    protected PelvizoApp pelvizoApp;
    /**
     * Row views built by fillServicesViewForList, in the order repairs, factory-required, then
     * dealer-recommended; removeFocusFromOtherViews walks this list.
     */
    private List<View> inflatedViews;
    /**
     * Opens the service picker with the current vehicle, mileage, dealer id and pilot flag, which
     * are the same dealer values getPriceSummary sends when pricing.
     */
    private View.OnClickListener addServicesAndRepairsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // reset focus and leave edit text field
            v.requestFocus();

            Intent servicesActivityIntent = new Intent(getActivity(), OSSActivityServices.class);
            servicesActivityIntent.putExtra("oss_activity_services_arg_oss_vehicle", OSSVehicle.serialize(mOssHostInterface.getOssCurrentVehicle()));
            servicesActivityIntent.putExtra("oss_activity_services_arg_oss_mileage", mOssHostInterface.getApptRequestObject().getMileage().getValue());
            servicesActivityIntent.putExtra("oss_activity_dealer_id", mOssHostInterface.getFavDealer().getOSSDealerId());
            servicesActivityIntent.putExtra("oss_activity_dealer_pilot_flag", mOssHostInterface.getFavDealer().getOssPilotFlag());

            // The current selection is sent only when one exists, under the same key that
            // onActivityResult reads the picker's answer from.
            if (selectedServices != null) {
                servicesActivityIntent.putExtra("oss_activity_servies_arg_selected", OSSSelectedServicesSorted.serialize(selectedServices));
            }

            startActivityForResult(servicesActivityIntent, REQUEST_SERVICES);
        }
    };
    private CustomFontTextView headerText;
    private CustomFontTextView headerNumberText;
    private ImageView iconIndicator;
    private ImageView previousIndicator;
    private ImageView checkMark;
    private CustomFontTextView iconText;

    /**
     * Reports the cart total to analytics with its currency sign removed, then saves state and
     * moves on to the date step.
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The total is read back from the text view, so "$120.00" is reported as "120.00". A
            // total with neither sign is not reported, but saving and navigation still happen.
            if (estimatedTotalTv.getText().toString().contains("$")) {
                AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText().toString().trim().replace("$", ""), null);
            } else if (estimatedTotalTv.getText().toString().contains("£")) {
                AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText().toString().trim().replaceAll("£", ""), null);
            }
            // Saving before navigating makes sure the host holds the current notes, services and
            // summary for the next step.
            saveToOSSHost();

            mOssHostInterface.showDateFragment();
        }
    };

    @Override
    protected OssMainFragment newInstance() {
        return new OssServiceRepairFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user, vehicle and VIN are captured once here, so onViewCreated reads them from
        // fields instead of asking the host again.
        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = pelvizoApp.getCurrentUser();
        mOssUser = mOssHostInterface.getOssCurrentUser();
        currentVehicle = mOssHostInterface.getOssCurrentVehicle();
        // A missing VIN becomes an empty string, which onViewCreated uses to leave the VIN line
        // out of the contact text.
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? (mOssHostInterface.getOssCurrentVehicle().getVin()) : "";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRoot = inflater.inflate(R.layout.fragment_oss_service_repair, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The services stored on the request object are only the starting point; further down, a
        // selection saved in the host replaces them.
        selectedServices = mOssHostInterface.getApptRequestObject().getServices();

        if (selectedServices != null) {
            priceSummary = selectedServices.getSummary();
        }

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.oss_service_and_repair_header), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.appointment_sev_rep_headername), getString(R.string.appointment_stepnum_3), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.oss_vehicle_contact_view);
        mVehicleContactView.showTickIcon(View.VISIBLE);
        mVehicleContactView.showEditButton(View.VISIBLE);
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.maint_history_field_text));

        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_contact_view);

        // collect phone number, falling back to the home, mobile and work numbers of the current user

        String contactInfo;
        String phoneNumber = mOssUser.getPhoneNumber();

        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {

            if (mCurrentUser != null)
                phoneNumber = mCurrentUser.getUserHomePhoneNumber();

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


        // With a VIN the text has seven lines: vehicle name, specification, VIN, mileage with its
        // unit, full name, email and formatted phone. Without a VIN it has the same lines minus
        // the VIN.
        if (!TextUtils.isEmpty(mVIN)) {
            contactInfo = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification() + "\nVIN: " + currentVehicle.getVin() +
                    "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.miles) + "\n" + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" + mOssUser.getEmail() + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(contactInfo);
        } else {
            contactInfo = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification() + "\n" + mOssHostInterface.getApptRequestObject().getMileage().getValue() + " " + getResources().getString(R.string.miles)
                    + "\n" + mOssUser.getFirstName() + " " + mOssUser.getLastName() + "\n" + mOssUser.getEmail() + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(contactInfo);
        }

        mOssFooterView = (OssFooterView) view.findViewById(R.id.view_oss_footer);
        mOssFooterView.hideServiceRepairView(View.GONE);
        mScrollView = (ScrollView) view.findViewById(R.id.service_repair_sv);
        // FOCUS_BEFORE_DESCENDANTS together with touch-mode focusability lets the scroll view
        // itself take focus, which the touch listener below relies on.
        mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        mScrollView.setFocusable(true);
        mScrollView.setFocusableInTouchMode(true);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch moves focus to the scroll view only while the concerns field has it.
                // Returning false leaves the event to the scroll view's normal scrolling.
                if (textField.hasFocus()) {
                    v.requestFocusFromTouch();
                }
                return false;
            }
        });

        CustomFontTextView txvEffectiveVehicle = (CustomFontTextView) view.findViewById(R.id.txv_effective_vehicle);
        // Company cars hide this label; the same flag also zeroes every price shown on this
        // screen.
        if (txvEffectiveVehicle != null && currentVehicle.isCompanyCar) {
            txvEffectiveVehicle.setVisibility(View.GONE);
        }

        mBtnAddServiceRepairs = (CallToActionButton) view.findViewById(R.id.btn_add_service_repair);
        mBtnAddServiceRepairs.setPageName(getString(R.string.adobe_oss_service_and_repair_title));
        mBtnAddServiceRepairs.setOnClickListener(addServicesAndRepairsListener);

        textField = (CustomFontEditText) view.findViewById(R.id.oss_tell_us_more_tf);
        // A comment saved in the host earlier is restored, so coming back to this step keeps the
        // typed text.
        String comment = mOssHostInterface.getApptCustomerConcernsComment();

        if (!TextUtils.isEmpty(comment)) {
            textField.setText(comment);
        }

        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change is pushed to the host at once, so leaving the fragment needs no
                // separate save step.
                saveToOSSHost();
            }
        });

        subtotalTV = (CustomFontTextView) view.findViewById(R.id.tv_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.tv_sales_tax);
        estimatedTotalTv = (CustomFontTextView) view.findViewById(R.id.tv_estimated_total);

        mBtnContinue = (CallToActionButton) view.findViewById(R.id.oss_continue);
        mBtnContinue.setPageName(getString(R.string.adobe_oss_service_and_repair_title));
        mBtnContinue.setOnClickListener(continueListener);

        listWrapper = (LinearLayout) view.findViewById(R.id.oss_service_list_wrapper);

        // When the view is recreated, the old rows belong to the discarded layout, so the list is
        // emptied before fillServicesViews adds new ones.
        if (inflatedViews != null) {
            inflatedViews.clear();
        }

        // Values saved in the host take precedence over those from the request object, but a null
        // from the host keeps the earlier value.
        OSSSelectedServicesSorted servicesSorted = mOssHostInterface.getApptRequestServices();
        if (servicesSorted != null) {
            selectedServices = servicesSorted;
        }

        OSSServicesPriceSummary priceSummary = mOssHostInterface.getApptRequestedServicesSummary();
        if (priceSummary != null) {
            this.priceSummary = priceSummary;
        }

        // This must come after subtotalTV, salesTaxTv, estimatedTotalTv and listWrapper are looked
        // up, since fillServicesViews writes to all of them.
        fillServicesViews();

        mVehicleContactView.setVehicleContactInfoListener(this);
    }

    /**
     * Builds one row per service, each labelled with the given section title, and appends it to
     * inflatedViews without attaching it to the layout. A null list adds nothing.
     */
    private void fillServicesViewForList(final ArrayList<? extends OSSService> services, final int title) {
        if (services == null) {
            return;
        }

        if (inflatedViews == null) {
            inflatedViews = new ArrayList<>();
        }

        for (int x = 0; x < services.size(); x++) {
            final OSSService service = services.get(x);

            // Inflating with a null parent gives a detached row, which fillServicesViews attaches
            // later.
            final View view = getActivity().getLayoutInflater().inflate(R.layout.view_ossservice_newalgo, null);
            final BrandedIconButton iconButton = (BrandedIconButton) view.findViewById(R.id.btn_service_delete);
            final CustomFontTextView serviceTypeTv = (CustomFontTextView) view.findViewById(R.id.tv_service_type);
            final CustomFontTextView serviceNameTv = (CustomFontTextView) view.findViewById(R.id.tv_service_name);
            final CustomFontTextView servicePriceTv = (CustomFontTextView) view.findViewById(R.id.tv_service_price);
            final CustomFontTextView addNotesTv = (CustomFontTextView) view.findViewById(R.id.txv_add_note);
            final LinearLayout notesWrapper = (LinearLayout) view.findViewById(R.id.note_wrapper);
            final CustomFontEditText editText = (CustomFontEditText) view.findViewById(R.id.item_service_et);

            // Delete removes the row from the list, the layout and the selection by id. It then
            // requests prices again so the totals match the smaller selection.
            iconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.requestFocus();
                    inflatedViews.remove(view);
                    listWrapper.removeView(view);
                    selectedServices.removeServiceById(service.getId());
                    mRoot.invalidate();
                    getPriceSummary();
                }
            });

            serviceTypeTv.setText((title));
            serviceNameTv.setText(service.getName());
            // Company cars show 0 for each service instead of its price.
            servicePriceTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : service.getPrice()));
            addNotesTv.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor( PelvizoApp.getInstance().getCurrentBrand())));
            addNotesTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notesWrapper.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                }
            });

            // A row whose service already has a note opens with the note field showing instead of
            // the add-note link.
            if (!TextUtils.isEmpty(service.getComment()))  {
                notesWrapper.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.setText(service.getComment());
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The note is written to the service this row was built for, so deleting
                    // other rows does not move it onto a different service.
                    service.setComment(charSequence.toString());
                    saveToOSSHost();

                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            // Any focus change on a note field collapses the empty note fields of rows that are
            // not focused.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    removeFocusFromOtherViews();
                }
            });

            inflatedViews.add(view);

            // Setting the text after the watcher is attached fires onTextChanged, which writes the
            // same comment back to the service and saves to the host.
            editText.setText(service.getComment());
        }
    }

    /**
     * Builds rows for the three sections and refreshes the totals from the selection's own summary
     * when it has one. It then attaches all pending rows. A null selection changes nothing.
     */
    private void fillServicesViews() {

        if (selectedServices == null) {
            return;
        }

        fillServicesViewForList(selectedServices.getSelectedRepairs(), R.string.oss_repairs);
        fillServicesViewForList(selectedServices.getSelectedFactoryRequiredServices(), R.string.oss_factory_required_services);
        fillServicesViewForList(selectedServices.getSelectedDealerRecommendedServices(), R.string.oss_dealer_recommened_services);

        if (selectedServices.getSummary() != null) {

            priceSummary = selectedServices.getSummary();
            // The subtotal is the total minus both tax parts. For total 120, taxes 8 and taxesGt
            // 2, the screen shows subtotal 110, sales tax 10 and estimated total 120. For company
            // cars all three read 0.
            subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal()
                            - priceSummary.getTaxes() - priceSummary.getTaxesGt())
            );
            salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : (priceSummary.getTaxesGt()
                            + priceSummary.getTaxes())
            ));
            estimatedTotalTv.setText(Util.formatNumber(!currentVehicle.isCompanyCar ? priceSummary.getTotal() : 0.0f));

        }

        // Rows are attached only here, which is why callers reset inflatedViews first so earlier
        // rows are not added again.
        if (inflatedViews != null && inflatedViews.size() > 0) {
            listWrapper.setVisibility(View.VISIBLE);

            for (View v: inflatedViews) {
                if (v != null) {
                    listWrapper.addView(v);
                }
            }

            mRoot.invalidate();
        }
    }

    /**
     * Walks every row: a note field that lacks focus and holds no text is hidden and its add-note
     * link shown again, while fields with text stay open. inflatedViews is always set here,
     * because only built rows carry the listener that calls this.
     */
    private void removeFocusFromOtherViews() {
        for (View view : inflatedViews) {
            View editText = view.findViewById(R.id.item_service_et);
            if (!editText.hasFocus()) {
                String comment = ((CustomFontEditText) editText).getText().toString();
                if (comment == null || comment.isEmpty()) {
                    editText.setVisibility(View.GONE);
                    view.findViewById(R.id.note_wrapper).setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Pushes the concerns text, the selection and the summary to the host. The summary may be null
     * after a failed price request.
     */
    private void saveToOSSHost() {
        if (textField.getText() != null) mOssHostInterface.setApptCustomerConcernsComment(textField.getText().toString());

        mOssHostInterface.setApptRequestServices(selectedServices);
        mOssHostInterface.setApptRequestedServicesSummary((priceSummary));
    }


    @Override
    public void onVehicleContactInfoEditBtnClick() {
        pelvizoFragmentCallback.goBack();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Pending client requests made under this fragment's logging tag, such as a price summary
        // still in flight, are cancelled before stopping.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        super.onStop();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a picker closed without RESULT_OK, leaves the selection and
        // rows untouched.
        if (requestCode == REQUEST_SERVICES && resultCode == Activity.RESULT_OK) {
            try {

                // Clear out the view list and rebuild it
                inflatedViews = new ArrayList<>();
                if (listWrapper.getVisibility() == View.VISIBLE) {
                    listWrapper.removeAllViews();
                }

                // The picker returns the new selection under the same key this fragment used to
                // send the old one.
                OSSSelectedServicesSorted servicesSorted = OSSSelectedServicesSorted.deserialize(data.getStringExtra("oss_activity_servies_arg_selected"));

                // Notes typed on the old selection are copied onto matching services in the new
                // one before the old selection is dropped.
                if (selectedServices != null) {
                    transferCommentsToServices(servicesSorted.getSelectedRepairs(), selectedServices.getSelectedRepairs());
                    transferCommentsToServices(servicesSorted.getSelectedFactoryRequiredServices(), selectedServices.getSelectedFactoryRequiredServices());
                    transferCommentsToServices(servicesSorted.getSelectedDealerRecommendedServices(), selectedServices.getSelectedDealerRecommendedServices());
                }

                selectedServices = servicesSorted;

                // The request runs asynchronously. Its success handler later stores the new
                // summary on selectedServices and in priceSummary.
                getPriceSummary();

                saveToOSSHost();

            } catch(JsonParseException e) {
                // If parsing fails the old selection is kept, and since inflatedViews was already
                // reset, fillServicesViews below redraws its rows.
                log("Unable to deserialize selected services!");
            }

            fillServicesViews();

        }
    }

    /**
     * For each new service, any old service with the same id and a non-empty note passes its note
     * on. For example, old service A with note "noise" gives the new A the note "noise". A new
     * service with no match, or whose match has an empty note, keeps its own comment. The nested
     * loops make the cost grow with the product of both list sizes.
     */
    private void transferCommentsToServices(ArrayList<? extends OSSService> newList, ArrayList<? extends OSSService> original) {
        if (newList == null || original == null) {
            return;
        }

        for (OSSService service: newList) {
            for (OSSService originalService: original) {
                if (service.getId().equals(originalService.getId()) && !TextUtils.isEmpty(originalService.getComment())) {
                    service.setComment(originalService.getComment());
                }
            }
        }
    }

    /**
     * With no selection, the three totals are set to 0 and no request is made. Otherwise the
     * merged selection is sent for pricing with the favourite dealer's id and pilot flag.
     */
    private void getPriceSummary() {

        if (selectedServices == null) {
            subtotalTV.setText(Util.formatNumber(0.0f));
            salesTaxTv.setText(Util.formatNumber(0.0f));
            estimatedTotalTv.setText(Util.formatNumber(0.0f));
            return;
        }

        FCAOSSClient.getInstance().getAppointmentServicesPriceSummary(pelvizoApp.getFCAEnvironment(), getActivity(),
                getLoggingTag(),mOssHostInterface.getFavDealer().getOSSDealerId(),
                mOssHostInterface.getFavDealer().getOssPilotFlag(),
                new OSSSelectedServicesMerged(selectedServices),
                new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(final OSSServicesPriceSummary result) {
                        // On success the result is applied only after the full-page progress has
                        // been hidden, inside the hide listener.
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                selectedServices.setSummary(result);
                                priceSummary = result;
                                // Each text view is checked for null before it is written. The
                                // values follow the same company-car and subtotal rules as
                                // fillServicesViews.
                                if (subtotalTV != null) {
                                    subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal()
                                                    - priceSummary.getTaxes() - priceSummary.getTaxesGt())
                                    );
                                }
                                if (salesTaxTv != null) {
                                    salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : (priceSummary.getTaxesGt()
                                                    + priceSummary.getTaxes())
                                    ));
                                }
                                if (estimatedTotalTv != null) {
                                    estimatedTotalTv.setText(Util.formatNumber(!currentVehicle.isCompanyCar ? priceSummary.getTotal() : 0.0f));
                                }
                            }
                        });
                    }

                    @Override
                    public void failure(FCAClientException error) {

                        // On failure the totals display 0 and the old summary is dropped, so it
                        // is not saved to the host with the changed services.
                        selectedServices.setSummary(null);
                        priceSummary = null;
                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                subtotalTV.setText(Util.formatNumber(0.0f));
                                salesTaxTv.setText(Util.formatNumber(0.0f));
                                estimatedTotalTv.setText(Util.formatNumber(0.0f));
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                }
        );
    }


}
