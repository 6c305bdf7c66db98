/*
 * Row of social sign-in buttons. Each tap is logged to analytics and then starts a Gigya login in
 * a web view dialog, whose outcome is reported through a SocialLoginCallback. Every button goes
 * through providerSelected, which wraps the provider name in a GSObject for login. init clears the
 * callback, so setCallback must be called after construction; without a callback, logins still run
 * but their results are dropped. showProviders hides buttons by numeric provider id.
 */
package com.pelvizo.companion.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.SocialOptionsUser;
import com.pelvizo.companion.views.SocialButton;

import java.util.ArrayList;

public class SocialOptionsBar extends LinearLayout {

    private SocialLoginCallback callback;

    private SocialButton facebook;

    private SocialButton twitter;

    private SocialButton google;

    private boolean isSignIn;

    /**
     * loginWillBegin fires before the request is sent; a response error or a thrown exception ends
     * in loginFailed.
     */
    public interface SocialLoginCallback {
        void loginWillBegin();
        void loginWasSuccessful(SocialOptionsUser user);

        void loginFailed(String message, int code);
    }





    public void setCallback(SocialLoginCallback callback) {
        this.callback = callback;
    }

    public SocialOptionsBar(Context context) {
        super(context);
        init(null, 0);
    }

    public SocialOptionsBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs, 0);

    }

    public SocialOptionsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.social_options_bar, this);

        // Any callback is cleared here, so one must be set after the view is built.
        callback = null;

        facebook = (SocialButton) findViewById(R.id.facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PropsAndEvars propsAndEvars = new PropsAndEvars();
                // This analytics key is recorded on the tap, before the login result is known; the
                // Google button reports "googleplus".
                propsAndEvars.addBothEvarAndProp("onSuccessfulSocialSignOn", "facebook");
                AnalyticsUtil.adobeTrackAction("onClickSocialSignOn", propsAndEvars);
                providerSelected("facebook");
            }
        });

        twitter = (SocialButton) findViewById(R.id.twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PropsAndEvars propsAndEvars = new PropsAndEvars();
                propsAndEvars.addBothEvarAndProp("onSuccessfulSocialSignOn", "twitter");
                AnalyticsUtil.adobeTrackAction("onClickSocialSignOn", propsAndEvars);
                providerSelected("twitter");
            }
        });

        google = (SocialButton) findViewById(R.id.google);
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PropsAndEvars propsAndEvars = new PropsAndEvars();
                propsAndEvars.addBothEvarAndProp("onSuccessfulSocialSignOn", "googleplus");
                AnalyticsUtil.adobeTrackAction("onClickSocialSignOn", propsAndEvars);
                providerSelected("googleplus");
            }
        });

        // Built from code without attributes, isSignIn stays false; from a layout, index 0 of the
        // styleable is read with a default of true.
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.social_button_type, defStyle, 0);
            isSignIn = a.getBoolean(0, true);
            a.recycle();
        }

        facebook.showSignUpButton(isSignIn);
        google.showSignUpButton(isSignIn);
        twitter.showSignUpButton(isSignIn);
    }

    private void login(GSObject params, final String provider) {
        try {
            if (callback != null) {
                callback.loginWillBegin();
            }

            // The context must be an Activity; any other context throws here, and the exception is
            // caught below and reported as a failure.
            Activity activity = (Activity) getContext();
            GSAPI.getInstance().setLoginBehavior(GSAPI.LoginBehavior.WEBVIEW_DIALOG);
            GSAPI.getInstance().login(activity, params, new GSResponseListener() {

                @Override
                public void onGSResponse(String s, GSResponse gsResponse, Object o) {
                    // Error code 0 means success; the success analytics event is tracked only when
                    // a callback is set.
                    if (gsResponse.getErrorCode() == 0) {
                        // success
                        if (callback != null) {
                            AnalyticsUtil.adobeTrackAction("onSuccessfulSocialSignOn", "onSuccessfulSocialSignOn", "default", null);
                            callback.loginWasSuccessful(new SocialOptionsUser(gsResponse, provider));
                        }
                    } else {
                        // failure
                        if (callback != null) {
                            callback.loginFailed(gsResponse.getErrorMessage(), gsResponse.getErrorCode());
                        }

                    }
                }
            }, null);
        } catch (Exception ex) {
            // A thrown exception is logged, then reported as loginFailed with code -1 and the
            // exception's message, which may be null.
            if (PelvizoApp.getInstance() != null) {
                PelvizoApp.getInstance().stacktrace("caught_exception", ex.getMessage(), ex);
            }
            if (callback != null) {
                callback.loginFailed(ex.getMessage(), -1);
            }
        }
    }

    private void providerSelected(String provider) {
        GSObject params = new GSObject();
        params.put("provider", provider);
        login(params, provider);
    }

    // provider ids: 0 = facebook, 1 = twitter, 2 = googleplus
    public void showProviders(ArrayList<Integer> providers) {
        // A provider missing from the list is hidden; for example, [0, 2] shows Facebook and
        // Google and hides Twitter.
        google.setVisibility(providers.contains(2) ? VISIBLE : GONE);
        facebook.setVisibility(providers.contains(0) ? VISIBLE : GONE);
        twitter.setVisibility(providers.contains(1) ? VISIBLE : GONE);
    }

    /**
     * Maps provider names to the ids used by showProviders; "facebook" and any unknown name give
     * 0, and a null name throws from the string switch.
     */
    public static int convertToSocialProvider(String provider) {
        switch (provider) {
            case "twitter":
                return 1;
            case "googleplus":
                return 2;
            default:
                return 0;
        }
    }
}
