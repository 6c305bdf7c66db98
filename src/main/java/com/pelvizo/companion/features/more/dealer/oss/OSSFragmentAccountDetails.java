/*
 * Collects the details for a service appointment request: the vehicle, the customer's name, email
 * and phone number, and the current mileage. onCreate takes the VIN from the signed-in user and
 * the customer and vehicle from OSSHost. onViewCreated fills the views and starts a
 * recommended-maintenance request whose odometer reading becomes the shown mileage. The user can
 * also change the mileage through UpdateMileageActivity. Next is enabled only once the mileage is
 * positive and the phone is known or typed, and its listener stores customer, vehicle and mileage
 * on OSSHost before moving to the services screen.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.text.DecimalFormat;

public class OSSFragmentAccountDetails extends OSSFragment {

    private CallToActionButton nextButton;

    // vehicle
    private String vin;
    private CustomFontTextView detailsText, detailsNumber, ymmTV, vinTV, mileageTV, nameTV, phonenumberTV, emailTV;

    private ImageView circleIconIV;
    private ImageView editIconIV;
    private CustomFontEditText phonenumberET;

    /**
     * Set to true once the maintenance response has supplied a mileage; when true on a later
     * onViewCreated, the stored vehicleMileage is shown at once instead of the full-page progress.
     */
    boolean mileageAcquired;
    /**
     * Current mileage shown and later sent with the request; stays 0 until a lookup or an edit
     * gives a value, and 0 keeps Next disabled.
     */
    int vehicleMileage;

    OSSCustomer ossCurrentUser;
    OSSVehicle ossCurrentVehicle;

    public static final String VIN_KEY = "vin_key";


    @Override
    protected OSSFragment newInstance() {
        return new OSSFragmentAccountDetails();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 300 is the request code used by editMileageListener, so only results from
        // UpdateMileageActivity are handled here.
        if (resultCode == Activity.RESULT_OK && requestCode == 300) {
            Bundle bundle = intent.getExtras();
            int mileage = bundle.getInt("updatemileage_arg_current_mileage");

            // Groups thousands, for example 45678 becomes "45,678".
            String formattedMileage = new DecimalFormat("#,###,###").format(mileage);
            mileageTV.setText(formattedMileage);

            vehicleMileage = mileage;
            // Same enabling rule as setMileage: a known customer id is enough, otherwise the typed
            // phone must have 10 digits.
            nextButton.setEnabled(mileage > 0 && ossCurrentUser != null &&
                    (ossCurrentUser.getId() != null || isPhoneNumberValid(phonenumberET)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vin = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN();

        ossCurrentVehicle = OSSHost.getOssCurrentVehicle();
        ossCurrentUser = OSSHost.getOssCurrentUser();

        // Every creation of this screen is reported as the start of the flow.
        AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
    }

    @Override
    public void onStop() {
        // Cancels the VADB requests issued under this fragment's logging tag, including the
        // maintenance lookup from onViewCreated, so none is left running after the fragment stops.
        FCAVADBClient.cancelAllRequests(getActivity(), this.getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.oss_account_details_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_toolbar_title_service_detail), getString(R.string.oss_toolbar_subtitle_schedule_service), true);
        // Back button goes back to the previous screen
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // The toolbar's right button and nextButton share nextListener, which checks
        // nextButton.isEnabled() itself, so a disabled state also blocks the toolbar button.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.next), nextListener);

        int brand = PelvizoApp.getInstance().getCurrentBrand();

        detailsText = (CustomFontTextView) view.findViewById(R.id.vehicle_details_text);
        detailsText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));
        detailsNumber = (CustomFontTextView) view.findViewById(R.id.vehicle_details_number);
        detailsNumber.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(brand)));

        ymmTV = (CustomFontTextView) view.findViewById(R.id.vehicle_ymm_text);
        vinTV = (CustomFontTextView) view.findViewById(R.id.vehicle_vin_text);
        vinTV.setText("VIN: " + vin);

        mileageTV = (CustomFontTextView) view.findViewById(R.id.vehicle_mileage_text);
        nameTV = (CustomFontTextView) view.findViewById(R.id.vehicle_name_text);

        emailTV = (CustomFontTextView) view.findViewById(R.id.vehicle_email_text);
        phonenumberTV = (CustomFontTextView) view.findViewById(R.id.vehicle_phone_text);

        phonenumberET = (CustomFontEditText) view.findViewById(R.id.vehicle_phone_edit_text);
        String numbersFilter = getString(R.string.filter_numbers);
        // Phone keyboard without suggestions, plus a character filter built from the
        // filter_numbers resource.
        phonenumberET.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        Util.addFilterInputBasedOnCharacters(phonenumberET, numbersFilter);
        phonenumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit and also when setUserData calls setText, so a prefilled phone
                // is checked the same way as a typed one.
                boolean isPhoneNumberProper = isPhoneNumberValid(phonenumberET);
                nextButton.setEnabled(isPhoneNumberProper && vehicleMileage > 0);
            }
        });

        circleIconIV = (ImageView) view.findViewById(R.id.vehicle_indicator_circle);
        circleIconIV.setVisibility(View.VISIBLE);
        circleIconIV.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

        editIconIV = (ImageView) view.findViewById(R.id.vehicle_mileage_edit);
        editIconIV.setOnClickListener(editMileageListener);

        nextButton = (CallToActionButton) view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(nextListener);
        // Starts disabled; setUserData and the mileage callbacks decide later whether it may be
        // enabled.
        nextButton.setEnabled(false);

        setUserData();

        PelvizoApp pelvizoApp = PelvizoApp.getInstance();
        // The full-page progress stays up until getMaintenenceCallback hides it, whether the
        // request succeeds or fails.
        if (!mileageAcquired) {
            // Mileage
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            // Mileage is already known, show it right away
            setMileage(vehicleMileage);
        }

        // Call VADB to probe for the mileage
        boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        // Sent whether or not a mileage is already known, so a fresh odometer reading can replace
        // the stored value.
        FCAVADBClient.getRecommendedMaintenance(
                pelvizoApp.getFCAEnvironment(),
                getActivity(),
                getLoggingTag(), vin,
                pelvizoApp.getCurrentUser().getUserId(),
                pelvizoApp.getCurrentUser().getVADBOauthCredentials(),
                hasSocialState,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                getMaintenenceCallback
        );
    }

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Guards the toolbar button, which calls this listener even while nextButton is
            // disabled.
            if(nextButton.isEnabled()){
                // Take the typed phone number when it is editable, otherwise the stored one is kept
                if (phonenumberET.getVisibility() == View.VISIBLE) {
                    OSSHost.getOssCurrentUser().setPhone(phonenumberET.getText().toString());
                }

                // attach the customer data to an object to easily get the data when needed
                OSSHost.setApptRequestCustomer(ossCurrentUser);

                // Without a customer preview, or with a preview that has no vehicle, a new Vehicle
                // is built from the current vehicle and the favorite dealer's id and pilot flag.
                // Otherwise the preview's vehicle is reused.
                if(OSSHost.getOssCurrentUserPreview() == null) {
                    OSSHost.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(OSSHost.getOssCurrentVehicle(), activity, PelvizoApp.getInstance().getFCAEnvironment(), OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(), 0, null, null, null, null, null));
                } else {
                    // check for possibilities and then attach the vehicle data to an object to easily get the data when needed
                    if (OSSHost.getOssCurrentUserPreview().getVehicle() != null) {
                        OSSHost.setApptRequestVehicle(OSSHost.getOssCurrentUserPreview().getVehicle());
                    } else {
                        OSSHost.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(OSSHost.getOssCurrentVehicle(), activity, PelvizoApp.getInstance().getFCAEnvironment(), OSSHost.getFavDealer().getOSSDealerId(), OSSHost.getFavDealer().getOssPilotFlag(), 0, null, null, null, null, null));
                    }
                }

                // attach the mileage data to an object to easily get the data when needed
                OSSHost.setApptRequestMileage(new OSSMileage(vehicleMileage, "mileage"));

                // Navigate to next fragment
                OSSHost.showServicesFragment();
            }
        }
    };

    private View.OnClickListener editMileageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), UpdateMileageActivity.class);
            // Passes the current value to the edit screen; the result comes back in
            // onActivityResult under code 300.
            intent.putExtra("updatemileage_arg_current_mileage", vehicleMileage);
            startActivityForResult(intent, 300);
        }
    };

    private FCAAsyncCallback getMaintenenceCallback = new FCAAsyncCallback() {

        @Override
        public void start() {

        }

        @Override
        public void success(final Object result) {
            // Use the greater value between the VADB odometer reading
            // and the mileage on the appointment request object
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    mileageAcquired = true;
                    int odometerReading = ((MaintenanceStatusData)result).getMileageSchedule().getLastOdometerReading();
                    // -1 makes the odometer reading win whenever no earlier request carries a
                    // mileage.
                    int apptRequestMileage = -1;

                    if (OSSHost.getApptRequestObject() != null && OSSHost.getApptRequestObject().getMileage() != null) {
                        apptRequestMileage = OSSHost.getApptRequestObject().getMileage().getValue();
                    }


                    // For example, an odometer of 32000 and a request mileage of 35000 show
                    // 35,000.
                    setMileage(Math.max(odometerReading, apptRequestMileage));
                }
            });

        }

        @Override
        public void failure(Exception e) {
            // Only hide the progress, the mileage stays unknown
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                }
            });

        }

        @Override
        public void complete() {

        }
    };

    /**
     * Fills the vehicle name, customer name, phone and email and decides whether the phone is
     * shown as text or as an editable field. Values that are missing end up as empty strings.
     */
    private void setUserData() {
        String name = "", phone = "", email = "";

        if(ossCurrentVehicle != null) {
            if(ossCurrentVehicle.getVehicleName() != null) {
                String vehicleName = ossCurrentVehicle.getVehicleName();
                ymmTV.setText(vehicleName);
            }
        }

        if(ossCurrentUser != null) {
            if(ossCurrentUser.getFirstName() != null && ossCurrentUser.getLastName() != null) {
                name = ossCurrentUser.getFirstName() + " " + ossCurrentUser.getLastName();
                nameTV.setText(name);
            }

            // main user data
            UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
            // Fallback order: the OSS customer's phone, then the user's home, mobile and work
            // numbers. The first non-null one is used.
            phone = ossCurrentUser.getPhoneNumber();
            if (null == phone && null != user){
                phone = user.getUserHomePhoneNumber();
            }
            if (null == phone && null != user){
                phone = user.getUserMobilePhoneNumber();
            }
            if (null == phone && null != user){
                phone = user.getUserWorkPhoneNumber();
            }
            phone = null == phone ? "" : phone;
            email = ossCurrentUser.getEmail();
            email = null == email ? "" : email;
        }

        // Known customers see their phone number, others have to enter one
        if(ossCurrentUser != null) {
            // A customer with an id sees the formatted phone as text; without an id the edit field
            // is shown. When ossCurrentUser is null, both keep their layout visibility.
            phonenumberTV.setVisibility(ossCurrentUser.getId() != null ? View.VISIBLE : View.GONE);
            phonenumberET.setVisibility(ossCurrentUser.getId() != null ? View.GONE :View.VISIBLE);
        }
        // Usually still 0 here, so this mostly leaves Next disabled until a mileage arrives.
        nextButton.setEnabled(vehicleMileage > 0);

        if(!TextUtils.isEmpty(phone)) {
            // Setting the text fires the TextWatcher, which re-checks the 10-digit rule together
            // with the mileage.
            phonenumberET.setText(phone);
            phonenumberTV.setText(Util.formatPhoneNumber(phone));
        }
        else {
            // An empty editable phone can never pass validation, so Next is disabled.
            if ( phonenumberET.getVisibility() == View.VISIBLE) {
                nextButton.setEnabled(false);
            }
        }

        if(!TextUtils.isEmpty(email)) {
            emailTV.setVisibility(View.VISIBLE);
            emailTV.setText(email);
        }
        else {
            emailTV.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only hyphens before counting. For example "555-123-4567" becomes ten characters and
     * passes, while "(555) 123-4567" has 13 and fails.
     */
    private boolean isPhoneNumberValid(CustomFontEditText phonenumberET) {
        // Get rid of any formatting for the number and just leave the digits alone for the check
        String strPhone = phonenumberET.getText().toString().replace("-", "");

        return strPhone.length() == 10;
    }

    /**
     * Shows the mileage with thousands separators, stores it in vehicleMileage and re-evaluates
     * Next. Next needs a positive mileage and a customer, plus either an id or a valid typed
     * phone.
     */
    private void setMileage(int mileage) {
        String formattedMileage = new DecimalFormat("#,###,###").format(mileage);
        mileageTV.setText(formattedMileage);
        vehicleMileage = mileage;

        // Enable the next button if the mileage is valid
        nextButton.setEnabled(mileage > 0 && ossCurrentUser != null &&
                ( ossCurrentUser.getId() != null || (ossCurrentUser.getId() == null && isPhoneNumberValid(phonenumberET))));
    }
}
