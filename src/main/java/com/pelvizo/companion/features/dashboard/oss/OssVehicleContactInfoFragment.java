/*
 * Runs the third step of the OSS appointment flow: it shows the selected vehicle, a mileage field
 * and the customer's contact details, then hands them to the host on Continue. onViewCreated
 * builds the shared views and chooses one of two layouts: a guest form with editable name, email
 * and phone, or a signed-in layout filled from the app's user, which falls back through several
 * phone numbers. For signed-in users with a VIN, two remote calls run. Service history sets
 * mMinValue, the lowest mileage updateMileage accepts. Recommended maintenance fills the mileage
 * field with the larger of the last odometer reading and any mileage already on the appointment
 * request. On Continue the matching validator must pass; openServiceRepairFragment then writes
 * customer, vehicle and mileage into mOssHostInterface and opens the services step.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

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
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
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

/**
 * OssVehicleContactInfoFragment Fragment shows VIN,Vehicle mileage,name,email Address and phone number
 */

public class OssVehicleContactInfoFragment extends OssMainFragment
        implements View.OnClickListener {

    /**
     * App singleton; source of the current user and the FCA environment passed to every remote
     * call.
     */
    protected PelvizoApp pelvizoApp;
    private CustomFontTextView mTxvModel, mTxvVIN, mTxvMileage, mTxvOwnerName,
            mTxvEmail, mTxvPhoneNumber, mTxvErrorMessage, mTxvVINHeading, mTxvMileageHeading, mTxvEmailHeading,
            mTxvPhoneNumberHeading;
    private CustomFontEditText mEdtMileage, mEdtPhoneNumberSignedUser,
            mEdtOwnerFirstName, mEdtOwnerLastName, mEdtEmail, mEdtPhoneNumber;
    private CallToActionButton mBtnContinue;
    /**
     * Set once in onCreate and empty, never null, when the vehicle has no VIN; its emptiness gates
     * VIN display, history lookup, maintenance fetch and mileage upload.
     */
    private String mVIN;
    private LinearLayout mGuestUserView, mSignedInView, mLlErrorContainer;
    /**
     * User captured in onCreate; decides guest versus signed-in layout and supplies the id and
     * credentials for the history lookup and mileage upload.
     */
    private UserManagerInterface mCurrentUser;
    /**
     * Latest mileage as a number, written by the TextWatcher, by setMileage and by a server reply
     * in openServiceRepairFragment; onClick tests it to decide whether mileage is uploaded.
     */
    private int mVehicleMileage;
    /**
     * Lowest mileage updateMileage will send: the highest post-acquisition odometer reading from
     * service history, -1 once the lookup starts, 0 before any lookup.
     */
    private int mMinValue;
    /**
     * US grouping, used only for the minimum quoted in the mileage-too-low dialog.
     */
    NumberFormat mNumberFormat;
    private OssVehicleContactInfoView mVehicleContactView;
    /**
     * Becomes true after a maintenance reply has filled the field, so the init methods fill it
     * straight away when the view is rebuilt instead of showing progress.
     */
    private boolean mIsMileageAcquired;

    @Override
    protected OssMainFragment newInstance() {
        return new OssVehicleContactInfoFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mCurrentUser = PelvizoApp.getInstance().getCurrentUser();
        // A missing VIN becomes the empty string, so the later TextUtils.isEmpty(mVIN) checks are
        // the single test for "no VIN".
        mVIN = mOssHostInterface.getOssCurrentVehicle().getVin() != null ?
                mOssHostInterface.getOssCurrentVehicle().getVin() : "";
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return layoutInflater.inflate(R.layout.oss_vehicle_contact_info_fragment,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PropsAndEvars pe = new PropsAndEvars();
        // Records reaching this step as "Step 3" under the OssStep key, as both an evar and a
        // prop.
        pe.addBothEvarAndProp("OssStep", "Step 3");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", pe);
        // The toolbar back button delegates to the host's goBack rather than popping anything
        // here.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.lbl_oss_back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pelvizoFragmentCallback.goBack();
                    }
                });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.lbl_oss_schedule_an_appointment),
                getString(R.string.lbl_step_three),
                true);
        // Both right-side toolbar controls are hidden on this step.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        // Format the integer mileage value to 100,000 format
        mNumberFormat = NumberFormat.getNumberInstance(Locale.US);
        mVehicleContactView = (OssVehicleContactInfoView) view.findViewById(
                R.id.oss_vehicle_contact_info_view);
        /**
         * Vehicle Information Set up
         */
        mTxvModel = (CustomFontTextView) view.findViewById(
                R.id.model_specification);
        // Two-line label: vehicle name on the first line, specification on the second.
        String vehicleDescription = mOssHostInterface.getOssCurrentVehicle().getVehicleName()
                + "\n" + mOssHostInterface.getOssCurrentVehicle().getSpecification();
        mTxvModel.setText(vehicleDescription);
        mTxvVINHeading = (CustomFontTextView) view.findViewById(R.id.oss_txv_vin_heading);
        // Set VIN or hide it when missing
        mTxvVIN = (CustomFontTextView) view.findViewById(R.id.oss_txv_vin_number);
        if (!TextUtils.isEmpty(mVIN))
        {
            mTxvVIN.setText(mVIN);
            mTxvVIN.setVisibility(View.VISIBLE);
        }
        else
        {
            mTxvVIN.setVisibility(View.GONE);
            mTxvVINHeading.setVisibility(View.GONE);
        }
        // Mileage "as of" date
        mTxvMileageHeading = (CustomFontTextView) view.findViewById(R.id.oss_txv_mileage_heading);
        mTxvMileage = (CustomFontTextView) view.findViewById(R.id.oss_txv_vehicle_mileage);
        mTxvMileage.setText(String.format("%s %s", getString(R.string.as_of),
                Util.getCurrentDate()));
        // Set vehicle mileage
        mEdtMileage = (CustomFontEditText) view.findViewById(R.id.edt_oss_vehicle_mileage);
        // Numeric keypad only, so the comma grouping written by setMileage is never typed; every
        // reader of this field strips it before parsing.
        mEdtMileage.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Keeps mVehicleMileage in step with the field on every edit, including edits made by
        // setMileage and openServiceRepairFragment.
        mEdtMileage.addTextChangedListener(new TextWatcher() {
            /**
             * This method is called to notify you that, within <code>s</code>,
             * the <code>count</code> characters beginning at <code>start</code>
             * are about to be replaced by new text with length <code>after</code>.
             * It is an error to attempt to make changes to <code>s</code> from
             * this callback.
             *
             * @param s
             * @param start
             * @param count
             * @param after
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * This method is called to notify you that, within <code>s</code>,
             * the <code>count</code> characters beginning at <code>start</code>
             * have just replaced old text that had length <code>before</code>.
             * It is an error to attempt to make changes to <code>s</code> from
             * this callback.
             *
             * @param s
             * @param start
             * @param before
             * @param count
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            /**
             * This method is called to notify you that, somewhere within
             * <code>s</code>, the text has been changed.
             * It is legitimate to make further changes to <code>s</code> from
             * this callback, but be careful not to get yourself into an infinite
             * loop, because any changes you make will cause this method to be
             * called again recursively.
             * (You are not told where the change took place because other
             * afterTextChanged() methods may already have made other changes
             * and invalidated the offsets.  But if you need to know here,
             * you can use {@link Spannable#setSpan} in {#onTextChanged}
             * to mark your place and then look up from here where the span
             * ended up.
             *
             * @param s
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is skipped, so clearing the field leaves mVehicleMileage at its
                // previous value; the validators catch the empty field on Continue.
                if (!TextUtils.isEmpty(s.toString())) {
                    // parseInt needs plain digits from the helper; this also runs when setMileage
                    // writes grouped text such as "12,345".
                    mVehicleMileage = Integer.parseInt(Util.removeCharacterAndSpecialCharacter(s.toString()));
                }
            }
        });
        //Contact Information set up
        mLlErrorContainer = (LinearLayout) view.findViewById(R.id.fl_oss_error_container_vehicle_contact_info_frag);
        // Set error message
        mTxvErrorMessage = (CustomFontTextView) view.findViewById(R.id.txv_oss_error_message_vehicle_contact_info_frag);

        // Both layouts are in the inflated view; the init method chosen below makes one visible
        // and hides the other.
        mGuestUserView = (LinearLayout) view.findViewById(R.id.ll_guest_user_oss_vehicle_contact_info_frag);
        mSignedInView = (LinearLayout) view.findViewById(R.id.ll_signed_user_oss_vehicle_contact_info_frag);

        mBtnContinue = (CallToActionButton) view.findViewById(R.id.btn_continue_oss_vehicle_contact_info_frag);
        mBtnContinue.setPageName(getString(R.string.ANALYTICS_PAGE_OSS_VEHICLE_CONTACT_INFO));
        // Signed-in users also get the service-history lookup, which sets mMinValue for
        // updateMileage and shows its own full-page progress.
        if (mCurrentUser.isGuestUser()) {
            initializeGuestUserView(view);
        } else {
            initializeSignedUserView(view);
            getVehicleHistory();
        }
        // onClick reacts only to this button's id.
        mBtnContinue.setOnClickListener(this);
    }

    private void initializeGuestUserView(View view) {

        // Guest form: editable fields, prefilled from the host's OSS user when that user is a real
        // customer.
        mGuestUserView.setVisibility(View.VISIBLE);
        mSignedInView.setVisibility(View.GONE);
        // Set To Guest User
        mEdtOwnerFirstName = (CustomFontEditText) view.findViewById(R.id.edt_oss_vehicle_contact_info_frag_owner_first_name);
        // For suppressing CMD keyboard suggestions
        mEdtOwnerFirstName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerFirstName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        //  Last Name
        mEdtOwnerLastName = (CustomFontEditText) view.findViewById(R.id.edt_oss_vehicle_contact_info_frag_owner_last_name);
        // For suppressing CMD keyboard suggestions
        mEdtOwnerLastName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtOwnerLastName.addInputToNoSuggestions(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        //  Email
        mEdtEmail = (CustomFontEditText) view.findViewById(R.id.edt_oss_vehicle_contact_info_frag_email);
        // For suppressing CMD keyboard suggestions
        mEdtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEdtEmail.addInputToNoSuggestions(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Phone
        mEdtPhoneNumber = (CustomFontEditText) view.findViewById(R.id.edt_oss_vehicle_contact_info_frag_phone);

        // DONE on the last guest field; the three fields before it use NEXT to move on.
        mEdtPhoneNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Restrict keyboard input to number
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);

        // Autofilling fields from the current OSS user
        if (mOssHostInterface.getOssCurrentUser() != null
                && !mOssHostInterface.getOssCurrentUser().getFirstName().equalsIgnoreCase("Guest")) {
            // Prefill only when an OSS user exists and its first name is not "Guest" in any letter
            // case, so the host's stored contact details reappear in the form.
            mEdtOwnerFirstName.setText(mOssHostInterface.getOssCurrentUser().getFirstName());
            mEdtOwnerLastName.setText(mOssHostInterface.getOssCurrentUser().getLastName());
            mEdtEmail.setText(mOssHostInterface.getOssCurrentUser().getEmail());
            mEdtPhoneNumber.setText(mOssHostInterface.getOssCurrentUser().getPhoneNumber());
        }
        // Set allowed input
        String allowedInputCharacter = getString(R.string.oss_allowed_phone_input_characters);
        // Restrict keyboard input to number
        mEdtPhoneNumber.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
        // Limits typed characters to those in the string resource; isPhoneNumberInvalid still
        // requires exactly ten characters once dashes are removed.
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumber, allowedInputCharacter);

        // This guest check reads the app's current user again rather than mCurrentUser. When the
        // condition holds, the field is filled now: the appointment request's mileage if there is
        // one, else 1, so it never starts empty. Otherwise a full-page progress is shown until
        // getMaintenenceCallback hides it and fills the field.
        if (mIsMileageAcquired || TextUtils.isEmpty(mVIN) || pelvizoApp.getCurrentUser().isGuestUser()) {
            if (mOssHostInterface.getApptRequestObject() != null &&
                    mOssHostInterface.getApptRequestObject().getMileage() != null) {
                setMileage(mOssHostInterface.getApptRequestObject().getMileage().getValue());
            } else {
                setMileage(1);
            }
        }
        else
            pelvizoFragmentCallback.showFullPageProgress();

        // Social sign-in state travels with the encoded Gigya token and secret to the VADB client.
        boolean isSocialLogin = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        // The recommended-maintenance request runs only for a non-guest with a VIN; its reply goes
        // to the shared getMaintenenceCallback field.
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser())
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(),
                    getActivity(), getLoggingTag(),
                    mVIN, pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(),
                    isSocialLogin, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    getMaintenenceCallback);
    }

    private void initializeSignedUserView(View view) {
        // Signed-in layout: name and email are read-only from the app's user, and the phone is
        // read-only or editable depending on whether the host's OSS user has an id.
        mGuestUserView.setVisibility(View.GONE);
        mSignedInView.setVisibility(View.VISIBLE);

        // Signed in User
        mTxvOwnerName = (CustomFontTextView) view.findViewById(R.id.txv_oss_vehicle_contact_info_frag_name);
        // Shown as first name, a space, then last name.
        mTxvOwnerName.setText(String.format("%s %s", mCurrentUser.getUserFirstName(),
                mCurrentUser.getUserLastName()));
        //  Email ID
        mTxvEmailHeading = (CustomFontTextView) view.findViewById(R.id.oss_txv_email_heading);
        mTxvEmail = (CustomFontTextView) view.findViewById(R.id.txv_oss_vehicle_contact_info_frag_email_address);
        // Set Email Id or hide it when missing
        if (!TextUtils.isEmpty(mCurrentUser.getUserEmail()))
            mTxvEmail.setText(mCurrentUser.getUserEmail());
        else {
            // Email and its heading are hidden together when the user has no email.
            mTxvEmail.setVisibility(View.GONE);
            mTxvEmailHeading.setVisibility(View.GONE);
        }
        mEdtPhoneNumberSignedUser = (CustomFontEditText) view.findViewById(R.id.edt_oss_vehicle_phone_signed_user);
        // Set allowed input
        String allowedInputCharacter = getString(R.string.oss_allowed_phone_input_characters);
        // Restrict keyboard input to number
        mEdtPhoneNumberSignedUser.addInputToNoSuggestions(
                InputType.TYPE_CLASS_PHONE);
        // Same character filter as the guest phone field.
        Util.addFilterInputBasedOnCharacters(mEdtPhoneNumberSignedUser, allowedInputCharacter);

        //Phone number
        mTxvPhoneNumberHeading = (CustomFontTextView) view.findViewById(R.id.oss_txv_phone_heading);
        mTxvPhoneNumber = (CustomFontTextView) view.findViewById(R.id.txv_oss_vehicle_contact_info_frag_phone_number);
        // Phone fallback order is the OSS user's number, then the app user's home, mobile and work
        // numbers. The first non-empty one wins, and none leaves the empty string.
        String phoneNumber = mOssHostInterface.getOssCurrentUser().getPhoneNumber();
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null)
            phoneNumber = mCurrentUser.getUserHomePhoneNumber();
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null)
            phoneNumber = mCurrentUser.getUserMobilePhoneNumber();
        if ((phoneNumber == null || TextUtils.isEmpty(phoneNumber)) && mCurrentUser != null)
            phoneNumber = mCurrentUser.getUserWorkPhoneNumber();
        if (phoneNumber == null) phoneNumber = "";
        // Set phone number if exists
        if (!TextUtils.isEmpty(phoneNumber)) {
            // The raw number goes into the editable field and the Util.formatPhoneNumber form into
            // the read-only text; openServiceRepairFragment copies whichever of the two is
            // visible.
            mEdtPhoneNumberSignedUser.setText(phoneNumber);
            mTxvPhoneNumber.setText(Util.formatPhoneNumber(phoneNumber));
        } else
            mEdtPhoneNumberSignedUser.getVisibility();

        // An OSS user with an id gets the read-only phone and its heading; without an id the
        // editable field is shown instead, and only then does validateSignedInUserFields check the
        // phone.
        if (mOssHostInterface.getOssCurrentUser() != null) {
            mTxvPhoneNumber.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null ? View.VISIBLE : View.GONE);
            mTxvPhoneNumberHeading.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null ? View.VISIBLE : View.GONE);
            mEdtPhoneNumberSignedUser.setVisibility(mOssHostInterface.getOssCurrentUser().getId() != null ? View.GONE : View.VISIBLE);
        }

        //Vehicle mileage
        if (mIsMileageAcquired || TextUtils.isEmpty(mVIN) || pelvizoApp.getCurrentUser().isGuestUser())
        {
            // With a VIN, mVehicleMileage holds the value from an earlier maintenance reply or
            // from typing. Without a VIN no maintenance request is made, so the field starts at 1.
            if(!TextUtils.isEmpty(mVIN))
                setMileage(mVehicleMileage);
            else
                setMileage(1);
        }
        else
            pelvizoFragmentCallback.showFullPageProgress();

        boolean isSocialLogin = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        // Same request as in the guest form; on a first visit its reply is what replaces the
        // progress shown above with a mileage value.
        if (!TextUtils.isEmpty(mVIN) && !pelvizoApp.getCurrentUser().isGuestUser())
            FCAVADBClient.getRecommendedMaintenance(pelvizoApp.getFCAEnvironment(),
                    getActivity(), getLoggingTag(),
                    mVIN, pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(),
                    isSocialLogin, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    getMaintenenceCallback);

    }

    @Override
    public void onClick(View view) {
        // The validators return true when a field is invalid, after showing the message, hence the
        // negations. A signed-in user with a VIN and mileage above zero goes through
        // updateMileage, which reaches openServiceRepairFragment only after the server accepts the
        // value. Everyone else goes straight there with no server data.
        switch (view.getId()) {
            case R.id.btn_continue_oss_vehicle_contact_info_frag:

                if (!mCurrentUser.isGuestUser()) {
                    if (!validateSignedInUserFields()) {
                        if (!TextUtils.isEmpty(mVIN) && mVehicleMileage > 0)
                            updateMileage();
                        else
                            openServiceRepairFragment(null);
                    }

                } else if (!validateGuestUserFields())
                    openServiceRepairFragment(null);
                break;
            default:
        }
    }

    private boolean isPhoneNumberInvalid(CustomFontEditText editText) {
        // Only the length is checked: after removing dashes the text must be exactly 10
        // characters. "555-123-4567" becomes "5551234567" and passes, while "(555) 123-4567" keeps
        // 13 characters and fails.
        int val = editText.getText().toString().replace("-", "").length();
        if (val == 10) {
            return false;
        }
        return true;
    }

    private void setMileage(int mileage) {

        // Format the integer mileage value to 100,000 format
        DecimalFormat formatter = new DecimalFormat(
                "#,###,###", DecimalFormatSymbols.getInstance(Locale.US));
        // US comma grouping, so 123456 shows as "123,456". setText also fires the TextWatcher, and
        // the next line stores the number directly.
        mEdtMileage.setText(formatter.format(mileage));
        mVehicleMileage = mileage;
    }
    /**
     * Fetches service history and sets mMinValue to the highest odometer reading among services
     * after the acquisition date. Runs only with a VIN and keeps the full-page progress up until
     * complete.
     */
    private void getVehicleHistory() {
        if (mVIN != null && !TextUtils.isEmpty(mVIN)) {
            pelvizoFragmentCallback.showFullPageProgress();
            boolean isSocialLogin = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                    mVIN, mCurrentUser.getUserId(), mCurrentUser.getVADBOauthCredentials(),
                    isSocialLogin, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {

                        @Override
                        public void start() {
                            // With -1, an empty or unread history puts no lower bound on
                            // updateMileage, which then accepts any reading of 0 or more.
                            mMinValue = -1;
                        }

                        @Override
                        public void success(ChryslerHistoryStatusData chryslerHistoryStatusData) {
                            if (chryslerHistoryStatusData.getHistoryObject() != null && chryslerHistoryStatusData.getHistoryObject()
                                    .getHistoryItems() != null) {
                                Date dateAcquired = null;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                try {
                                    // A missing or unparseable acquisition date, or a missing
                                    // selected vehicle, is caught here and leaves dateAcquired
                                    // null, so every history item is considered.
                                    dateAcquired = format.parse(mOssHostInterface.getUserSelectedVehicle().getDateAquired());
                                } catch (Exception e) {
                                    stacktrace(e);
                                }
                                // Highest odometer reading from services after the vehicle was acquired
                                for (ChryslerHistoryItem item : chryslerHistoryStatusData.getHistoryObject().getHistoryItems()) {
                                    // An item is skipped only when both dates are known and the
                                    // service falls on or before the acquisition day; otherwise
                                    // its odometer competes for the maximum. E.g. readings of
                                    // 8,000 before acquisition and 21,500 and 30,200 after it give
                                    // mMinValue 30,200.
                                    if (!(dateAcquired != null && item.getServiceDate() != null && !dateAcquired
                                            .before(item.getServiceDate())) && item.getOdometer() > mMinValue)
                                        mMinValue = item.getOdometer();
                                }
                            }
                        }

                        @Override
                        public void failure(FCAClientException e) {
                        }

                        @Override
                        public void complete() {
                            // Hides the progress whether the request succeeded or failed.
                            pelvizoFragmentCallback.hideFullPageProgress(null);
                        }
                    });
        }
    }


    private void updateMileage() {
        // Re-reads the field text rather than using mVehicleMileage. A value below mMinValue gets
        // a dialog; otherwise it is posted, and success moves on with the server's
        // MaintenanceStatusData while failure offers a retry.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());

        // Unparseable text leaves newMileage at 0, which still passes when mMinValue is -1 or 0.
        int newMileage = 0;
        try {
            // Calculate new mileage
            newMileage = Integer.parseInt(Util.removeCharacterAndSpecialCharacter(
                    mEdtMileage.getText() != null ? mEdtMileage.getText().toString() : "0"));
        } catch (NumberFormatException ignored) {
        }
        // A value equal to the last service reading is accepted: with mMinValue 30,200, entering
        // 30,199 shows the dialog and 30,200 is posted.
        if (newMileage >= mMinValue) {
            boolean isSocialLogin = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                    mVIN, mCurrentUser.getUserId(), newMileage, mCurrentUser.getVADBOauthCredentials(),
                    isSocialLogin, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {

                        @Override
                        public void start() {

                        }

                        @Override
                        public void success(MaintenanceStatusData maintenanceStatusData) {
                            openServiceRepairFragment(maintenanceStatusData);
                        }

                        @Override
                        public void failure(FCAClientException e) {
                            showSaveError();
                        }

                        @Override
                        public void complete() {

                        }
                    });
        } else {
            // Hides any full-page progress before the dialog; the message quotes mMinValue with US
            // grouping, e.g. 30200 as "30,200".
            pelvizoFragmentCallback.hideFullPageProgress(null);
            AlertDialogUtil.showDefaultDialog(getActivity(), getString(R.string.oss_vehicle_mileage_less_than_last_update_message_header),
                    getString(R.string.oss_vehicle_mileage_less_than_last_update_message, mNumberFormat.format(mMinValue)),
                    getString(R.string.ok), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }, null);
        }
    }

    private void showSaveError() {
        // Shown after a failed mileage post. The first button dismisses and calls updateMileage
        // again, which re-reads the current field; the second only dismisses, leaving the user on
        // this step.
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.something_went_wrong_message_header,
                R.string.save_error_message, R.string.button_save_error_edit, R.string.button_save_error_dismiss,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateMileage();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void openServiceRepairFragment(MaintenanceStatusData maintenanceStatusData) {
        // With server data, the field and mVehicleMileage are first replaced by the server's last
        // odometer reading, so the request carries the value the server reports rather than the
        // typed one.
        if (maintenanceStatusData != null) {
            // The long is narrowed to int for mVehicleMileage; the appointment mileage below is
            // taken from the field text.
            long mileage = maintenanceStatusData.getMileageSchedule().getLastOdometerReading();
            // Format the integer mileage value to 100,000 format
            DecimalFormat formatter = new DecimalFormat(
                    "#,###,###", DecimalFormatSymbols.getInstance(Locale.US));
            mEdtMileage.setText(formatter.format(mileage));
            mVehicleMileage = (int) mileage;
        }
        // Setting up phone
        if (!mCurrentUser.isGuestUser()) {
            // Oss Customer
            if (mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE)
                mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumberSignedUser.getText().toString());
            else
                mOssHostInterface.getOssCurrentUser().setPhone(mTxvPhoneNumber.getText().toString());
            // Name and email
            mOssHostInterface.getOssCurrentUser().setFirstName(mCurrentUser.getUserFirstName());
            mOssHostInterface.getOssCurrentUser().setLastName(mCurrentUser.getUserLastName());
            mOssHostInterface.getOssCurrentUser().setEmail(mCurrentUser.getUserEmail());
        } else {
            // Oss Customer
            mOssHostInterface.getOssCurrentUser().setFirstName(mEdtOwnerFirstName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setLastName(mEdtOwnerLastName.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setEmail(mEdtEmail.getText().toString().trim());
            mOssHostInterface.getOssCurrentUser().setPhone(mEdtPhoneNumber.getText().toString().trim());

        }
        // Vehicle Customer
        mOssHostInterface.setApptRequestCustomer(mOssHostInterface.getOssCurrentUser());
        // A vehicle from the customer preview is reused when present. With no preview, or a
        // preview without a vehicle, one is built from the current vehicle, the favourite dealer's
        // OSS id and pilot flag, the manufacturer id, and the host's year, model, transmission,
        // engine and drivetrain.
        if (mOssHostInterface.getOssCurrentUserPreview() == null) {
            mOssHostInterface.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(
                    mOssHostInterface.getOssCurrentVehicle(),
                    activity, PelvizoApp.getInstance().getFCAEnvironment(),
                    mOssHostInterface.getFavDealer().getOSSDealerId(),
                    mOssHostInterface.getFavDealer().getOssPilotFlag(),
                    mOssHostInterface.getManufacturerId(), mOssHostInterface.getYMMYear(),
                    mOssHostInterface.getYMMModel(), mOssHostInterface.getTransmission(),
                    mOssHostInterface.getEngine(), mOssHostInterface.getDriveTrain()));
        } else {
            OSSCustomerPreview.Vehicle vehicle = mOssHostInterface.getOssCurrentUserPreview().getVehicle();
            if (vehicle != null) {
                mOssHostInterface.setApptRequestVehicle(vehicle);
            } else {
                mOssHostInterface.setApptRequestVehicle(new OSSCustomerPreview.Vehicle(
                        mOssHostInterface.getOssCurrentVehicle(),
                        activity, PelvizoApp.getInstance().getFCAEnvironment(),
                        mOssHostInterface.getFavDealer().getOSSDealerId(),
                        mOssHostInterface.getFavDealer().getOssPilotFlag(),
                        mOssHostInterface.getManufacturerId(), mOssHostInterface.getYMMYear(),
                        mOssHostInterface.getYMMModel(), mOssHostInterface.getTransmission(),
                        mOssHostInterface.getEngine(), mOssHostInterface.getDriveTrain()));
            }
        }

        //Mileage
        mOssHostInterface.setApptRequestMileage(
                new OSSMileage(Integer.valueOf(mEdtMileage.getText().toString().trim()
                        .replaceAll(",", "")), "mileage"));
        // Called last, after customer, vehicle and mileage are set on the host; the mileage is the
        // field text with commas removed, e.g. "30,200" stored as 30200.
        mOssHostInterface.showServicesFragment();
    }


    /**
     * Validate Guest User fields
     */
    private boolean validateGuestUserFields() {
        // Checks run in this order and stop at the first failure: first name, last name, email
        // present, email valid, phone present, phone length, mileage present, mileage above zero.
        // Each failure shows its message and returns true.
        if (TextUtils.isEmpty(mEdtOwnerFirstName.getText().toString().trim())) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter First Name");
            return true;
        }
        if (TextUtils.isEmpty(mEdtOwnerLastName.getText().toString().trim())) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter Last Name");
            return true;
        }
        if (TextUtils.isEmpty(mEdtEmail.getText().toString().trim())) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter Email Address");
            return true;
        }
        if (!Util.validateEmailAddress(mEdtEmail.getText().toString().trim())) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter valid email address");
            return true;
        }
        if (TextUtils.isEmpty(mEdtPhoneNumber.getText().toString().trim())) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter Phone Number");
            return true;
        }
        if (isPhoneNumberInvalid(mEdtPhoneNumber)) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter valid Phone Number");
            return true;
        }
        // Validate Mileage
        if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter vehicle mileage");
            return true;
        }
        // Commas are stripped first so "1,250" parses as 1250; "0" is rejected here.
        if (Integer.valueOf(mEdtMileage.getText().toString().replaceAll(",",
                "")) <= 0) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter valid vehicle mileage");
            return true;
        }
        // Reached only when every check passes; hides an error left from an earlier attempt.
        mLlErrorContainer
                .setVisibility(View.GONE);
        return false;
    }

    /**
     * Validate Signed In user fields
     */
    private boolean validateSignedInUserFields() {
        // Validate phone Number
        if (mEdtPhoneNumberSignedUser != null && mEdtPhoneNumberSignedUser.getVisibility() == View.VISIBLE
                && isPhoneNumberInvalid(mEdtPhoneNumberSignedUser)) {
            // The phone is checked only when the editable field exists and is visible, that is
            // when the host's OSS user has no id; the read-only number is not checked.
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter valid Phone Number");
            return true;
        }
        // Validate Mileage
        if (TextUtils.isEmpty(mEdtMileage.getText().toString().replaceAll(",", ""))) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter vehicle mileage");
            return true;
        }
        // Same mileage rule as for guests: commas removed, and the value must be above zero.
        if (Integer.valueOf(mEdtMileage.getText().toString().replaceAll(",",
                "")) <= 0) {
            mLlErrorContainer
                    .setVisibility(View.VISIBLE);
            mTxvErrorMessage
                    .setText("Please enter valid vehicle mileage");
            return true;
        }
        mLlErrorContainer
                .setVisibility(View.GONE);
        return false;
    }


    /**
     * Shared by both init methods for the recommended-maintenance request; results are applied
     * only once the full-page progress has been hidden.
     */
    private FCAAsyncCallback getMaintenenceCallback = new FCAAsyncCallback() {

        @Override
        public void start() {

        }

        @Override
        public void success(Object result) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // Marks the mileage as fetched so a rebuilt view fills the field from
                    // mVehicleMileage at once.
                    mIsMileageAcquired = true;
                    int mileage = ((MaintenanceStatusData) result).getMileageSchedule().getLastOdometerReading();
                    int oldmileage = -1;
                    if (mOssHostInterface.getApptRequestObject() != null) {
                        OSSMileage ossMileage = mOssHostInterface.getApptRequestObject().getMileage();
                        if (ossMileage != null)
                            oldmileage = ossMileage.getValue();
                    }

                    // The larger of the server's reading and any mileage already on the
                    // appointment request wins, with -1 meaning none. A server reading of 42,000
                    // and a request of 43,100 give 43,100; with no request, 42,000 is used.
                    setMileage(Math.max(mileage, oldmileage));
                }
            });
        }

        @Override
        public void failure(Exception e) {
            // On failure the progress is hidden, the field keeps whatever it held, and
            // mIsMileageAcquired stays false.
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

}
