/*
 * Builds the social sign-up screen shown after a social login, with two forms. One creates a new
 * account from the prefilled name and email. The other links the social identity to an existing
 * account by email and password. The provider, social id and gigya uid come from the fragment
 * arguments in onViewCreated and stay in fields that the asynchronous callbacks read later. Both
 * forms finish in signIn, though the create path can also route to ExistingAccountFoundActivity or
 * ExistingSocialAccountFoundActivity. A full-page progress indicator appears when a request
 * starts, and each handled outcome hides it again.
 */
package com.pelvizo.companion.startup.social;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.social.GigyaSocialProvider;
import com.obdaren.fcaclient.data.vadb.social.SocialLinkResponse;
import com.obdaren.fcaclient.data.vadb.social.SocialUser;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.Gson;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.startup.ForgotPasswordActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CustomFontEditTextUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Keeps the social identity in four package-private fields. They stay null when the arguments are
 * missing or lack a key, and that null is then what the register, link and sign-in requests
 * receive.
 */
public class AccountSetupFragment extends PelvizoFragment {

    private static final String REGISTER_ERROR_USER_EXISTS = "0";
    private static final String REGISTER_ERROR_EMAIL_USED = "1";
    String socialId;
    /**
     * Kept exactly as passed in. Each provider comparison and server request maps it through
     * SignInUtil.convertSocialProvider, except signIn and the recovery intents, which use the
     * stored value as is.
     */
    String socialProvider;
    /**
     * Sent as the gigya uid to attemptToRegisterSocialUser and linkAccountInGigya, and handed on
     * in both recovery intents.
     */
    String gigyaId;
    String timestamp;

    /**
     * Inflates without attaching to container, because the fragment framework adds the returned
     * view itself. All wiring happens in onViewCreated, once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Captured as a final local so the anonymous listeners and callbacks below can reach the
        // app's environment, flavor brand and current brand.
        final PelvizoApp pelvizoApp = PelvizoApp.getInstance();

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.sign_up_social_account),
                getString(R.string.sign_up_social_toolbar_tag), true);

        // The toolbar's right-side button gets the back icon and blank text, and tapping it pops
        // this screen through goBack.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string
                        .blank), ContextCompat.getDrawable(getContext(), R.drawable.ic_back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pelvizoFragmentCallback.goBack();
                    }
                });

        // getArguments returns null when the fragment was created without a bundle, and then every
        // field and input keeps its default. With a bundle, each key is copied only if present.
        // getString's default applies when the stored value is null, so a key mapped to null
        // becomes an empty string rather than null.
        Bundle args = getArguments();

        final CustomFontEditText firstName = (CustomFontEditText) view.findViewById(R.id
                .edittext_first_name);
        final CustomFontEditText lastName = (CustomFontEditText) view.findViewById(R.id
                .edittext_last_name);
        final CustomFontEditText createEmail = (CustomFontEditText) view.findViewById(R.id
                .edittext_email_create);

        if (args != null) {
            if (args.containsKey("first_name")) {
                // Prefilled names and email stay editable, and the register request reads whatever
                // the inputs hold when the button is pressed.
                firstName.setText(args.getString("first_name", ""));
            }

            if (args.containsKey("last_name")) {
                lastName.setText(args.getString("last_name", ""));
            }

            if (args.containsKey("email")) {
                createEmail.setText(args.getString("email", ""));
            }

            if (args.containsKey("social_provider")) {
                socialProvider = args.getString("social_provider", "");
            }

            if (args.containsKey("social_id")) {
                socialId = args.getString("social_id", "");
            }

            if (args.containsKey("gigya_uid")) {
                gigyaId = args.getString("gigya_uid", "");
            }

            if (args.containsKey("gigya_timestamp")) {
                timestamp = args.getString("gigya_timestamp", "");
            }

        }

        // Banner for the create form, toggled on each tap from the validation result only. Server
        // errors on this path use dialogs or new screens instead.
        final LinearLayout createAccountErrorWrapper = (LinearLayout) view.findViewById(R.id
                .create_account_error_wrapper);

        CallToActionButton continueSocialCreateBtn = (CallToActionButton) view.findViewById(R.id
                .button_create_continue);

        continueSocialCreateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Java evaluates the nested calls innermost first, so the checks run as email
                // empty, email format, first name, then last name. Each call receives the previous
                // call's boolean, starting from false, and the outermost result decides whether
                // the form is sent.
                boolean isFormNotReadyToSubmit = CustomFontEditTextUtil
                        .setErrorStateOnEmpty(lastName,
                                CustomFontEditTextUtil.setErrorStateOnEmpty
                                        (firstName, CustomFontEditTextUtil
                                                .setErrorStateOnBadEmail(getActivity(), createEmail,
                                                CustomFontEditTextUtil.setErrorStateOnEmpty
                                                        (createEmail, false))));

                // The banner is visible exactly when validation failed. A valid form sends the raw
                // text of the email and both names to attemptToRegisterSocialUser. The same call
                // carries the flavor brand, gigyaId, the converted provider, socialId and the
                // encoded token and secret. An invalid form sends nothing.
                createAccountErrorWrapper.setVisibility(isFormNotReadyToSubmit ? View.VISIBLE :
                        View.GONE);

                //if the form is good, register and link
                if (!isFormNotReadyToSubmit) {
                    //register the user and link
                    FCAVADBClient.attemptToRegisterSocialUser(pelvizoApp.getFCAEnvironment(),
                            getContext(), getLoggingTag(),
                            createEmail.getText().toString(), firstName.getText().toString(),
                            lastName.getText().toString(), pelvizoApp.getAppFlavorBrand(), gigyaId,
                            SignInUtil.convertSocialProvider(socialProvider), socialId,
                            SignInUtil.getEncodedGigyaToken(),
                            SignInUtil.getEncodedGigyaSecret(),
                            new FCAAsyncCallback<String, FCAClientException>() {


                                // start posts to the UI thread before showing progress, so the
                                // loader is shown on the main thread whichever thread the client
                                // calls start from.
                                @Override
                                public void start() {
                                    //show loader
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pelvizoFragmentCallback.showFullPageProgress();
                                        }
                                    });
                                }

                                @Override
                                public void success(String userId) {
                                    // A null user id is treated as an existing account: progress
                                    // is hidden and ExistingAccountFoundActivity opens with no
                                    // extras. A non-null id goes to signIn, which hides progress
                                    // itself on both of its outcomes.
                                    if (userId == null) {
                                        //Launch the error screen
                                        Intent recover = new Intent(getActivity(),
                                                ExistingAccountFoundActivity.class);
                                        pelvizoFragmentCallback.hideFullPageProgress();
                                        // Launched through the host activity, so this fragment
                                        // stays underneath and the back stack returns to the form.
                                        getActivity().startActivity(recover);
                                    } else {
                                        signIn(userId);
                                    }
                                }

                                @Override
                                public void failure(FCAClientException error) {
                                    // The error message is parsed as JSON into a SocialUser that
                                    // describes the account blocking registration. A parse
                                    // exception is passed to stacktrace and leaves user null, so
                                    // it takes the same route as a message with nothing to parse.
                                    Gson gson = new Gson();
                                    error.getMessage();
                                    SocialUser user = null;
                                    try {
                                        user = gson.fromJson(error.getMessage(), SocialUser
                                                .class);
                                    } catch (Exception e) {
                                        stacktrace(e);
                                    }

                                    // Without a parsed user there is nothing to compare or route
                                    // on, so the only outcome is the generic dialog, whose OK just
                                    // dismisses it. The return skips the provider loop and the
                                    // error-type routing.
                                    if (user == null) {
                                        //failed ...
                                        pelvizoFragmentCallback.hideFullPageProgress();
                                        AlertDialogUtil.showDefaultDialog(getActivity(), null,
                                                "Problem registering account. Please try again" +
                                                        " " +
                                                        "later.", "OK", null, new
                                                        DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface
                                                                                dialogInterface,
                                                                        int which) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }, null);
                                        return;
                                    }

                                    //check if we can link
                                    GigyaSocialProvider[] providerlist = user.getSocialIds();

                                    // The first entry whose provider equals the converted
                                    // socialProvider decides the outcome, and the return after it
                                    // skips the error-type routing. Example: with entries
                                    // [{provider P, id a}] and socialId a, the account is linked
                                    // through linkAccountInGigya, while socialId b shows the
                                    // dialog. Entries with other providers are passed over, and a
                                    // null list falls straight through to the routing.
                                    if (providerlist != null) {
                                        for (GigyaSocialProvider p : providerlist) {
                                            if (p.getProvider().equals(SignInUtil
                                                    .convertSocialProvider(socialProvider))) {
                                                //gigya provider exists...
                                                if (p.getId().equals(socialId)) {
                                                    //the id's match, so link
                                                    FCAVADBClient.linkAccountInGigya(pelvizoApp
                                                                    .getFCAEnvironment(),
                                                            getContext(), getLoggingTag(),
                                                            pelvizoApp.getAppFlavorBrand(),
                                                            user.getUserId(), gigyaId,
                                                            SignInUtil.getEncodedGigyaToken(),
                                                            SignInUtil.getEncodedGigyaSecret(),
                                                            new FCAAsyncCallback<String,
                                                                    FCAClientException>() {


                                                                @Override
                                                                public void success(String
                                                                                            userId) {
                                                                    // Handled like the register success: null opens
                                                                    // ExistingAccountFoundActivity without extras, and
                                                                    // any id goes to signIn. The progress shown by the
                                                                    // register start is still up here, which is why this
                                                                    // callback's start does nothing.
                                                                    if (userId == null) {
                                                                        //Launch the error screen
                                                                        Intent recover = new
                                                                                Intent
                                                                                (getActivity(),
                                                                                ExistingAccountFoundActivity.class);
                                                                        pelvizoFragmentCallback
                                                                                .hideFullPageProgress();
                                                                        getActivity()
                                                                                .startActivity(recover);
                                                                    } else {
                                                                        signIn(userId);
                                                                    }
                                                                }

                                                                @Override
                                                                public void failure
                                                                        (FCAClientException
                                                                                 error) {

                                                                    // Hides progress and shows the same generic text as
                                                                    // the register failure, with an OK that only
                                                                    // dismisses.
                                                                    pelvizoFragmentCallback
                                                                            .hideFullPageProgress();
                                                                    AlertDialogUtil
                                                                            .showDefaultDialog
                                                                                    (getActivity(),
                                                                                            null,
                                                                                            "Problem registering account. Please try again later.",
                                                                                            "OK",
                                                                                            null,
                                                                                            new
                                                                                                    DialogInterface
                                                                                                            .OnClickListener
                                                                                                            () {
                                                                                        @Override
                                                                                        public void onClick
                                                                                                (DialogInterface
                                                                                                         dialogInterface, int which) {
                                                                                            dialogInterface
                                                                                                    .dismiss();
                                                                                        }
                                                                                    }, null);
                                                                }

                                                                @Override
                                                                public void complete() {

                                                                }

                                                                @Override
                                                                public void start() {
                                                                    //do nothing, we are showing
                                                                    // the loader already
                                                                }
                                                            });
                                                } else {
                                                    //the provider matches but belongs to a
                                                    // different account.
                                                    pelvizoFragmentCallback.hideFullPageProgress();
                                                    // Uses the longer showDefaultDialog overload with
                                                    // the current brand. Its OK finishes the hosting
                                                    // activity instead of only dismissing, so the user
                                                    // leaves this flow altogether.
                                                    AlertDialogUtil.showDefaultDialog(getActivity
                                                                    (), null,
                                                            getString(R.string
                                                                    .social_existing_account_modal_body_text_multiple),
                                                            getString(R.string
                                                                    .ok_button), null, new
                                                                    DialogInterface
                                                                            .OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface
                                                                                            dialogInterface,
                                                                                    int which) {
                                                                    getActivity().finish();
                                                                }
                                                            }, null, pelvizoApp.getCurrentBrand(),
                                                            false);

                                                }


                                                return;
                                            }
                                        }
                                    }

                                    //well, it looks like the account is found elsewhere,
                                    // lets check the error.
                                    if (error.getType() == 14) {
                                        //go to social existing account error screen
                                        Intent recover = new Intent(getActivity(),
                                                ExistingSocialAccountFoundActivity.class);
                                        // Type 14 opens ExistingSocialAccountFoundActivity. It
                                        // carries the found account's social ids and user id, the
                                        // original gigya uid, and the email, provider id and raw
                                        // provider the user gave. user is non-null here because
                                        // the null case returned earlier.
                                        recover.putExtra("found_social_providers", user
                                                .getSocialIds());

                                        recover.putExtra("original_gigya_id", gigyaId);

                                        recover.putExtra("found_user_id", user.getUserId());
                                        recover.putExtra("given_email", createEmail.getText()
                                                .toString());
                                        recover.putExtra("given_provider_id", socialId);
                                        recover.putExtra("given_provider", socialProvider);

                                        // Progress is hidden before the launch so the loader does
                                        // not remain over the screen this fragment returns to.
                                        pelvizoFragmentCallback.hideFullPageProgress();
                                        getActivity().startActivity(recover);
                                    } else if (error.getType() == 13) {
                                        //go to existing account screen
                                        Intent recover = new Intent(getActivity(),
                                                ExistingAccountFoundActivity.class);
                                        // Type 13 opens ExistingAccountFoundActivity, the same
                                        // screen as the null-id success. Unlike that case, it
                                        // passes the typed email, raw provider, social id, gigya
                                        // uid and found user id under the *_key names.
                                        recover.putExtra("found_email_key", createEmail.getText()
                                                .toString());
                                        recover.putExtra("social_provider_key", socialProvider);
                                        recover.putExtra("social_id_key", socialId);
                                        recover.putExtra("gigya_uid_key", gigyaId);
                                        recover.putExtra("user_id_key", user.getUserId());

                                        pelvizoFragmentCallback.hideFullPageProgress();
                                        getActivity().startActivity(recover);
                                    } else {
                                        //we don't know what went wrong, just show the error
                                        pelvizoFragmentCallback.hideFullPageProgress();
                                        // Any other type, even with a parsed user, falls back to
                                        // the generic dialog whose OK only dismisses.
                                        AlertDialogUtil.showDefaultDialog(getActivity(), null,
                                                "Problem registering account. Please try again" +
                                                        " " +
                                                        "later.", "OK", null, new
                                                        DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface
                                                                                dialogInterface,
                                                                        int which) {
                                                        dialogInterface.dismiss();
                                                    }
                                                }, null);
                                    }


                                }

                                @Override
                                public void complete() {

                                }
                            });
                }
            }
        });


        final CustomFontEditText linkEmail = (CustomFontEditText) view.findViewById(R.id
                .edittext_email_link);

        final CustomFontEditText password = (CustomFontEditText) view.findViewById(R.id
                .edittext_pass_link);
        // Masks the characters on screen, while getText still returns the plain password used in
        // the request.
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());

        final LinearLayout linkAccountErrorWrapper = (LinearLayout) view.findViewById(R.id
                .link_account_error_wrapper);
        // The failure handlers in attemptToLink rewrite this text, so it holds whichever message
        // was set last until the next submit resets it.
        final CustomFontTextView errorText = (CustomFontTextView) view.findViewById(R.id
                .link_account_error_text);

        CallToActionButton continueSocialLinkBtn = (CallToActionButton) view.findViewById(R.id
                .continue_link_account);

        continueSocialLinkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Evaluated innermost first: email empty, email format, then password empty. Each
                // call is passed the previous result, starting from false, and the outer result
                // gates the request.
                boolean isFormNotReadyForSubmission = CustomFontEditTextUtil
                        .setErrorStateOnEmpty
                                (password, CustomFontEditTextUtil
                                        .setErrorStateOnBadEmail(getActivity(), linkEmail,
                                                CustomFontEditTextUtil.setErrorStateOnEmpty
                                                        (linkEmail, false)));
                //reset the error text
                errorText.setText(getString(R.string.social_account_setup_error_pass_empty));
                // An earlier failed attempt may have left a server message in errorText, so the
                // text is reset before the banner is toggled. A valid form hides the banner before
                // attemptToLink runs.
                linkAccountErrorWrapper.setVisibility(isFormNotReadyForSubmission ? View.VISIBLE :
                        View.GONE);

                if (!isFormNotReadyForSubmission) {
                    // Values are read once and passed by value, so edits made while the request
                    // runs do not change it.
                    final String email = linkEmail.getText().toString();
                    final String accountPassword = password.getText().toString();
                    // The banner views are passed in so every failure along the link chain can
                    // write to the same banner the validation uses.
                    attemptToLink(email, accountPassword, pelvizoApp, errorText,
                            linkAccountErrorWrapper);
                }
            }
        });

        RelativeLayout forgotPasswordLinkWrapper = (RelativeLayout) view.findViewById(R.id
                .forgot_password_link_wrapper);

        //style forget password link
        CustomFontTextView forgotPasswordBtn =
                (CustomFontTextView) view.findViewById(R.id.forgot_password_button);
        // Colors the forgot-password text with the brand text color resource for the app flavor.
        // The click listener is on the surrounding wrapper, so a tap anywhere inside it opens the
        // screen.
        forgotPasswordBtn.setTextColor(ContextCompat.getColor(getContext(), BrandUtil
                .getBrandTextColor(PelvizoApp.getInstance().getAppFlavorBrand())));
        forgotPasswordLinkWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentStartForgotPasswordActivity = new Intent(getActivity(),
                        ForgotPasswordActivity.class);

                startActivity(intentStartForgotPasswordActivity);
                // The transition override must follow startActivity to apply to this launch,
                // sliding the new screen in from the right and this one out to the left.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim
                        .slide_out_left);
            }
        });
    }

    /**
     * First looks up the social login for the email, then checks the password through pingToken,
     * and only then links. If the account already lists this provider, it is linked in Gigya
     * directly when the id matches, or refused when it does not. Otherwise the provider is first
     * linked with linkSocialToPelvizo, then in Gigya, and the user is signed in. Every error is
     * shown in the link form's banner.
     */
    private void attemptToLink(final String email, final String accountPassword, final
    PelvizoApp pelvizoApp, final CustomFontTextView errorText, final LinearLayout
                                       linkAccountErrorWrapper) {
        //validate the user
        FCAVADBClient.validateSocialLogin(pelvizoApp.getFCAEnvironment(), getContext(),
                getLoggingTag(),
                email, pelvizoApp.getAppFlavorBrand(),
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<SocialUser,
                        FCAClientException>() {

                    @Override
                    public void start() {
                        // Shows progress once for the whole chain. pingToken needs no start of its
                        // own, and the later link calls leave start empty.
                        pelvizoFragmentCallback.showFullPageProgress();
                    }


                    // result is the account found for the email. Its social ids and user id are
                    // read only after pingToken reports the password correct.
                    @Override
                    public void success(final SocialUser result) {
                        //got a result, now lets validate the password
                        SignInUtil.getInstance().pingToken(email, accountPassword,
                                getActivity(),
                                true,
                                new SignInUtil.SignInCallback() {
                                    @Override
                                    public void success() {

                                        //got a socialIds
                                        boolean providerAlreadyLinked = false;

                                        // Example with socialId a: entries [{P, a}] link that user
                                        // directly, and [{P, b}] show the dialog that finishes the
                                        // activity. Entries [{Q, a}] leave the flag false and go
                                        // through linkSocialToPelvizo.
                                        GigyaSocialProvider[] providerlist = result.getSocialIds();

                                        // A null or empty list leaves providerAlreadyLinked
                                        // false and goes straight to linkSocialToPelvizo.
                                        if (providerlist != null && providerlist.length > 0) {
                                            for (GigyaSocialProvider p : providerlist) {
                                                if (p.getProvider().equals(SignInUtil
                                                        .convertSocialProvider(socialProvider))) {
                                                    // This is set for any entry with the same provider,
                                                    // whatever its id, and it only suppresses
                                                    // linkSocialToPelvizo below. The loop has no break, so
                                                    // each matching entry runs its own branch.
                                                    providerAlreadyLinked = true;

                                                    //gigya provider exists...
                                                    if (p.getId().equals(socialId)) {
                                                        //the id's match, so link
                                                        linkInGigyaAndSignIn(pelvizoApp, result
                                                                        .getUserId(),
                                                                errorText,
                                                                linkAccountErrorWrapper);
                                                    } else {
                                                        //the provider matches but belongs to a
                                                        // different account.
                                                        pelvizoFragmentCallback.hideFullPageProgress();
                                                        // Same dialog as on the create path: the current
                                                        // brand is passed, and OK finishes the host
                                                        // activity.
                                                        AlertDialogUtil.showDefaultDialog
                                                                (getActivity(), null,
                                                                        getString(R.string
                                                                                .social_existing_account_modal_body_text_multiple),
                                                                        getString(R.string
                                                                                .ok_button), null,
                                                                        new DialogInterface
                                                                                .OnClickListener
                                                                                () {
                                                                            @Override
                                                                            public void onClick
                                                                                    (DialogInterface
                                                                                             dialogInterface,
                                                                                     int which) {
                                                                                getActivity()
                                                                                        .finish();
                                                                            }
                                                                        }, null, pelvizoApp
                                                                .getCurrentBrand(), false);

                                                    }
                                                }
                                            }
                                        }

                                        // linkSocialToPelvizo gets the found user id, brand,
                                        // converted provider, socialId and encoded credentials.
                                        // The user id that then goes to linkInGigyaAndSignIn comes
                                        // from its response, not from result.
                                        if (!providerAlreadyLinked) {
                                            //its not linked so link it
                                            FCAVADBClient.linkSocialToPelvizo(pelvizoApp
                                                            .getFCAEnvironment(),
                                                    getContext(),
                                                    getLoggingTag(),
                                                    result.getUserId(), pelvizoApp
                                                            .getAppFlavorBrand(), SignInUtil
                                                            .convertSocialProvider(socialProvider),
                                                    socialId, SignInUtil
                                                            .getEncodedGigyaToken(),
                                                    SignInUtil
                                                            .getEncodedGigyaSecret(),
                                                    new FCAAsyncCallback<SocialLinkResponse,
                                                            FCAClientException>() {


                                                        @Override
                                                        public void success
                                                                (SocialLinkResponse
                                                                         socialLinkResponse) {

                                                            linkInGigyaAndSignIn(pelvizoApp,
                                                                    socialLinkResponse
                                                                            .getUserid(),
                                                                    errorText,
                                                                    linkAccountErrorWrapper);

                                                        }

                                                        @Override
                                                        public void failure(FCAClientException
                                                                                    e) {
                                                            // Sets the banner text before showing it, then hides
                                                            // progress, leaving the form ready for another try.
                                                            errorText.setText(getString(R.string
                                                                    .social_account_setup_error_link_account_error));
                                                            linkAccountErrorWrapper
                                                                    .setVisibility(View.VISIBLE);
                                                            pelvizoFragmentCallback
                                                                    .hideFullPageProgress();
                                                        }

                                                        @Override
                                                        public void complete() {

                                                        }

                                                        @Override
                                                        public void start() {
                                                            //nothing, the loader is already showing
                                                        }
                                                    });
                                        }

                                    }

                                    @Override
                                    public void failure(FCAClientException error) {
                                        // Type 13 selects the wrong-password text, and API code
                                        // "503" selects its own text. Anything else, including a
                                        // null error, gets the general service message. The null
                                        // checks keep a missing error from throwing.
                                        pelvizoFragmentCallback.hideFullPageProgress();
                                        if (error != null && error.getType() == 13) {
                                            errorText.setText(getString(R.string
                                                    .forgot_password_invalid_password_error));
                                        } else if (error != null && error.getApiErrorCode() !=
                                                null && error
                                                .getApiErrorCode().equals("503")) {

                                            errorText.setText(getString(R.string
                                                    .social_account_setup_error_503));
                                        } else {
                                            errorText.setText(getString(R.string
                                                    .connect_social_service_error_message));
                                        }

                                        // Runs for every pingToken failure after the text is
                                        // chosen, so a password failure never shows the reset
                                        // pass-empty text.
                                        linkAccountErrorWrapper.setVisibility(View.VISIBLE);
                                    }
                                });

                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // Sets no text of its own, so the banner shows whatever errorText holds.
                        // After a fresh submit, that is the pass-empty text written by the click
                        // handler.
                        linkAccountErrorWrapper.setVisibility(View.VISIBLE);
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        // the loader stays while the password check and linking run; each of
                        // their outcomes hides it
                    }
                });
    }

    /**
     * Links the pelvizo user to the gigya user
     *
     * @param pelvizoApp          the pelvizo app
     * @param userid            the user id
     * @param errorText         the error textview
     * @param errorTextWrapper  the error text wrapper
     */
    private void linkInGigyaAndSignIn(final PelvizoApp pelvizoApp, String userid, final
    CustomFontTextView errorText, final LinearLayout errorTextWrapper) {

        // Sends the given user id with the stored gigyaId, the brand and the encoded credentials.
        // This is the final step of every successful link path.
        FCAVADBClient.linkAccountInGigya(pelvizoApp.getFCAEnvironment(),
                getContext(), getLoggingTag(),
                pelvizoApp.getAppFlavorBrand(), userid, gigyaId,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<String, FCAClientException>() {


                    @Override
                    public void success(String userId) {
                        // The returned id goes to signIn unchanged, and signIn hides the progress
                        // on both of its outcomes.
                        signIn(userId);
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // Uses the same text as a linkSocialToPelvizo failure, so the user sees
                        // either step failing the same way.
                        errorText.setText(getString(R.string
                                .social_account_setup_error_link_account_error));
                        // The banner and text come from the caller, so this failure appears in the
                        // link form's banner.
                        errorTextWrapper.setVisibility(View.VISIBLE);
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {

                    }

                    @Override
                    public void start() {
                        //the loader is already showing
                    }
                });
    }


    /**
     * Finishes both the create and link flows. socialSignIn receives the activity, the server user
     * id and the raw socialProvider.
     */
    private void signIn(String userId) {
        SignInUtil.getInstance().socialSignIn(getActivity(), userId,
                socialProvider,
                new SignInUtil.SignInCallback() {
                    @Override
                    public void success() {

                        //start the app
                        pelvizoFragmentCallback.hideFullPageProgress();
                        // Progress is hidden first, then NavigationUtil.handleAppEntry takes over
                        // navigation from the activity.
                        NavigationUtil.handleAppEntry(getActivity());
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        //failed to log in
                        pelvizoFragmentCallback.hideFullPageProgress();
                        // On failure the user stays on this screen, and the dialog's OK only
                        // dismisses, so either form can be submitted again.
                        AlertDialogUtil.showDefaultDialog(getActivity(), null,
                                getString(R.string
                                        .social_existing_account_error_modal_body_text_login),
                                "OK", null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);

                    }
                });
    }


}
