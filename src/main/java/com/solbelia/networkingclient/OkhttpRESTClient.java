/*
 * Builds an OkHttp GET or POST, copies the caller's headers onto it and enqueues it on one shared
 * client with 30-second timeouts. start fires on the calling thread before enqueueing; OkHttp's
 * callback then reads the body and collects headers on its own worker thread, and the outcome is
 * posted to the main thread through a Handler. Success or failure is followed by complete, and
 * nothing is reported when cb is null. A status outside 200 to 299 counts as failure, with an
 * IOException naming the status and URL.
 */
package com.solbelia.networkingclient;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Static helpers that make OkHttp requests and report through NetworkAsyncCallback, for calls
 * that need every value of a repeated response header (Set-Cookie), which Volley folds into one.
 * The callback sees start on the calling thread, then success or failure and complete on the main
 * thread, as with VolleyRESTClient. These requests carry no tag and cannot be cancelled.
 */
public class OkhttpRESTClient {

    /**
     * Content type of non-empty POST bodies.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    private static OkHttpClient client;

    /**
     * synchronized so that concurrent first calls build a single client, which every later request
     * then shares.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public static void getStringHeaders(String url, Map<String, String> headers,
                                        NetworkAsyncCallback<StringHeadersResponse, Exception> cb) {
        // The headers and callback are attached in execute.
        Request.Builder builder = new Request.Builder().url(url).get();
        execute(builder, headers, cb);
    }

    /**
     * A POST with the body string sent as JSON; a null or empty body sends an empty body.
     */
    public static void postStringHeaders(String url, Map<String, String> headers, String body,
                                         NetworkAsyncCallback<StringHeadersResponse, Exception> cb) {
        // Example: a body of "" sends zero bytes with no content type, while "{}" is sent as JSON.
        RequestBody requestBody = TextUtils.isEmpty(body)
                ? RequestBody.create(null, new byte[0])
                : RequestBody.create(JSON, body);
        Request.Builder builder = new Request.Builder().url(url).post(requestBody);
        execute(builder, headers, cb);
    }

    private static void execute(Request.Builder builder, Map<String, String> headers,
                                final NetworkAsyncCallback<StringHeadersResponse, Exception> cb) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value of the same name, so each map entry yields one
                // header line.
                builder.header(header.getKey(), header.getValue());
            }
        }
        // Bound to the main looper, so posted work runs on the main thread whatever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        if (cb != null) {
            cb.start();
        }
        getClient().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached for connection errors and timeouts, before any response exists.
                deliverFailure(mainHandler, cb, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final StringHeadersResponse stringResponse = new StringHeadersResponse();
                // try-with-resources closes the body on every path, including the early return for
                // a bad status.
                try (ResponseBody responseBody = response.body()) {
                    // Example: a 404 gives failure with "Unexpected HTTP status 404 for" and the
                    // URL, and the body is never read.
                    if (!response.isSuccessful()) {
                        deliverFailure(mainHandler, cb,
                                new IOException("Unexpected HTTP status " + response.code() + " for " + call.request().url()));
                        return;
                    }
                    // string reads the whole body into memory and may throw the IOException
                    // handled just below.
                    stringResponse.setBody(responseBody != null ? responseBody.string() : "");
                } catch (IOException e) {
                    deliverFailure(mainHandler, cb, e);
                    return;
                }
                Headers responseHeaders = response.headers();
                Map<String, String> simple = new HashMap<>();
                Map<String, List<String>> full = new HashMap<>();
                // names() keeps each name as the server sent it, e.g. "Set-Cookie".
                for (String name : responseHeaders.names()) {
                    // values lists every value of the name in order; two Set-Cookie lines become a
                    // two-item list in full, while simple keeps only the last. HashMap keys are
                    // case-sensitive, so lookups must use the name exactly as sent.
                    List<String> values = new ArrayList<>(responseHeaders.values(name));
                    full.put(name, values);
                    simple.put(name, values.get(values.size() - 1));
                }
                stringResponse.setHeadersSimple(simple);
                stringResponse.setHeadersFull(full);
                // success and then complete both run on the main thread, in that order.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.success(stringResponse);
                            cb.complete();
                        }
                    }
                });
            }
        });
    }

    private static void deliverFailure(Handler mainHandler,
                                       final NetworkAsyncCallback<StringHeadersResponse, Exception> cb,
                                       final Exception e) {
        // Posted even when cb is null, in which case run does nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.failure(e);
                    cb.complete();
                }
            }
        });
    }
}
