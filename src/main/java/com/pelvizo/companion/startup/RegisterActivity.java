/*
 * Runs the email registration screen: the activity hosts a single content area that first shows
 * RegisterFragmentHome and is switched to a confirmation fragment after the server accepts the
 * email. The home fragment checks the typed email locally, calls the registration client and maps
 * server error codes to messages, retrying a set number of times on one specific code. A full-page
 * progress view is shown on start and hidden before either outcome is applied, and the outcome is
 * applied only from the hide callback. The activity also hides the keyboard when a tap lands
 * outside the focused text field.
 */
package com.pelvizo.companion.startup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.registeruser.RegisterUserStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.startup.social.SocialSignOnCompleteAction;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class RegisterActivity extends ToolbarFragmentActivity {

    public static final String TAG_FRAGMENT_HOME = "registeractivity_fragment_tag_home";
    public static final String TAG_FRAGMENT_CONFIRMATION = "registeractivity_fragment_tag_confirmation";

    /**
     * Cap on typed email length, applied as an input filter on the email field.
     */
    public static final int EMAIL_MAXIMUM_INPUT_LENGTH = 150;

    PelvizoApp pelvizoApp;
    FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        fragmentManager = getSupportFragmentManager();
        // Only added on a first start; after recreation the fragment manager restores the existing
        // fragment, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.content, new RegisterFragmentHome(), TAG_FRAGMENT_HOME).commit();
        }
    }

    @Override
    public void goBack() {
        this.finish();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On a touch-down outside the focused EditText's visible area the keyboard is hidden; the
        // event is still passed on so the touch itself works normally.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * Swaps the home fragment for a confirmation fragment configured for registration with the
     * submitted email.
     */
    public void showConfirmationPage(String email) {
        ConfirmationFragment confFrag = new ConfirmationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("confirmationfragment_arg_type", ConfirmationFragment.TYPE_REGISTER);
        bundle.putString("confirmationfragment_arg_email", email);
        confFrag.setArguments(bundle);

        // Uses commitAllowingStateLoss because this runs from the asynchronous registration
        // callback, which can arrive after the activity's state has been saved.
        fragmentManager.beginTransaction().replace(R.id.content, confFrag, TAG_FRAGMENT_CONFIRMATION).commitAllowingStateLoss();
    }


    public static class RegisterFragmentHome extends PelvizoFragment {

        /**
         * Server error codes compared as strings against the client exception's API error code.
         */
        static final String SERVER_ERRORCODE_EMAIL_IN_USE= "155";
        static final String SERVER_ERRORCODE_LDAP_ERROR_SEARCHING_EMAIL = "58";
        static final String SERVER_ERRORCODE_INVALID_EMAIL = "10";

        RegisterActivity registerActivity;

        PelvizoApp pelvizoApp;
        CustomFontEditText emailEntry;
        CustomFontTextView error;
        /**
         * Number of retries already made for the LDAP search error; reset to 0 once the limit is
         * reached.
         */
        int retryCount;

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            try {
                // The fragment calls showConfirmationPage and finish on its host, so any other
                // host is rejected with a RuntimeException when attached.
                registerActivity = (RegisterActivity) activity;
            } catch (ClassCastException ex) {
                throw new RuntimeException("Must be hosted by RegisterActivity", ex);
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_register, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            pelvizoApp = PelvizoApp.getInstance();
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.title_registration), getString(R.string.instructions_registration), true);
            pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.cd_back_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back closes the whole activity with a slide-out transition instead of
                    // popping a fragment.
                    registerActivity.finish();
                    registerActivity.overridePendingTransition(R.anim.anim_push_slide_in_left, R.anim.anim_push_slide_out_right);
                }
            });

            emailEntry = view.findViewById(R.id.email);
            emailEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EMAIL_MAXIMUM_INPUT_LENGTH)});
            emailEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            error = view.findViewById(R.id.email_error);
            error.setVisibility(View.GONE);

            CallToActionButton register = view.findViewById(R.id.button_register);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Whitespace is trimmed before validation, so the value checked and sent is
                    // the trimmed email.
                    String email = emailEntry.getText().toString().trim();
                    // Invalid input shows the error without any network call; valid input hides a
                    // previous error before the request.
                    if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        error.setVisibility(View.VISIBLE);
                        error.setText(R.string.error_email);
                    } else {
                        error.setVisibility(View.GONE);
                        requestRegister(email);
                    }
                }
            });

            SocialOptionsBar socialOptionsBar = view.findViewById(R.id.social_bar);
            // Social sign-on reuses SignInActivity's handler and, on completion, goes straight to
            // the standard app entry.
            socialOptionsBar.setCallback(SignInActivity.getCallbackForSocialHandling(pelvizoFragmentCallback.getProgressView(), getActivity(), new SocialSignOnCompleteAction() {
                @Override
                public void socialSignOnComplete() {
                    NavigationUtil.handleAppEntry(getActivity());
                }
            }));

            // When social sign-on is off both the divider and the bar become INVISIBLE rather than
            // GONE, so they keep their space in the layout.
            if (!pelvizoApp.isSocialSignOnEnabled()) {
                View dividerBar = view.findViewById(R.id.social_divider);
                if (dividerBar != null) {
                    dividerBar.setVisibility(View.INVISIBLE);
                }

                View socialOptionBarView = view.findViewById(R.id.social_bar);
                if (socialOptionBarView != null) {
                    socialOptionBarView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Sends the registration request tagged with this fragment's logging tag, the same tag
         * onStop uses to cancel pending requests.
         */
        private void requestRegister(final String email) {
            FCAVADBClient.doRegisterUser(pelvizoApp.getFCAEnvironment(),
                    getActivity(),
                    getLoggingTag(),
                    email,
                    pelvizoApp.getAppFlavorBrand(),
                    false,
                    SignInUtil.getEncodedGigyaToken(),
                    SignInUtil.getEncodedGigyaSecret(),
                    new FCAAsyncCallback<RegisterUserStatusData, FCAClientException>() {

                        @Override
                        public void start() {
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(RegisterUserStatusData registerUserStatusData) {
                            AnalyticsUtil.adobeTrackAction("registration", "registration", "default", null);
                            // Confirmation is shown only after the progress view reports it has
                            // hidden.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    registerActivity.showConfirmationPage(email);
                                }
                            });
                        }

                        @Override
                        public void failure(final FCAClientException apiError) {
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    // Mapping of failures: a missing code, or any code other than
                                    // 58 and 155, shows the internal error; 155 shows the
                                    // email-in-use message.
                                    if(!TextUtils.isEmpty(apiError.getApiErrorCode())) {
                                        if(apiError.getApiErrorCode().equals(SERVER_ERRORCODE_LDAP_ERROR_SEARCHING_EMAIL)) {
                                            // Example: with retryCount at 0 the first failure with
                                            // code 58 sets it to 1 and resends; the sixth such
                                            // failure in a row finds 5, resets it to 0 and shows
                                            // the internal error, so at most six requests are
                                            // sent.
                                            if(retryCount < 5) { // retry 5 times
                                                retryCount++;
                                                requestRegister(email);
                                                // Returning here skips showing the error while the
                                                // retry is in flight.
                                                return;
                                            } else {
                                                retryCount = 0;
                                                error.setText(R.string.error_internal);

                                            }
                                        } else if(apiError.getApiErrorCode().equals(SERVER_ERRORCODE_EMAIL_IN_USE)) {
                                            error.setText(R.string.error_email_in_use);
                                        } else {
                                            error.setText(R.string.error_internal);
                                        }
                                    } else {
                                        error.setText(R.string.error_internal);
                                    }

                                    // Handle failure events
                                    error.setVisibility(View.VISIBLE);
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
            // Cancels pending requests made under this fragment's logging tag when it stops.
            FCAVADBClient.cancelAllRequests(getActivity(), getLoggingTag());
            super.onStop();
        }

    }
}
