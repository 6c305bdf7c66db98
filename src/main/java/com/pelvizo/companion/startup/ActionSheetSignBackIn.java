/*
 * Blocks the app with a non-dismissable sheet until a known user signs in again, either by
 * password or fingerprint for a stored Pelvizo account, or through the one social provider passed
 * in the intent. A static flag keeps a second sheet from launching while one is up. The flag is
 * cleared on each path that dismisses the sheet: successful sign-in through SignInUtil, or
 * signOut. The password and fingerprint paths both end in signIn. The fingerprint path first
 * decrypts the stored credentials with the cipher the fingerprint dialog returns. Any sign-in
 * failure or user mismatch goes through signOut to the landing screen.
 */
package com.pelvizo.companion.startup;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.components.SocialOptionsBar;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.SocialOptionsUser;
import com.pelvizo.companion.startup.fingerprint.FingerprintDialogFragment;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.SecurityUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.ActionSheetDialog;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Modal sheet that asks an already known user to sign in again, either with the stored Pelvizo
 * account password or fingerprint, or with the single social provider passed in. Every failure
 * path signs out to the landing screen.
 */
public class ActionSheetSignBackIn extends ActionSheetDialogActivity {

    /**
     * Intent extra holding the social provider code as an int.
     */
    public static final String SOCIAL_PROVIDER_KEY = "social_provider_for_login";

    SecurityUtil securityUtil;
    FingerprintManagerCompat fingerprintManager;
    View error;
    private CustomFontTextView errorMessage;
    ImageView fingerPrint;

    /**
     * Static, so it is shared by every caller in the process. It is set when the sheet launches
     * and cleared only by a successful sign-in or by signOut.
     */
    private static boolean showingActionSheet;

    /**
     * @param loginSocialProvider The social provider to sign back in with.
     *                            Pass null to sign back in with the stored Pelvizo account.
     */
    public static void showSignBackInActionSheet(final Activity context, Integer loginSocialProvider) {
        // A call made while the flag is set does nothing, so repeated triggers open at most one
        // sheet.
        if (!showingActionSheet) {
            showingActionSheet = true;
            final Intent i = new Intent(context, ActionSheetSignBackIn.class);
            // With SINGLE_TOP, an instance already on top receives the intent through onNewIntent
            // instead of being stacked again.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (loginSocialProvider != null) {
                i.putExtra(SOCIAL_PROVIDER_KEY, (int) loginSocialProvider);
            }
            context.startActivity(i);
        }
    }

    @Override
    public int getContentLayout() {
        // The layout follows the current user: one with social state gets the OAuth layout, while
        // a null user or one without it gets the password layout.
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        if (user != null && user.hasSocialState()) {
            return R.layout.action_sheet_sign_back_in_oauth;
        } else {
            return R.layout.action_sheet_sign_back_in;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionSheetDialog actionSheet = getActionSheet();

        Integer loginSocialProviderCode = null;
        if (getIntent().getExtras() != null) {
            loginSocialProviderCode = getIntent().getExtras().getInt(SOCIAL_PROVIDER_KEY);
        }
        actionSheet.getRootView().requestFocus();
        // The close button, the dimple, gestures and scrolling are all turned off. Together with
        // the empty onBackPressed, this leaves sign-in or sign-off as the only ways out.
        actionSheet.showCloseButton(false);
        actionSheet.showDimple(false);
        actionSheet.setHasGestureDetection(false);
        actionSheet.setScrollingEnabled(false);

        //Check if its a social user or PelvizoUser
        if (loginSocialProviderCode == null) {
            setUpPelvizoUser(actionSheet);
        } else {
            setUpSocialUser(actionSheet, loginSocialProviderCode);
        }

        CallToActionButton signOff = (CallToActionButton) findViewById(R.id.sign_back_in_sign_off);
        // The listener is attached only when the inflated layout contains a sign-off button.
        if (signOff != null) {
            signOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut(actionSheet);
                }
            });
        }
    }

    /**
     * Shows just the requested provider in the options bar and reacts to its callbacks. A social
     * login counts only when the returned user id equals the id of the user who was already signed
     * in. The account is then signed in again through SignInUtil.socialSignIn, and any other
     * outcome signs out.
     */
    private void setUpSocialUser(final ActionSheetDialog actionSheet, Integer loginSocialProviderCode) {
        // Captured before the social flow runs, so the id comparison below is made against the
        // user who was signed in when the sheet opened.
        final UserManagerInterface oldUser = PelvizoApp.getInstance().getCurrentUser();
        SocialOptionsBar oauthCard = (SocialOptionsBar)findViewById(R.id.sign_back_in_oauth);
        ArrayList<Integer> social = new ArrayList<>();
        social.add(loginSocialProviderCode);
        oauthCard.showProviders(social);
        oauthCard.setCallback(new SocialOptionsBar.SocialLoginCallback() {
            @Override
            public void loginWillBegin() {
                getFullPageProgress().show();
            }

            @Override
            public void loginFailed(String message, int provider) {
                // The progress screen is hidden first and sign-out runs only in the hide callback,
                // so navigation waits for the overlay to go away.
                getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            signOut(actionSheet);
                        }
                    });
            }

            @Override
            public void loginWasSuccessful(SocialOptionsUser user) {
                //Check for user id
                String socialUserId = user.getUserId();
                String signedInUserId = oldUser.getUserId();
                // A social login into a different account does not replace the current user. It
                // signs out instead.
                if (socialUserId.equals(signedInUserId)) {
                    SignInUtil.getInstance().socialSignIn(ActionSheetSignBackIn.this, oldUser.getUserId(), user.getProvider(), new SignInUtil.SignInCallback() {
                        @Override
                        public void success() {
                            getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    showingActionSheet = false;
                                    actionSheet.dismiss();
                                }
                            });
                        }

                        @Override
                        public void failure(FCAClientException e) {
                            getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                                @Override
                                public void onTryHideSuccessful() {
                                    signOut(actionSheet);
                                }
                            });
                        }

                    });
                } else {
                    signOut(actionSheet);
                }
            }
        });
    }

    /**
     * Wires the password layout. The fingerprint icon, the password field and the sign-back-in
     * button each lead to signIn with the current user's email or the stored credentials.
     */
    private void setUpPelvizoUser(final ActionSheetDialog actionSheet) {
        securityUtil = new SecurityUtil(this);
        fingerprintManager = FingerprintManagerCompat.from(this);

        error = findViewById(R.id.error_view);
        errorMessage = (CustomFontTextView) findViewById(R.id.error_message);
        fingerPrint = (ImageView) findViewById(R.id.sign_back_in_fingerprint);
        // The icon appears only when the device has fingerprint hardware and credentials were
        // stored earlier. Enrolment and a secure lock screen are checked later, in authenticate.
        fingerPrint.setVisibility(((fingerprintManager.isHardwareDetected() && securityUtil.hasStoredLoginCredentials()) ? View.VISIBLE : View.GONE));
        fingerPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticate(actionSheet);
            }
        });

        final CustomFontEditText passwordField = (CustomFontEditText) findViewById(R.id.sign_back_in_pwd);
        // The typed password is capped at 50 characters and shown masked.
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        LinearLayout clear = (LinearLayout) findViewById(R.id.sign_back_in_clear_focus);
        if (clear != null) {
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping outside the field drops focus and hides the keyboard. This happens
                    // only when some view holds focus.
                    if (getCurrentFocus() != null) {
                        getCurrentFocus().clearFocus();
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(ActionSheetSignBackIn.this);
                    }
                }
            });
        }
        CallToActionButton signBackIn = (CallToActionButton) findViewById(R.id.sign_back_in_sign_back);
        if (signBackIn != null) {
            signBackIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email comes from the user already signed in, so only the password is
                    // typed.
                    String email = PelvizoApp.getInstance().getCurrentUser().getUserEmail();
                    String password = passwordField.getText().toString();
                    signIn(email, password, actionSheet);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Do not let them go back
    }

    /**
     * Shows the progress screen and checks the email and password through SignInUtil.pingToken. On
     * success the progress is hidden before the flag is cleared and the sheet dismissed. On
     * failure the user is signed out.
     */
    private void signIn(final String email, final String password, final ActionSheetDialog actionSheet) {
        getFullPageProgress().show();
        final PelvizoUserManager currentUser = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        SignInUtil.getInstance().pingToken(email, password, this, false, new SignInUtil.SignInCallback() {
            @Override
            public void success() {
                getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        showingActionSheet = false;
                        actionSheet.dismiss();
                    }
                });
            }

            @Override
            public void failure(FCAClientException e) {
                signOut(actionSheet);
            }
        });
    }

    /**
     * The flag is cleared before navigating, so a later call to showSignBackInActionSheet can open
     * a new sheet.
     */
    private void signOut(ActionSheetDialog actionSheet) {
        showingActionSheet = false;
        actionSheet.dismiss();
        NavigationUtil.signOutToLanding(this);
    }

    //region fingerprint stuff

    private void authenticate(ActionSheetDialog actionSheet) {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Fingerprint login goes ahead only with enrolled fingerprints, stored credentials, and a
        // secure keyguard. A null KeyguardManager also passes. Otherwise the inline error view
        // shows a message and the sheet stays open.
        if (fingerprintManager.hasEnrolledFingerprints() &&
                securityUtil.hasStoredLoginCredentials() &&
                (keyguardManager == null || keyguardManager.isKeyguardSecure())) {
            error.setVisibility(View.GONE);
            launchFingerprintDialog("scan_fingerprint_to_auth_login", actionSheet);
        } else {
            error.setVisibility(View.VISIBLE);
            errorMessage.setText(getString(R.string.fingerprint_auth_issues));
        }
    }

    private void launchFingerprintDialog(String launchReason, final ActionSheetDialog actionSheet) {
        FingerprintDialogFragment fragment = new FingerprintDialogFragment();
        fragment.init(fingerprintManager, launchReason, new FingerprintDialogFragment.Callback() {
            @Override
            public void success(Cipher cipher) {
                // The cipher unlocked by the fingerprint decrypts the stored credentials. A null
                // result means nothing usable was recovered, and the user is signed out.
                SecurityUtil.LoginCredentials credentials = securityUtil.getLoginCredentials(cipher);
                if (credentials != null) {
                    signIn(credentials.email, credentials.password, getActionSheet());
                } else {
                    getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            signOut(actionSheet);
                        }
                    });

                }
            }

            @Override
            public void failure() {

            }
        }, securityUtil, getString(R.string.fingerprint_login_cancel));

        // Shown through the platform fragment manager under a fixed tag.
        fragment.show(getFragmentManager(), "fingerprint_dialog_tag");
    }

    //endregion
}
