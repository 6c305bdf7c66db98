/*
 * Cancels queued requests that carry a given tag by passing the tag to the shared Volley request
 * queue for the context.
 */
package com.obdaren.fcaclient;

import android.content.Context;

import com.solbelia.networkingclient.VolleyRequestQueue;

public class FCAMXMClient
{
    public static void cancelAllRequests(Context context, String tagId)
    {
        VolleyRequestQueue requestQueue = VolleyRequestQueue.getInstance(context);
        requestQueue.cancelAllRequestsWithTag(tagId);
    }

}
