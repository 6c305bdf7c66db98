/*
 * Image-only button for a social sign-in or customer care provider. The provider is fixed at
 * construction from XML, and the image appears only after showSignUpButton picks a narrow or wide
 * drawable for it.
 */
package com.pelvizo.companion.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvizo.companion.R;

public class SocialButton extends RelativeLayout {
    private ImageView socialImage;
    private int provider;

    public SocialButton(Context context) {
        super(context);
        init(null, 0);
    }

    public SocialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SocialButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        inflate(getContext(), R.layout.social_button, this);
        socialImage = (ImageView) findViewById(R.id.socialImage);
        provider = 1; // must have something as default in case it is not set in the xml

        // Load attributes
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.social_button, defStyle, 0);

            // With attributes present but no socialSite value, the provider becomes 3 rather than
            // the 1 set above; without attributes it stays 1.
            provider = a.getInt(R.styleable.social_button_socialSite, 3);

            a.recycle();
        }
    }

    public void showSignUpButton(boolean isWide) {
        // Each call replaces the image, so callers can switch between narrow and wide forms.
        Drawable d = ContextCompat.getDrawable(getContext(), imageIdFromProvider(provider, isWide));
        socialImage.setImageDrawable(d);
    }

    /**
     * Providers 2 and 5 map to the same customer care drawables in both forms, while 3, 4 and
     * every other value have a separate wide variant. For example, provider 3 with isWide true
     * yields social_sign_in_twitter_wide, and provider 1 or any unknown value falls to
     * social_sign_in_facebook.
     */
    private int imageIdFromProvider(int socialSite, boolean isWide) {
        if (!isWide) {
            switch (socialSite) {
                case 2:
                    return R.drawable.social_customer_care_twitter;
                case 3:
                    return R.drawable.social_sign_in_twitter;
                case 4:
                    return R.drawable.social_sign_in_google;
                case 5:
                    return R.drawable.social_customer_care_facebook;
                default:
                    return R.drawable.social_sign_in_facebook;
            }
        } else {
            switch (socialSite) {
                case 2:
                    return R.drawable.social_customer_care_twitter;
                case 3:
                    return R.drawable.social_sign_in_twitter_wide;
                case 4:
                    return R.drawable.social_sign_in_google_wide;
                case 5:
                    return R.drawable.social_customer_care_facebook;
                default:
                    return R.drawable.social_sign_in_facebook_wide;
            }
        }
    }
}
