/*
 * Queries an autobody shop search service over HTTP and returns the parsed shops through a
 * PelvizoAsyncCallback. The short getAutobodyShops overload fills in the default certified flag,
 * range and result count, then delegates to the full overload. The full overload builds the
 * request URI from string resources and sends it through VolleyRESTClient under one shared tag. It
 * then parses the body with Gson, using the custom Hours deserializer. Because every request
 * carries that tag, cancelAllRequests can drop all pending requests from this client at once. With
 * a non-null callback, start is forwarded as it arrives, and each outcome delivers success or
 * failure followed by complete.
 */
package com.pelvizo.companion.networking.autobodylocator;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.ArrayList;
import java.util.Locale;

public class AutobodyLocatorClient {

    /**
     * Defaults the short overload passes as range and result count: a range of 150 and at most 5
     * shops.
     */
    public static final int SEARCH_RANGE_DEFAULT = 150;
    public static final int MAX_RESULTS_DEFAULT = 5;

    /**
     * Attached to every request this client sends, so cancelAllRequests can find them in the
     * shared queue.
     */
    public static final String NETWORK_REQUEST_TAG = "autobody_locator_client_request_tag";

    /**
     * Cancels every request tagged NETWORK_REQUEST_TAG in the queue returned by
     * VolleyRequestQueue.getInstance for this context.
     */
    public static void cancelAllRequests(Context c) {
        VolleyRequestQueue.getInstance(c).cancelAllRequestsWithTag(NETWORK_REQUEST_TAG);
    }

    /**
     * Passes certified = 0, which is not 2, so the request asks for the non-certified value and
     * sorts by distance.
     */
    public static void getAutobodyShops(final Context context, final String zipcode,
                                        final PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception> callback) {

        getAutobodyShops(context, 0, zipcode, SEARCH_RANGE_DEFAULT, MAX_RESULTS_DEFAULT, callback);
    }

    /**
     * Only the value 2 for certified is treated specially; any other value, such as 0 or 1,
     * selects the "no" certified value and distance sorting. The value 2 selects "yes" and
     * certified sorting. Range and numResults are formatted with Locale.US, so the digits stay
     * ASCII whatever the device locale is; for example, 150 becomes "150".
     */
    public static void getAutobodyShops(final Context context, final int certified, final String zipcode,
                                        final int range, final int numResults,
                                        final PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception> callback) {

        // a value of 2 requests certified shops only
        Uri uri = new Uri.Builder()
                .scheme(context.getString(R.string.map_services_url_scheme))
                .authority(context.getString(R.string.autobody_authority))
                .appendPath(context.getString(R.string.autobody_path_api))
                .appendPath(context.getString(R.string.autobody_path_shops))
                .appendQueryParameter(context.getString(R.string.autobody_parameter_certified),
                        certified == 2 ? context.getString(R.string.autobody_certified_value_yes) : context.getString(R.string.autobody_certified_value_no))
                .appendQueryParameter(context.getString(R.string.autobody_parameter_program), context.getString(R.string.autobody_program_value))
                .appendQueryParameter(context.getString(R.string.autobody_parameter_country), context.getString(R.string.autobody_country_value))
                .appendQueryParameter(context.getString(R.string.autobody_parameter_zip), zipcode)
                .appendQueryParameter(context.getString(R.string.autobody_parameter_range), String.format(Locale.US, "%d", range))
                .appendQueryParameter(context.getString(R.string.autobody_parameter_results), String.format(Locale.US, "%d", numResults))
                .appendQueryParameter(context.getString(R.string.autobody_parameter_sort),
                        certified == 2 ? context.getString(R.string.autobody_sort_value_certified) : context.getString(R.string.autobody_sort_value_distance))
                .build();

        // The network callback below adapts Volley's StringHeadersResponse/VolleyError callback to
        // the caller's callback, and converts the body into a list of shops.
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, uri.toString(), null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>() {

                    @Override
                    public void start() {
                        // The callback may be null; every forwarding step is then skipped, and in
                        // success even the parsing is skipped.
                        if (callback != null) {
                            callback.start();
                        }
                    }

                    @Override
                    public void success(StringHeadersResponse response) {
                        if (callback != null) {
                            AutobodyLocatorResponse abr = null;
                            JsonSyntaxException ex = null;

                            // Registering HoursDeserializer makes a business_hours value that is
                            // not a JSON object come out as null, instead of failing the whole
                            // response.
                            GsonBuilder builder = new GsonBuilder();
                            builder.registerTypeAdapter(AutobodyShop.Hours.class, new AutobodyShop.HoursDeserializer());
                            Gson gson = builder.create();

                            try {
                                // A body that does not fit the response shape throws
                                // JsonSyntaxException. The exception is kept for the failure path
                                // below and logged only when the app instance exists.
                                abr = gson.fromJson(response.getBody(), AutobodyLocatorResponse.class);
                            } catch (JsonSyntaxException e) {
                                ex = e;
                                if (PelvizoApp.getInstance() != null) {
                                    PelvizoApp.getInstance().stacktrace("caught_exception", AutobodyLocatorClient.class.getName(), e);
                                }
                            }

                            ArrayList<AutobodyShop> shops = new ArrayList<>();

                            // A null response or a null shop_list leaves the list empty. That
                            // empty list is still delivered as success when parsing did not throw.
                            if (abr != null && abr.getShopList() != null) {
                                for (AutobodyShop shop : abr.getShopList()) {
                                    // Shops without an apnid are dropped. For example, if 5 shops
                                    // come back and 2 lack an apnid, the caller receives 3.
                                    if (shop.apnid != null) {
                                        shops.add(shop);
                                    }
                                }
                            }

                            // Success and failure are exclusive here, and complete follows either
                            // one.
                            if (ex != null) {
                                callback.failure(ex);
                            } else {
                                callback.success(shops);
                            }

                            callback.complete();
                        }
                    }

                    @Override
                    public void failure(VolleyError error) {
                        if (callback != null) {
                            // Same order as the success path: the outcome first, then complete.
                            callback.failure(error);
                            callback.complete();
                        }
                    }

                    // Completion is signalled from success and failure instead, so the caller's
                    // complete runs from those paths only.
                    @Override
                    public void complete() {
                        // do nothing
                    }
                });
    }
}
