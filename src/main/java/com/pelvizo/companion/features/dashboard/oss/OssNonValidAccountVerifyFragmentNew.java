/*
 * Shows a screen where the user proves who they are by typing an email address or a phone number,
 * then checks that entry with FCAOSSClient against the customer verification link. Whether the
 * screen asks for email or phone depends on the host's OSS customer preview, and that one choice
 * drives the labels, the input filters, the local check and which server call is made. Each
 * attempt is checked locally first and then sent to the server; verifyCallback either hands the
 * matched customer to the host or counts a failed try. After three unmatched tries the host
 * switches to the non-valid account screen. The chosen dealer's contact card is filled in under
 * the form.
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
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSCustomerPreview;
import com.obdaren.fcaclient.data.oss.OSSVerifyUserResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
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

/**
 * Inputs Phone or Email to attempt verify ossv2.
 */

public class OssNonValidAccountVerifyFragmentNew extends PelvizoFragment {

    /**
     * Number of unmatched server answers after which tryAgain passes control to the host's
     * non-valid account screen instead of offering another try.
     */
    private static final int MAX_FAILS = 3;

    int failCount; // May give more than one shot, compare count with MAX_FAILS

    /**
     * Dealer shown in the contact card, whose OSS id and pilot flag are sent with each verify
     * request; set in onCreate.
     */
    PelvizoDealer favDealer;
    /**
     * Preview from the host: its email hint decides which kind of entry this screen asks for, and
     * its verification link is sent with each request.
     */
    OSSCustomerPreview ossCurrentUserPreview;

    VehicleManagerInterface currentVehicle;
    FCAOSSClient fcaossClient;

    // OSS Fragment to Activity Communication
    private YourDealerActivity activity;
    protected OSSHostInterface mOssHostInterface;

    // Layout references
    CustomFontTextView dealerName, addressLineOne, addressLineTwo, phoneNumber, website;
    CustomFontEditText emailEntry;
    CallToActionButton verifyButton;
    CustomFontTextView emailAddress;
    LinearLayout errorContainer;

    /**
     * True when the preview has an email hint; every email-or-phone branch in onViewCreated and
     * tryVerifyEmail reads this flag.
     */
    boolean hasEmail;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts must succeed, and an exception from either one is rethrown as
        // ClassCastException, so a host that is a YourDealerActivity but not an OSSHostInterface
        // also fails here; onAttach runs before onCreate, so the host interface is ready there.
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = (OSSHostInterface) context;
        } catch (final Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentVehicle = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle();

        fcaossClient = FCAOSSClient.getInstance();

        // Uses the favourite dealer, or the nearest dealer when the host has no favourite.
        favDealer = mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() : mOssHostInterface.getFavDealer();

        ossCurrentUserPreview = mOssHostInterface.getOssCurrentUserPreview();
    }

    @Override
    public void onStop() {
        // Cancels requests sent under this fragment's logging tag, the same tag both verify calls
        // use, so a verify started here is dropped once the screen stops.
        fcaossClient.cancelAllRequests(activity, getLoggingTag());

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_non_valid_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resets the attempt counter each time the view is built, so coming back to this screen
        // gives the full three tries again.
        failCount = 0;

        // Only a null hint means phone mode; an empty email hint still counts as email.
        hasEmail = ossCurrentUserPreview.getEmailHint() != null;

        // Main Toolbar Title
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.navbar_main_header), getString(R.string.navbar_section_header_account), true);

        // No right toolbar button on this screen
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.accessibility_back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        errorContainer = view.findViewById(R.id.error_container);

        ((CustomFontTextView) view.findViewById(R.id.oss_account_non_valid_phone_heading)).setText(hasEmail ? "Email: " : "Phone : ");
        emailAddress = view.findViewById(R.id.oss_account_non_valid_phone);

        if (ossCurrentUserPreview != null) {
            // this will either be phone or email based on what the link is for
            emailAddress.setText(hasEmail ? ossCurrentUserPreview.getEmailHint() : ossCurrentUserPreview.getPhoneHint());
        }

        ((CustomFontTextView) view.findViewById(R.id.oss_non_valid_account_heading)).setText(getString(hasEmail ? R.string.oss_non_valid_account_heading_email : R.string.oss_non_valid_account_heading_phone));
        ((CustomFontTextView) view.findViewById(R.id.oss_non_valid_account_subtext)).setText(getString(hasEmail ? R.string.oss_non_valid_account_subtext_email : R.string.oss_account_non_valid_phone_subtext));
        String oss_non_valid_phone_filter = getString(R.string.oss_non_valid_phone_filter);
        emailEntry = view.findViewById(R.id.oss_non_valid_email_field);
        CustomFontTextInputLayout oss_non_valid_email_field_wrapper = view.findViewById(R.id.oss_non_valid_email_field_wrapper);

        oss_non_valid_email_field_wrapper.setHint(hasEmail ? "Email" : "Phone");

        // Email mode only limits which characters can be typed; phone mode also switches to a
        // phone keypad and limits the length to the phone_length integer resource.
        if (hasEmail){
            Util.addFilterInputBasedOnCharacters(emailEntry, getString(R.string.oss_non_valid_email_filter));
        }
        else {
            // Phone keypad
            emailEntry.addInputToNoSuggestions(InputType.TYPE_CLASS_PHONE);

            // Filter out anything not a number
            Util.addFilterInputBasedOnCharacters(emailEntry, oss_non_valid_phone_filter);

            // Filter max length of a phone number.
            emailEntry.setMaxLength(getResources().getInteger(R.integer.phone_length));

        }

        verifyButton = view.findViewById(R.id.oss_non_valid_email_verify_button);
        verifyButton.setButtonText(getString(R.string.oss_non_valid_enter_account_button_email));
        verifyButton.setOnClickListener(verifyButtonListener);

        dealerName = view.findViewById(R.id.dealer_detail_dealer_name);
        dealerName.setText(favDealer.getName());
        addressLineOne = view.findViewById(R.id.dealer_detail_address_line_1);

        addressLineOne.setText(favDealer.getAddress());
        addressLineTwo = view.findViewById(R.id.dealer_detail_address_line_2);

        // Second address line, with city, state and then the zip code as shaped by
        // Util.formatZipCode.
        addressLineTwo.setText(favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode()));



        phoneNumber = view.findViewById(R.id.dealer_detail_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);

        // Brand text colour, shared by the phone and website links so they look tappable.
        int iColor = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        phoneNumber.setTextColor(iColor);

        // Takes the first non-empty number in the order main, sales, service, parts, body shop;
        // for example, an empty main number and a sales number of 1234567890 shows the sales
        // number. If none is found, phone stays null and the phone view is hidden.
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

        phoneNumber.setVisibility(phone == null ? View.GONE : View.VISIBLE);
        phoneNumber.setText(phone == null ? "" : Util.formatPhoneNumber(phone));


        website = view.findViewById(R.id.dealer_detail_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(iColor);
        String url = favDealer.getUrl();

        website.setText(TextUtils.isEmpty(url) ? "" : url);
        // The website link is hidden when the dealer has no URL.
        website.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);
    }

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dials whatever text the phone view shows, which is the formatted number chosen in
            // onViewCreated; the same text fills the confirmation prompt.
            Util.makePhoneCallIntent(phoneNumber.getText().toString(),
                    activity, String.format(getString(R.string.dialog_make_phone_call_before_with_custom_number), phoneNumber.getText().toString()),
                    null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(activity, favDealer.getUrl());
        }
    };

    private View.OnClickListener verifyButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tryVerifyEmail();
        }
    };

    /**
     * Counts one unmatched answer from the server. The first and second show a try-again dialog
     * that only dismisses itself; on the third, failCount reaches MAX_FAILS and the host switches
     * screens.
     */
    private void tryAgain() {
        failCount++;

        if (failCount == MAX_FAILS) {
            mOssHostInterface.showNonValidAccountFragment();
        } else {
           AlertDialogUtil.showDefaultDialog(activity, R.string.error_verify_user_not_matched_heading, R.string.error_verify_user_not_matched_message, R.string.try_again_button, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null);
        }
    }

    /**
     * Checks the entry locally and contacts the server only when that check passes; the error
     * container is shown or hidden to match the local result.
     */
    private void tryVerifyEmail() {
        String input = emailEntry.getText().toString();

        // Each util call returns true when the entry is a bad email or phone number; hasEmail
        // decides which check runs.
        boolean fail = hasEmail ? CustomFontEditTextUtil.setErrorStateOnBadEmail(activity, emailEntry, false) :
        CustomFontEditTextUtil.setErrorStateOnBadPhoneNumber(emailEntry, false);

        errorContainer.setVisibility(fail ? View.VISIBLE : View.GONE);

        // Server check
        if (!fail) {
            // Both requests carry the dealer's OSS id and pilot flag, the current VIN, the raw
            // entry and the preview's verification link, and report back to verifyCallback.
            if (hasEmail) {
                fcaossClient.verifyUserByEmailFromOSSLink(
                        PelvizoApp.getInstance().getFCAEnvironment(), activity,  getLoggingTag(),
                        favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(), input,
                        ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            } else {
                fcaossClient.verifyUserByPhoneFromOSSLink(
                        PelvizoApp.getInstance().getFCAEnvironment(), activity, getLoggingTag(),
                        favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(),
                        currentVehicle.getVIN(), input,
                        ossCurrentUserPreview.getCustomerVerificationLink(),
                        verifyCallback);
            }
        }
    }

    /**
     * Shared by both verify calls. start shows the full-page progress, and each outcome waits
     * until that progress has finished hiding before it acts, so dialogs and screen changes only
     * appear after the overlay is gone.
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

                    // A valid answer stores the returned customer on the host before the account
                    // details screen is shown; an invalid one counts as a failed try.
                    if (result.isValid()) {
                        mOssHostInterface.setOssCurrentUser(result.getCustomer());
                        mOssHostInterface.showAccountDetailsFragment();
                    }
                    else
                        tryAgain();
                }
            });
        }

        @Override
        public void failure(FCAClientException e) {

            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {

                    // A client or network failure does not count toward MAX_FAILS; the generic
                    // error dialog's button resends using whatever text the field holds at that
                    // moment.
                    mOssHostInterface.showGenericErrorMessage(new DialogInterface.OnClickListener(){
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



}
