/*
 * Shows a screen where the user confirms their identity by typing either an email address or a
 * phone number, plus a contact card for the favourite dealer. The mode is chosen by whether the
 * customer preview from OSSHost has an email hint. onCreate takes the dealer and preview from
 * OSSHost before onViewCreated uses them. The verify button checks the entry locally, then sends
 * it to FCAOSSClient, and verifyCallback handles the reply. A valid reply stores the customer and
 * opens account details, and three rejected replies open the non-valid-account screen. Client
 * failures offer a retry instead, and onStop cancels requests made under this fragment's logging
 * tag.
 */
package com.pelvizo.companion.features.more.dealer.oss;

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
import com.pelvizo.companion.base.OSSFragment;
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

public class OSSFragmentNonValidAccountVerify extends OSSFragment {

    /**
     * tryAgain compares the count to this value with ==, counting up from the 0 set in
     * onViewCreated, so the third rejected reply leaves the screen.
     */
    private static final int MAX_FAILS = 3;

    VehicleManagerInterface currentVehicle;
    FCAOSSClient fcaossClient;
    PelvizoDealer favDealer;
    OSSCustomerPreview ossCurrentUserPreview;

    LinearLayout errorContainer;

    CustomFontEditText emailEntry;

    CustomFontTextView emailAddress;

    CallToActionButton verifyButton;

    CustomFontTextView dealerName;

    CustomFontTextView addressLineOne;

    CustomFontTextView addressLineTwo;

    CustomFontTextView phoneNumber;

    CustomFontTextView website;

    /**
     * hasEmail decides the labels, input filters and which verify call is made; failCount counts
     * only replies whose isValid is false.
     */
    boolean hasEmail;
    int failCount;

    /**
     * Dials the text shown in phoneNumber, which is the number already formatted in onViewCreated,
     * and builds the confirmation message from that same text.
     */
    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.makePhoneCallIntent(
                    phoneNumber.getText().toString(),
                    getActivity(),
                    String.format(getString(R.string.dialog_phone_message), phoneNumber.getText().toString()),
                    null);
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
     * Both verify calls share this callback, and each result is handled only inside the hide
     * listener, so navigation and dialogs happen after the progress overlay is gone.
     */
    private FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException> verifyCallback = new FCAAsyncCallback<OSSVerifyUserResponse, FCAClientException>() {
        @Override
        public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(final OSSVerifyUserResponse result) {

            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    if (result.isValid()) {
                        // The customer is stored in OSSHost before account details are shown, so
                        // that screen can read it from there.
                        OSSHost.setOssCurrentUser(result.getCustomer());
                        OSSHost.showAccountDetailsFragment();
                    } else {
                        tryAgain();
                    }
                }
            });
        }

        @Override
        public void failure(FCAClientException exception) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // Client failures do not add to failCount; the dialog button reruns
                    // tryVerifyEmail with whatever the field holds at that moment.
                    OSSHost.showGenericErrorMessage(new DialogInterface.OnClickListener() {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields are read without null checks in onViewCreated and tryVerifyEmail, so
        // OSSHost must already hold the dealer and the preview when this fragment is created.
        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();
        fcaossClient = FCAOSSClient.getInstance();
        favDealer = OSSHost.getFavDealer();
        ossCurrentUserPreview = OSSHost.getOssCurrentUserPreview();
    }

    @Override
    public void onStop() {
        // Cancels requests that were issued under the same logging tag the verify calls pass in.
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_non_valid_account_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resetting here means each new view of this fragment starts again with three tries.
        failCount = 0;
        hasEmail = ossCurrentUserPreview.getEmailHint() != null;

        PelvizoDealer dealer = OSSHost.getFavDealer();

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.oss_toolbar_review_account), getString(R.string.oss_account_my_owner_info), true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.tooltip_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        errorContainer = view.findViewById(R.id.oss_nvas_email_phone_entry_error);
        ((CustomFontTextView) view.findViewById(R.id.oss_nvas_verify_cta_prefix)).setText(hasEmail ? "Email: " : "Phone : ");
        emailAddress = (CustomFontTextView) view.findViewById(R.id.oss_nvas_email_hint);
        if (ossCurrentUserPreview != null) {
            emailAddress.setText(hasEmail ? ossCurrentUserPreview.getEmailHint() : ossCurrentUserPreview.getPhoneHint());
        }
        ((CustomFontTextView) view.findViewById(R.id.oss_nvas_verify_email_hint)).setText(getString(hasEmail ? R.string.oss_nvas_verify_email_hint : R.string.oss_nvas_verify_phone_too));
        ((CustomFontTextView) view.findViewById(R.id.oss_nvas_verify_email_ebob)).setText(getString(hasEmail ? R.string.oss_nvas_ebob_email : R.string.oss_nvas_ebob_message));

        String phoneNumberFilter = getString(R.string.filter_digits_only);
        emailEntry = (CustomFontEditText) view.findViewById(R.id.oss_nvas_verify_email_input);
        ((CustomFontTextInputLayout) view.findViewById(R.id.oss_nvas_email_entry_container)).setHint(hasEmail ? "Email" : "Phone");
        // Email mode restricts the field to email characters. Phone mode switches to a phone
        // keyboard with no suggestions, allows digits only and caps the length at a resource
        // integer.
        if (hasEmail) {
            Util.addFilterInputBasedOnCharacters(emailEntry, getString(R.string.filter_email));
        } else {
            emailEntry.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);
            Util.addFilterInputBasedOnCharacters(emailEntry, phoneNumberFilter);
            emailEntry.setMaxLength(getResources().getInteger(R.integer.phone_length_until_formatting));
        }

        verifyButton = (CallToActionButton) view.findViewById(R.id.oss_nvas_verify_cta);
        verifyButton.setButtonText(getString(R.string.ux_button_verify));
        verifyButton.setOnClickListener(verifyButtonListener);

        dealerName = (CustomFontTextView) view.findViewById(R.id.oss_account_dealer_name);
        dealerName.setText(favDealer.getName());

        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_account_address_line_1);
        addressLineOne.setText(favDealer.getAddress());

        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_account_address_line_2);
        // For example, Springfield, IL and a zip code become "Springfield, IL  " followed by the
        // zip as formatted by Util.formatZipCode, with two spaces before the zip.
        addressLineTwo.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));

        int textColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_account_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(textColor);

        // Uses the first non-empty number in this order: main, sales, service, parts, body shop.
        // For example, an empty main number and a sales number of "5551234567" give the sales
        // number. If none is set, number stays null and the phone view is hidden.
        String number = null;
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            number = dealer.getPhone();
        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
            number = dealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
            number = dealer.getServicePhone();
        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
            number = dealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            number = dealer.getBodyShopPhone();
        }

        phoneNumber.setVisibility(number == null ? View.GONE : View.VISIBLE);
        phoneNumber.setText(number == null ? "" : Util.formatPhoneNumber(number));

        website = (CustomFontTextView) view.findViewById(R.id.oss_account_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(textColor);

        // A null or empty URL hides the website line; the listener still reads favDealer's URL
        // when tapped.
        String webpage = dealer.getUrl();
        website.setText(TextUtils.isEmpty(webpage) ? "" : webpage);
        website.setVisibility(TextUtils.isEmpty(webpage) ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs only for replies with isValid false. The first and second rejections show a sorry
     * dialog that simply closes. The third makes failCount equal MAX_FAILS and moves to the
     * non-valid-account screen.
     */
    private void tryAgain() {
        failCount++;
        if (failCount == MAX_FAILS) {
            OSSHost.showNonValidAccountFragment();
        } else {
            AlertDialogUtil.showDefaultDialog(
                    getActivity(),
                    R.string.oss_alert_sorry,
                    R.string.oss_nvas_verify_try_again_title,
                    R.string.close,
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
     * The util call both checks the entry and sets the field's error state, and errorContainer's
     * visibility follows that same result. The request is sent only for input that passes.
     */
    private void tryVerifyEmail() {
        String entryText = emailEntry.getText().toString();
        // true when the entry is invalid and its error state was set
        boolean badInput = hasEmail ? CustomFontEditTextUtil.setErrorStateOnBadEmail(getActivity(), emailEntry, false) : CustomFontEditTextUtil.setErrorStateOnBadPhoneNumber(emailEntry, false);

        errorContainer.setVisibility(badInput ? View.VISIBLE : View.GONE);

        // Both branches pass the same arguments, including the raw entry text and the preview's
        // verification link; only the email or phone endpoint differs.
        if (!badInput) {
            if (hasEmail) {
                fcaossClient.verifyUserByEmailFromOSSLink(PelvizoApp.getInstance().getFCAEnvironment(),
                        getActivity(),
                        getLoggingTag(),
                        favDealer.getOSSDealerId(),
                        favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        entryText,
                        ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            } else {
                fcaossClient.verifyUserByPhoneFromOSSLink(PelvizoApp.getInstance().getFCAEnvironment(),
                        getActivity(),
                        getLoggingTag(),
                        favDealer.getOSSDealerId(),
                        favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(),
                        entryText,
                        ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            }
        }
    }

    @Override
    protected OSSFragment newInstance() {
        return null;
    }
}
