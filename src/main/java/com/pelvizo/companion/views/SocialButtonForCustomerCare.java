package com.pelvizo.companion.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The social button of the customer care screen: it shows its provider's (socialSite attribute)
 * narrow image at once, as a link to the brand's page on that network.
 */
public class SocialButtonForCustomerCare extends SocialButton {

    public SocialButtonForCustomerCare(Context context) {
        super(context);
        showSignUpButton(false);
    }

    public SocialButtonForCustomerCare(Context context, AttributeSet attrs) {
        super(context, attrs);
        showSignUpButton(false);
    }

    public SocialButtonForCustomerCare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        showSignUpButton(false);
    }
}
