/*
 * Asks a user whose account was not found to confirm it by typing the email address or phone
 * number that matches a hint from the host's customer preview, then checks that entry with the OSS
 * client. onViewCreated sets the email-or-phone mode once, and that flag drives the labels, input
 * filters, validation and which client call is made. The verify button runs tryVerifyEmail, and
 * its result arrives in verifyCallback. A valid answer stores the customer on the host and opens
 * account details, while invalid answers are counted until the third one sends the user to the
 * non-valid account screen. The chosen dealer's contact details are shown below as another way
 * forward.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSVerifyUserResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CustomFontEditTextUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextInputLayout;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class OssNonValidAccountVerifyFragment extends OssMainFragment {


    /**
     * The current user's vehicle, read once in onCreate; its VIN goes with every verify request.
     */
    VehicleManagerInterface currentVehicle;
    FCAOSSClient fcaossClient;


    /**
     * True when the preview has an email hint. The entry, labels and checks then work for email,
     * and otherwise for a phone number.
     */
    boolean hasEmail;

    /**
     * One input field serves both modes, and its text is sent unchanged as the email or phone
     * value.
     */
    CustomFontEditText emailEntry;
    CustomFontTextView emailAddress;
    CustomFontTextView dealerName;
    CustomFontTextView addressLineOne;
    CustomFontTextView addressLineTwo;
    CustomFontTextView phoneNumber;
    CustomFontTextView website;
    OSSCustomerPreview ossCurrentUserPreview;
    PelvizoDealer favDealer;

    CallToActionButton verifyButton;
    LinearLayout errorContainer;


    /**
     * Counts only the responses the server marks invalid; client failures reported to failure()
     * leave it unchanged. It is reset to 0 in each onViewCreated, so a recreated view starts over.
     */
    int failCount;

    /**
     * With a value of 3, the first two invalid answers show a dialog and the third hands off to
     * showNonValidAccountFragment.
     */
    private static final int MAX_FAILS =3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
        fcaossClient = FCAOSSClient.getInstance();
        // Uses the same favourite-or-nearest fallback as the dealer screen; the preview supplies
        // the hints and the verification link used below.
        favDealer = mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();
        ossCurrentUserPreview = mOssHostInterface.getOssCurrentUserPreview();
    }

    @Override
    public void onStop() {
        // Asks the client to cancel requests made under this fragment's logging tag, which is the
        // tag every verify call passes.
        fcaossClient.cancelAllRequests(getActivity(), this.getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_non_valid_account_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        failCount = 0;
        // Phone mode is chosen whenever the email hint is null, without checking that a phone hint
        // exists.
        hasEmail = ossCurrentUserPreview.getEmailHint() != null;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.account_not_found_title), getString(R.string.account_not_found_sub_title),true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        errorContainer = (LinearLayout) view.findViewById(R.id.ll_oss_missing_account_email_error_container);

        CustomFontTextView emailAddressLabel = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_email_label);
        emailAddressLabel.setText(hasEmail ? "Email: " : "Phone : " );

        emailAddress = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_email);

        if (ossCurrentUserPreview != null){
            emailAddress.setText(hasEmail ? ossCurrentUserPreview.getEmailHint() : ossCurrentUserPreview.getPhoneHint());
        }

        CustomFontTextView label1 = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_label_1);
        label1.setText(getString(hasEmail ? R.string.email_address_not_match_label_1 : R.string.phone_number_not_match_label_1));

        CustomFontTextView label2 = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_label_2);
        label2.setText(getString(hasEmail ? R.string.email_address_not_match_label_2 : R.string.phone_number_not_match_label_2));


        // Read up front but used only in phone mode.
        String phoneFilter = getString(R.string.inv_filter);

        
        emailEntry = (CustomFontEditText) view.findViewById(R.id.edt_oss_missing_account_email_entry);

        CustomFontTextInputLayout hint = (CustomFontTextInputLayout) view.findViewById(R.id.tl_oss_non_valid_account_email);
        hint.setHint(hasEmail ? "Email" : "Phone");


        // Email mode limits input to the email character filter. Phone mode switches to a phone
        // keyboard without suggestions, limits input to inv_filter and caps the length at the
        // stateLimit integer resource.
        if (hasEmail){
            Util.addFilterInputBasedOnCharacters(emailEntry, getString(R.string.email_inv_filter));
        } else {
            emailEntry.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);

            Util.addFilterInputBasedOnCharacters(emailEntry, phoneFilter);

            emailEntry.setMaxLength(getResources().getInteger(R.integer.stateLimit));
        }


        verifyButton = (CallToActionButton) view.findViewById(R.id.btn_oss_missing_account_verify_button);
        verifyButton.setButtonText(getString(R.string.submit));
        verifyButton.setOnClickListener(verifyButtonListener);

        dealerName = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_dealer_name);
        dealerName.setText(favDealer.getName());

        addressLineOne = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_dealer_line_one);
        addressLineOne.setText(favDealer.getAddress());

        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_dealer_line_two);
        addressLineTwo.setText(favDealer.getCity() + ", "
                + favDealer.getState() + "  " +
                Util.formatZipCode(favDealer.getZipCode()));

        int brandTextColor = BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand());
        int color = ContextCompat.getColor(getActivity(), brandTextColor);

        phoneNumber = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_dealer_phone);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(color);

        // Takes the first non-empty number in this order: main, sales, service, parts, body shop.
        // For example, a dealer with an empty main phone but a sales phone shows the sales number.
        // If all are empty, the row is cleared and hidden.
        String phone = null;
        if (!TextUtils.isEmpty(favDealer.getPhone())){
            phone = favDealer.getPhone();
        } else if (!TextUtils.isEmpty(favDealer.getSalesPhone())){
            phone = favDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(favDealer.getServicePhone())){
            phone = favDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(favDealer.getPartsPhone())){
            phone = favDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(favDealer.getBodyShopPhone())){
            phone = favDealer.getBodyShopPhone();
        }

        phoneNumber.setVisibility(phone == null ? View.GONE : View.VISIBLE);
        phoneNumber.setText(phone == null ? "" : Util.formatPhoneNumber(phone) );


        website = (CustomFontTextView) view.findViewById(R.id.tv_oss_missing_account_dealer_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(color);
        String url = favDealer.getUrl();
        // A null or empty URL gives empty text and a hidden row.
        website.setText(TextUtils.isEmpty(url) ? "" : url);
        website.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
    }





    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials the formatted fallback number shown in the row. The dialog text is built from
            // the same number.
            Util.makePhoneCallIntent(phoneNumber.getText().toString(), getActivity(), String.format(getString(R.string.call_dealer_number), phoneNumber.getText().toString()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(getActivity(), favDealer.getUrl());

        }
    };


    private View.OnClickListener verifyButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tryVerifyEmail();
        }
    };

    /**
     * Called only when the server answers invalid. The counter is raised before the comparison, so
     * calls one and two show the dialog and call three opens the non-valid account screen. The
     * dialog's only listener dismisses it and leaves the entry in place for another attempt.
     */
    private void tryAgain(){
        failCount++;
        if (failCount == MAX_FAILS){
            mOssHostInterface.showNonValidAccountFragment();
        } else {
            AlertDialogUtil.showDefaultDialog(
                    getActivity(),
                    R.string.email_address_not_match_alert_title,
                    R.string.email_address_not_match_alert_detail,
                    R.string.try_again,
                    0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    null);

        }
    }


    /**
     * The raw text is read before validation. The helpers mark the field in error and return true
     * on bad input, and errorContainer's visibility follows that result. A request is sent only
     * when the input passes.
     */
    private void tryVerifyEmail(){
        String address = emailEntry.getText().toString();
        boolean hasError;

        if (hasEmail){
            hasError = CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), emailEntry,false);
        } else {
            hasError = CustomFontEditTextUtil.setErrorStateOnBadPhoneNumber(emailEntry, false);
        }

        errorContainer.setVisibility(hasError ? View.VISIBLE : View.GONE);
        if (!hasError){
            if (hasEmail){
                // Both calls send the dealer's OSS id and pilot flag, the VIN, the entered text
                // and the preview's verification link; only the endpoint differs between email and
                // phone.
                fcaossClient.verifyUserByEmailFromOSSLink(
                        PelvizoApp.getInstance().getFCAEnvironment(),
                        getActivity(),
                        getLoggingTag(),
                        favDealer.getOSSDealerId(),
                        favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        address,
                        ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            } else { // Use phone instead
                fcaossClient.verifyUserByPhoneFromOSSLink(
                        PelvizoApp.getInstance().getFCAEnvironment(),
                        getActivity(),
                        getLoggingTag(),
                        favDealer.getOSSDealerId(),
                        favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        address,
                        ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            }

        }
    }

    private FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> verifyCallback = new FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException>() {
        @Override
        public void start() {
            // The progress covers the screen from the start of the request until success or
            // failure hides it.
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(final OSSVerifyUserResponse data) {
            // The valid-or-invalid decision waits until the progress has finished hiding, so the
            // next screen or dialog does not appear beneath it.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    if (data.isValid()){
                        mOssHostInterface.setOssCurrentUser(data.getCustomer());
                        mOssHostInterface.showAccountDetailsFragment();
                    } else {
                        tryAgain();
                    }
                }
            });
        }

        @Override
        public void failure(FCAClientException data) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // The generic error's button reruns tryVerifyEmail, which re-reads and
                    // re-validates the current text instead of resending the old value. A client
                    // failure never counts toward failCount.
                    mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tryVerifyEmail();
                        }
                    });
                }
            });
        }

        @Override
        public void complete() {

        }
    };

    @Override
    protected OssMainFragment newInstance() {
        return null;
    }

}
