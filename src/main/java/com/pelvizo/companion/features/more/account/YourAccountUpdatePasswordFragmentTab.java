/*
 * Runs the screen where a signed-in user changes their password, or creates one if the account has
 * only social sign-in. Each tap on the toolbar Save text or the in-layout button goes to one
 * shared click listener. It checks the fields in a fixed order: all filled, new and confirm equal,
 * then the format rules in isValidPassword. It then takes one of two network paths: createPassword
 * for social-only users, and updatePasswordFinishNew for everyone else. Both paths share the
 * progress overlay, the inline error views and updateSuccess, which shows the success dialog and
 * leaves the screen once the user taps OK.
 */
package com.pelvizo.companion.features.more.account;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.model.UpdatePasswordRequestModel;
import com.obdaren.fcaclient.data.model.UpdatePasswordResponseModel;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentialsListener;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.fcaclient.util.FCAVADBHelpers;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextInputLayout;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Update user password.
 */
public class YourAccountUpdatePasswordFragmentTab extends PelvizoFragment implements UserOAuthCredentialsListener {

    /**
     * Set from the app in onCreate and read again from the app on each Save tap, so a user who
     * changed after creation is used. The form layout, the required-field check and the choice of
     * network path all depend on isSocialOnlyUser.
     */
    UserManagerInterface currentUser;

    /**
     * Application singleton cached in onCreate. It supplies the current user, the environment and
     * the brand flavour for every network call here.
     */
    PelvizoApp pelvizoApp;

    /**
     * The field is hidden for social-only users, who have no password yet. It has no length
     * filter, unlike the new and confirm fields.
     */
    private CustomFontEditText oldPasswordEditText;
    private CustomFontEditText newPasswordEditText;
    private CustomFontEditText confirmPasswordEditText;
    private CallToActionButton saveButton;

    /**
     * Full-page overlay shown from each network path's start callback. It is hidden on success, on
     * error, or in complete, depending on the path.
     */
    FullPageBrandedProgress progress;

    @Override
    protected boolean shouldRetainInstance() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields must be set here because onViewCreated reads currentUser.isSocialOnlyUser()
        // directly and would fail on null.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.your_account_update_password_fragment_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // backListener and saveListener are field initialisers, so they already exist when they
        // are passed here. The toolbar Save text and the in-layout button trigger the same
        // validation and request.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.updatePasswordFragmentTab), backListener);
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.save), saveListener);
        progress = view.findViewById(R.id.changePasswordProgress);

        oldPasswordEditText = view.findViewById(R.id.oldPasswordEditText);
        newPasswordEditText = view.findViewById(R.id.newPasswordEditText);
        confirmPasswordEditText = view.findViewById(R.id.confirmPasswordEditText);
        // The button may be missing from the layout, so the click listener is attached only when
        // it was found.
        saveButton = view.findViewById(R.id.spinnerCalltoActionButton);

        if (saveButton != null) {
            saveButton.setOnClickListener(saveListener);
        }

        // Social-only users are creating a password rather than changing one. The old-password
        // input is hidden and the two layouts get create and confirm-create hints instead.
        if (currentUser.isSocialOnlyUser()) {
            CustomFontTextInputLayout oldPasswordTextInputLayout = view.findViewById(R.id.oldPasswordTextInputLayout);
            CustomFontTextInputLayout newPasswordTextInputLayout = view.findViewById(R.id.newPasswordTextInputLayout);

            oldPasswordEditText.setVisibility(View.GONE);

            oldPasswordTextInputLayout.setHint(getString(R.string.createPasswordHint));
            newPasswordTextInputLayout.setHint(getString(R.string.confirmCreatePasswordHint));
        }

        // Runs after the views are looked up, so the filters and password masking land on the real
        // widgets.
        setup();
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pelvizoFragmentCallback.goBack();
        }
    };

    /**
     * The click handler stops at the first failed check, in this order: a signed-in user, all
     * fields filled, new equal to confirm, then the password format. For example, "abc12345"
     * against "abc12346" stops at the match check and shows errorPasswordNotMatching, and the
     * format is never tested. Each failure shows its message in the shared error container and
     * marks the fields involved.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no signed-in user the tap does nothing. Later steps and updatePasswordFinishNew
            // read the user's id without a null check, so they depend on this guard.
            if (pelvizoApp.getCurrentUser() == null) {
                return;
            }

            currentUser = pelvizoApp.getCurrentUser();

            final LinearLayout errorContainer = getActivity().findViewById(R.id.errorTextContainer);
            final CustomFontTextView errorMessageTV = getActivity().findViewById(R.id.errorTextView);

            if (errorContainer != null) {
                // Hides any error left from an earlier tap, so only the current failure is shown.
                errorContainer.setVisibility(View.GONE);
            }

            if (missingRequiredField()) {
                if (errorContainer != null) {
                    errorMessageTV.setText(getString(R.string.pleaseCompleteAllFields));
                    errorContainer.setVisibility(View.VISIBLE);
                }

                // Scrolls to the bottom after layout via post, so the error container below the
                // fields becomes visible.
                final ScrollView scrollView = getActivity().findViewById(R.id.updatePasswordScrollView);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }

                return;
            }

            if (!stringsEqual(newPasswordEditText.getText().toString(), confirmPasswordEditText.getText().toString()))
            {
                String errorMessage = getString(R.string.errorPasswordNotMatching);
                if (errorContainer != null && errorMessageTV != null) {

                    errorMessageTV.setText(errorMessage);
                    errorContainer.setVisibility(View.VISIBLE);
                }

                if (newPasswordEditText != null) {
                    // State 2 with the red colour and line is the error look used across this
                    // class. Both new-password fields are marked because either one may be the
                    // wrong one.
                    newPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                }

                if (confirmPasswordEditText != null) {
                    confirmPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                }

                return;
            }

            // Only the new password is checked for format, because it already equals the confirm
            // password at this point.
            if (!isValidPassword(newPasswordEditText.getText().toString())) {
                String errorMessage = getString(R.string.errorInvalidPasswordFormat);

                if (errorContainer != null && errorMessageTV != null) {
                    errorMessageTV.setText(errorMessage);
                    errorContainer.setVisibility(View.VISIBLE);
                }

                if (newPasswordEditText != null) {
                    newPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                }

                if (confirmPasswordEditText != null) {
                    confirmPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                }

                return;
            }

            if (currentUser != null && currentUser.isSocialOnlyUser()) {
                // Social-only path. No old password is sent; the confirm text, now equal to the
                // new text, is sent as the password to create.
                createPassword(new PelvizoAsyncCallback<String, Exception>() {
                    @Override
                    public void start() {
                        if (progress != null) {
                            progress.show();
                        }
                    }

                    @Override
                    public void success(String updateResponse) {
                        // Runs updateSuccess first and then sets the social flag to 1, so later
                        // taps take the update path instead of the create path.
                        updateSuccess();

                        if (currentUser != null) {
                            currentUser.setSocialUser(1);
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        // A failure shows only the generic error dialog. The overlay is hidden
                        // later by complete.
                        AlertDialogUtil.showDefaultDialog(getActivity(), 0,
                                R.string.genericError, R.string.okay, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, null);
                    }

                    @Override
                    public void complete() {
                        if (progress != null) {
                            progress.hide();
                        }
                    }
                });
            } else {
                // Update path for accounts that already have a password. Here the overlay is
                // hidden in success, in failure and in updateSuccess, and the complete callback is
                // left empty.
                updatePasswordFinishNew(new PelvizoAsyncCallback<UpdatePasswordResponseModel, Exception>() {
                    @Override
                    public void start() {

                        if (progress != null) {
                            progress.show();
                        }
                    }

                    @Override
                    public void success(UpdatePasswordResponseModel updatePasswordResponseModel) {
                        // A false status with error code 107 shows the server's error text instead of success.
                        if (updatePasswordResponseModel != null
                                && updatePasswordResponseModel.changePasswordResponse != null
                                && updatePasswordResponseModel.changePasswordResponse.status.equalsIgnoreCase("false")
                                && updatePasswordResponseModel.changePasswordResponse.errors != null
                                && updatePasswordResponseModel.changePasswordResponse.errors.errorCode.equalsIgnoreCase("107")
                                ) {
                            // The overlay is hidden only inside this branch, together with showing
                            // the server's error description inline.
                            if (errorContainer != null && errorMessageTV != null) {
                                if (progress != null) {
                                    progress.hide();
                                }
                                errorMessageTV.setText(updatePasswordResponseModel.changePasswordResponse.errors.errorDesc);
                                errorContainer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Any other response counts as success, including a null model or a
                            // false status with a code other than 107.
                            updateSuccess();
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        if (progress != null) {
                            progress.hide();
                        }

                        // A message containing "Authorization" is taken to mean the old password
                        // was rejected, so that field is also marked as an error before the
                        // generic dialog is shown.
                        if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                            if (e.getMessage().contains("Authorization")) {
                                if (oldPasswordEditText != null) {
                                    oldPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                                }
                            }
                        }

                        AlertDialogUtil.showDefaultDialog(getActivity(), 0,
                                R.string.genericError, R.string.okay, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, null);
                    }

                    @Override
                    public void complete() {

                    }
                });

            }
        }
    };

    @Override
    public void onStop() {
        // Clears every password field when the screen stops, so typed passwords are not kept in
        // the views when the user comes back.
        if (oldPasswordEditText != null) {
            oldPasswordEditText.setText("");
        }
        if (newPasswordEditText != null) {
            newPasswordEditText.setText("");
        }
        if (confirmPasswordEditText != null) {
            confirmPasswordEditText.setText("");
        }

        // The keyboard is hidden before the base class stops, while the activity is still
        // available.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        super.onStop();
    }


    /**
     * Masks all three fields and turns off input suggestions. Only the new and confirm fields get
     * the 16-character cap.
     */
    private void setup() {
        // One filter instance is shared by both capped fields. With the cap, typed input can never
        // exceed the upper bound that isValidPassword enforces.
        InputFilter lengthFilter = new InputFilter.LengthFilter(16);
        InputFilter[] filters;

        if (oldPasswordEditText != null) {
            // The visible-password variation is passed to addInputToNoSuggestions. The
            // PasswordTransformationMethod set next still masks the characters on screen.
            oldPasswordEditText.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            oldPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        if (newPasswordEditText != null) {
            filters = new InputFilter[1];
            filters[0] = lengthFilter;
            newPasswordEditText.setFilters(filters);

            newPasswordEditText.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }

        if (confirmPasswordEditText != null) {
            filters = new InputFilter[1];
            filters[0] = lengthFilter;
            confirmPasswordEditText.setFilters(filters);

            confirmPasswordEditText.addInputToNoSuggestions(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    /**
     * Checks every field without stopping early, so all empty fields are marked in one pass. A
     * filled field is reset to state 1, which clears the error mark left by an earlier tap.
     * Returns true if at least one required field is empty.
     */
    private boolean missingRequiredField() {
        boolean fieldMissing = false;

        // The old password is required only for users who are not social-only, because that field
        // is hidden for them.
        if (oldPasswordEditText != null && !currentUser.isSocialOnlyUser()) {
            if (TextUtils.isEmpty(oldPasswordEditText.getText().toString())) {
                oldPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                fieldMissing = true;
            } else {
                oldPasswordEditText.setState(1, R.color.errorRed, R.color.errorLine);
            }
        }

        if (newPasswordEditText != null) {
            if (TextUtils.isEmpty(newPasswordEditText.getText().toString())) {
                newPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                fieldMissing = true;
            } else {
                newPasswordEditText.setState(1, R.color.errorRed, R.color.errorLine);
            }
        }

        if (confirmPasswordEditText != null) {
            if (TextUtils.isEmpty(confirmPasswordEditText.getText().toString())) {
                confirmPasswordEditText.setState(2, R.color.errorRed, R.color.errorLine);
                fieldMissing = true;
            } else {
                confirmPasswordEditText.setState(1, R.color.errorRed, R.color.errorLine);
            }
        }

        return fieldMissing;
    }

    /**
     * A null-safe equality check: two nulls are equal, and a null against a non-null string is
     * not.
     */
    private boolean stringsEqual(String one, String two) {
        return one == null ? two == null : one.equals(two);
    }


    /**
     * Scans the characters once and stops as soon as both a digit and a letter have been seen.
     * Character.isDigit and isLetter are Unicode-aware, so "é1" passes. "12345678" fails because
     * it has no letter, and an empty string fails because there is nothing to scan.
     */
    private boolean containsNumberAndLetter(String text) {
        boolean containsLetter = false;
        boolean containsNumberAndLetter = false;
        boolean containsNumber = false;
        for (char c : text.toCharArray()) {
            if (Character.isDigit(c)) {
                containsNumber = true;
            }

            if (Character.isLetter(c)) {
                containsLetter = true;
            }

            if ((containsNumber) && (containsLetter)) {
                break;
            }
        }

        if ((containsNumber) && (containsLetter)) {
            containsNumberAndLetter = true;
        }
        return containsNumberAndLetter;
    }

    /**
     * Applies the rules in order: not empty, 8 to 16 characters, at least one letter and one
     * digit, and none of the forbidden characters. Traces: "abc12345" has length 8, both kinds and
     * no forbidden character, so it is valid. "abcdefgh" fails the letter-and-digit rule.
     * "abc1234!" fails only on the '!'.
     */
    private boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        if (password.length() < 8) {
            return false;
        }

        if (password.length() > 16) {
            return false;
        }

        if (!containsNumberAndLetter(password)) {
            return false;
        }

        // The pattern is anchored and surrounded by .*, so matches() is true when any single
        // forbidden character appears anywhere in the password.
        Matcher invalidCharactersMatcher = INVALID_CHARACTERS_PATTERN.matcher(password);
        if (invalidCharactersMatcher.matches()) {
            return false;
        }

        return true;
    }

    /**
     * Builds the profile-update user with the current user's id and both password strings, copied
     * as they are given.
     */
    private UpdateProfileRequest.Request.UpdateProfileVADBUser buildVADBUser(String password, String passwordConfirm) {
        UpdateProfileRequest.Request.UpdateProfileVADBUser vadbUser = new UpdateProfileRequest.Request.UpdateProfileVADBUser();

        vadbUser.setUid(currentUser.getUserId());
        vadbUser.setPwd(password);
        vadbUser.setConfPwd(passwordConfirm);

        return vadbUser;
    }

    /**
     * Verifies the typed old password by requesting an OAuth token with the user's email and that
     * password, forwarding each phase to the callback. An empty old password fails at once with an
     * "Authorization" API error and calls complete, without any network call. On success, this
     * fragment is removed as the listener on the returned credentials and null is passed on.
     */
    private void confirmCurrentPassword(final PelvizoAsyncCallback<Void, Exception> callback) {
        String oldPassword = oldPasswordEditText.getText().toString();

        if (TextUtils.isEmpty(oldPassword) && callback != null) {
            callback.failure(FCAClientException.APIError(null, "Authorization"));
            callback.complete();
            return;
        }

        // This fragment is passed as the credentials listener; its three listener methods have
        // empty bodies.
        FCAVADBClient.pingFCAOAuthToken(pelvizoApp.getFCAEnvironment(), getActivity(), getLoggingTag(),
                currentUser.getUserEmail(), oldPassword, this, new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(UserOAuthCredentials userOAuthCredentials) {
                        // Set the OAuth Listener to null.
                        userOAuthCredentials.setListener(null);

                        if (callback != null) {
                            callback.success(null);
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        if (callback != null) {
                            callback.failure(error);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }

    /**
     * Sends a request to create a password for a social-only account. It passes the environment,
     * brand, user id, the confirm-field text and the encoded token and secret from SignInUtil.
     * Each callback phase is forwarded only when the caller's callback is non-null.
     */
    protected void createPassword(final PelvizoAsyncCallback<String, Exception> callback) {

        FCAVADBClient.socialCreatePassword(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), pelvizoApp.getAppFlavorBrand(),
                currentUser.getUserId(), confirmPasswordEditText.getText().toString(), SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<String, FCAClientException>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(String updateProfileResponseStatus) {
                        if (callback != null) {
                            callback.success(updateProfileResponseStatus);
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        if (callback != null) {
                            callback.failure(error);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }

    protected void updatePassword(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        confirmCurrentPassword(new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                if (callback != null) {
                    callback.start();
                }
            }

            @Override
            public void success(Void o) {

            }

            @Override
            public void failure(Exception e) {
                if (callback != null) {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete() {

            }
        });
    }

    private void updatePasswordFinish(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback) {
        UpdateProfileRequest.Request.UpdateProfileVADBUser vadbUser = buildVADBUser(newPasswordEditText.getText().toString(),
                confirmPasswordEditText.getText().toString());

        boolean socialLogin = pelvizoApp.getCurrentUser() != null ?
                pelvizoApp.getCurrentUser().hasSocialState() : false;

        FCAVADBClient.updateProfile(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(),
                getLoggingTag(), currentUser.getVADBOauthCredentials(), vadbUser, socialLogin,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>() {
                    @Override
                    public void start() {
                        callback.start();
                    }

                    @Override
                    public void success(VADBUpdateResponse updateProfileResponseStatus) {
                        if (callback != null) {
                            if (currentUser != null && currentUser.isSocialOnlyUser()) {
                                currentUser.setSocialUser(1);
                            }

                            callback.success(updateProfileResponseStatus);
                        }


                    }

                    @Override
                    public void failure(FCAClientException error) {
                        if (callback != null) {
                            callback.failure(error);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }


    /**
     * Builds and sends the change-password request. The request carries a dataSizeKey derived from
     * the brand's consumer app id, the user id, the old password and the new password, joined
     * without separators in that order. Null-safe reads of the text fields turn a null Editable
     * into "".
     */
    private void updatePasswordFinishNew(final PelvizoAsyncCallback<UpdatePasswordResponseModel, Exception> callback) {
        // getContext() must be non-null here, so this may only run while the fragment is attached.
        Application application = (Application) this.getContext().getApplicationContext();

        boolean socialLogin = pelvizoApp.getCurrentUser() != null ?
                pelvizoApp.getCurrentUser().hasSocialState() : false;

        // Looks up the consumer app id for the current brand flavour. It is the first part of the
        // joined string that the dataSizeKey is derived from.
        String consumerAppId = FCABrandTools.getBrandAppId(application, pelvizoApp.getAppFlavorBrand());

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(consumerAppId);
        // No null check is done here; the Save handler has already returned if there is no current
        // user.
        stringBuilder.append(pelvizoApp.getCurrentUser().getUserId());
        stringBuilder.append(oldPasswordEditText.getText() != null ? oldPasswordEditText.getText().toString() : "");
        stringBuilder.append(newPasswordEditText.getText() != null ? newPasswordEditText.getText().toString() : "");

        String dataSizeKey;
        try {
            // getDataSizeKey declares NoSuchAlgorithmException. When it is thrown, the caller
            // receives error code 12 followed by complete, and the request is not sent.
            dataSizeKey = FCAVADBHelpers.getDataSizeKey(stringBuilder.toString());
        } catch (NoSuchAlgorithmException nsae) {
            stacktrace(nsae);
            dataSizeKey = null;

            if (callback != null) {
                // If we can't generate a dataSizeKey for API requests, return and report error.
                callback.failure(new FCAClientException(12, "Unable to create data size key", nsae));
                callback.complete();
                return;
            }
        }

        UpdatePasswordRequestModel updatePasswordRequestModel = new UpdatePasswordRequestModel();

        // Language and country are fixed strings rather than values taken from the device.
        updatePasswordRequestModel.changePasswordRequest.requestData.language = "en";
        updatePasswordRequestModel.changePasswordRequest.requestData.country = "us";
        // Recomputes the same brand app id used in the dataSizeKey, so the two values agree for
        // the same brand flavour.
        updatePasswordRequestModel.changePasswordRequest.requestData.consumerAppID = FCABrandTools.getBrandAppId(application, pelvizoApp.getAppFlavorBrand());
        updatePasswordRequestModel.changePasswordRequest.requestData.uid = pelvizoApp.getCurrentUser().getUserId();
        updatePasswordRequestModel.changePasswordRequest.requestData.newPassword = newPasswordEditText.getText() != null ? newPasswordEditText.getText().toString() : "";
        updatePasswordRequestModel.changePasswordRequest.requestData.oldPassword = oldPasswordEditText.getText() != null ? oldPasswordEditText.getText().toString() : "";
        updatePasswordRequestModel.changePasswordRequest.requestData.dataSizeKey = dataSizeKey;

        // Sends the request with the user's VADB OAuth credentials, the social-login state and the
        // encoded token and secret. The start callback is called without a null check, unlike the
        // other phases.
        FCAVADBClient.updatePasswordRequest(pelvizoApp.getFCAEnvironment(), updatePasswordRequestModel,
                getContext(), getLoggingTag(), currentUser.getVADBOauthCredentials(), socialLogin,
                SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<UpdatePasswordResponseModel, FCAClientException>() {
                    @Override
                    public void start() {
                        callback.start();
                    }

                    @Override
                    public void success(UpdatePasswordResponseModel updateProfileResponseStatus) {
                        if (callback != null) {
                            // A social-only user is switched to flag 1 before the caller sees
                            // success, matching what the create path does.
                            if (currentUser != null && currentUser.isSocialOnlyUser()) {
                                currentUser.setSocialUser(1);
                            }

                            callback.success(updateProfileResponseStatus);
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        if (callback != null) {
                            callback.failure(error);
                        }
                    }

                    @Override
                    public void complete() {
                        if (callback != null) {
                            callback.complete();
                        }
                    }
                });
    }

    /**
     * Runs once a request succeeds: it hides the overlay, records a changePassword analytics
     * action and shows the success dialog.
     */
    private void updateSuccess() {
        if (progress != null) {
            progress.hide();
        }

        ArrayMap<String, String> clickMap = new ArrayMap<>();
        // The action name and the single entry changePassword = "default" are the same on both
        // paths, so analytics does not separate create from update.
        clickMap.put("changePassword", "default");
        AnalyticsUtil.adobeTrackAction("changePassword", clickMap);

        AlertDialogUtil.showDefaultDialog(getActivity(), 0,
                R.string.changePasswordSuccessful, R.string.okay, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The screen is left only after the user taps OK, so the success message
                        // stays visible until it is acknowledged.
                        pelvizoFragmentCallback.goBack();
                    }
                }, null);

    }


    // The password may not contain any of these forbidden characters
    //        < > | ( ) = ~ \ & * / [ ] ? $ @ # % ; ' + ! - _ " ` ^
    private static final Pattern INVALID_CHARACTERS_PATTERN = Pattern.compile("^.*[<>|()=~\\\\&*/\\[\\]?$@#%;'+!\\-_\"`\\^].*$");

    @Override
    public void onOAuthCredentialsRefreshFailed(UserOAuthCredentials userOAuthCredentials, Exception reason) {

    }

    @Override
    public void onOAuthCredentialsRequestFailed(Exception reason) {

    }

    @Override
    public void onOAuthCredentialsUpdated(UserOAuthCredentials userOAuthCredentials) {

    }
}
