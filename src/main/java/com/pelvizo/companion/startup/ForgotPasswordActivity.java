/*
 * Runs the password-reset flow. onCreate puts ForgotPasswordFragmentHome in fragments_container;
 * that fragment validates the typed email and sends the reset request through FCAVADBClient. On
 * success it calls the activity's showConfirmationPage, which swaps in a ConfirmationFragment of
 * type TYPE_PASSWORD. The fragment requires this activity as its host, because onAttach casts to
 * it. goBack and the toolbar back button both finish the activity with a right-slide animation,
 * and touching outside a focused text field hides the keyboard.
 */
package com.pelvizo.companion.startup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class ForgotPasswordActivity extends ToolbarFragmentActivity {
    /**
     * Applied to the email field as a LengthFilter, so any typing past 150 characters is dropped.
     */
    public static final int EMAIL_MAXIMUM_INPUT_LENGTH = 150;
    public static final String TAG_FRAGMENT_HOME = "passwordactivity_fragment_tag_home";
    public static final String TAG_FRAGMENT_CONFIRMATION = "passwordactivity_fragment_tag_confirmation";

    PelvizoApp pelvizoApp;
    FragmentManager fragmentManager;

    @Override
    public void goBack() {
        ForgotPasswordActivity.this.finish();
        ForgotPasswordActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        fragmentManager = getSupportFragmentManager();
        // On re-creation the FragmentManager restores the home fragment itself; adding it again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.fragments_container, new ForgotPasswordFragmentHome(), TAG_FRAGMENT_HOME).commit();
        }
    }

    /**
     * Replaces current fragment with confirmation page
     */
    public void showConfirmationPage(String email) {
        Fragment fragment = new ConfirmationFragment();

        Bundle args = new Bundle();
        // TYPE_PASSWORD gives the password-request header and hides the register-only link that
        // would open this activity again.
        args.putInt(ConfirmationFragment.ARG_TYPE, ConfirmationFragment.TYPE_PASSWORD);
        args.putString(ConfirmationFragment.ARG_EMAIL, email);
        fragment.setArguments(args);

        // commitAllowingStateLoss does not throw if state was already saved, but the replace may
        // then be lost if the activity is recreated.
        fragmentManager.beginTransaction()
                        .replace(R.id.fragments_container, fragment, TAG_FRAGMENT_CONFIRMATION)
                        .commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touch-down is checked, so drags and lifts never close the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // A tap inside the focused field's visible rectangle keeps the keyboard open; a
                // tap anywhere else hides it.
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the tap that caused
        // it.
        return super.dispatchTouchEvent(ev);
    }


    /**
     * The first page of the flow: an email field, an error line and a reset button that starts the
     * server request.
     */
    public static class ForgotPasswordFragmentHome extends PelvizoFragment {

        PelvizoApp pelvizoApp;
        CustomFontEditText emailEntry;
        CustomFontTextView error;
        ForgotPasswordActivity forgotPasswordActivity;

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // Fails at attach time if the host is another activity, because success later
                // calls showConfirmationPage on this reference.
                forgotPasswordActivity = (ForgotPasswordActivity) context;
            } catch (ClassCastException e) {
                throw new RuntimeException("Must be hosted by ForgotPasswordActivity", e);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_forgot_password_home, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            pelvizoApp = PelvizoApp.getInstance();

            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.ets_pg_forot_psswd_header), getString(R.string.epf_pg_set_new_password), true);

            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.etc_btn_back), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forgotPasswordActivity.finish();
                    forgotPasswordActivity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                }
            });

            emailEntry = (CustomFontEditText) view.findViewById(R.id.text_edit_password);
            // The field is limited to EMAIL_MAXIMUM_INPUT_LENGTH and given an email keyboard,
            // although its view id reads as a password field.
            emailEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EMAIL_MAXIMUM_INPUT_LENGTH)});
            emailEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            error = (CustomFontTextView) view.findViewById(R.id.error);
            // INVISIBLE rather than GONE keeps the error line's space, so showing a message later
            // does not shift the layout.
            error.setVisibility(View.INVISIBLE);
            CallToActionButton btn_getPsswd = (CallToActionButton) view.findViewById(R.id.btn_reset_password);

            btn_getPsswd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String email = emailEntry.getText().toString().trim();

                    // Validation uses the platform's Patterns.EMAIL_ADDRESS; only a full match
                    // reaches the network request.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        error.setVisibility(View.VISIBLE);
                        error.setText(R.string.enter_valid_email);
                        Util.getVersionName();
                    } else {
                        AnalyticsUtil.adobeTrackAction("forgotPassword", "forgotPassword", "default", null);
                        error.setVisibility(View.INVISIBLE);
                        requestPasswordReset(email);
                    }
                }
            });
        }

        static final String SERVER_ERRORCODE_EMAIL_NOT_FOUND = "9";

        private void requestPasswordReset(final String email) {
            // Stays false when no user is signed in; otherwise it follows the current user's
            // social state.
            boolean isSocial = false;
            if (pelvizoApp.getCurrentUser() != null) {
                isSocial = pelvizoApp.getCurrentUser().hasSocialState();
            }

            // The request is tagged with getLoggingTag(), the same tag onStop uses to cancel it.
            FCAVADBClient.requestResetPassword(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(), getLoggingTag(), email, isSocial, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {

                @Override
                public void start() {
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(VADBUpdateResponse responseBody) {
                    // Navigation waits for the progress overlay to finish hiding, so the
                    // confirmation page never appears under it.
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            forgotPasswordActivity.showConfirmationPage(email);
                        }
                    });
                }

                @Override
                public void failure(final FCAClientException apiError) {
                    // Every failure shows the same generic message; the exception's details are
                    // not shown to the user.
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            error.setVisibility(View.VISIBLE);
                            error.setText(R.string.forgot_password_request_failed);
                            Util.getVersionName();
                        }
                    });
                }

                @Override
                public void complete() {
                }
            });
        }

        @Override
        public void onStop() {
            // Cancelling before super.onStop keeps late callbacks from touching a stopped
            // fragment's views.
            FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
            super.onStop();
        }
    }

}
