/*
 * Turns an integer environment code into a URL scheme and an authority, both read from the app's
 * string resources. The two methods use the same mapping, so a caller building a URI for one
 * environment gets a scheme and authority that belong together.
 */
package com.obdaren.nextgenclient;

import android.content.Context;

public class NextGenUtil {

    public static String getScheme(Context context, int environment) {

        int resourceId;
        // Codes 2 and 4 pick the test string. Code 1 and any other value, including 0 or a
        // negative, fall back to the production string.
        switch (environment) {
            case 1:
                resourceId = R.string.url_scheme_prod;
                break;
            case 2:
            case 4:
                resourceId = R.string.url_scheme_test;
                break;
            default:
                resourceId = R.string.url_scheme_prod;
                break;
        }

        return context.getString(resourceId);
    }

    public static String getAuthority(Context context, int environment) {
        int resourceId;
        // Uses the same mapping as getScheme. Keep both switches in step, or a URI could pair a
        // scheme from one environment with an authority from another.
        switch (environment) {
            case 1:
                resourceId = R.string.authority_prod;
                break;
            case 2:
            case 4:
                resourceId = R.string.authority_test;
                break;
            default:
                resourceId = R.string.authority_prod;
                break;
        }

        return context.getString(resourceId);
    }
}
