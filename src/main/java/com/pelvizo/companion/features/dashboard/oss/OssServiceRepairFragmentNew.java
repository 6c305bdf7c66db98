/*
 * Runs the service-and-repairs step of a dealer appointment booking: it shows a vehicle and
 * contact summary, one row per selected service with an editable note, a customer-concerns text
 * field and the price totals, then moves on to the date step. The vehicle, user, dealer and any
 * selection kept earlier come from the hosting activity through OSSHostInterface. The add button
 * opens OSSActivityServices for a result, and onActivityResult carries notes over, asks the server
 * for a new price summary and rebuilds the rows. saveToOSSHost writes the concerns text, the
 * selection and the summary back to the host after each edit and before continuing, so the host
 * always holds this screen's latest state.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityServices;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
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
 * Listens for clicks on the disclaimer row and for the edit button of the vehicle contact header.
 */
public class OssServiceRepairFragmentNew extends PelvizoFragment implements View.OnClickListener , OssVehicleContactInfoView.VehicleContactInfoListener
{

    /**
     * Request code for the OSSActivityServices launch; onActivityResult acts only on this code
     * with RESULT_OK.
     */
    public static final int REQUEST_SERVICES         = 5;

    protected PelvizoApp         pelvizoApp;

    protected OSSHostInterface mOssHostInterface;

    /**
     * Current selection, grouped into repairs, factory-required and dealer-recommended lists. Row
     * remove buttons change it in place, and a picker result replaces it entirely; while it is
     * null no rows are built and the totals show 0.
     */
    OSSSelectedServicesSorted selectedServices;
    /**
     * Last known price summary, saved to the host next to the selection; it becomes null when a
     * price request fails.
     */
    OSSServicesPriceSummary   priceSummary;

    OSSCustomer mOssUser;

    private PelvizoDealer     mDealer;
    private YourDealerActivity activity;
    private CustomFontTextView     subtotalTV, salesTaxTv, estimatedTotalTv, mTxvVehicleContactInfo;
    private CallToActionButton mBtnAddServiceRepairs, mBtnContinue;

    private OSSVehicle currentVehicle;
    private String     mVIN;

    private LinearLayout  listWrapper;
    /**
     * Rows built by fillServicesViewForList before fillServicesViews adds them to listWrapper;
     * removeFocusFromOtherViews walks this list to collapse empty notes.
     */
    private List<View>    inflatedViews;

    private UserManagerInterface mCurrentUser;

    private ScrollView mScrollView;
    private View       mRoot;
    private OssVehicleContactInfoView mVehicleContactView;
    private OssFooterView mOssFooterView;
    private CustomFontEditText textField;


    @Override
    public void onAttach( Context context )
    {
        super.onAttach(context);

        try
        {
            // A context that is not a YourDealerActivity makes the cast throw, and the catch turns
            // that into a ClassCastException with a clearer message.
            activity = (YourDealerActivity) context;
            // The host interface is the same activity, so every later host call reaches
            // YourDealerActivity.
            mOssHostInterface = activity;
        }
        catch( Exception e )
        {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }

    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();

        mCurrentUser = pelvizoApp.getCurrentUser();

        // Relies on mOssHostInterface from onAttach, which the fragment lifecycle runs before
        // onCreate.
        mOssUser = mOssHostInterface.getOssCurrentUser();

        currentVehicle = mOssHostInterface.getOssCurrentVehicle();

        // The favourite dealer wins and the nearest dealer is the fallback; mDealer is later used
        // without a null check for the dealer id and pilot flag.
        mDealer =
                mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

        // A missing VIN becomes the empty string, which makes onViewCreated pick the info block
        // without the VIN line.
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        mRoot = inflater.inflate(R.layout.fragment_oss_service_and_repairs_new, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated(view, savedInstanceState);

        // Starting selection from the appointment request object; services kept in the host
        // replace it further below.
        selectedServices = mOssHostInterface.getApptRequestObject().getServices();
        if( selectedServices != null )
            priceSummary = selectedServices.getSummary();

        // The toolbar back button is labelled as cancel but only steps back to the previous
        // screen.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.cta_cancel), new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_header_action_bar_service_repairs), getString(R.string.oss_header_action_bar_service_repairs_step2_of_5),
                true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

        ((CustomFontTextView) view.findViewById(R.id.fragment_oss_title)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.fragment_oss_title_pelvizo_logo)).setVisibility(View.VISIBLE);

        ((CustomFontTextView) view.findViewById(R.id.fragment_oss_title_bottom)).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.fragment_oss_title_pelvizo_logo_bottom)).setVisibility(View.VISIBLE);

        ImageView icContactInfo = (ImageView)view.findViewById( R.id.oss_vehicle_info_ic_vehicle_contact_info );
        icContactInfo.setVisibility( View.VISIBLE );
        icContactInfo.setColorFilter(BrandUtil.getCurrentBrandColor(this.getActivity()));

        CustomFontTextView vehicleNameView = (CustomFontTextView) view.findViewById( R.id.oss_vehicle_info_tv_vehicle_name );
        vehicleNameView.setTextColor(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        CustomFontTextView txvUpdateContactInfo = (CustomFontTextView) view.findViewById(R.id.oss_vehicle_info_tv_manage_contact_info);
        txvUpdateContactInfo.setTextColor(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mVehicleContactView = (OssVehicleContactInfoView)view.findViewById(R.id.oss_vehicle_contact_info_view_header);

        mVehicleContactView.showTickIcon( View.VISIBLE );
        mVehicleContactView.showEditButton( View.VISIBLE );
        mVehicleContactView.setHeadingColor(getResources().getColor(R.color.header_gray_color));

        mTxvVehicleContactInfo = (CustomFontTextView) view.findViewById(R.id.oss_service_and_repairs_custom_font_tv_vehicle_contact_info);

        // The phone number falls back from the OSS customer to the app user's home, mobile and
        // then work number, each tried only while the number is still null or empty; with an empty
        // OSS number and no home number, the mobile number is used and the work number is never
        // read.
        String phoneNumber = mOssUser.getPhoneNumber();

        if( phoneNumber == null || TextUtils.isEmpty(phoneNumber) )
        {
            if( mCurrentUser != null )
            {
                phoneNumber = mCurrentUser.getUserHomePhoneNumber();
            }
        }

        if( phoneNumber == null || TextUtils.isEmpty(phoneNumber) )
        {
            if( mCurrentUser != null )
            {
                phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
            }
        }

        if( phoneNumber == null || TextUtils.isEmpty(phoneNumber) )
        {
            if( mCurrentUser != null )
            {
                phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
            }
        }

        String vehicleInfoBlock;
        // Both branches build the same lines (vehicle name, specification, mileage with the miles
        // label, full name, email, formatted phone) and differ only in the VIN line.
        if( !TextUtils.isEmpty(mVIN) )
        {
            vehicleInfoBlock = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification() + "\n" + "VIN: " + currentVehicle.getVin() + "\n" + mOssHostInterface.getApptRequestObject()
                    .getMileage()
                    .getValue() + ' ' + getResources().getString(R.string.miles) + "\n" + mOssUser.getFirstName() + ' ' + mOssUser.getLastName() + "\n" + mOssUser.getEmail()
                    + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(vehicleInfoBlock);
        }
        else
        {
            vehicleInfoBlock = currentVehicle.getVehicleName() + "\n" + currentVehicle.getSpecification() + "\n" + mOssHostInterface.getApptRequestObject()
                    .getMileage()
                    .getValue() + ' ' + getResources().getString(R.string.miles) + "\n" + mOssUser.getFirstName() + ' ' + mOssUser.getLastName() + "\n" + mOssUser.getEmail()
                    + "\n" + Util.formatPhoneNumber(phoneNumber);
            mTxvVehicleContactInfo.setText(vehicleInfoBlock);
        }

        mOssFooterView = (OssFooterView)view.findViewById( R.id.oss_service_and_repairs_footer_view );
        mOssFooterView.hideServiceRepairView( View.GONE );

        mScrollView = (ScrollView)view.findViewById( R.id.oss_service_and_repairs_scroll_view );
        // Letting the scroll view take focus before its children lets it pull focus away from the
        // concerns field.
        mScrollView.setDescendantFocusability( ViewGroup.FOCUS_BEFORE_DESCENDANTS );
        mScrollView.setFocusable( true );
        mScrollView.setFocusableInTouchMode( true );
        // textField is assigned further down, but this listener only runs on later touches, when
        // it is set. If the concerns field has focus, a touch moves focus to the scroll view;
        // returning false leaves the touch to scroll as usual.
        mScrollView.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                if ( textField.hasFocus() )
                {
                    v.requestFocusFromTouch();
                }
                return false;
            }
        } );

        CustomFontTextView tvCompanyCar = (CustomFontTextView) view.findViewById(R.id.fragment_oss_service_and_repairs_tv_no_charge);
        // The no-charge notice is hidden for company cars and keeps its layout visibility
        // otherwise.
        if( tvCompanyCar != null && currentVehicle.isCompanyCar )
        {
            tvCompanyCar.setVisibility(View.GONE);
        }

        mBtnAddServiceRepairs = (CallToActionButton) view.findViewById(R.id.fragment_oss_service_and_repairs_btn_add_services_repairs);
        mBtnAddServiceRepairs.setPageName(getString(R.string.ctaServices));
        mBtnAddServiceRepairs.setOnClickListener(addServicesAndRepairsListener);

        textField = (CustomFontEditText) view.findViewById(R.id.fragment_oss_service_and_repairs_et_text_field);

        // Set customer concerns comment value if available
        String concerns = mOssHostInterface.getApptCustomerConcernsComment();
        // Restores concerns text kept in the host, so going back and returning keeps what was
        // typed.
        if( !TextUtils.isEmpty(concerns) )
        {
            textField.setText(concerns);
        }

        textField.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Every edit of the concerns field saves the selection and summary to the host as
                // well, not just the text.
                saveToOSSHost();
            }
        });

        RelativeLayout infoContainer = (RelativeLayout) view.findViewById(R.id.fragment_oss_service_and_repairs_rl_disclaimer_info);
        infoContainer.setVisibility(View.VISIBLE);
        infoContainer.setOnClickListener(this);

        ImageView infoImage = (ImageView) view.findViewById(R.id.fragment_oss_service_and_repairs_img_info);
        infoImage.setImageDrawable( ContextCompat.getDrawable(this.getContext(), BrandUtil.getBrandInfoIcon( pelvizoApp.getCurrentBrand() )) );

        subtotalTV = (CustomFontTextView) view.findViewById(R.id.fragment_oss_service_and_repairs_tv_subtotal);
        salesTaxTv = (CustomFontTextView) view.findViewById(R.id.fragment_oss_service_and_repairs_tv_sales_tax);
        estimatedTotalTv = (CustomFontTextView) view.findViewById(R.id.fragment_oss_service_and_repairs_tv_estimated_total);

        mBtnContinue = (CallToActionButton) view.findViewById(R.id.fragment_oss_service_and_repairs_btn_continue);
        mBtnContinue.setPageName(getString(R.string.ctaServices));
        mBtnContinue.setOnClickListener(continueListener);

        listWrapper = (LinearLayout) view.findViewById(R.id.linearLayout1);

        // inflatedViews is a fragment field and outlives a recreated view; clearing it stops rows
        // that belong to the old view from being added again.
        if( inflatedViews != null )
            inflatedViews.clear();


        // Services already kept in the OSS host take precedence
        OSSSelectedServicesSorted myServices = mOssHostInterface.getApptRequestServices();

        if( myServices != null )
        {
            selectedServices = myServices;
        }

        OSSServicesPriceSummary myPriceSummary = mOssHostInterface.getApptRequestedServicesSummary();

        if( myPriceSummary != null )
        {
            priceSummary = myPriceSummary;
        }

        // Rows and totals are built only once both the host selection and summary have been
        // applied.
        fillServicesViews();
        mVehicleContactView.setVehicleContactInfoListener(this);
    }

    /**
     * Handle what happens when the disclaimer info is clicked
     *
     */
    @Override
    public void onClick( View v )
    {
        // Only the disclaimer row is handled; clicks from any other view do nothing here.
        int id = v.getId();
        if( id == R.id.fragment_oss_service_and_repairs_rl_disclaimer_info )
        {

            // TRACKING
            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Info", getString(R.string.ctaServices));

            // Opens the info action sheet for the chosen dealer; SINGLE_TOP keeps an instance
            // already on top from being stacked again, and the animations slide it in and out from
            // the bottom.
            Intent intent = new Intent(getActivity(), ActionSheetScheduleRecallServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("pelvizo_dealer", mDealer);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_from_bottom_no_alpha, R.anim.slide_out_to_bottom_no_alpha);
        }
    }



    /**
     * Sends the picker the serialized vehicle, the mileage, the dealer id and pilot flag and, when
     * present, the current selection; the picker returns its selection under the same extra key,
     * which onActivityResult reads.
     */
    private View.OnClickListener addServicesAndRepairsListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            v.requestFocus();
            Intent intent = new Intent(getActivity(), OSSActivityServices.class);
            intent.putExtra("oss_activity_services_arg_oss_vehicle", OSSVehicle.serialize(mOssHostInterface.getOssCurrentVehicle()));
            intent.putExtra("oss_activity_services_arg_oss_mileage", mOssHostInterface.getApptRequestObject().getMileage().getValue());
            intent.putExtra("oss_activity_dealer_id", mDealer
                    .getOSSDealerId());
            intent.putExtra("oss_activity_dealer_pilot_flag", mDealer
                    .getOssPilotFlag());
            if( selectedServices != null )
                intent.putExtra("oss_activity_servies_arg_selected", OSSSelectedServicesSorted.serialize(selectedServices));
            startActivityForResult(intent, REQUEST_SERVICES);
        }
    };

    /**
     * Reports the displayed total to analytics, then saves and opens the date step.
     */
    private View.OnClickListener continueListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {

            // Report cart total
            if( estimatedTotalTv.getText()
                    .toString()
                    .contains("$") )
            {
                // The currency sign is stripped after trimming, so a displayed "$123.45" is
                // reported as "123.45"; a total with neither "$" nor "£" is not reported.
                AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText()
                        .toString()
                        .trim()
                        .replace("$", ""), null);
            }
            else if( estimatedTotalTv.getText()
                    .toString()
                    .contains("£") )
            {
                AnalyticsUtil.adobeTrackAction("ossCartTotal", "ossCartTotal", estimatedTotalTv.getText()
                        .toString()
                        .trim()
                        .replaceAll("£", ""), null);
            }

            // Saving before moving on makes sure the host holds the latest concerns text and
            // notes.
            saveToOSSHost();

            mOssHostInterface.showDateFragment();
        }


    };

    /**
     * Builds one row per service in the list, each row showing the group title resource; rows go
     * only into inflatedViews, and fillServicesViews attaches them. A null list adds nothing.
     */
    private void fillServicesViewForList( final ArrayList<? extends OSSService> services, int title )
    {
        if( services == null )
            return;

        if( inflatedViews == null )
            inflatedViews = new ArrayList<View>();

        for( int i = 0; i < services.size(); i++ )
        {

            final OSSService service = services.get(i);


            final View serviceView = getActivity().getLayoutInflater()
                    .inflate(R.layout.oss_view_ovp_service_small2, null);
            final BrandedIconButton btnRemove = (BrandedIconButton) serviceView.findViewById(R.id.oss_view_ovp_service_small_btn_remove);

            final CustomFontTextView tvTitle = (CustomFontTextView) serviceView.findViewById(R.id.oss_view_ovp_service_small_tv_title);
            final CustomFontTextView tvServiceName = (CustomFontTextView) serviceView.findViewById(R.id.oss_view_ovp_service_small_tv_service_name);
            final CustomFontTextView tvPrice = (CustomFontTextView) serviceView.findViewById(R.id.oss_view_ovp_service_small_tv_price);
            final CustomFontTextView tvAddANote = (CustomFontTextView) serviceView.findViewById(R.id.oss_view_ovp_service_small_tv_add_a_note);

            final LinearLayout llAddNoteWrapper = (LinearLayout) serviceView.findViewById(R.id.oss_view_ovp_service_small_ll_add_a_note);

            final CustomFontEditText serviceComment = (CustomFontEditText) serviceView.findViewById(R.id.oss_view_ovp_service_small_tv_service_comment);


            // Removing a row takes it out of both inflatedViews and listWrapper, deletes the
            // service from the selection by id, and then requests a new price summary for what
            // remains.
            btnRemove.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick( View v )
                {
                    v.requestFocus();
                    inflatedViews.remove(serviceView);
                    listWrapper.removeView(serviceView);

                    selectedServices.removeServiceById(service.getId());
                    mRoot.invalidate();

                    // Get services price summary
                    getPriceSummary();
                }
            });

            tvTitle.setText(title);
            tvServiceName.setText(service.getName());

            // * Make prices 0 for company cars
            String strPrice = Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : service.getPrice());

            tvPrice.setText(strPrice);
            tvAddANote.setTextColor(ContextCompat.getColor(this.getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
            // The add-a-note link hides its prompt and shows the note field in its place with
            // focus, so typing can start at once.
            tvAddANote.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    llAddNoteWrapper.setVisibility(View.GONE);
                    serviceComment.setVisibility(View.VISIBLE);
                    serviceComment.requestFocus();
                }
            });

            // Add Note icon hidden or visible depends on comment availability
            if( !TextUtils.isEmpty(service.getComment()) )
            {
                llAddNoteWrapper.setVisibility(View.GONE);
                serviceComment.setVisibility(View.VISIBLE);
                serviceComment.setText(service.getComment());
            }

            // The comment is written back to the service the row was built from, while that
            // service is still in its list.
            serviceComment.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {
                    // Setting the comment at the end of the loop also runs this watcher, writing
                    // the same text back to the service and saving to the host while the row is
                    // built.
                    if( services.contains(service) )
                    {
                        service.setComment(s.toString());
                        saveToOSSHost();
                    }
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                }

                @Override
                public void afterTextChanged( Editable s )
                {
                }
            });

            // Each focus change on a note, gained or lost, collapses every other empty note back
            // to its add-a-note prompt; the note that holds focus is skipped.
            serviceComment.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange( View v, boolean hasFocus )
                {
                    removeFocusFromOtherViews();
                }

            });

            inflatedViews.add(serviceView);

            // Set Comment (if exists)
            serviceComment.setText(service.getComment());
        }
    }

    /**
     * Adds rows in a fixed order (repairs, then factory-required, then dealer-recommended) and
     * shows the totals carried by the selection itself; if it has no summary, the totals keep
     * their previous text.
     */
    private void fillServicesViews()
    {
        if( selectedServices == null )
            return;

        // Services Repairs First
        fillServicesViewForList(selectedServices.getSelectedRepairs(), R.string.oss_service_dialog_list_title_repairs);
        // Then Required
        fillServicesViewForList(selectedServices.getSelectedFactoryRequiredServices(), R.string.oss_service_dialog_list_title_required);
        // Finally Recommended
        fillServicesViewForList(selectedServices.getSelectedDealerRecommendedServices(), R.string.oss_service_dialog_list_title_recommended);


        if( selectedServices.getSummary() != null )
        {
            priceSummary = selectedServices.getSummary();
            // Subtotal is the total minus both tax fields and sales tax is their sum; with a total
            // of 110, taxes of 6 and taxesGt of 4, this shows 100, 10 and 110, and a company car
            // shows 0 for all three.
            subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
            salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
            estimatedTotalTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal()));
        }

        // The wrapper is made visible only when at least one row exists.
        if( inflatedViews != null && inflatedViews.size() > 0 )
        {
            listWrapper.setVisibility(View.VISIBLE);
            for( View serviceView : inflatedViews )
            {
                if( serviceView != null )
                {
                    listWrapper.addView(serviceView);

                }
            }

            mRoot.invalidate();
        }
    }

    /**
     * Looks up each row's note field by its id inside that row, so every row is checked
     * separately.
     */
    private void removeFocusFromOtherViews()
    {
        for( View serviceView : inflatedViews )
        {
            View commentView = serviceView.findViewById(R.id.oss_view_ovp_service_small_tv_service_comment);

            if( commentView.hasFocus() )
                continue;

            String strComment = ((CustomFontEditText) commentView).getText()
                    .toString();
            if( strComment == null || strComment.isEmpty() )
            {
                // An unfocused empty note is swapped back for its add-a-note prompt; notes with
                // text stay open.
                commentView.setVisibility(View.GONE);
                View linearLayout = serviceView.findViewById(R.id.oss_view_ovp_service_small_ll_add_a_note);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Transfer selected services into OSSHost
     *
     */
    private void saveToOSSHost()
    {
        // Saves the concerns text, the whole selection and the current summary, which may be null
        // after a failed price request and then clears the summary in the host.
        if( textField.getText() != null )
        {
            mOssHostInterface.setApptCustomerConcernsComment(textField.getText()
                    .toString());
        }

        mOssHostInterface.setApptRequestServices(selectedServices);
        mOssHostInterface.setApptRequestedServicesSummary(priceSummary);
    }

    @Override
    public void onVehicleContactInfoEditBtnClick()
    {
        // Editing contact info means going back to the earlier step where it is entered.
        pelvizoFragmentCallback.goBack();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Cancels client requests tagged with this fragment's logging tag, which include the price
        // summary requests from getPriceSummary, so none of them complete after the fragment has
        // stopped.
        FCAOSSClient.getInstance()
                .cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Any other request code or a cancelled picker leaves the current selection and rows
        // untouched.
        if( requestCode == REQUEST_SERVICES && resultCode == Activity.RESULT_OK )
        {
            try
            {
                // The old rows are dropped from the list and from the wrapper, whose visibility
                // shows whether rows were added.
                inflatedViews = new ArrayList<View>();

                if( listWrapper.getVisibility() == View.VISIBLE )
                {
                    listWrapper.removeAllViews();
                }


                // Value returned from Services Activity
                OSSSelectedServicesSorted newSelectedServices = OSSSelectedServicesSorted.deserialize(data.getStringExtra("oss_activity_servies_arg_selected"));

                // Transfer Comments from selected services
                if( selectedServices != null )
                {
                    // Notes typed on this screen are copied onto services that come back from the
                    // picker with the same id, before the old selection is replaced.
                    transferCommentsToServices(newSelectedServices.getSelectedRepairs(), selectedServices.getSelectedRepairs());
                    transferCommentsToServices(newSelectedServices.getSelectedFactoryRequiredServices(), selectedServices.getSelectedFactoryRequiredServices());
                    transferCommentsToServices(newSelectedServices.getSelectedDealerRecommendedServices(), selectedServices.getSelectedDealerRecommendedServices());
                }

                // replace currently selected services with new ones coming from Services Activity.
                selectedServices = newSelectedServices;

                // Get OSS Services Total Price Summary
                getPriceSummary();

                // Transfer selected services into OSSHost
                saveToOSSHost();
            }
            catch( JsonParseException e )
            {
                // On a parse failure the old selection stays, and the rows are rebuilt from it
                // below.
                log("Unable to deserialize selected services!");
            }

            // Fill services views with services
            fillServicesViews();
        }
    }

    /**
     * For every new service, each old service with an equal id that has a non-empty note copies
     * that note over; an empty old note leaves the new service's note as it is. A null list on
     * either side copies nothing.
     */
    private void transferCommentsToServices( ArrayList<? extends OSSService> newServiceList, ArrayList<? extends OSSService> oldServiceList )
    {
        if( newServiceList == null || oldServiceList == null )
            return;

        for( OSSService newService : newServiceList )
        {
            for( OSSService oldService : oldServiceList )
            {
                if( newService.getId()
                        .equals(oldService.getId()) )
                {
                    if( !TextUtils.isEmpty(oldService.getComment()) )
                    {
                        newService.setComment(oldService.getComment());
                    }
                }
            }
        }
    }

    /**
     * With no selection, the totals are set to 0 and no request is made. Otherwise the selection
     * is merged into one OSSSelectedServicesMerged and sent with the dealer id and pilot flag; a
     * full-page progress overlay covers the screen while the request runs.
     */
    private void getPriceSummary()
    {
        if( selectedServices == null )
        {
            subtotalTV.setText(Util.formatNumber(0.0f));
            salesTaxTv.setText(Util.formatNumber(0.0f));
            estimatedTotalTv.setText(Util.formatNumber(0.0f));

            return;
        }

        // Get OSS Services Total Price Summary for all selected services merged together
        FCAOSSClient.getInstance()
                .getAppointmentServicesPriceSummary(
                        pelvizoApp.getFCAEnvironment(),
                        getActivity(),
                        getLoggingTag(),
                        mDealer
                                .getOSSDealerId(),
                        mDealer
                                .getOssPilotFlag(),
                        new OSSSelectedServicesMerged( selectedServices ),
                        new FCAAsyncCallback<OSSServicesPriceSummary, FCAClientException>()
                        {
                            @Override
                            public void start()
                            {
                                pelvizoFragmentCallback.showFullPageProgress();
                            }

                            @Override
                            public void success( final OSSServicesPriceSummary result )
                            {
                                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener()
                                {
                                    @Override
                                    public void onTryHideSuccessful()
                                    {
                                        // The result is applied only once the progress overlay has
                                        // been hidden, storing it on the selection and in
                                        // priceSummary before the totals are redrawn with the same
                                        // formulas fillServicesViews uses.
                                        selectedServices.setSummary(result);
                                        priceSummary = result;

                                        if( subtotalTV != null )
                                        {
                                            subtotalTV.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal() - priceSummary.getTaxes() - priceSummary.getTaxesGt()));
                                        }

                                        if( salesTaxTv != null )
                                        {
                                            salesTaxTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTaxesGt() + priceSummary.getTaxes()));
                                        }

                                        if( estimatedTotalTv != null )
                                        {
                                            estimatedTotalTv.setText(Util.formatNumber(currentVehicle.isCompanyCar ? 0.0f : priceSummary.getTotal()));
                                        }
                                    }
                                });
                            }

                            // On failure all three totals show 0, and the previous summary is
                            // dropped so it is not saved to the host with the changed services.
                            @Override
                            public void failure( FCAClientException exception )
                            {
                                // selectedServices is non-null here, because the request is sent
                                // only after that check passes.
                                selectedServices.setSummary(null);
                                priceSummary = null;
                                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener()
                                {
                                    @Override
                                    public void onTryHideSuccessful()
                                    {
                                        subtotalTV.setText(Util.formatNumber(0.0f));
                                        salesTaxTv.setText(Util.formatNumber(0.0f));
                                        estimatedTotalTv.setText(Util.formatNumber(0.0f));
                                    }
                                });
                            }

                            // Nothing more is needed once the request ends, as success and failure
                            // already hide the progress overlay.
                            @Override
                            public void complete()
                            {
                            }
                        });
    }
}
