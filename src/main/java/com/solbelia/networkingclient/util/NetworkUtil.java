/*
 * Reports whether the device has a connected network, and treats a null context or a missing
 * connectivity service as offline instead of throwing.
 */
package com.solbelia.networkingclient.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helpers.
 */
public class NetworkUtil {

    /**
     * True when the device has a connected network. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Null means there is no default network, which also counts as offline; a network that is
        // still connecting gives false too.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
