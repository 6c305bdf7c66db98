/*
 * Runs the sign-in screen, where a user signs in with a typed email and password, with stored
 * credentials decrypted after a fingerprint scan, or through the social login bar. The typed and
 * social paths first check a SecureStore list of user ids and, if the id is missing, require
 * terms-and-conditions acceptance before calling SignInUtil. Each attempt shows the full-page
 * progress overlay. Success ends in signInComplete, which sets RESULT_OK and finishes once the
 * overlay hides; failure hides the overlay and shows an inline error or a dialog. Client requests
 * tagged with this activity's logging tag are cancelled in onStop.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.SocialOptionsUser;
import com.pelvizo.companion.startup.fingerprint.ActionSheetFingerprintActivity;
import com.pelvizo.companion.startup.fingerprint.FingerprintDialogFragment;
import com.pelvizo.companion.startup.social.AccountSetupActivity;
import com.pelvizo.companion.startup.social.SocialSignOnCompleteAction;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.util.TestingUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Implements SocialSignOnCompleteAction so the social callback built in onCreate can send
 * completion back into signInComplete.
 */
public class SignInActivity extends DebugLoggingActivity implements SocialSignOnCompleteAction {

    /**
     * Enforced through an InputFilter.LengthFilter, which truncates longer input; pasting 60
     * characters into the password field keeps only the first 50.
     */
    public static final int EMAIL_MAXIMUM_INPUT_LENGTH = 150;
    public static final int PASSWORD_MAXIMUM_INPUT_LENGTH = 50;
    private static final String TWITTER_PROVIDER = "twitter";
    private static final String PROVIDER_KEY = "provider";
    /**
     * Written as true in the "app_state_shared_preferences" file when the user reaches fingerprint
     * sign-in without stored credentials.
     */
    public static final String SHOW_FINGERPRINT_SETUP_PROMPT = "show_fingerprint_setupt_prompt_key";
    public static final String USE_FINGERPRINT_PREFERENCES_KEY = "use_fingerprint_for_login_key";
    ImageView close;

    CustomFontEditText emailEntry;
    CustomFontEditText passwordEntry;
    TextView forgotPassword;
    ImageView fingerPrint;
    /**
     * startTimeMillis is stamped only in signIn and endTimeMillis only in signInComplete; their
     * difference is logged as the total sign-in time.
     */
    long startTimeMillis;
    long endTimeMillis;
    CallToActionButton signin;
    private CustomFontTextView errorMessage;
    ImageView mImgError;
    View error;
    FullPageBrandedProgress progress;
    PelvizoApp pelvizoApp;
    SecurityUtil securityUtil;
    FingerprintManagerCompat fingerprintManager;
    /**
     * Holds the cipher from the most recent successful fingerprint scan; it is only assigned in
     * this class.
     */
    Cipher authenticatedCipher;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        securityUtil = new SecurityUtil(this);
        fingerprintManager = FingerprintManagerCompat.from(this);
        sharedPreferences = getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_sign_in);

        progress = findViewById(R.id.loading_indicator);
        progress.setBrand(pelvizoApp.getAppFlavorBrand());
        close = findViewById(R.id.sign_in_close);
        // Closing uses a slide-down exit animation, which pairs with the slide-up entry used for
        // screens opened from here.
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.anim_slide_down);
            }
        });

        emailEntry = findViewById(R.id.sign_in_email);
        emailEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(EMAIL_MAXIMUM_INPUT_LENGTH)});
        emailEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Each edit re-evaluates whether the sign-in button may be enabled.
        emailEntry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                checkSignInEnabled();
            }
        });
        fingerPrint = findViewById(R.id.fingerprint_icon);
        // Devices without fingerprint hardware never show the icon, and the password watcher below
        // leaves it hidden on them.
        fingerPrint.setVisibility(fingerprintManager.isHardwareDetected() ? View.VISIBLE: View.GONE);
        fingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                authenticate();
            }
        });
        
        passwordEntry = findViewById(R.id.sign_in_password);
        // Must run after passwordEntry is assigned, because it may clear that field's hint when
        // touch exploration is on.
        setAccessibility();
        passwordEntry.setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_MAXIMUM_INPUT_LENGTH)});
        passwordEntry.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // The password transformation masks the characters even though the visible-password
        // variation was passed in above.
        passwordEntry.setTransformationMethod(new PasswordTransformationMethod());
        passwordEntry.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable editable) {
                checkSignInEnabled();
                if (fingerprintManager.isHardwareDetected()) {
                    fingerPrint.setVisibility(TextUtils.isEmpty(editable) ? View.VISIBLE : View.GONE);
                }
            }
        });
        mImgError = findViewById(R.id.sign_in_fail_img);
        errorMessage = findViewById(R.id.err_body);

        signin = findViewById(R.id.sign_in);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                signIn();
            }
        });

        // Sets the initial button state, which is disabled while either field is empty.
        checkSignInEnabled();

        forgotPassword = findViewById(R.id.sign_in_forgot_password);
        forgotPassword.setTextColor(ContextCompat.getColor(this,
                BrandUtil.getBrandTextColor(pelvizoApp.getAppFlavorBrand())));
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_up, R.anim.no_animation);
            }
        });

        SocialOptionsBar socialOptionsBar = findViewById(R.id.social_logins_sign_in);

        // This activity serves both as the Activity that hosts the dialogs and as the completion
        // action that receives a successful social sign-on.
        SocialOptionsBar.SocialLoginCallback socialCallback = getCallbackForSocialHandling(progress, this, this);

        socialOptionsBar.setCallback(socialCallback);

        // When encrypted credentials are already stored, the fingerprint prompt opens
        // automatically as the screen appears.
        if(securityUtil.hasStoredLoginCredentials()) {
            authenticate();
        }

        // INVISIBLE rather than GONE hides the divider and social bar but keeps their layout
        // space; the null checks tolerate layouts that lack these views.
        if(!PelvizoApp.getInstance().isSocialSignOnEnabled()) {

            View divider = findViewById(R.id.or_and_social_login_separator_line);

            if(divider != null) {
                divider.setVisibility(View.INVISIBLE);
            }

            View socialOptions =  findViewById(R.id.social_logins_sign_in);

            if(socialOptions != null) {
                socialOptions.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The checks run in order: enrolled fingerprints, then a secure lock screen, then stored
     * credentials. Only when all three pass does the scan dialog open.
     */
    private void authenticate() {
        if(!fingerprintManager.hasEnrolledFingerprints()) {
            showFingerprintRequiredActionSheet();
            return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A null KeyguardManager skips this check and does not block the flow.
        if(keyguardManager != null && !keyguardManager.isKeyguardSecure()) {
            showFingerprintGeneralError();
            return;
        }

        // Reached mostly from the icon tap, since onCreate calls authenticate only when
        // credentials exist. The flag records that the setup prompt should be shown later.
        if(!securityUtil.hasStoredLoginCredentials()) {
            mImgError.setVisibility(View.VISIBLE);
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.sign_in_fingerprint_not_setup_header));
            sharedPreferences.edit().putBoolean(SHOW_FINGERPRINT_SETUP_PROMPT, true).apply();
        } else {
            launchFingerprintDialog("scan_fingerprint_to_auth_login");
        }
    }

    /**
     * The dialog returns a cipher on a successful scan, and that cipher decrypts the stored
     * credentials. Filling the fields fires their watchers, which enables the button and hides the
     * icon before the token request starts. Unlike typed sign-in, this path skips the terms check
     * and does not store the password on the current user.
     */
    private void launchFingerprintDialog(String stage) {
        FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
        fingerprintDialogFragment.init(fingerprintManager, stage, new FingerprintDialogFragment.Callback() {
            @Override
            public void success(Cipher cipher) {
                progress.show();
                authenticatedCipher = cipher;
                SecurityUtil.LoginCredentials loginCredentials = securityUtil.getLoginCredentials(cipher);
                // If decryption yields null or a missing email or password, the overlay is hidden
                // and nothing else happens, so the user gets no message.
                if(loginCredentials != null && loginCredentials.email != null && loginCredentials.password != null) {
                    emailEntry.setText(loginCredentials.email);
                    passwordEntry.setText(loginCredentials.password);
                    SignInUtil.getInstance().pingToken(loginCredentials.email, loginCredentials.password, SignInActivity.this, false, new SignInUtil.SignInCallback() {
                        @Override
                        public void success() {
                            signInComplete();
                        }

                        @Override
                        public void failure(FCAClientException exception) {
                            progress.hide();
                            signInFailure(exception);
                        }
                    });
                } else {
                    progress.hide();
                }
            }

            // A failed or cancelled scan does nothing here, which leaves the form as it was.
            @Override
            public void failure() {
            }
        }, securityUtil, getString(R.string.fingerprint_main_desc));
        String DIALOG_FRAGMENT_TAG = "fingerprint_dialog_tag";
        // Shown through the platform fragment manager under a fixed tag.
        fingerprintDialogFragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    private void showFingerprintGeneralError() {
        // A single OK button; the 0 passed for the second button leaves it without a second
        // action.
        AlertDialogUtil.showDefaultDialog(this,
                R.string.fingerprint_error_header,
                R.string.fingerprint_error_body,
                R.string.ok,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                null);
    }

    private void showFingerprintRequiredActionSheet() {
        Intent intent = new Intent(this, ActionSheetFingerprintActivity.class);
        // SINGLE_TOP makes a repeat launch reuse the sheet when it is already on top, instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void showGeneralSocialSignOnError() {
        AlertDialogUtil.showDefaultDialog(this,
                null,
                getString( R.string.sign_in_social_error_general_message),
                "OK",
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
            null);
    }

    @Override public void onBackPressed() {
        // Back works only while the overlay is GONE, so the user cannot leave the screen during a
        // request.
        if (progress.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancellation runs before super.onStop and uses the same logging tag, so callbacks for
        // this screen's requests are dropped.
        FCAVADBClient.cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    private void checkSignInEnabled() {
        // Checks raw length, so an email made only of spaces enables the button even though signIn
        // trims it to empty.
        if (emailEntry.getText().length() > 0 && passwordEntry.getText().length() > 0) {
            signin.setEnabled(true);
        } else {
            signin.setEnabled(false);
        }
    }

    /**
     * Builds a "TEST" label at index 2 of the content wrapper, aligned to the bottom-right with
     * small-spacing margins.
     */
    private void addTestAccountsButton() {
        final TextView testButton = new TextView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int spacing = getResources().getDimensionPixelSize(R.dimen.espacio_pequeno);
        layoutParams.setMargins(0, 0, spacing, spacing);
        testButton.setLayoutParams(layoutParams);
        testButton.setBackground(ContextCompat.getDrawable(this, R.drawable.sign_in_button_primary_shape));
        testButton.setText("TEST");
        testButton.setPadding(8, 5, 8, 5);
        RelativeLayout relativeLayout = findViewById(R.id.sign_in_content_wrapper);
        relativeLayout.addView(testButton, 2);
        testButton.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final ArrayMap<String, PelvizoUserManager> testUsers = TestingUtil.getTestUserSignInInfo(pelvizoApp.getEnvironment(), getApplicationContext());
                if(testUsers.isEmpty()) {
                    Toast.makeText(SignInActivity.this, "There are no pre-fill test accounts for this environment.", Toast.LENGTH_SHORT).show();
                } else {
                    // Copying the keys into an array lets the list dialog's `which` index map back
                    // to the matching test user.
                    final String[] users = testUsers.keySet().toArray(new String[testUsers.size()]);

                    AlertDialogUtil.showListDialog(SignInActivity.this, "Select test account to autofill sign in fields", users, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            emailEntry.setText(testUsers.get(users[which]).getVADBOauthCredentials().getUserName());
                            passwordEntry.setText(testUsers.get(users[which]).getVADBOauthCredentials().getPassword());
                        }
                    }, null);
                }
            }
        });
    }

    private void showError(final String message) {
        // The error views appear only after the overlay reports a successful hide, so the message
        // never shows underneath it.
        progress.hide(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                mImgError.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(message);
            }
        });
    }

    /**
     * Clears the previous error and shows the overlay before any check. The email is trimmed but
     * the password is used exactly as typed. The terms check is keyed on the trimmed email, and
     * declining only hides the overlay.
     */
    private void signIn() {
        startTimeMillis = System.currentTimeMillis();
        mImgError.setVisibility(View.INVISIBLE);
        errorMessage.setVisibility(View.INVISIBLE);

        progress.show();

        final String username = emailEntry.getText().toString().trim();
        final String password = passwordEntry.getText().toString();

        if (SignInActivity.needsToCheckTermsAndConditions(this, username)) {
            TermsAndConditionsActivity.createActivity(this, Boolean.FALSE, new TermsAndConditionsActivity.TermsAndConditionsCallback() {
                @Override
                public void termsAccepted() {
                    signInWithUsernameAndPass(username, password);
                }

                @Override
                public void termsDeclined() {
                    progress.hide();
                }
            });
        } else {
            signInWithUsernameAndPass(username, password);
        }

    }

    private void signInWithUsernameAndPass(String username, final String password) {
        SignInUtil.getInstance().pingToken(username, password, this, Boolean.FALSE, new SignInUtil.SignInCallback() {
            @Override
            public void success() {
                // The plain password is stored on the current user only on this typed path, and
                // only after the token request succeeds.
                pelvizoApp.getCurrentUser().setUserPassword(password);
                signInComplete();
            }

            @Override
            public void failure(FCAClientException exception) {
                progress.hide();
                signInFailure(exception);
            }
        }
        );
    }

    /**
     * On a press outside the focused EditText, the soft keyboard is hidden. Raw screen coordinates
     * are compared with the field's global visible rect, for example a tap at (500, 1800) against
     * a field spanning y 400–520. The event is always passed on, so the tapped view still gets it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( ev );
    }

    /**
     * Maps the client error type to a message: 13 gives the invalid-credentials text, 15 gives the
     * account-locked text, and any other type gives the generic text. A null exception is logged
     * but shows no message, and callers have already hidden the overlay.
     */
    private void signInFailure(FCAClientException e) {
        stacktrace(e);
        Util.getVersionName();

        if(e != null) {
            if (e.getType() == 13) {
                showError(getString(R.string.sign_in_invalid_error));
            } else if (e.getType() == 15) {
                StringBuilder builder = new StringBuilder();
                // The customer-care number is appended directly after the locked message, with no
                // separator added here.
                builder.append(getString(R.string.sign_in_account_locked_error)).append(BrandUtil.getCustomerCareBrandNumberUsingBrandCode());
                showError(builder.toString());
            } else {
                showError(getString(R.string.lbl_generic_error_short));
            }
        }
    }

    private static boolean needsToCheckTermsAndConditions(Context context, String userId) {
        SecureStore secureStore = new SecureStore(context, "showed_tandc_alias");
        Gson gson = new Gson();
        ArrayList userSeenTerms = new ArrayList<String>();
        try {
            String usersThatSawTermsString = secureStore.secureRetrieveKey("iv_tandc_key");
            if (usersThatSawTermsString != null) {
                userSeenTerms = gson.fromJson(usersThatSawTermsString, new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().log("SignInActivity", e.getMessage());
            }
        }
        return !userSeenTerms.contains(userId);
    }

    @Override

    public void socialSignOnComplete() {
        // Social completion goes through the same ending as the other paths.
        signInComplete();
    }

    /**
     * Shared end of the typed, fingerprint and social paths. It logs the elapsed time, sets
     * RESULT_OK for the caller, sends the sign-in analytics action, and finishes only once the
     * overlay has hidden.
     */
    public void signInComplete() {

        endTimeMillis = System.currentTimeMillis();
        log("Total sign in time " + Long.toString(endTimeMillis - startTimeMillis));
        setResult(Activity.RESULT_OK);

        AnalyticsUtil.adobeTrackAction("signIn", "signIn", "stateLoggedIn", null);

        progress.hide(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                finish();
            }
        });
    }
    /**
     * Static, and it takes the overlay, host activity and completion action as parameters, so any
     * screen with a social bar can reuse the same flow.
     */
    public static SocialOptionsBar.SocialLoginCallback getCallbackForSocialHandling(final FullPageBrandedProgress progress, final Activity callingActivity, final SocialSignOnCompleteAction completeAction) {

        return new SocialOptionsBar.SocialLoginCallback() {

            @Override
            public void loginWillBegin() {
                progress.show();
            }

            @Override
            public void loginFailed(String errorMessage, int errorCode) {
                progress.hide();
                // Error code 200001 hides the overlay without a dialog; every other code shows the
                // general social error.
                if(errorCode != 200001 ) {
                    AlertDialogUtil.showDefaultDialog(callingActivity,
                            null,
                            callingActivity.getString( R.string.sign_in_social_error_general_message),
                            "OK",
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                }
            }

            @Override
            public void loginWasSuccessful(final SocialOptionsUser socialUser) {

                // The terms check is keyed on the social user id rather than an email, and
                // declining only hides the overlay.
                if (SignInActivity.needsToCheckTermsAndConditions(callingActivity, socialUser.getUserId())) {
                    TermsAndConditionsActivity.createActivity(callingActivity, Boolean.FALSE, new TermsAndConditionsActivity.TermsAndConditionsCallback() {

                        @Override
                        public void termsAccepted() {
                            socialSignInFlow(socialUser, callingActivity, progress, completeAction);
                        }

                        @Override
                        public void termsDeclined() {
                            progress.hide();
                        }
                    });
                } else {
                    socialSignInFlow(socialUser, callingActivity, progress, completeAction);
                }

            }
        };
    }

    /**
     * Chooses by isSiteUid. Without a linked site account, the user goes to account setup with the
     * provider, ids and timestamp as extras. With one, SignInUtil signs in directly and then calls
     * the completion action.
     */
    private static void socialSignInFlow(SocialOptionsUser socialOptionsUser, final Activity callingActivity, final FullPageBrandedProgress progress, final SocialSignOnCompleteAction completeAction) {

        if (!socialOptionsUser.isSiteUid()) {
            //user has no linked site account yet, continue to account setup
            Intent setup = new Intent(callingActivity, AccountSetupActivity.class);
            setup.putExtra("social_provider", socialOptionsUser.getProvider());
            setup.putExtra("social_id", socialOptionsUser.getProviderUID());
            setup.putExtra("gigya_uid", socialOptionsUser.getUserId());
            setup.putExtra("gigya_timestamp", socialOptionsUser.getTimestamp());

            // Name and email extras are added only when they are non-empty, so account setup can
            // tell a missing value from an empty one.
            if (!socialOptionsUser.getFirstName().isEmpty()) {
                setup.putExtra("first_name", socialOptionsUser.getFirstName());
            }
            if (!socialOptionsUser.getLastName().isEmpty()) {
                setup.putExtra("last_name", socialOptionsUser.getLastName());
            }
            if (!socialOptionsUser.getEmail().isEmpty()) {
                setup.putExtra("email", socialOptionsUser.getEmail());
            }
            // The overlay is hidden before the setup screen starts, because this flow ends here
            // and sign-in completion does not run.
            progress.hide();
            callingActivity.startActivity(setup);

        } else {
            //signin with gigya
            PelvizoApp.getInstance();

            SignInUtil.getInstance().socialSignIn(callingActivity, socialOptionsUser.getUserId(), socialOptionsUser.getProvider(), new SignInUtil.SignInCallback() {
                @Override
                public void success() {
                    // The overlay is hidden before completion, and signInComplete hides it again
                    // before finishing.
                    progress.hide();
                    completeAction.socialSignOnComplete();
                }

                @Override
                public void failure(FCAClientException reason) {
                    progress.hide();
                    AlertDialogUtil.showDefaultDialog(callingActivity,
                            null,
                            callingActivity.getString( R.string.sign_in_social_error_general_message),
                            "OK",
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                }

            });
        }
    }

    private void setAccessibility() {
        // With touch exploration on, the hint is cleared so the screen reader does not announce it
        // for the password field.
        if (isExploreByTouchEnabled())
            passwordEntry.setHint(null);
    }

    /**
     * Returns true only when accessibility is enabled and touch exploration is on; either alone
     * gives false.
     */
    public boolean isExploreByTouchEnabled() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean enabled = am.isEnabled();
        boolean touchExplorationEnabled = am.isTouchExplorationEnabled();
        return enabled && touchExplorationEnabled;
    }

}
