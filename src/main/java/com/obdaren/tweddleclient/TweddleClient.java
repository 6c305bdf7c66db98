/*
 * Fetches vehicle content over HTTP through VolleyRESTClient, parses the bodies with Gson and
 * reports to TweddleAsyncCallback through start, success, failure and complete. The content covers
 * how-to videos, maintenance charts, manual search results, publications, model aliases and file
 * downloads. Requests that need a session first go through getTweddleCredentials. That method
 * serves cached, unexpired credentials from a static field, or runs one authentication and queues
 * any callers that arrive meanwhile; buildTweddleAuthHeaders then turns the credentials into a
 * Cookie header. Maintenance charts come in two stages: an index response lists chart URLs, which
 * are deduplicated and fetched one after another, each request started from the previous one's
 * success handler. File downloads go to the Android DownloadManager and are tracked by three
 * broadcast receivers that are removed once the tracked downloads are done.
 */
package com.obdaren.tweddleclient;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.android.volley.VolleyError;
import com.obdaren.moparwebclient.data.TocDocument;
import com.obdaren.tweddleclient.data.FileDownloadPackage;
import com.obdaren.tweddleclient.data.HowToVideo;
import com.obdaren.tweddleclient.data.HowToVideoMSXI;
import com.obdaren.tweddleclient.data.HowToVideoMSXIYoutubeResponse;
import com.obdaren.tweddleclient.data.MSXIMaintenanceResponse;
import com.obdaren.tweddleclient.data.TopicHTML;
import com.obdaren.tweddleclient.data.TweddleAuthCredentials;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChart;
import com.obdaren.tweddleclient.data.TweddleMaintenanceChartResponse;
import com.obdaren.tweddleclient.data.TweddleModel;
import com.obdaren.tweddleclient.data.TweddlePublicationItem;
import com.obdaren.tweddleclient.exception.TweddleClientException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tweddle specific client is available for anything that requires Tweddle* data specific models
 */
public class TweddleClient
{
    private static final String TAG = TweddleClient.class.getName();
    /**
     * Callbacks of callers that asked for credentials while an authentication was already running.
     * The running request's success or failure is replayed to each of them in insertion order, and
     * then the queue is cleared.
     */
    private ConcurrentLinkedQueue<TweddleAsyncCallback<TweddleAuthCredentials, Exception>> additionalAuthRequests = new ConcurrentLinkedQueue<>();

    /**
     * Created lazily by getInstance and shared by every caller of that method.
     */
    private static TweddleClient instance;
    /**
     * True from the auth callback's start until its complete. While it is true, new credential
     * requests are queued instead of starting a second authentication.
     */
    private boolean authRequestInProgress;

    /**
     * Cancels all queued requests carrying the given tag.
     */
    public void cancelAllRequests(Context context, String tag)
    {
        // Cancels by tag on the shared Volley queue, so every pending request made here with the
        // same tag or requestTag is dropped.
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(tag);
    }

    /**
     * Singleton of the tweddle Client
     */
    public synchronized static TweddleClient getInstance()
    {
        // The check and the creation run under the class lock because the method is static
        // synchronized, so two threads cannot both see null and build two clients.
        if (instance == null)
        {
            instance = new TweddleClient();
        }
        return instance;
    }

    /**
     * Builds the URL of the large hero shot image for a year, brand and model.
     */
    public static String getTweddleYMMHeroShotUrl(int mEnvironment, Context context, String year, String brand, String model) {
        // Segments are appended in order: assets, the hero-shot bundle, brand, year, then the
        // model with a "-large.png" suffix. appendPath percent-encodes each segment, so model "a
        // b" becomes "a%20b-large.png". Only a string is built here; no request is sent and no
        // credentials are needed.
        Uri.Builder resourceUri = new Uri.Builder();
        resourceUri.scheme(context.getString(R.string.url_scheme))
                .authority(TweddleUtil.getMSMAuthority(context, mEnvironment))
                .appendPath(context.getString(R.string.endpoint_assets))
                .appendPath(context.getString(R.string.endpoint_bundle_method_hero_shots))
                .appendPath(brand)
                .appendPath(year)
                .appendPath(model + "-large" + ".png");
        return resourceUri.build().toString();
    }

    /**
     * Delivers credentials to callback. The instance lock covers the cache check, the in-progress
     * check and the start of authentication. The in-progress flag is raised inside the start
     * callback handed to doTweddleAuthentication, not before that call, so queuing of later
     * callers depends on that start having been invoked.
     */
    public synchronized void getTweddleCredentials(int mEnvironment, final Context context, final TweddleAsyncCallback<TweddleAuthCredentials, Exception> callback)
    {

        // Cached credentials are reused when each expiry is either absent or not yet passed; a
        // null expiry counts as never expiring. Example: a session cookie expiring 60 seconds from
        // now with no user-cookie expiry passes, while one that expired a second ago forces a new
        // authentication.
        if( solbeliaUserCredentials != null &&
                (solbeliaUserCredentials.getSessionCookieExpiry() == null || solbeliaUserCredentials.getSessionCookieExpiry().getTime() >= System.currentTimeMillis())
                && (solbeliaUserCredentials.getUserCookieExpiry() == null || solbeliaUserCredentials.getUserCookieExpiry().getTime() >= System.currentTimeMillis()))
        {
            // On this path start, success and complete all fire before the method returns.
            callback.start();
            callback.success(solbeliaUserCredentials);
            callback.complete();
        }
        else
        {
            if ( authRequestInProgress )
            {
                // A queued caller gets start now, and later gets success or failure followed by
                // complete from the running request's handlers. It is never passed to
                // doTweddleAuthentication itself.
                additionalAuthRequests.add(callback);
                callback.start();
            }
            else
            {


                // The wrapper callback updates shared state (flag, cache, queue) and forwards
                // results. The caller that triggered authentication is notified first, then the
                // queued callers.
                TweddleAuthClient.doTweddleAuthentication(mEnvironment, context,
                        "YOUR_API_KEY", "YOUR_APP_ID",
                        new TweddleAsyncCallback<TweddleAuthCredentials, Exception>()
                        {
                            @Override
                            public void start()
                            {
                                authRequestInProgress = true;
                                callback.start();
                                // The old credentials are dropped as soon as a new authentication
                                // begins, so after a failure the cache stays empty and the next
                                // call authenticates again.
                                solbeliaUserCredentials = null;
                            }

                            @Override
                            public void success(TweddleAuthCredentials tweddleAuthCredentials)
                            {
                                // Stored in the static field, so later calls reuse it until one of
                                // its expiries passes.
                                solbeliaUserCredentials = tweddleAuthCredentials;
                                callback.success(tweddleAuthCredentials);
                                callback.complete();

                                if (additionalAuthRequests.size() > 0)
                                {
                                    for (TweddleAsyncCallback<TweddleAuthCredentials, Exception> callback : additionalAuthRequests)
                                    {
                                        callback.success(tweddleAuthCredentials);
                                        callback.complete();
                                    }
                                    // Emptying the queue after the loop leaves it ready for the
                                    // next authentication round.
                                    additionalAuthRequests.clear();
                                }
                            }

                            @Override
                            public void failure(Exception exception)
                            {
                                // Every failure, for the first caller and for queued ones, is
                                // wrapped as TweddleClientException with code 1 and the
                                // cookie-failed message, with the underlying exception kept as the
                                // cause.
                                callback.failure(new TweddleClientException(1, context.getResources().getString(R.string.error_request_cookie_failed), exception));
                                callback.complete();

                                if (additionalAuthRequests.size() > 0)
                                {
                                    for (TweddleAsyncCallback<TweddleAuthCredentials, Exception> callback : additionalAuthRequests)
                                    {
                                        callback.failure(new TweddleClientException(1, context.getResources().getString(R.string.error_request_cookie_failed), exception));
                                        callback.complete();
                                    }
                                    additionalAuthRequests.clear();
                                }
                            }

                            @Override
                            public void complete()
                            {
                                // Resetting the flag here, rather than in success or failure, lets
                                // the next call start a fresh authentication once this one has
                                // finished either way.
                                authRequestInProgress = false;
                            }
                        }
                );
            }
        }
    }
    /**
     * Static cache of the last successful credentials. It is null until the first success and is
     * reset to null whenever an authentication starts.
     */
    private static TweddleAuthCredentials solbeliaUserCredentials;

    /**
     * Builds a map with at most one Cookie entry joining the session and user cookies. Null or
     * empty cookies become "", and "; " is inserted only when both are present. Example: session
     * "s=1" and user "u=2" give "s=1; u=2"; an empty session with user "u=2" gives "u=2"; both
     * empty leave the map empty, so no Cookie header is sent.
     */
    private static ArrayMap<String, String> buildTweddleAuthHeaders(TweddleAuthCredentials credentials)
    {
        ArrayMap<String, String> authHeaders = new ArrayMap<>();
        String sessionCookie = (TextUtils.isEmpty(credentials.getSessionCookie())) ? "" : credentials.getSessionCookie();
        String userCookie = (TextUtils.isEmpty(credentials.getUserCookie())) ? "" : credentials.getUserCookie();
        userCookie = (TextUtils.isEmpty(sessionCookie) || TextUtils.isEmpty(userCookie)) ? userCookie : "; ".concat(userCookie);
        if (!TextUtils.isEmpty(sessionCookie) || !TextUtils.isEmpty(userCookie))
        {
            authHeaders.put("Cookie", sessionCookie.concat(userCookie));
        }
        return authHeaders;
    }

    /**
     *
     * @param requestTag - Could be the screen your on, Ex.  getClass().getName()
     */
    public void getHowToVideos(final int mEnvironment, final Context context, final String requestTag, final String year, final String brand, final String model, final String languageCode, final TweddleAsyncCallback<ArrayList<HowToVideo>, Exception> callback)
    {

        // Credentials are obtained first, and the URL is built only once they arrive. The caller's
        // start therefore fires from the credential step, and no request is sent if authentication
        // fails.
        getTweddleCredentials(mEnvironment, context, new TweddleAsyncCallback<TweddleAuthCredentials, Exception>()
        {
            @Override
            public void start()
            {
                if (callback != null)
                {
                    callback.start();
                }
            }

            @Override
            public void success(final TweddleAuthCredentials credentials)
            {
                // Resource strings are read through the application context; the authority lookup
                // still uses the context that was passed in.
                Context app = context.getApplicationContext();
                Resources resources = app.getResources();

                Uri.Builder endpointUri = new Uri.Builder();

                // The query carries brand, year, model and language. Uri.Builder encodes each
                // value, so spaces or ampersands in a model name are encoded rather than splitting
                // the query.
                endpointUri.scheme(resources.getString(R.string.url_scheme))
                        .authority(TweddleUtil.getAuthority(context, mEnvironment))
                        .appendPath(resources.getString(R.string.endpoint_topic))
                        .appendPath(resources.getString(R.string.endpoint_topic_bundle_video))
                        .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_brand), brand)
                        .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_year), year)
                        .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_model), model)
                        .appendQueryParameter(resources.getString(R.string.endpoint_topic_bundle_video_lang_parameter), languageCode);


                String url = endpointUri.build().toString();
                log(url);

                // The request carries the Cookie header built from the credentials. The network
                // callback's start and complete are empty, so the caller's complete comes only
                // from the success and failure paths below.
                VolleyRESTClient.getStringHeaders(requestTag, context, url, buildTweddleAuthHeaders(credentials), new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                {
                    @Override
                    public void success(StringHeadersResponse stringHeadersResponse)
                    {
                        Gson gson = new Gson();
                        ArrayList<HowToVideo> videoList = null;
                        // The anonymous TypeToken subclass keeps the generic element type at
                        // runtime, so Gson builds HowToVideo objects instead of maps.
                        Type type = new TypeToken<ArrayList<HowToVideo>>()
                        {
                        }.getType();

                        // A syntax error reports failure and complete. videoList then stays null,
                        // so the success branch below is skipped. An empty body parses to null as
                        // well, which also skips success.
                        try
                        {
                            videoList = (ArrayList<HowToVideo>) gson.fromJson(stringHeadersResponse.getBody(), type);
                        } catch (JsonSyntaxException jex)
                        {
                            stacktrace(jex);
                            if (callback != null)
                            {
                                callback.failure(new Exception(jex));
                                callback.complete();
                            }
                        }

                        if (callback != null && videoList != null)
                        {
                            callback.success(videoList);
                            callback.complete();
                        }
                    }

                    @Override
                    public void failure(VolleyError volleyError)
                    {
                        if (callback != null)
                        {
                            // Network errors are passed through as the raw VolleyError.
                            callback.failure(volleyError);
                            callback.complete();
                        }
                    }

                    @Override
                    public void start()
                    {

                    }

                    @Override
                    public void complete()
                    {

                    }
                });
            }

            @Override
            public void failure(Exception exception)
            {
                if (callback != null)
                {
                    // Credential failures arrive here already wrapped with code 1 by
                    // getTweddleCredentials.
                    callback.failure(exception);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });
    }


    /****************************************************************************************************
     * Get vehicle maintenance schedules for a specific VIN (Vehicle Identification Number),
     * requested in English for the US market.
     ****************************************************************************************************/
    public void getVehicleMaintenanceSchedule(final int mEnvironment, final Context context, final String requestTag, final String VIN, final TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback)
    {
        // Only the credential step runs here. On success, the VIN request and the chart chain
        // continue in getVehicleMaintenanceScheduleFinish with the same callback.
        getTweddleCredentials(mEnvironment, context, new TweddleAsyncCallback<TweddleAuthCredentials, Exception>()
        {
            @Override
            public void start()
            {
                if (callback != null)
                {
                    callback.start();
                }
            }

            @Override
            public void success(TweddleAuthCredentials credentials)
            {
                getVehicleMaintenanceScheduleFinish(mEnvironment, context, requestTag, credentials, VIN, callback);
            }

            @Override
            public void failure(Exception exception)
            {
                if (callback != null)
                {
                    callback.failure(exception);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Requests the maintenance index for a VIN, then either reports a coded failure or hands the
     * listed chart URLs to getAllTweddleMaintenanceCharts. The index request carries the auth
     * cookie; the chart requests that follow it send no headers.
     */
    private void getVehicleMaintenanceScheduleFinish(final int mEnvironment, final Context context, final String requestTag, final TweddleAuthCredentials credentials, final String VIN, final TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback)
    {
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();

        Uri.Builder endpointUri = new Uri.Builder();

        endpointUri.scheme(resources.getString(R.string.url_scheme))
                .authority(TweddleUtil.getAuthority(context,mEnvironment))
                .appendPath(resources.getString(R.string.endpoint_topic))
                .appendPath(resources.getString(R.string.endpoint_topic_method_maintenance))
                .appendQueryParameter(resources.getString(R.string.endpoint_topic_method_maintenance_parameter_vin), VIN)
                .appendQueryParameter(resources.getString(R.string.endpoint_topic_method_maintenance_parameter_language), resources.getString(R.string.endpoint_topic_method_maintenance_parameter_language_value_english))
                .appendQueryParameter(resources.getString(R.string.endpoint_topic_method_maintenance_parameter_market), resources.getString(R.string.endpoint_topic_method_maintenance_parameter_market_value_us));

        String url = endpointUri.build().toString();

        VolleyRESTClient.getStringHeaders(requestTag, context, url, buildTweddleAuthHeaders(credentials), new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {
            }

            @Override
            public void success(StringHeadersResponse result)
            {
                // With no callback the body is not parsed, and the chart chain never starts.
                if (callback == null)
                {
                    return;
                }

                TweddleMaintenanceChartResponse chartResponse;
                Gson gson = new Gson();

                //if we get errors parsing the response into the standard collection we're going to
                //break out of this method.  This would occur if the response was an error message.
                try
                {
                    chartResponse = gson.fromJson(result.getBody(), TweddleMaintenanceChartResponse.class);
                } catch (JsonParseException jex)
                {
                    stacktrace(jex);
                    callback.failure(new VolleyError(jex));
                    callback.complete();
                    return;
                }

                // A missing or empty chart list means the server sent an error. The failure code
                // is 5 when the error text equals "Failed to decode VIN" ignoring case. Otherwise
                // it is 7, with the error text, or "" when the text is absent.
                if (chartResponse.getXml() == null || chartResponse.getXml().isEmpty())
                {
                    if ("Failed to decode VIN".equalsIgnoreCase(chartResponse.getError()))
                    {
                        callback.failure(new TweddleClientException(5, chartResponse.getError()));
                    }
                    else
                    {
                        callback.failure(new TweddleClientException(7, chartResponse.getError() == null ? "" : chartResponse.getError()));
                    }
                    callback.complete();
                } else
                {
                    // With a non-empty list, the chain takes over the callback and ends it with
                    // success or failure.
                    getAllTweddleMaintenanceCharts(context, requestTag, chartResponse, callback);
                }
            }

            @Override
            public void failure(VolleyError e)
            {
                if (callback != null)
                {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Deduplicates the chart entries, then starts the sequential fetch with two shared counters:
     * the last index to fetch, and the last index fetched so far. Example: entries A, B, A, C
     * become A, B, C, so the final index is 2 and the chain fetches 0, 1, 2. An empty list gives a
     * final index of -1, equal to the start value, so success with an empty list is reported at
     * once.
     */
    private void getAllTweddleMaintenanceCharts(final Context context, final String requestTag, final TweddleMaintenanceChartResponse response, final TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback)
    {
        //Remove duplicate entries in list
        ArrayList<TweddleMaintenanceChartResponse.Xml> filteredXmlList = new ArrayList<>();
        for (TweddleMaintenanceChartResponse.Xml xml : response.getXml())
        {
            // contains compares with Xml.equals, so the first occurrence is kept and list order is
            // preserved. The number of comparisons grows with the square of the entry count.
            if (!filteredXmlList.contains(xml))
            {
                filteredXmlList.add(xml);
            }
        }
        // The response is changed in place, so the recursive steps index into the deduplicated
        // list.
        response.setXml(filteredXmlList);

        final ArrayList<TweddleMaintenanceChart> allCharts = new ArrayList<>();

        final IndexWrapper finalIndexWrapper = new IndexWrapper();
        finalIndexWrapper.index = response.getXml().size() - 1; //Zero based

        final IndexWrapper lastAcquiredIndexWrapper = new IndexWrapper();
        // -1 means nothing has been fetched yet; the first step advances it to 0.
        lastAcquiredIndexWrapper.index = -1;

        getAllTweddleMaintenanceChartsRecursive(requestTag, finalIndexWrapper, lastAcquiredIndexWrapper, allCharts, context, response, callback);
    }

    /**
     * One step of the chain. If the last fetched index has reached the final one, the collected
     * charts are delivered. Otherwise the shared index is advanced, that entry's URL is requested,
     * and the next step starts from the success handler. Requests therefore run strictly one at a
     * time, and charts are added in list order.
     */
    private void getAllTweddleMaintenanceChartsRecursive(final String requestTag, final IndexWrapper finalIndexWrapper, final IndexWrapper lastAcquiredIndexWrapper, final ArrayList<TweddleMaintenanceChart> allCharts, final Context context, final TweddleMaintenanceChartResponse response, final TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback)
    {
        if (lastAcquiredIndexWrapper.index == finalIndexWrapper.index)
        {
            if (callback != null)
            {
                callback.success(allCharts);
                callback.complete();
            }
        } else
        {
            // The index is incremented before the request, so the following step continues from
            // the entry just fetched.
            lastAcquiredIndexWrapper.index++;
            String url = response.getXml().get(lastAcquiredIndexWrapper.index).getUrl();

            // Chart URLs are taken as given from the index response and are fetched with null
            // headers, so no cookie is sent.
            VolleyRESTClient.getStringHeaders(requestTag, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
            {
                @Override
                public void success(StringHeadersResponse result)
                {
                    Gson gson = new Gson();
                    TweddleMaintenanceChart chart = null;

                    try
                    {
                        chart = gson.fromJson(result.getBody(), TweddleMaintenanceChart.class);
                    } catch (JsonParseException jex)
                    {
                        stacktrace(jex);
                        if (callback != null)
                        {
                            // A malformed chart ends the whole chain with code 4; charts already
                            // collected are not delivered.
                            callback.failure(new TweddleClientException(4, jex.getMessage()));
                            callback.complete();
                        }
                        return;
                    }

                    // Charts with null or empty schedules are skipped without failing, so the
                    // final list can be shorter than the entry list, or even empty. Example: three
                    // entries where the second has an empty schedule list give two charts.
                    if (chart != null && chart.getSchedules() != null && !chart.getSchedules().isEmpty())
                    {
                        allCharts.add(chart);
                    }

                    // The next step starts only after this chart has been handled. A network
                    // failure at any step stops the chain and passes on the raw VolleyError.
                    getAllTweddleMaintenanceChartsRecursive(requestTag, finalIndexWrapper, lastAcquiredIndexWrapper, allCharts, context, response, callback);
                }

                @Override
                public void failure(VolleyError e)
                {
                    if (callback != null)
                    {
                        callback.failure(e);
                        callback.complete();
                    }
                }

                @Override
                public void start()
                {

                }

                @Override
                public void complete()
                {

                }
            });
        }
    }

    //Mutable index holder shared across the chained asynchronous requests.
    private static class IndexWrapper
    {
        /**
         * Shared by reference between the steps. Anonymous callbacks can capture only final
         * locals, so the counter lives in this object rather than in a plain int.
         */
        public int index;
    }

    /**
     * Maintenance flow keyed by brand, model and year instead of VIN. It fetches a static JSON
     * index with no credentials or headers and feeds the result into the same chart chain. The
     * path is assets, the chart bundle, "app", brand, model, then "<year>.json", with each segment
     * percent-encoded.
     */
    public void getMSMVehicleMaintenanceScheduleFinish(final int mEnvironment, final Context context, final String tag, final String brand, final String year, final String model, final TweddleAsyncCallback<ArrayList<TweddleMaintenanceChart>, Exception> callback)
    {
        // A null context fails at once with an empty VolleyError, before any resources are read.
        if (context == null)
        {
            if (callback != null)
            {
                callback.failure(new VolleyError());
                callback.complete();
            }
        } else
        {
            Context app = context.getApplicationContext();
            Resources resources = app.getResources();

            Uri.Builder endpointUri = new Uri.Builder();

            endpointUri.scheme(resources.getString(R.string.url_scheme))
                    .authority(TweddleUtil.getMSMAuthority(context, mEnvironment))
                    .appendPath(resources.getString(R.string.endpoint_assets))
                    .appendPath(resources.getString(R.string.endpoint_topic_method_maintenance_chart))
                    .appendPath("app")
                    .appendPath(brand)
                    .appendPath(model)
                    .appendPath(year + ".json");

            VolleyRESTClient.getStringHeaders(
                    tag,
                    context,
                    endpointUri.build().toString(),
                    null,
                    new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                    {
                        @Override
                        public void start()
                        {
                        }

                        @Override
                        public void success(StringHeadersResponse result)
                        {
                            if (callback == null)
                            {
                                return;
                            }

                            TweddleMaintenanceChartResponse chartResponse;
                            Gson gson = new Gson();

                            //if we get errors parsing the response into the standard collection we're going to
                            //break out of this method.  This would occur if the response was an error message.
                            try
                            {
                                chartResponse = gson.fromJson(result.getBody(), TweddleMaintenanceChartResponse.class);
                            } catch (JsonParseException jex)
                            {
                                stacktrace(jex);
                                callback.failure(new VolleyError(jex));
                                callback.complete();
                                return;
                            }

                            if (chartResponse.getXml() == null || chartResponse.getXml().isEmpty())
                            {
                                // An empty list on this path always gives code 6, with the server
                                // error text or "". The VIN path uses 5 and 7 instead.
                                callback.failure(new TweddleClientException(6, chartResponse.getError() == null ? "" : chartResponse.getError()));
                                callback.complete();
                            } else
                            {
                                getAllTweddleMaintenanceCharts(context, tag, chartResponse, callback);
                            }
                        }

                        @Override
                        public void failure(VolleyError e)
                        {
                            if (callback != null)
                            {
                                callback.failure(e);
                                callback.complete();
                            }
                        }

                        @Override
                        public void complete()
                        {

                        }
                    }
            );
        }
    }

    /****************************************************************************************************
     * Get a list of matches within a publication that match the given search terms.
     ****************************************************************************************************/
    public void getDynamicManualSearchResults(final int mEnvironment, final Context context, final String publicationId, final String searchTerms, final String tag, final TweddleAsyncCallback<TocDocument, Exception> callback)
    {
        // callback is used without null checks throughout this method, so it must be non-null.
        getTweddleCredentials(mEnvironment, context,new TweddleAsyncCallback<TweddleAuthCredentials, Exception>()
        {
            @Override
            public void start()
            {
                if (callback != null)
                {
                    callback.start();
                }
            }

            @Override
            public void success(TweddleAuthCredentials credentials)
            {
                Context app = context.getApplicationContext();
                Resources resources = app.getResources();

                Uri.Builder endpointUri = new Uri.Builder();

                // publicationId and searchTerms are path segments, so appendPath encodes them.
                // Search terms "oil change" are sent as "oil%20change", and a "/" inside the terms
                // is encoded rather than starting a new segment.
                endpointUri.scheme(resources.getString(R.string.url_scheme))
                        .authority(TweddleUtil.getAuthority(context,mEnvironment))
                        .appendPath(resources.getString(R.string.endpoint_fcaoi))
                        .appendPath(resources.getString(R.string.endpoint_fcaoi_method_publications))
                        .appendPath(publicationId)
                        .appendPath(resources.getString(R.string.endpoint_fcaoi_method_publications_search))
                        .appendPath(searchTerms);

                VolleyRESTClient.getStringHeaders(
                        tag,
                        context,
                        endpointUri.build().toString(),
                        buildTweddleAuthHeaders(credentials),
                        new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                        {
                            @Override
                            public void start()
                            {

                            }

                            @Override
                            public void success(StringHeadersResponse stringHeadersResponse)
                            {
                                // Newlines are removed from the whole body before parsing,
                                // including any that are inside string values.
                                String json = stringHeadersResponse.getBody().replace("\n", "");

                                Gson gson = new GsonBuilder().create();
                                TocDocument result = null;
                                try
                                {
                                    result = gson.fromJson(json, TocDocument.class);
                                } catch (JsonParseException ex)
                                {
                                    // A parse error reports failure; result stays null, so success
                                    // is skipped. complete is not called here.
                                    callback.failure(ex);
                                }

                                if (result != null)
                                {
                                    callback.success(result);
                                }
                            }

                            @Override
                            public void failure(VolleyError e)
                            {
                                callback.failure(e);
                            }

                            @Override
                            public void complete()
                            {
                                // Completion is forwarded from the network callback's complete,
                                // not called after success or failure as the other methods do. It
                                // therefore depends on VolleyRESTClient calling complete.
                                callback.complete();
                            }
                        }
                );
            }

            @Override
            public void failure(Exception e)
            {
                // A credential failure reports failure only; complete is not called on this path.
                callback.failure(e);

            }

            @Override
            public void complete()
            {

            }
        });



    }


    /**
     * Fetches a topic document from a full URL supplied by the caller, sends an empty header map,
     * and delivers only the topic string from the parsed TopicHTML. callback must be non-null, and
     * its complete is forwarded from the network callback's complete.
     */
    public void getAzureDynamicManualContent(final Context context, final String azureUrl, final String tag, final TweddleAsyncCallback<String, Exception> callback)
    {
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                azureUrl,
                new ArrayMap<String, String>(),
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                {
                    @Override
                    public void start()
                    {

                    }

                    @Override
                    public void success(StringHeadersResponse stringHeadersResponse)
                    {
                        String json = stringHeadersResponse.getBody().replace("\n", "");

                        Gson gson = new GsonBuilder().create();
                        TopicHTML result = null;
                        try
                        {
                            result = gson.fromJson(json, TopicHTML.class);
                        } catch (JsonParseException ex)
                        {
                            callback.failure(ex);
                        }

                        if (result != null)
                        {
                            callback.success(result.getTopic());
                        }
                    }

                    @Override
                    public void failure(VolleyError e)
                    {
                        callback.failure(e);
                    }

                    @Override
                    public void complete()
                    {
                        callback.complete();
                    }
                }
        );
    }

    /**
     * Looks up a model alias by brand, model and year on the authority returned by
     * getAzureAuthority for the environment. No credentials or headers are sent.
     */
    public void getMSMModelFinish(int mEnvironment, Context context, String requestTag, String year, String brand, String model, final TweddleAsyncCallback<TweddleModel, Exception> callback)
    {
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();

        Uri.Builder endpointUri = new Uri.Builder();

        endpointUri.scheme(resources.getString(R.string.url_scheme))
                .authority(TweddleUtil.getAzureAuthority(context, mEnvironment))
                .appendPath(resources.getString(R.string.endpoint_documentation_method_vehicleinfo_getalias))
                .appendQueryParameter(resources.getString(R.string.endpoint_documentation_method_vehicleinfo_alias_parameter_brand), brand)
                .appendQueryParameter(resources.getString(R.string.endpoint_documentation_method_vehicleinfo_alias_parameter_model), model)
                .appendQueryParameter(resources.getString(R.string.endpoint_documentation_method_vehicleinfo_alias_parameter_year), year);

        String url = endpointUri.build().toString();

        VolleyRESTClient.getStringHeaders(requestTag, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {
            }

            @Override
            public void success(StringHeadersResponse result)
            {
                // Without a callback the body is ignored.
                if (callback == null)
                {
                    return;
                }

                TweddleModel tweddleModel = null;

                Gson gson = new Gson();
                try
                {
                    tweddleModel = gson.fromJson(result.getBody(), TweddleModel.class);
                } catch (JsonParseException jex)
                {
                    stacktrace(jex);
                    // A parse error reports code 4 with Gson's message. The complete call below
                    // still runs, so each outcome ends with exactly one complete: failure then
                    // complete, success then complete, or complete alone when the body parses to
                    // null.
                    callback.failure(new TweddleClientException(4, jex.getMessage()));
                }

                if (tweddleModel != null)
                {
                    callback.success(tweddleModel);
                }
                callback.complete();
            }

            @Override
            public void failure(VolleyError e)
            {
                if (callback != null)
                {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {
            }
        });
    }

    /**
     * Requests the publication list for a vehicle with src=app. type is optional, and
     * bodyModel=symbol is added only when type is "OM" ignoring case and symbol is non-empty.
     * Example: type "om" with symbol "X1" adds type=om and bodyModel=X1. An empty type adds
     * neither parameter, even when symbol is set.
     */
    public void getMSMPublication(final int mEnvironment, final Context context, final String tag, final String type, final String year, final String brand, final String model, final String symbol, final TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception> callback)
    {
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();

        Uri.Builder endpointUri = new Uri.Builder();

        endpointUri.scheme(resources.getString(R.string.url_scheme))
                .authority(TweddleUtil.getAzureAuthority(context,mEnvironment))
                .appendPath(resources.getString(R.string.endpoint_fcaoi_method_get_publication))
                .appendQueryParameter(resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_brand), brand)
                .appendQueryParameter(resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_model), model)
                .appendQueryParameter(resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_year), year)
                .appendQueryParameter(resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_src), "app");

        if (!TextUtils.isEmpty(type))
        {
            endpointUri.appendQueryParameter(resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_type), type);

            if (type.equalsIgnoreCase("OM") && !TextUtils.isEmpty(symbol))
            {
                endpointUri.appendQueryParameter("bodyModel", symbol);
            }
        }
        VolleyRESTClient.getStringHeaders(
                tag,
                context,
                endpointUri.build().toString(),
                null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                {
                    @Override
                    public void start()
                    {

                    }

                    @Override
                    public void success(StringHeadersResponse stringHeadersResponse)
                    {
                        // Parsing and callback handling are in handlePublicationSuccess.
                        handlePublicationSuccess(stringHeadersResponse, callback);
                    }

                    @Override
                    public void failure(VolleyError e)
                    {
                        TweddleClient.getInstance().stacktrace(e);
                        if (callback != null)
                        {
                            callback.failure(e);
                            callback.complete();
                        }
                    }

                    @Override
                    public void complete()
                    {
                    }
                }
        );
    }

    /**
     * Parses the body into TweddlePublicationItem objects. When a callback is given, every path
     * ends with one complete: after failure with code 4 on a parse error, after success for a
     * non-null list, or alone when the body parses to null.
     */
    private void handlePublicationSuccess(StringHeadersResponse stringHeadersResponse, final TweddleAsyncCallback<ArrayList<TweddlePublicationItem>, Exception> callback)
    {
        if (callback == null)
        {
            return;
        }

        ArrayList<TweddlePublicationItem> publicationsList = null;

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<TweddlePublicationItem>>()
        {
        }.getType();

        try
        {
            publicationsList = (ArrayList<TweddlePublicationItem>) gson.fromJson(stringHeadersResponse.getBody(), type);
        } catch (JsonParseException jex)
        {
            stacktrace(jex);
            callback.failure(new TweddleClientException(4, jex.getMessage()));
        }

        if (publicationsList != null)
        {
            callback.success(publicationsList);
        }
        callback.complete();
    }

    /**
     * Queues files for the system DownloadManager and reports each finished download to callback.
     * start fires immediately. The download provider's enabled state and the storage permission
     * are then checked, three receivers are registered, and a background thread enqueues every
     * package whose destination file is missing. The callback can receive success or failure once
     * per download, each followed by complete.
     */
    public void getTweddleAuthenticatedInputStreamFinish(final Context context, final ArrayList<FileDownloadPackage> FileDownloadPackages, final TweddleAsyncCallback<String, Exception> callback)
    {
        if (callback != null)
        {
            callback.start();
        }


        boolean downloadManagerFailure;
        PackageManager pManager = context.getPackageManager();
        int downloadManagerState = pManager.getApplicationEnabledSetting("com.android.providers.downloads");

        // Any of the three disabled states makes the method fail with "DownloadManager disabled",
        // before any receiver is registered.
        downloadManagerFailure = ((downloadManagerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) ||
                (downloadManagerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) ||
                (downloadManagerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER));

        if (!downloadManagerFailure)
        {
            final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Maps download ids to their packages. The enqueue thread fills it and the completion
            // receiver drains it, hence a concurrent map. Its emptiness decides when the receivers
            // are removed.
            final ConcurrentHashMap<Long, FileDownloadPackage> idsForFiles = new ConcurrentHashMap<>();
            // Set once the enqueue loop ends, so an empty map while enqueuing is still in progress
            // is not taken to mean that every download is done.
            final AtomicBoolean enqueueFinished = new AtomicBoolean(false);

            // Opens the system downloads view when the user taps a download notification.
            final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED))
                    {
                        try
                        {
                            Intent viewDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                            // NEW_TASK lets startActivity work from a receiver context that is not
                            // an Activity.
                            viewDownloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(viewDownloadsIntent);
                        } catch (Exception e)
                        {
                            log("DOWNLOAD SERVICE - Unable to launch view downloads intent.");
                        }
                    }
                }
            };

            // When connectivity is lost, every download still tracked is removed from
            // DownloadManager and this receiver unregisters itself. The ids stay in the map, and
            // this receiver makes no callback call.
            final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // EXTRA_NO_CONNECTIVITY defaults to false, so broadcasts without it are
                    // ignored.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                    if (noConnectivity)
                    {
                        for (Map.Entry<Long, FileDownloadPackage> entry : idsForFiles.entrySet())
                        {
                            dm.remove(entry.getKey());
                        }

                        try
                        {
                            context.unregisterReceiver(this);
                        } catch (RuntimeException rex)
                        {
                            stacktrace(rex);
                        }
                    }
                }
            };

            // Handles ACTION_DOWNLOAD_COMPLETE, but only for ids in the map; broadcasts for
            // downloads started elsewhere fall through with no effect.
            final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    FileDownloadPackage fileDownloadPackage = idsForFiles.get(downloadId);

                    //only handle downloads that were started here
                    if (fileDownloadPackage != null)
                    {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = dm.query(query);

                        // The id is removed before its status is checked, so it counts as finished
                        // whether the download succeeded or failed.
                        idsForFiles.remove(downloadId);

                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        // Success needs a row whose status is STATUS_SUCCESSFUL; any other status,
                        // or no row, reports "FAILED". The success value is always an empty
                        // string.
                        if (c.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
                        {
                            if (callback != null)
                            {
                                callback.success("");
                                callback.complete();
                            }
                        } else
                        {
                            if (callback != null)
                            {
                                callback.failure(new Exception("FAILED"));
                                callback.complete();
                            }
                        }
                        c.close();

                        try
                        {
                            // The receivers are unregistered only after the last tracked download,
                            // once every package has been queued. Any error from unregistering is
                            // dropped.
                            if (idsForFiles.isEmpty() && enqueueFinished.get())
                            {
                                unregisterQuietly(context, downloadReceiver);
                                unregisterQuietly(context, networkStateReceiver);
                                context.unregisterReceiver(this);
                            }
                        } catch (RuntimeException rex)
                        {
                            stacktrace(rex);
                        }
                    }
                }
            };

            // Receivers are registered before any enqueue, so a download that finishes quickly is
            // still seen by the completion receiver.
            context.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(networkStateReceiver, intentFilter);
            context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

            // checkCallingOrSelfPermission also covers this process. Without the grant, the
            // receivers just registered are removed and the callback fails with "Storage
            // permission denied".
            int permissionCheck = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (PackageManager.PERMISSION_GRANTED == permissionCheck)
            {
                // Enqueuing runs on a new thread; success and failure calls for downloads come
                // from the completion receiver, not from this thread.
                new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                for (FileDownloadPackage fdp : FileDownloadPackages)
                                {
                                    // Directory and file name are joined directly, so getDirectory
                                    // must end with a separator: "/data/dl/" plus "a.pdf" gives
                                    // "/data/dl/a.pdf". A file that already exists is skipped, and
                                    // no callback call is made for it.
                                    File destinationFile = new File(fdp.getDirectory() + fdp.getFileName());
                                    if (!destinationFile.exists())
                                    {
                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fdp.getUrl()));
                                        request.setDestinationUri(Uri.parse("file://" + fdp.getDirectory() + fdp.getFileName()));
                                        long downloadId = 0;

                                        try
                                        {
                                            // The id goes into the map only after enqueue returns.
                                            // If enqueue throws, the exception is swallowed and
                                            // that package gets no callback call.
                                            downloadId = dm.enqueue(request);
                                            idsForFiles.put(downloadId, fdp);
                                        } catch (Exception ex)
                                        {
                                            stacktrace(ex);
                                        }
                                    }
                                }
                                enqueueFinished.set(true);
                                // When nothing is tracked, for example because every file already
                                // existed, all three receivers are removed here and the callback
                                // has received only start. This also covers downloads that all
                                // finished before the flag was set, because the completion
                                // receiver skipped tear-down in that case.
                                if (idsForFiles.isEmpty())
                                {
                                    unregisterQuietly(context, downloadCompleteReceiver);
                                    unregisterQuietly(context, downloadReceiver);
                                    unregisterQuietly(context, networkStateReceiver);
                                }
                            }
                        }
                ).start();
            } else
            {
                unregisterQuietly(context, downloadCompleteReceiver);
                unregisterQuietly(context, downloadReceiver);
                unregisterQuietly(context, networkStateReceiver);
                if (callback != null)
                {
                    callback.failure(new Exception("Storage permission denied"));
                    callback.complete();
                }
            }
        } else
        {
            if (callback != null)
            {
                callback.failure(new Exception("DownloadManager disabled"));
                callback.complete();
            }
        }
    }


    /**
     * Two-step lookup. First a vehicle-kit request goes to a fixed production authority, with no
     * environment choice, using US market and English language. Then fetchOwnerManualVideo fetches
     * the payload URL of the first publication whose itemtype is "VIDEO" ignoring case. When no
     * such publication exists, the callback gets success(null).
     */
    public void getMSXIVideos(final Context context, final String tag, final String year, final String brand, final String model,  final TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception> callback)
    {
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();

        Uri.Builder endpointUri = new Uri.Builder();

        endpointUri.scheme(resources.getString(R.string.url_scheme))
                .authority(resources.getString(R.string.authority_msxi_production))
                .appendPath(resources.getString(R.string.endpoint_vehiclekit))
                .appendQueryParameter(resources.getString(R.string.endpoint_target), resources.getString(R.string.endpoint_target_value))
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_year), year)
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_brand), brand)
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_model), model)
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_available_parameter_market), resources.getString(R.string.endpoint_topic_method_maintenance_parameter_market_value_us))
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_available_parameter_language), resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_language_value_en));

        String url = endpointUri.build().toString();
        log(url);

        VolleyRESTClient.getStringHeaders(tag, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {

            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse)
            {
                Gson gson = new Gson();
                HowToVideoMSXI videoList = null;
                Type type = new TypeToken<HowToVideoMSXI>()
                {
                }.getType();

                try
                {
                    videoList = gson.fromJson(stringHeadersResponse.getBody(), type);
                } catch (JsonSyntaxException jex)
                {
                    stacktrace(jex);
                    if (callback != null)
                    {
                        callback.failure(new Exception(jex));
                        callback.complete();
                    }
                    return;
                }

                // getPublications is used as non-null whenever the kit parses; an empty list falls
                // through to success(null).
                if (videoList != null && videoList.getPublications().size() > 0)
                {
                    for (int i = 0; i < videoList.getPublications().size(); i++)
                    {
                        if (videoList.getPublications().get(i).getItemtype() != null && videoList.getPublications().get(i).getItemtype().equalsIgnoreCase("VIDEO"))
                        {
                            fetchOwnerManualVideo(context, tag, videoList.getPublications().get(i).getPayload(), callback);
                            // The return hands the callback to the second request, which ends it.
                            return;
                        }
                    }
                }

                if (callback != null)
                {
                    callback.success(null);
                    callback.complete();
                }
            }

            @Override
            public void failure(VolleyError e)
            {
                if (callback != null)
                {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });
    }


    /**
     * Fetches the given URL with no headers and parses the body into
     * HowToVideoMSXIYoutubeResponse. A syntax error reports failure and complete. A null parse
     * result, as from an empty body, leads to no callback call.
     */
    public void fetchOwnerManualVideo(final Context context, final String tag, final String url, final TweddleAsyncCallback<HowToVideoMSXIYoutubeResponse, Exception> callback)
    {

        log(url);

        VolleyRESTClient.getStringHeaders(tag, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {

            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse)
            {
                Gson gson = new Gson();
                HowToVideoMSXIYoutubeResponse videoList = null;
                Type type = new TypeToken<HowToVideoMSXIYoutubeResponse>()
                {
                }.getType();

                try
                {
                    videoList = gson.fromJson(stringHeadersResponse.getBody(), type);
                } catch (JsonSyntaxException jex)
                {
                    stacktrace(jex);
                    if (callback != null)
                    {
                        callback.failure(new Exception(jex));
                        callback.complete();
                    }
                }

                if (callback != null && videoList != null)
                {
                    callback.success(videoList);
                    callback.complete();
                }
            }

            @Override
            public void failure(VolleyError e)
            {
                if (callback != null)
                {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });

    }

    //look up the vehicle kit and fetch its maintenance chart
    public void getMSXIMaintenanceChart(final Context context, final String tag, final String year, final String brand, final String model,  final TweddleAsyncCallback<ArrayList<MSXIMaintenanceResponse>, Exception> callback)
    {
        // Uses the same vehicle-kit query as getMSXIVideos, but selects the first publication
        // whose itemtype is "MAINT" ignoring case.
        Context app = context.getApplicationContext();
        Resources resources = app.getResources();

        Uri.Builder endpointUri = new Uri.Builder();

        endpointUri.scheme(resources.getString(R.string.url_scheme))
                .authority(resources.getString(R.string.authority_msxi_production))
                .appendPath(resources.getString(R.string.endpoint_vehiclekit))
                .appendQueryParameter(resources.getString(R.string.endpoint_target), resources.getString(R.string.endpoint_target_value))
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_year), year)
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_brand), brand)
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_heroshot_parameter_model), model)
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_available_parameter_market), resources.getString(R.string.endpoint_topic_method_maintenance_parameter_market_value_us))
                .appendQueryParameter(resources.getString(R.string.endpoint_bundle_method_available_parameter_language), resources.getString(R.string.endpoint_fcaoi_method_publications_parameter_language_value_en));

        String url = endpointUri.build().toString();
        log(url);

        VolleyRESTClient.getStringHeaders(tag, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {

            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse)
            {
                Gson gson = new Gson();
                HowToVideoMSXI vehicleKit = null;
                Type type = new TypeToken<HowToVideoMSXI>()
                {
                }.getType();

                try
                {
                    vehicleKit = gson.fromJson(stringHeadersResponse.getBody(), type);
                } catch (JsonSyntaxException jex)
                {
                    stacktrace(jex);
                    if (callback != null)
                    {
                        callback.failure(new Exception(jex));
                        callback.complete();
                    }
                    return;
                }

                // With no matching item, or with an empty publication list, the callback gets
                // success(null) rather than a failure, so callers must treat null as meaning there
                // is no chart.
                if (vehicleKit != null && vehicleKit.getPublications().size() > 0)
                {
                    for (int i = 0; i < vehicleKit.getPublications().size(); i++)
                    {
                        if (vehicleKit.getPublications().get(i).getItemtype() != null && vehicleKit.getPublications().get(i).getItemtype().equalsIgnoreCase("MAINT"))
                        {
                            fetchMaintenanceChart(context, tag, vehicleKit.getPublications().get(i).getPayload(), callback);
                            return;
                        }
                    }
                    if (callback != null)
                    {
                        callback.success(null);
                        callback.complete();
                    }
                } else
                {
                    if (callback != null)
                    {
                        callback.success(null);
                        callback.complete();
                    }
                }
            }

            @Override
            public void failure(VolleyError e)
            {
                if (callback != null)
                {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Second step of the maintenance-chart lookup: the body is parsed as a list of
     * MSXIMaintenanceResponse. Syntax errors and null results are handled the same way as in
     * fetchOwnerManualVideo.
     */
    public void fetchMaintenanceChart(final Context context, final String tag, final String url, final TweddleAsyncCallback<ArrayList<MSXIMaintenanceResponse>, Exception> callback)
    {

        log(url);

        VolleyRESTClient.getStringHeaders(tag, context, url, null, new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {

            }

            @Override
            public void success(StringHeadersResponse stringHeadersResponse)
            {
                Gson gson = new Gson();
                ArrayList<MSXIMaintenanceResponse> maintenanceCharts = null;
                Type type = new TypeToken<ArrayList<MSXIMaintenanceResponse>>()
                {
                }.getType();

                try
                {
                    maintenanceCharts = gson.fromJson(stringHeadersResponse.getBody(), type);
                } catch (JsonSyntaxException jex)
                {
                    stacktrace(jex);
                    if (callback != null)
                    {
                        callback.failure(new Exception(jex));
                        callback.complete();
                    }
                }

                if (callback != null && maintenanceCharts != null)
                {
                    callback.success(maintenanceCharts);
                    callback.complete();
                }
            }

            @Override
            public void failure(VolleyError e)
            {
                if (callback != null)
                {
                    callback.failure(e);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {

            }
        });

    }

    /**
     * Unregisters one receiver and passes any RuntimeException to stacktrace. This includes the
     * IllegalArgumentException Android throws for a receiver that is not registered, so tear-down
     * paths can call it on a receiver that has already unregistered itself, such as the network
     * receiver.
     */
    private void unregisterQuietly(Context context, BroadcastReceiver receiver)
    {
        try
        {
            context.unregisterReceiver(receiver);
        } catch (RuntimeException rex)
        {
            stacktrace(rex);
        }
    }

    /**
     * Errors passed here have no further effect; callers learn of failures only through their
     * callbacks.
     */
    private void stacktrace(Exception e)
    {
        //exceptions are not reported
    }

    /**
     * URLs and messages passed here are not written anywhere.
     */
    private void log(String message)
    {
        //logging is disabled
    }

}
