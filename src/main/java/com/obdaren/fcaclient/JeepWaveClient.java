/*
 * Looks up the JeepWave website address for an environment code and cancels tagged requests on the
 * shared Volley queue.
 */
package com.obdaren.fcaclient;

import android.content.Context;

import com.solbelia.networkingclient.VolleyRequestQueue;

public class JeepWaveClient {

    /**
     * Code 2 selects the UAT resource. Any other code, including 3, selects production, unlike
     * FCASendEmailClient, which falls back to UAT.
     */
    public static String getJeepWaveWebsiteURL(Context context, int environment)
    {
        final int resourceId;
        switch (environment) {
            case 2:     // UAT
                resourceId = R.string.jeepwave_website_uat;
                break;
            case 1:     // production
                resourceId = R.string.jeepwave_website_prod;
                break;
            default:
                resourceId = R.string.jeepwave_website_prod;
                break;
        }

        return context.getString(resourceId);
    }

    public static void cancelAllRequests(Context context, String tagId)
    {
        VolleyRequestQueue requestQueue = VolleyRequestQueue.getInstance(context);
        requestQueue.cancelAllRequestsWithTag(tagId);
    }

}
