/*
 * Runs the contact and mileage step of the OSS appointment flow: it shows the host's selected
 * vehicle, gathers the owner's contact details and the vehicle's mileage, and writes them into the
 * host's appointment request. onAttach must run before onCreate, because the host activity,
 * reached through OSSHostInterface, supplies the vehicle, the user and the appointment request
 * that every later step reads. Guests fill in editable fields; for signed-in users the view shows
 * stored profile data, fetches the last odometer reading from the maintenance service and the
 * service history, and from that history derives the lowest mileage it will accept. On Continue
 * the fields are checked; for a signed-in user with a VIN the mileage is posted first, and then
 * openServiceRepairFragment copies customer, vehicle and mileage into the request and asks the
 * host to show the services step.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.OssVehicleContactInfoView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OssVehicleContactInfoFragmentNew extends PelvizoFragment implements View.OnClickListener {

    protected OSSHostInterface mOssHostInterface;

    private CustomFontTextView mTxvModel;

    private CustomFontTextView mTxvMileage;
    private CustomFontEditText mEdtMileage;

	private CallToActionButton mBtnContinue;

    private OssVehicleContactInfoView mVehicleContactView;

    private CustomFontEditText mEdtEmail;
	private CustomFontEditText mEdtOwnerFirstName;
	private CustomFontEditText mEdtOwnerLastName;

	private LinearLayout mGuestUserView;

    /**
     * Lowest mileage updateMileage accepts. It starts at 0, the callback's start() resets it to
     * -1, and it is raised to the highest odometer reading from service history after the
     * acquisition date. If the history never arrives it stays at -1 and any mileage passes.
     */
    private int mMinValue;
    private LinearLayout mLlErrorContainer;
    private CustomFontTextView mTxvErrorMessage;

    private UserManagerInterface mCurrentUser;

    private LinearLayout mSignedInView;
    private CustomFontTextView mTxvOwnerName;
    private CustomFontTextView mTxvEmail;
    private CustomFontEditText mEdtPhoneNumberSignedUser;
    private CustomFontEditText mEdtPhoneNumber;

    private String mVIN;

    /**
     * Last mileage passed to setMileage or returned by the mileage update. It is reused when the
     * signed-in view is rebuilt and the reading is already known.
     */
    private int mVehicleMileage;
    /**
     * Set once the maintenance reading has been applied. It lives on the fragment, not the view,
     * so a view rebuilt on the same fragment instance skips the progress screen and shows
     * mVehicleMileage again.
     */
    private boolean mIsMileageAcquired;

    private YourDealerActivity activity;
    protected PelvizoApp pelvizoApp;

    private CustomFontTextView mTxvVINHeading;
    private CustomFontTextView mTxvVIN;
    private CustomFontTextView mTxvEmailHeading;
    private CustomFontTextView mTxvMileageHeading;
    private CustomFontTextView mTxvPhoneNumberHeading;
    private CustomFontTextView mTxvPhoneNumber;

    /**
     * US-locale number format used only to show mMinValue in the "mileage less than last" dialog,
     * for example 45210 as "45,210".
     */
    NumberFormat mNumberFormat;

    /**
     * Handles the recommended-maintenance request that both view initializers start. The result is
     * applied inside the hide listener, so the field changes only after hideFullPageProgress
     * reports through onTryHideSuccessful.
     */
    private FCAAsyncCallback getMaintenenceCallback = new FCAAsyncCallback() {
        @Override
        public void success(Object result) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    mIsMileageAcquired = true;

                    final MaintenanceStatusData maintenanceStatusData = (MaintenanceStatusData) result;
                    long lastOdometerReadingApi = maintenanceStatusData.getMileageSchedule().getLastOdometerReading(); // mileage from maintenance api

                    int mileageValueOss = -1; // mileage already set on the appointment request
                    if ( mOssHostInterface.getApptRequestObject() != null ) {
                        OSSMileage ossMileage = mOssHostInterface.getApptRequestObject().getMileage();
                        if (ossMileage != null) {
                            mileageValueOss = ossMileage.getValue();
                        }
                    }

                    // The field gets the larger of the service's last reading and any mileage
                    // already on the appointment request. For example, 12000 from the API against
                    // 11500 on the request shows "12,000". With no request mileage the value stays
                    // -1, so the API reading wins. The long reading is cast to int before the
                    // comparison.
                    int maxMileage = Math.max((int)lastOdometerReadingApi, mileageValueOss);
                    setMileage(maxMileage);



                }
            });
        }

        // On failure only the progress screen is hidden. The field keeps what the initializer put
        // there and mIsMileageAcquired stays false, so the next view creation shows progress and
        // asks again.
        @Override
        public void failure(Exception e) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                }
            });
        }

        @Override
        public void complete() {
        }

        @Override
        public void start() {
        }
    };

    /**
     * Keeps the host twice, as the concrete activity for back navigation and as OSSHostInterface
     * for flow data. Any failing cast is rethrown as a ClassCastException naming the required
     * host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Reads the VIN from the host's current vehicle and stores an empty string when it is null.
     * Every later VIN test uses TextUtils.isEmpty, and an empty VIN hides the VIN rows and skips
     * all network calls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin()!= null ? mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    /**
     * Inflates without attaching to the container; the fragment manager adds the view itself.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_vehicle_mileage_new, container, false);
    }

    /**
     * Builds the screen once the view exists: it records the step in analytics, sets up the
     * toolbar and fills the vehicle rows. It then branches on mCurrentUser.isGuestUser() into one
     * of the two initializers; only the signed-in branch also loads service history. The Continue
     * listener is attached last, after whichever field set it validates exists.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PropsAndEvars props = new PropsAndEvars();
        props.addBothEvarAndProp("OssStep", "Step 3");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", props);

        // The toolbar back button hands control to the host activity's back handling, so leaving
        // this step follows the activity's own back logic.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.unlinked_button_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_contact_title), getString(R.string.oss_step_three), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false , null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        mNumberFormat = NumberFormat.getNumberInstance(Locale.US);

        // The valet and shuttle rows show only their icons; their text labels are hidden.
        CustomFontTextView txvValetService = (CustomFontTextView) view.findViewById(R.id.txv_valet_service);
        txvValetService.setVisibility(View.GONE);
        ImageView imgValetService = (ImageView) view.findViewById(R.id.img_valet_service);
        imgValetService.setVisibility(View.VISIBLE);

        CustomFontTextView txvShuttleService = (CustomFontTextView) view.findViewById(R.id.txv_shuttle_service);
        txvShuttleService.setVisibility(View.GONE);
        ImageView imgShuttleService = (ImageView) view.findViewById(R.id.img_shuttle_service);
        imgShuttleService.setVisibility(View.VISIBLE);

        ImageView arrowServices = (ImageView) view.findViewById(R.id.img_arrow_location);
        arrowServices.setVisibility(View.VISIBLE);
        arrowServices.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));

        CustomFontTextView txvLocation = (CustomFontTextView) view.findViewById(R.id.txv_location_label);
        txvLocation.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        CustomFontTextView txvPhoneSub = (CustomFontTextView) view.findViewById(R.id.txv_phone);
        txvPhoneSub.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(R.id.oss_vehicle_contact_info_view);

        mTxvModel = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_name);
        // Vehicle name and specification go on two lines of one text view.
        String modelAndDrive = mOssHostInterface.getOssCurrentVehicle().getVehicleName() + "\n" + mOssHostInterface.getOssCurrentVehicle().getSpecification();
        mTxvModel.setText(modelAndDrive);

        mTxvVINHeading = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_vin_heading);
        mTxvVIN = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_vin);

        if(!TextUtils.isEmpty(mVIN)) {
            mTxvVIN.setText(mVIN);
            mTxvVIN.setVisibility(View.VISIBLE);
        } else {
            mTxvVIN.setVisibility(View.GONE);
            mTxvVINHeading.setVisibility(View.GONE);
        }

        mTxvMileageHeading = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_mileage_heading);
        mTxvMileage = (CustomFontTextView) view.findViewById(R.id.txv_vehicle_mileage);
        // The mileage label reads the confirmation-mileage string followed by
        // Util.getCurrentDate().
        mTxvMileage.setText((String.format("%s %s", getString(R.string.registration_confirmation_mileage), Util.getCurrentDate())));

        mEdtMileage = (CustomFontEditText) view.findViewById(R.id.edt_vehicle_mileage);
        // Numeric input only. setMileage still writes grouping commas into this field, so every
        // later parse strips commas first.
        mEdtMileage.setInputType(InputType.TYPE_CLASS_NUMBER);

        mLlErrorContainer = (LinearLayout) view.findViewById(R.id.ll_error_container);
        mTxvErrorMessage = (CustomFontTextView) view.findViewById(R.id.txv_error_message);

        mGuestUserView = (LinearLayout) view.findViewById(R.id.vg_guest_user);
        mSignedInView = (LinearLayout) view.findViewById(R.id.vg_registered_user);

        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_continue);
        mBtnContinue.setPageName(getString(R.string.page_oss_contact));

        if ( mCurrentUser.isGuestUser() ) {
            initializeGuestUserView(view);
        } else {
            initializeSignedUserView(view);
            getVehicleHistory();
        }
        mBtnContinue.setOnClickListener(this);
    }


    /**
     * Shows the editable guest form and hides the signed-in block. It pre-fills the fields from
     * the host's OSS user and seeds the mileage field. It also requests the maintenance reading
     * under the same conditions as the signed-in path.
     */
    private void initializeGuestUserView(View view) {

        mGuestUserView.setVisibility(View.VISIBLE);
        mSignedInView.setVisibility(View.GONE);

        mEdtOwnerFirstName = (CustomFontEditText) view.findViewById(R.id.edt_owner_first_name);
        mEdtOwnerFirstName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerFirstName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        mEdtOwnerLastName = (CustomFontEditText) view.findViewById(R.id.edt_owner_last_name);
        mEdtOwnerLastName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerLastName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        mEdtEmail = (CustomFontEditText) view.findViewById(R.id.edt_email);
        mEdtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtEmail.addInputToNoSuggestions(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        mEdtPhoneNumber = (CustomFontEditText) view.findViewById(R.id.edt_phone_number);
        mEdtPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);

        // Pre-fill only from a real OSS user. A first name equal to "Guest", in any letter case,
        // leaves the fields blank for the user to type.
        if (mOssHostInterface.getOssCurrentUser() != null && !mOssHostInterface.getOssCurrentUser().getFirstName().equalsIgnoreCase("Guest")) {
            mEdtOwnerFirstName.setText(mOssHostInterface.getOssCurrentUser().getFirstName());
            mEdtOwnerLastName.setText(mOssHostInterface.getOssCurrentUser().getLastName());
            mEdtEmail.setText(mOssHostInterface.getOssCurrentUser().getEmail());
            mEdtPhoneNumber.setText(mOssHostInterface.getOssCurrentUser().getPhoneNumber());
        }

        String phoneChars = getString(R.string.phone_number_character_set);
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        // Restricts the phone field to the characters listed in the phone_number_character_set
        // resource.
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumber, phoneChars);

        // Set the mileage
        if (!mIsMileageAcquired && !TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            if (mOssHostInterface.getApptRequestObject() != null  && mOssHostInterface.getApptRequestObject().getMileage() != null) {
                setMileage(mOssHostInterface.getApptRequestObject().getMileage().getValue());
            } else {
                setMileage(1);
            }
        }

        // Get the vehicle mileage
        boolean isSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        // Uses the same conditions as the progress branch above, so each progress screen shown
        // there is matched by a request whose callback hides it.
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser() ) {
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mVIN,
                    pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(), isSocial,
                    SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    getMaintenenceCallback);
        }
    }

    /**
     * Shows the signed-in block with the profile name and email, then finds a phone number to
     * show. It seeds the mileage field and starts the maintenance request. onViewCreated calls
     * getVehicleHistory right after this, so two requests may run at once, and each hides the
     * shared progress screen when done.
     */
    private void initializeSignedUserView(View view) {

        mGuestUserView.setVisibility(View.GONE);
        mSignedInView.setVisibility(View.VISIBLE);

        mTxvOwnerName = (CustomFontTextView) view.findViewById(R.id.txv_owner_name);
        mTxvOwnerName.setText(String.format("%s %s", mCurrentUser.getUserFirstName(), mCurrentUser.getUserLastName()));

        mTxvEmailHeading = (CustomFontTextView) view.findViewById(R.id.txv_email_txt);
        mTxvEmail = (CustomFontTextView) view.findViewById(R.id.txv_email);
        // An empty profile email hides both the email value and its heading.
        if(!TextUtils.isEmpty(mCurrentUser.getUserEmail())) {
            mTxvEmail.setText(mCurrentUser.getUserEmail());
        } else {
            mTxvEmail.setVisibility(View.GONE);
            mTxvEmailHeading.setVisibility(View.GONE);
        }

        mEdtPhoneNumberSignedUser = (CustomFontEditText) view.findViewById(R.id.edt_owner_phone_number_signed_in);
        String phoneChars = getString(R.string.phone_number_character_set);
        mEdtPhoneNumberSignedUser.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumberSignedUser, phoneChars);

        mTxvPhoneNumberHeading = (CustomFontTextView) view.findViewById(R.id.txv_phone_number_heading);
        mTxvPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_phone_number);

        // The phone number is looked up in order: OSS user, then profile home, mobile and work
        // numbers. The first non-empty one wins and null ends as "".
        String phoneNumberWithoutFormatting = mOssHostInterface.getOssCurrentUser().getPhoneNumber();

        if((phoneNumberWithoutFormatting == null || TextUtils.isEmpty(phoneNumberWithoutFormatting)) && mCurrentUser != null) {
            phoneNumberWithoutFormatting = mCurrentUser.getUserHomePhoneNumber();
        }

        if((phoneNumberWithoutFormatting == null || TextUtils.isEmpty(phoneNumberWithoutFormatting)) && mCurrentUser != null) {
            phoneNumberWithoutFormatting = mCurrentUser.getUserMobilePhoneNumber();
        }

        if((phoneNumberWithoutFormatting == null || TextUtils.isEmpty(phoneNumberWithoutFormatting)) && mCurrentUser != null) {
            phoneNumberWithoutFormatting = mCurrentUser.getUserWorkPhoneNumber();

        }
        if(phoneNumberWithoutFormatting == null) {
            phoneNumberWithoutFormatting = "";
        }
        // A found number fills the edit box raw and the read-only text view in
        // Util.formatPhoneNumber form.
        if(!TextUtils.isEmpty(phoneNumberWithoutFormatting)) {

            mEdtPhoneNumberSignedUser.setText(phoneNumberWithoutFormatting);
            String phoneNumber = Util.formatPhoneNumber(phoneNumberWithoutFormatting);

            mTxvPhoneNumber.setText(phoneNumber);
        } else {
           int visibility = mEdtPhoneNumberSignedUser.getVisibility();
        }

        // An OSS user with an id gets the read-only phone row. One without an id gets the editable
        // box instead. validateSignedInUserFields and openServiceRepairFragment choose their
        // source by which of the two is visible.
        if (mOssHostInterface.getOssCurrentUser() != null) {
            mTxvPhoneNumber.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null ? View.VISIBLE : View.GONE);
            mTxvPhoneNumberHeading.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null ? View.VISIBLE : View.GONE);
            mEdtPhoneNumberSignedUser.setVisibility(mOssHostInterface.getOssCurrentUser().getId() == null ? View.VISIBLE : View.GONE);
        }

        // Set the mileage
        if (!mIsMileageAcquired && !TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser()) {
            pelvizoFragmentCallback.showFullPageProgress();
        } else {
            if (!TextUtils.isEmpty(mVIN)) {
                setMileage(mVehicleMileage);
            } else {
                setMileage(1);
            }
        }

        // Get the vehicle mileage
        boolean isSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser() ) {
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(), mVIN,
                    pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(), isSocial,
                    SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    getMaintenenceCallback);
        }

    }

    /**
     * Continue handler. Signed-in users pass validateSignedInUserFields. Then, with a VIN and a
     * positive mileage, updateMileage posts the value before moving on; otherwise the request is
     * filled directly. Guests are only validated, and their mileage is never posted.
     */
    @Override
    public void onClick(View view) {

        if ( view.getId() == R.id.btn_continue ) {
            if ( !(mCurrentUser.isGuestUser()) ) {
                boolean hasError = validateSignedInUserFields();
                if (!hasError) {

                    // Validation has already confirmed the comma-stripped text is a positive
                    // integer. This parse runs the text through
                    // Util.removeCharacterAndSpecialCharacter and decides between posting the
                    // mileage and going straight on.
                    if (!TextUtils.isEmpty(mVIN) && Integer.parseInt(Util.removeCharacterAndSpecialCharacter(mEdtMileage.getText() != null ? mEdtMileage.getText().toString() : "1")) > 0) {
                        updateMileage();
                    } else {
                        openServiceRepairFragment(null);
                    }

                }
            } else {
                // Validate the guest user fields
                boolean hasError = validateGuestUserFields();
                if (!hasError) {
                    openServiceRepairFragment(null);
                }
            }
        }
    }

    /**
     * Returns true unless the text, with hyphens removed, is exactly 10 characters. "555-123-4567"
     * becomes "5551234567" and passes. "(555) 123-4567" keeps its parentheses and space, is 13
     * characters, and fails.
     */
    private boolean isPhoneNumberInvalid(CustomFontEditText phoneNumber) {

       String phoneNumTxt = phoneNumber.getText().toString();
       phoneNumTxt = phoneNumTxt.replace("-", "");

        return !(phoneNumTxt.length() == 10);
    }

    /**
     * Writes the mileage with US grouping and keeps the raw value. For example, 1234567 is shown
     * as "1,234,567" and mVehicleMileage becomes 1234567.
     */
    private void setMileage(int mileage) {

        String addCommatoMileage = new DecimalFormat("#,###,###", DecimalFormatSymbols.getInstance(Locale.US)).format(mileage);
        mEdtMileage.setText((addCommatoMileage));
        mVehicleMileage = mileage;
    }

    /**
     * Loads service history for signed-in users to set mMinValue, the floor that updateMileage
     * enforces. It returns at once without a VIN, so no progress screen is shown.
     */
    private void getVehicleHistory() {

        if(mVIN == null || TextUtils.isEmpty(mVIN)){
            return;
        }

        pelvizoFragmentCallback.showFullPageProgress();

        boolean isSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();

        FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mVIN,
                mCurrentUser.getUserId(), mCurrentUser.getVADBOauthCredentials(), isSocial,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                        mMinValue = -1;
                    }

                    @Override
                    public void success(ChryslerHistoryStatusData chryslerHistoryStatusData) {
                        if(chryslerHistoryStatusData.getHistoryObject() != null && chryslerHistoryStatusData.getHistoryObject().getHistoryItems()!= null){
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                            Date dateAcquired;
                            // The acquisition date is expected as yyyy-MM-dd. If it is missing or
                            // does not parse, dateAcquired is null and every history item counts.
                            try {
                                dateAcquired = dateFormat.parse(mOssHostInterface.getUserSelectedVehicle().getDateAquired());
                            } catch (Exception e) {
                                stacktrace(e);
                                dateAcquired = null;
                            }

                            // Highest odometer reading among services after the vehicle was acquired
                            for(ChryslerHistoryItem historyItem : chryslerHistoryStatusData.getHistoryObject().getHistoryItems()){
                                // The acquisition date must be strictly before the service date,
                                // so a service on that very day is ignored. Items with no service
                                // date always count. For example, acquired 2020-03-01 with items
                                // (2019-12-10, 30000), (2020-06-15, 34200) and (no date, 33000)
                                // gives mMinValue 34200.
                                if((dateAcquired == null || historyItem.getServiceDate() == null || dateAcquired.before(historyItem.getServiceDate()))
                                        && historyItem.getOdometer() > mMinValue){
                                    mMinValue = historyItem.getOdometer();
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(FCAClientException exception) {

                    }

                    // complete() hides the progress screen for success and failure alike. A
                    // failure leaves mMinValue at -1.
                    @Override
                    public void complete() {
                       pelvizoFragmentCallback.hideFullPageProgress(null);
                    }
                });
    }

    /**
     * Posts the typed mileage for a signed-in user's vehicle, but only if it is at least
     * mMinValue. Unparseable text counts as 0, which still passes when the floor is -1 or 0.
     */
    private void updateMileage(){

        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());

        String mileageStr = mEdtMileage.getText()!=null ? mEdtMileage.getText().toString() : "0";
        mileageStr = Util.removeCharacterAndSpecialCharacter(mileageStr);
        int mileage;
        try {
            mileage = Integer.parseInt(mileageStr);
        }catch(NumberFormatException e){
            mileage = 0;
        }

        if(mileage >= mMinValue){

            boolean isSocial = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mVIN, mCurrentUser.getUserId(),
                    mileage, mCurrentUser.getVADBOauthCredentials(), isSocial, SignInUtil.getEncodedGigyaToken(),
                    SignInUtil.getEncodedGigyaSecret(),new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {

                        // On success the server's reply is passed on, and
                        // openServiceRepairFragment overwrites the field with the reply's last
                        // odometer reading before storing it on the request.
                        @Override
                        public void success(MaintenanceStatusData maintenanceStatusData) {
                          openServiceRepairFragment(maintenanceStatusData);
                        }

                        @Override
                        public void failure(FCAClientException exception) {
                            showSaveError();
                        }

                        @Override
                        public void complete() {}

                        @Override
                        public void start() {}
                    });

        }else{
            // Below the floor, nothing is sent. The dialog reports the floor in US grouping, for
            // example "34,200", and the user stays on this step.
            pelvizoFragmentCallback.hideFullPageProgress(null);
            AlertDialogUtil.showDefaultDialog(getActivity(), getString(R.string.myvehicle_alert_oops),
                    getString(R.string.myvehicle_mileage_less_than_last_error , mNumberFormat.format(mMinValue)),
                    getString(R.string.button_ok), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null);
        }

    }

    /**
     * Retry runs updateMileage again, which re-reads the field and re-checks mMinValue before
     * posting. Close only dismisses the dialog and leaves the user on this step.
     */
    private void showSaveError(){
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.myvehicle_alert_service_error_title,
                R.string.myvehicle_alert_service_error_message, R.string.button_retry,
                R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateMileage();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Final step before leaving: copies contact data into the host's OSS user, sets it as the
     * request customer, picks a request vehicle and stores the field's mileage. Then it asks the
     * host to show services. maintenanceStatusData is null when no mileage was posted.
     */
    private void openServiceRepairFragment(MaintenanceStatusData maintenanceStatusData) {

        if ( maintenanceStatusData != null ) {

            long lastOdometerReadingByMnt = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
            DecimalFormat formatter = new DecimalFormat("#,###,###", DecimalFormatSymbols.getInstance(Locale.US));
            mEdtMileage.setText((formatter.format ( lastOdometerReadingByMnt ) ));
            mVehicleMileage = (int) lastOdometerReadingByMnt;
        }

        // Signed-in users take name and email from the profile. The phone comes from whichever
        // phone control is visible, so the read-only row supplies its formatted text. Guests
        // supply all four values from their trimmed fields.
        if ( !(mCurrentUser.isGuestUser()) ) {


            if(mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE) {
                mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumberSignedUser.getText().toString());
            }else{
                mOssHostInterface.getOssCurrentUser().setPhone(mTxvPhoneNumber.getText().toString());
            }
            mOssHostInterface.getOssCurrentUser().setFirstName(mCurrentUser.getUserFirstName());
            mOssHostInterface.getOssCurrentUser().setLastName(mCurrentUser.getUserLastName());
            mOssHostInterface.getOssCurrentUser().setEmail(mCurrentUser.getUserEmail());
        } else {
            mOssHostInterface.getOssCurrentUser().setFirstName(mEdtOwnerFirstName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setLastName(mEdtOwnerLastName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setEmail(mEdtEmail.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumber.getText().toString().trim());
        }

        mOssHostInterface.setApptRequestCustomer(mOssHostInterface.getOssCurrentUser());

        // The preview's vehicle is reused when one exists. Otherwise a new vehicle is built from
        // the host's current vehicle, favourite dealer and year, make and model details, both when
        // there is no preview and when the preview has no vehicle.
        if( mOssHostInterface.getOssCurrentUserPreview()  == null  )
        {
            mOssHostInterface.setApptRequestVehicle (new OSSCustomerPreview.Vehicle ( mOssHostInterface.getOssCurrentVehicle(), activity, PelvizoApp.getInstance().getFCAEnvironment(),
                    mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), mOssHostInterface.getManufacturerId(), mOssHostInterface.getYMMYear(), mOssHostInterface.getYMMModel(),
                    mOssHostInterface.getTransmission(), mOssHostInterface.getEngine(), mOssHostInterface.getDriveTrain()));
        }
        else
        {
            OSSCustomerPreview.Vehicle vehicle = mOssHostInterface.getOssCurrentUserPreview().getVehicle();
           if(vehicle != null)
            mOssHostInterface.setApptRequestVehicle ( vehicle );
           else {
               mOssHostInterface.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(mOssHostInterface.getOssCurrentVehicle(), activity, PelvizoApp.getInstance().getFCAEnvironment(),
                       mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), mOssHostInterface.getManufacturerId(), mOssHostInterface.getYMMYear(), mOssHostInterface.getYMMModel(),
                       mOssHostInterface.getTransmission(), mOssHostInterface.getEngine(), mOssHostInterface.getDriveTrain()));
           }
        }

        // The field must hold only digits and grouping commas at this point. Commas are removed
        // before Integer.valueOf, so "12,000" is stored as 12000.
        mOssHostInterface.setApptRequestMileage(new OSSMileage (Integer.valueOf (mEdtMileage.getText().toString().trim().replaceAll(",", "")), "mileage" ));

        mOssHostInterface.showServicesFragment();

    }

    /**
     * Checks the guest fields in this order: first name, last name, email present, email valid,
     * phone present, phone valid, mileage present, mileage positive. It returns true and shows the
     * message at the first failure. On success it hides the error row and returns false.
     */
    private boolean validateGuestUserFields() {

        if (TextUtils.isEmpty(mEdtOwnerFirstName.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter First Name");
            return true;
        }

        // Validate last name
        if (TextUtils.isEmpty(mEdtOwnerLastName.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter Last Name");
            return true;
        }

        // Validate email
        if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter Email Address");
            return true;
        }

        if (!Util.validateEmailAddress(mEdtEmail.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid email address");
            return true;
        }

        if (TextUtils.isEmpty(mEdtPhoneNumber.getText().toString().trim())) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter Phone Number");
            return true;
        }

        if (isPhoneNumberInvalid(mEdtPhoneNumber)) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid Phone Number");
            return true;
        }

        // Mileage is checked after stripping the commas that setMileage inserts. "12,000" parses
        // as 12000. An empty field or 0 is rejected.
        if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter vehicle mileage");
            return true;
        }

        if (Integer.parseInt(mEdtMileage.getText().toString().replaceAll(",", "")) <= 0) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid vehicle mileage");
            return true;
        }

        mLlErrorContainer.setVisibility(View.GONE);
        return false;
    }

    /**
     * Returns true on the first failing check and shows its message. The phone box exists only in
     * the signed-in view, hence the null check. The check runs only while the box is visible.
     */
    private boolean validateSignedInUserFields() {

        if (mEdtPhoneNumberSignedUser != null && mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE && isPhoneNumberInvalid(mEdtPhoneNumberSignedUser)) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid Phone Number");
            return true;
        }

        // Same mileage checks as the guest path, applied after the optional phone check.
        if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter vehicle mileage");
            return true;
        }

        if (Integer.parseInt(mEdtMileage.getText().toString().replaceAll(",", "")) <= 0) {
            mLlErrorContainer.setVisibility(View.VISIBLE);
            mTxvErrorMessage.setText("Please enter valid vehicle mileage");
            return true;
        }

        mLlErrorContainer.setVisibility(View.GONE);
        return false;
    }


}
