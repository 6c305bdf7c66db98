package com.pelvizo.companion.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAMXMClient;
import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.JeepWaveClient;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.nextgenclient.NextGenClient;
import com.obdaren.tweddleclient.TweddleClient;

/**
 * Connectivity checks and cancelling of a screen's requests across every API client.
 */
public class NetworkUtil {
    private NetworkUtil() {
    }

    /** Whether the active network is connected (or connecting). */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /** Cancels the requests made under this tag in every client (e.g. when the device goes offline). */
    public static void cancelAllRequests(Context context, String tag) {
        FCAVADBClient.cancelAllRequests(context, tag);
        FCABrandClient.cancelAllRequests(context, tag);
        FCAMXMClient.cancelAllRequests(context, tag);
        JeepWaveClient.cancelAllRequests(context, tag);
        FCAOSSClient.getInstance().cancelAllRequests(context, tag);
        TweddleClient.getInstance().cancelAllRequests(context, tag);
        NextGenClient.cancelAllRequests(context, tag);
        PelvizoWebClient.cancelAllRequests(context, tag);
    }
}
