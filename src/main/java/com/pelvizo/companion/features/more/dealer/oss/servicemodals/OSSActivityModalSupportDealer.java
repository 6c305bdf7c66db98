/*
 * Shows a dealer that supports the service and lets the user either return a navigation choice or
 * make that dealer preferred. startForResultWithDealer packs display strings and a JSON copy of
 * the dealer into the intent. onCreate fills the dealer views from the extras, rebuilds the dealer
 * from the JSON, and wires the two buttons only when both the current user and the dealer are
 * available. The primary button returns FIND_ANOTHER_DEALER or VIEW_PREFERRED_DEALER, depending on
 * whether the user already prefers a different dealer. The secondary button saves this dealer as
 * preferred before returning MAKE_PREFERRED_DEALER.
 */
package com.pelvizo.companion.features.more.dealer.oss.servicemodals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.OSSModalUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class OSSActivityModalSupportDealer extends AppStateListenerActivity {

    /**
     * Every RESULT_OK intent from this modal carries one of the three values below under this key.
     */
    public static final String SUPPORTED_DEALER_RESULT_KEY = "supported_result_key";

    public static final String FIND_ANOTHER_DEALER = "find_another_dealer";
    public static final String VIEW_PREFERRED_DEALER = "view_preferred_dealer";
    public static final String MAKE_PREFERRED_DEALER = "make_preferred_dealer";

    /**
     * Extra key for the JSON-serialized dealer; the launcher and onCreate must use the same key.
     */
    private static final String DEALER_JSON = "display_dealer_code";
    /**
     * Assigned only in startForResultWithDealer, where it serializes the dealer; onCreate parses
     * with its own instance so it does not depend on that launcher having run in the same process.
     */
    private static Gson gson;

    /**
     * Both isPreferred and dealer must be non-null, because the ternary unboxes isPreferred and
     * the dealer getters are called directly; isPreferred only chooses the header string. The
     * literal extra keys match the ones the unsupported-dealer launcher uses, so both modals pass
     * dealer details in one shared format.
     */
    public static void startForResultWithDealer(Activity activity, PelvizoDealer dealer,
                                                Boolean isPreferred, int requestCode) {
        Intent intent = new Intent(activity, OSSActivityModalSupportDealer.class);
        intent.putExtra("dealer_header_text_key", isPreferred ?
                activity.getString(R.string.oss_model_your_preferred_header) :
                activity.getString(R.string.oss_model_preferred_header));
        intent.putExtra("dealer_name_key", dealer.getName());
        intent.putExtra("dealer_address_key", dealer.getAddress());
        intent.putExtra("dealer_city_key", dealer.getDealershipCityLine());
        intent.putExtra("dealer_phone_key", Util.formatPhoneNumber(dealer.getDisplayPhone()));
        gson = new Gson();
        // The whole dealer is serialized so onCreate can rebuild a PelvizoDealer to pass to
        // setPreferredDealer.
        intent.putExtra(DEALER_JSON, gson.toJson(dealer));

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oss_modal_supported_dealer);
        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.custom_dialog_title);
        title.setText(R.string.oss_modal_title);
        final ImageView closeButton = (ImageView) findViewById(R.id.custom_dialog_x_button);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_modal));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // populate dealer details
        Bundle bundle = getIntent().getExtras();
        // dealer stays null if there are no extras, the JSON extra is missing, or parsing throws;
        // parse errors are only logged, and the null dealer sends onCreate to the error dialog
        // below.
        PelvizoDealer dealer = null;
        if (bundle != null) {
            OSSModalUtil.populateModalDealershipInformation(this, getWindow().getDecorView(), bundle);
            String dealerJson = bundle.getString(DEALER_JSON, "");
            try {
                dealer = new Gson().fromJson(dealerJson, PelvizoDealer.class);
            } catch (Exception error) {
                log(error.getMessage());
            }
        }

        final UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        final FullPageBrandedProgress progress = (FullPageBrandedProgress) findViewById(R.id.full_page_branded_progress);
        final CallToActionButton primaryButton = (CallToActionButton) findViewById(R.id.button_primary);

        // Without a user or dealer, only the error dialog is shown and neither action button gets
        // a listener; the close icon still finishes the modal.
        if (currentUser == null || dealer == null) {
            showErrorMessage();
        } else {
            // True only when the user has a preferred dealer whose code differs from this one.
            // With preferred code A and this dealer B it is true. With no preferred dealer, or
            // with preferred code B, it is false and the primary button keeps its layout text.
            final boolean viewPreferred = currentUser.getPreferredDealer() != null
                    && !currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode());
            // A final copy is needed because the anonymous listener can only capture effectively
            // final locals, and dealer is reassigned above.
            final PelvizoDealer finalDealer = dealer;
            if (viewPreferred) {
                primaryButton.setButtonText(getString(R.string.oss_modal_view_preferred));
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (!viewPreferred) {
                        intent.putExtra(SUPPORTED_DEALER_RESULT_KEY, FIND_ANOTHER_DEALER);
                    } else {
                        intent.putExtra(SUPPORTED_DEALER_RESULT_KEY, VIEW_PREFERRED_DEALER);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });

            CallToActionButton secondaryButton = (CallToActionButton) findViewById(R.id.button_secondary);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The save is asynchronous. start shows the full-page progress, and both
                    // outcomes hide it before acting, so the result is set and the modal closed
                    // only after the progress has finished hiding.
                    currentUser.setPreferredDealer(getLoggingTag(), finalDealer, new PelvizoAsyncCallback<Void, Exception>() {
                        @Override
                        public void start() {
                            progress.show();
                        }

                        @Override
                        public void success(Void returnObj) {
                            progress.hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    Intent intent = new Intent();
                                    intent.putExtra(SUPPORTED_DEALER_RESULT_KEY, MAKE_PREFERRED_DEALER);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }

                        @Override
                        public void failure(Exception error) {
                            // On failure the modal stays open behind the error dialog, so the user
                            // can try again or close it.
                            progress.hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    showErrorMessage();
                                }
                            });
                        }

                        @Override
                        public void complete() {

                        }
                    });
                }
            });
        }
    }

    // Shows a generic error message
    private void showErrorMessage() {
        // Passes an empty title, an empty negative-button string and a null negative listener; the
        // OK handler dismisses only the dialog and leaves this activity open.
        AlertDialogUtil.showDefaultDialog(this, "", getString(R.string.message_generic_error_dialog),
                getString(R.string.generic_ok_button), "",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null);
    }
}
