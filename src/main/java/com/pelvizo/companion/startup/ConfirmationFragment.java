/*
 * Shows a confirmation screen after a sign-up or password-reset request. onCreate reads the
 * required email and the flow type from the arguments, and onViewCreated uses them to fill the
 * toolbar, email, header and disclaimer. The type picks the header text and, through
 * handleRegisterDisclaimer, decides whether a clickable link to ForgotPasswordActivity appears;
 * only the register flow gets that link. Cancel, Continue and the link all leave through
 * pelvizoFragmentCallback.goBack(), and the link also starts ForgotPasswordActivity a moment
 * later.
 */
package com.pelvizo.companion.startup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Confirmation page shown after sign up or a password reset request.
 * Shows the entered email and lets users continue.
 */
public class ConfirmationFragment extends PelvizoFragment {
    /**
     * Argument keys; callers such as ForgotPasswordActivity.showConfirmationPage fill a Bundle
     * with them before setArguments.
     */
    public static final String ARG_EMAIL = "confirmationfragment_arg_email";
    public static final String ARG_TYPE = "confirmationfragment_arg_type";
    String email;
    int type;
    /**
     * Flow types stored under ARG_TYPE; TYPE_REGISTER is also the fallback when that key is
     * absent.
     */
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_PASSWORD = 2;
    /**
     * Held as a field because handleRegisterDisclaimer reads it, so it is only usable after
     * onViewCreated has looked it up.
     */
    private CustomFontTextView mTxvConfirmationDisclaimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The email is mandatory: with no arguments or no ARG_EMAIL key the fragment fails here
        // rather than showing an empty address later.
        if (getArguments() != null && getArguments().containsKey(ARG_EMAIL)) {
            email = getArguments().getString(ARG_EMAIL);
        } else {
            throw new RuntimeException("Must provide email argument!");
        }

        // containsKey matters because getInt on a missing key yields 0, which matches neither type
        // constant.
        if (getArguments() != null && getArguments().containsKey(ARG_TYPE)) {
            type = getArguments().getInt(ARG_TYPE);
        } else {
            // Default to register flow
            type = TYPE_REGISTER;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_confirmation, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.ets_pg_confirmation_header), getString(R.string.confirmation_toolbar_description), true);

        // The back button is hidden, so Cancel and Continue both leave through
        // pelvizoFragmentCallback.goBack().
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        // The right toolbar button is the Cancel action, shown with an X icon.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.etc_btn_cancel), ContextCompat.getDrawable(getActivity(), R.drawable.ic_x_48dp),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pelvizoFragmentCallback.goBack();
                            }
                        }
        );


        // Show email
        CustomFontTextView txvEmail = (CustomFontTextView) view.findViewById(R.id.txvEmail);
        if (txvEmail != null) {
            txvEmail.setText(email);
        }
        mTxvConfirmationDisclaimer = (CustomFontTextView) view.findViewById(R.id.txvConfirmationDisclaimer);
        // Must run after mTxvConfirmationDisclaimer is assigned, since handleRegisterDisclaimer
        // uses it without a null check.
        handleRegisterDisclaimer();

        CustomFontTextView txvHeader = (CustomFontTextView) view.findViewById(R.id.txvHeader);
        if (txvHeader != null) {
            // Any type other than TYPE_REGISTER, not just TYPE_PASSWORD, gets the password-request
            // header.
            if (type == TYPE_REGISTER) {
                txvHeader.setText(R.string.ets_pg_confirmation_desc_confirm_email);
            } else {
                txvHeader.setText(R.string.ets_pg_confirmation_desc_password_request);
            }
        }

        CallToActionButton btnContinue = (CallToActionButton) view.findViewById(R.id.btnContinue);
        // To track CTA
        btnContinue.setPageName(getString(R.string.ets_pg_confirmation_header));
        if (btnContinue != null) {
            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pelvizoFragmentCallback.goBack();
                }
            });
        }
    }

    /**
     * Show clickable span leading to the forgot password page
     */
    private void handleRegisterDisclaimer() {
        // Only show disclaimer for register flow
        if (type == TYPE_REGISTER) {
            // Made visible explicitly, so the view shows the link whatever visibility the layout
            // gives it.
            mTxvConfirmationDisclaimer.setVisibility(View.VISIBLE);
            String disclaimer = getString(R.string.ets_pg_confirmation_txt_enter_password_disclaimer);
            SpannableString ss = new SpannableString(disclaimer);
            final StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
            // The link range is fixed character offsets, not looked up in the text: 86 to 108, end
            // exclusive, so indices 86 through 107. The disclaimer string must be at least 108
            // characters long, or setSpan throws.
            int linkStart = 86;
            int linkEnd = linkStart + 22;
            ClickableSpan clickable = new ClickableSpan() {
                public void onClick(View view) {
                    pelvizoFragmentCallback.goBack();
                    // close the confirmation fragment first,
                    // then start ForgotPasswordActivity after a short delay
                    // so the transition animation is kept
                    final Handler handler = new Handler();
                    // The Handler binds to the looper of the thread running onClick, which is the
                    // UI thread, so the Runnable runs there about 10 ms after goBack was
                    // requested.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The CTA click is recorded before the new activity starts, using the
                            // confirmation header as the page name.
                            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "setting a new password", getString(R.string.ets_pg_confirmation_header));
                            Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
                            startActivity(i);
                            getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                        }
                    }, 10);

                }

                // The link is always drawn underlined and in pelvizo_white, whatever link colour the
                // TextView has.
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(ContextCompat.getColor(getContext(), R.color.pelvizo_white));
                }
            };
            // The clickable and bold spans cover the same range, so the whole link text is both
            // tappable and bold.
            ss.setSpan(clickable, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(bss, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mTxvConfirmationDisclaimer.setText(ss);
            // LinkMovementMethod routes taps to ClickableSpan.onClick; without it the link would
            // be drawn but never respond.
            mTxvConfirmationDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // GONE rather than INVISIBLE, so the password flow leaves no empty gap where the
            // disclaimer would be.
            mTxvConfirmationDisclaimer.setVisibility(View.GONE);
        }
    }
}
