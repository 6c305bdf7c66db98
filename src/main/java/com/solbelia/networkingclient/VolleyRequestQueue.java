/*
 * Keeps one process-wide set of Volley request queues: a default queue built lazily from the
 * application context, and up to three per-URL queues that use a caller-supplied SSL socket
 * factory. getInstance creates the single instance on its first call, and every queue shares that
 * instance's context. The cancel methods walk the default queue and each cached custom queue. They
 * cancel everything, only requests carrying the library's default tag, or only requests whose
 * String tag equals a given one.
 */
package com.solbelia.networkingclient;

import android.content.Context;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import javax.net.ssl.SSLSocketFactory;

public class VolleyRequestQueue {
    private RequestQueue defaultRequestQueue;

    private LruCache<String, RequestQueue> customRequestQueues;
    private Context context;
    /**
     * Created once by getInstance; later calls return it whatever context they pass.
     */
    private static VolleyRequestQueue mInstance;

    private VolleyRequestQueue(Context context) {
        // Must be set before the next line, since getDefaultRequestQueue builds the queue from
        // this context.
        this.context = context.getApplicationContext();
        defaultRequestQueue = getDefaultRequestQueue();
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyRequestQueue(context);
        }

        return mInstance;
    }

    public final RequestQueue getDefaultRequestQueue() {
        if (defaultRequestQueue == null) {
            defaultRequestQueue = Volley.newRequestQueue(context);
        }
        return defaultRequestQueue;
    }

    public RequestQueue getCustomRequestQueue(String url, SSLSocketFactory sslSocketFactory) {
        //Lazy initialize the LRU Cache if it doesnt exist
        if (customRequestQueues == null) {
            // Holds at most three queues; adding a fourth URL drops the least recently used one
            // from the cache.
            customRequestQueues = new LruCache<>(3);
        }

        //If the key exists return that request queue
        if (customRequestQueues.get(url) != null) {
            // Keys are exact URL strings, so two spellings of the same address get separate
            // queues.
            return customRequestQueues.get(url);
        } else if (sslSocketFactory != null) { //Only create a custom request queue if a sslSocketFactory exists
            //Volley will create the queue and start its threads if its constructed here,
            // so it will only be instantiated on demand and only if a sslSocketFactory exists
            RequestQueue customRequestQueue = Volley.newRequestQueue(context,
                    new HurlStack(null, sslSocketFactory));
            customRequestQueues.put(url, customRequestQueue);
            return customRequestQueue;
        }

        // When no queue is cached for the URL and the factory is null, nothing is created and the
        // caller must handle null.
        return null;
    }

    private RequestQueue.RequestFilter getCancelAllFilter() {
        return new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Matching every request makes cancelAll empty the whole queue.
                return true;
            }
        };
    }

    public void cancelAllRequests() {
        if (customRequestQueues != null && customRequestQueues.size() > 0) {
            // Loops over a snapshot copy, so each get, which refreshes that entry's recency, does
            // not change the collection being iterated.
            for (String key : customRequestQueues.snapshot().keySet()) {
                customRequestQueues.get(key).cancelAll(getCancelAllFilter());
            }
        }
        if (defaultRequestQueue != null) {
            defaultRequestQueue.cancelAll(getCancelAllFilter());
        }
    }

    public void cancelAllDefaultRequests() {
        if (customRequestQueues != null && customRequestQueues.size() > 0) {
            for (String key : customRequestQueues.snapshot().keySet()) {
                // Cancels only requests tagged with this constant string.
                customRequestQueues.get(key).cancelAll("com.solbelia.networkingclient.defaultrequesttag");
            }
        }
        if (defaultRequestQueue != null) {
            defaultRequestQueue.cancelAll("com.solbelia.networkingclient.defaultrequesttag");
        }
    }

    public void cancelAllRequestsWithTag(final String requestTag) {
        if (customRequestQueues != null && customRequestQueues.size() > 0) {
            for (String key : customRequestQueues.snapshot().keySet()) {
                customRequestQueues.get(key).cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        // Requests with a null or non-String tag never match and are left running;
                        // e.g. tag "login" matches requestTag "login" but not "Login".
                        return request.getTag() != null && request.getTag() instanceof String
                                && request.getTag().toString().equals(requestTag);
                    }
                });
            }
        }
        if (defaultRequestQueue != null) {
            defaultRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getTag() != null && request.getTag() instanceof String
                            && request.getTag().toString().equals(requestTag);
                }
            });
        }
    }
}
