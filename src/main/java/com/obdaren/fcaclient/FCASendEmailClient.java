/*
 * Builds request URLs from string resources and an environment code, then sends them through
 * VolleyRESTClient and turns the network callback into an FCAAsyncCallback. getAuthority picks the
 * host for the environment, and getAuthHeaders adds a fixed cookie header outside production.
 * sendEmail posts a form map and parses the body into SendEmailResponse. getNearestDealer does a
 * GET with brand and coordinates as query parameters, parses GetDealersData and wraps errors in
 * FCAClientException. The two methods deliver complete differently: sendEmail forwards the network
 * layer's complete, while getNearestDealer calls complete itself right after success or failure
 * and ignores the network one.
 */
package com.obdaren.fcaclient;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.send_email.SendEmailResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.google.gson.Gson;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.HashMap;
import java.util.Map;

public class FCASendEmailClient
{
    /**
     * Maps the environment code to a string resource holding the host. Codes 1, 2 and 3 select
     * production, UAT and test. Any other code, such as 0 or 4, falls back to the UAT resource.
     */
    private static String getAuthority(Context context, int environment)
    {
        final int resourceId;
        switch (environment)
        {
            case 2:     // UAT
                resourceId = R.string.send_email_authority_uat;
                break;
            case 3:     // test
                resourceId = R.string.send_email_authority_test;
                break;
            case 1:     // production
                resourceId = R.string.send_email_authority_production;
                break;
            default:
                resourceId = R.string.send_email_authority_uat;
                break;
        }

        return context.getString(resourceId);
    }

    /**
     * Returns a new map on each call. Code 1 gets an empty map. Every other code, including
     * unknown ones that getAuthority treats as UAT, gets the Cookie header, so host and header
     * stay consistent for environment 5 as well.
     */
    private static Map<String, String> getAuthHeaders(int environment)
    {
        Map<String, String> headers = new HashMap<>();
        // non-production environments need an access cookie
        if (environment != 1)
        {
            headers.put("Cookie", "ac=YOUR_ACCESS_COOKIE; path=/; domain=.service-portal.example; Expires=Tue, 19 Jan 2038 03:14:07 GMT");
        }

        return headers;
    }

    /***********************************************************************************************
     * Posts an email request to the send-email service.
     *
     * @param environment 1 = production, 2 = UAT, 3 = test (anything else falls back to UAT)
     * @param context reference to Application or from where method is called
     * @param tagId tagId for FCAClient request queue
     * @param map fields to post
     * @param callback returns {@link SendEmailResponse}
     **********************************************************************************************/
    public static void sendEmail(final int environment,
                                 Context context,
                                 final String tagId,
                                 Map<String,String> map,
                                 final FCAAsyncCallback<SendEmailResponse, VolleyError> callback
    )
    {
        final Resources resources = context.getResources();

        // The URL is scheme + authority + two path segments, all read from resources, so changing
        // an endpoint means editing the resources rather than this code.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme(resources.getString(R.string.url_scheme))
                .authority(getAuthority(context, environment))
                .appendPath(resources.getString(R.string.send_email_wccsapp))
                .appendPath(resources.getString(R.string.send_email_send_email));

        // make call
        VolleyRESTClient.postStringHeaders(
                tagId,
                context,
                uriBuilder.build().toString(),
                getAuthHeaders(environment),
                null,
                map,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
                {
                    // Each callback method checks callback for null, so passing null sends the
                    // request and discards the outcome.
                    @Override
                    public void start()
                    {
                        if (callback != null)
                        {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response)
                    {
                        Gson gson = new Gson();
                        SendEmailResponse email_response = null;
                        try
                        {
                            // Parsing happens on the callback thread the network layer uses. A
                            // malformed body throws here.
                            email_response = gson.fromJson(response.getBody(), SendEmailResponse.class);
                        }
                        catch (Exception ignore)
                        {
                            // A parse failure reports a bare VolleyError without the cause, and
                            // the return skips the success path. complete is still left to the
                            // network layer's complete below.
                            if (callback != null)
                            {
                                callback.failure(new VolleyError());
                            }
                            return;
                        }

                        // An empty body parses to null without throwing. In that case a bare
                        // VolleyError is reported through failure.
                        if (callback != null && email_response != null)
                        {
                            callback.success(email_response);
                        }
                        else if (callback != null)
                        {
                            callback.failure(new VolleyError());
                        }
                    }                                                                                   // end success

                    // Network errors reach the caller unchanged, as VolleyError.
                    @Override
                    public void failure(VolleyError error)
                    {
                        if (callback != null)
                        {
                            callback.failure(error);
                        }
                    }

                    // Forwarding here is what gives sendEmail callers their complete call. The
                    // nested success and failure above do not call it themselves.
                    @Override
                    public void complete()
                    {
                        if (callback != null)
                        {
                            callback.complete();
                        }
                    }
                }
        );                                                                                          // end makeCall
    }

    /**
     * Sends a GET for the closest dealer of a brand. Longitude and latitude are passed through as
     * strings, so formatting them is the caller's job.
     */
    public static void getNearestDealer(final int environment,
                                        Context context,
                                        final String tagId,
                                        String brand,
                                        String longitude,
                                        String latitude,
                                        final FCAAsyncCallback<GetDealersData, FCAClientException> callback
    )
    {

        Resources resources = context.getResources();

        String longitudeString = longitude;
        String latitudeString = latitude;

        Uri.Builder uriBuilder = new Uri.Builder();
        // appendQueryParameter encodes each name and value, so coordinates such as "-83.1" go into
        // the query as given.
        uriBuilder.scheme(resources.getString(R.string.url_scheme))
                .authority(getAuthority(context, environment))
                .appendPath(resources.getString(R.string.endpoint_dealers))
                .appendPath(resources.getString(R.string.endpoint_dealers_path_closest_dealer))
                .appendQueryParameter(resources.getString(R.string.endpoint_dealers_parameter_brand), brand)
                .appendQueryParameter(resources.getString(R.string.endpoint_dealers_parameter_longitude), longitudeString)
                .appendQueryParameter(resources.getString(R.string.endpoint_dealers_parameter_latitude), latitudeString);

        // Location from location services
        {
            // getAuthHeaders is not used on this call, so the cookie header that sendEmail adds
            // outside production is not sent here.
            VolleyRESTClient.getStringHeaders(
                    tagId,
                    context,
                    uriBuilder.build().toString(),
                    null,
                    new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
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
                        public void success(StringHeadersResponse response)
                        {
                            Log.d("Nearest Dealer", "Success");
                            // Logs the full response body at debug level on every success.
                            Log.d("Nearest Dealer", response.getBody());
                            Gson gson = new Gson();
                            GetDealersData dealers_data = null;
                            try
                            {
                                // Unlike sendEmail, a body that parses to null, such as an empty
                                // string, is not treated as an error: success is called with null.
                                dealers_data = gson.fromJson(response.getBody(), GetDealersData.class);
                            }
                            catch (Exception e)
                            {
                                if (callback != null)
                                {
                                    // The parse exception is wrapped with code -1 and its message,
                                    // and complete follows at once because the network complete
                                    // below does nothing.
                                    callback.failure(new FCAClientException(-1, e.getMessage(), e));
                                    callback.complete();
                                }
                                return;
                            }

                            if (callback != null)
                            {
                                callback.success(dealers_data);
                                callback.complete();
                            }
                        }                                                                           // end success

                        @Override
                        public void failure(VolleyError e)
                        {
                            Log.d("Nearest Dealer", "Error");

                            if (callback != null)
                            {
                                // Network errors are wrapped the same way as parse errors, with
                                // code -1 and the VolleyError as the cause.
                                callback.failure(new FCAClientException(-1, e.getMessage(), e));
                                callback.complete();
                            }
                        }                                                                           // end failure

                        // Left empty because success and failure above already call
                        // callback.complete, so the caller gets complete once per outcome.
                        @Override
                        public void complete()
                        {

                        }
                    }
            );
        }
    }                                                                   // end getNearestDealer
}
