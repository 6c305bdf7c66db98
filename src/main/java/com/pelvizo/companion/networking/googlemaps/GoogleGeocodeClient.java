/*
 * Sends reverse geocoding requests (coordinates to address) and forward ones (address to
 * coordinates) to Google's Maps geocode API, and reports the first result through a
 * PelvizoAsyncCallback. Both public methods build the URL from string resources plus an API key
 * resource, and issue it through VolleyRESTClient under one tag. Every response body is routed
 * into parseGeocodeResponse, which turns a non-OK status, an empty result list or malformed JSON
 * into a failure. getAddress goes through the private getAddressFromUrl helper, while getLatLng
 * inlines an equivalent network callback. When a callback is given, each path ends in
 * callback.complete.
 */
package com.pelvizo.companion.networking.googlemaps;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.Locale;

/**
 * Retrieves address information from Google's Maps geocode API.
 */
public class GoogleGeocodeClient {

    /**
     * Shared by both request kinds, so cancelAllRequests drops pending address and coordinate
     * lookups together.
     */
    public static final String NETWORK_REQUEST_TAG = "google_geocode_client_request_tag";

    public static void cancelAllRequests(Context context) {
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(NETWORK_REQUEST_TAG);
    }

    /**
     * Retrieves address info for a given latlng.
     */
    public static void getAddress(final Context c, final double latitude, final double longitude,
                                  final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {

        // The latlng value uses six decimals and Locale.US; for example, 42.3314, -83.0458 becomes
        // "42.331400,-83.045800". This keeps a dot as the decimal separator and a comma between
        // the pair. Results are limited to the street address type resource.
        Uri uri = new Uri.Builder()
                .scheme(c.getString(R.string.geocode_url_scheme))
                .authority(c.getString(R.string.google_maps_authority))
                .appendPath(c.getString(R.string.google_maps_path_maps))
                .appendPath(c.getString(R.string.google_maps_path_api))
                .appendPath(c.getString(R.string.geocode_path))
                .appendPath(c.getString(R.string.google_maps_path_json))
                .appendQueryParameter(c.getString(R.string.geocode_parameter_latlng),
                        String.format(Locale.US, "%.6f,%.6f", latitude, longitude))
                .appendQueryParameter(c.getString(R.string.geocode_parameter_key),
                        c.getString(R.string.geocode_api_key))
                .appendQueryParameter(c.getString(R.string.reverse_geocode_parameter_result_type),
                        c.getString(R.string.google_maps_result_type_street_address))
                .build();

        getAddressFromUrl(c, uri.toString(), callback);
    }

    private static void getAddressFromUrl(final Context c, final String url,
                                          final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {

        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, c, url, null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        // No null check is needed here, because parseGeocodeResponse checks the
                        // callback itself and also sends complete.
                        parseGeocodeResponse(response.getBody(), callback);
                    }

                    @Override
                    public void failure(VolleyError error) {
                        if (callback != null) {
                            callback.failure(error);
                            callback.complete();
                        }
                    }

                    // Left empty, because failure and parseGeocodeResponse already call the
                    // caller's complete.
                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Retrieves lat/lng coordinates for a given address String.
     */
    public static void getLatLng(final Context c, final String address,
                                 final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {

        // The address string is passed as given. appendQueryParameter percent-encodes it, so
        // spaces and commas in a street address are safe in the URL.
        Uri uri = new Uri.Builder()
                .scheme(c.getString(R.string.map_services_url_scheme))
                .authority(c.getString(R.string.google_maps_authority))
                .appendPath(c.getString(R.string.google_maps_path_maps))
                .appendPath(c.getString(R.string.google_maps_path_api))
                .appendPath(c.getString(R.string.geocode_path))
                .appendPath(c.getString(R.string.google_maps_path_json))
                .appendQueryParameter(c.getString(R.string.geocode_parameter_address), address)
                .appendQueryParameter(c.getString(R.string.geocode_parameter_key),
                        c.getString(R.string.geocode_api_key))
                .build();

        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, c, uri.toString(), null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {
                    @Override
                    public void start() {
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        parseGeocodeResponse(response.getBody(), callback);
                    }

                    @Override
                    public void failure(VolleyError error) {
                        if (callback != null) {
                            callback.failure(error);
                            callback.complete();
                        }
                    }

                    @Override
                    public void complete() {
                        // do nothing
                    }
                });
    }

    /**
     * Parses the body and delivers at most one outcome: the first result on success, or an
     * exception on failure, followed by complete. Nothing happens when the callback is null.
     */
    private static void parseGeocodeResponse(final String res, final PelvizoAsyncCallback<GeocodeResult, Exception> callback) {
        if (callback != null) {
            GeocodeResponse gr = null;
            Exception ex = null;
            Gson gson = new Gson();

            try {
                // Malformed JSON is kept as the failure exception rather than thrown to the
                // network layer.
                gr = gson.fromJson(res, GeocodeResponse.class);
            } catch (JsonSyntaxException e) {
                ex = e;
            }

            if (gr != null) {
                // A non-OK status, or OK with no results, becomes an Exception whose message is
                // the status text, such as "ZERO_RESULTS". When there are several results, only
                // the first is passed on.
                if (!GoogleMapsAPI.STATUS_OK.equals(gr.getStatus()) || gr.getResults().isEmpty()) {
                    ex = new Exception(gr.getStatus());
                } else {
                    callback.success(gr.getResults().get(0));
                }
            }

            // When Gson returns null without throwing, as for an empty body, neither success nor
            // failure is sent; only complete runs.
            if (ex != null) {
                callback.failure(ex);
            }

            callback.complete();
        }
    }
}
