/*
 * Maps an environment number to host authority strings held in the app's string resources, read
 * through the given Context.
 */
package com.obdaren.tweddleclient;

import android.content.Context;

/**
 * This is a class that is used to support tweddle configuration in the application context
 */

public class TweddleUtil {
    public static String getAuthority(Context context, int environment){
        final int toolbox_authority = environment == 1 ? R.string.authority_production : R.string.authority_production;
        // The resolved string becomes the URI authority for requests, such as the auth endpoints
        // built by the auth client.
        return context.getString(toolbox_authority);
    }

    public static String getMSMAuthority(Context context, int environment){
        final int msm_authority = environment == 1 ? R.string.msm_authority_production : R.string.msm_authority_production;
        return context.getString(msm_authority);
    }

    public static String getAzureAuthority(Context context, int environment){
        final int azure_authority = environment == 1 ? R.string.azure_authority_production : R.string.azure_authority_production;
        return context.getString(azure_authority);
    }
}
