/*
 * Looks up place predictions and place details in two ways: through the Places compat SDK with an
 * already connected GoogleApiClient, and through the Places web service over Volley with a URL
 * built from string resources. Results go to a PelvizoAsyncCallback, normally in the order start,
 * then success or failure, then complete. The SDK paths copy results out of the returned buffers
 * and release the buffers. The web paths parse the JSON body with Gson into
 * PlacesAutocompleteResponse or PlacesDetailsResponse and turn a non-OK status into an Exception.
 * All web requests share one tag, so they can be cancelled together.
 */
package com.pelvizo.companion.networking.googlemaps;

import android.content.Context;
import android.net.Uri;

import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvizo.companion.R;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.solbelia.networkingclient.VolleyRESTClient;
import com.solbelia.networkingclient.VolleyRequestQueue;
import com.solbelia.networkingclient.util.NetworkAsyncCallback;
import com.solbelia.networkingclient.util.StringHeadersResponse;

import java.util.ArrayList;
import java.util.Iterator;

public class GooglePlacesClient
{
    /**
     * Shared tag passed with each web request below so they can be cancelled as a group.
     */
    public static final String NETWORK_REQUEST_TAG = "google_places_client_request_tag";

    /**
     * Only the two web methods put requests on the Volley queue, so SDK Tasks already started are
     * not cancelled by this.
     */
    public static void cancellAllRequests(Context context)
    {
        VolleyRequestQueue.getInstance(context).cancelAllRequestsWithTag(NETWORK_REQUEST_TAG);
    }

    /**
     * Fetches autocomplete predictions for the keywords from the Places SDK and delivers frozen
     * copies as a list.
     */
    public static void getAutoCompletePredictionSdk(Context context, String keywords, boolean includeAllPlaces,
                                                    GoogleApiClient googleApiClient,
                                                    final PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception> callback)
    {
        // When the client is missing or disconnected, or no callback is given, the method returns
        // without calling start, failure or complete, so the caller gets no signal at all.
        if (googleApiClient == null || !googleApiClient.isConnected() || callback == null)
        {
            return;
        }
        callback.start();

        final AutocompleteFilter.Builder autocompleteFilterBuilder = new AutocompleteFilter.Builder();
        // No type filter when all places are wanted, otherwise geocoding results; either way the
        // country filter limits results to the US.
        if (includeAllPlaces)
            autocompleteFilterBuilder.setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE);
        else
            autocompleteFilterBuilder.setTypeFilter(AutocompleteFilter.TYPE_FILTER_GEOCODE);
        autocompleteFilterBuilder.setCountry("US");

        // The null bounds argument leaves the query without a location bias, so only the type and
        // country filter restrict it.
        Task<AutocompletePredictionBufferResponse> result = Places.getGeoDataClient(context)
                 .getAutocompletePredictions(keywords, null,
                         autocompleteFilterBuilder.build());

        result.addOnSuccessListener(new OnSuccessListener<AutocompletePredictionBufferResponse>()
        {
            @Override
            public void onSuccess(AutocompletePredictionBufferResponse autocompletePredictions)
            {
                // An empty buffer is reported as a failure rather than as an empty success list,
                // and the buffer is still released on this early return.
                if (autocompletePredictions.getCount() == 0)
                {
                    callback.failure(new Exception("No results for query"));
                    callback.complete();
                    autocompletePredictions.release();
                    return;
                }

                Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
                // The list is sized from getCount, so it does not grow while the predictions are
                // copied.
                ArrayList<AutocompletePrediction> results = new ArrayList<>(autocompletePredictions.getCount());
                while (iterator.hasNext())
                {
                    AutocompletePrediction prediction = iterator.next();
                    // freeze returns a copy that stays valid after the buffer is released below;
                    // adding the buffered object itself would leave entries backed by released
                    // data.
                    results.add(prediction.freeze());
                }

                callback.success(results);
                callback.complete();

                // The buffer is released only after success and complete have run; because results
                // holds frozen copies, the callback may keep them.
                autocompletePredictions.release();
            }
        });

        result.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                // Only the message of the SDK exception is passed on, wrapped in a plain
                // Exception, so the callback cannot see its original type or cause.
                callback.failure(new Exception(e.getMessage()));
                callback.complete();
            }
        });
    }

    /**
     * Same flow as getAutoCompletePredictionSdk, but it looks up a place ID and delivers the
     * frozen Place objects as a list.
     */
    public static void getDetailsForPlaceSdk(Context context, String place, GoogleApiClient googleApiClient,
                                             final PelvizoAsyncCallback<ArrayList<Place>, Exception> callback)
    {
        if (googleApiClient == null || !googleApiClient.isConnected() || callback == null)
        {
            return;
        }
        callback.start();

        Task<PlaceBufferResponse> result = Places.getGeoDataClient(context)
                .getPlaceById(place);

        result.addOnSuccessListener(new OnSuccessListener<PlaceBufferResponse>()
        {
            @Override
            public void onSuccess(PlaceBufferResponse places)
            {
                if (places.getCount() == 0)
                {
                    callback.failure(new Exception("No results for query"));
                    callback.complete();
                    places.release();
                    return;
                }

                Iterator<Place> iterator = places.iterator();
                ArrayList<Place> results = new ArrayList<>(places.getCount());
                while (iterator.hasNext())
                {
                    Place foundPlace = iterator.next();
                    // Frozen for the same reason as the predictions, because places is released
                    // after the callback runs.
                    results.add(foundPlace.freeze());
                }

                callback.success(results);
                callback.complete();

                places.release();
            }
        });

        result.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                callback.failure(new Exception(e.getMessage()));
                callback.complete();
            }
        });
    }

    /**
     * Requests autocomplete predictions from the Places web service and passes only the first
     * prediction to the callback.
     */
    public static void getAutocompletePredictionWeb(Context context, String query, final PelvizoAsyncCallback<PlacesPrediction, Exception> callback)
    {
        Uri.Builder placesUri = new Uri.Builder();

        // Every path segment and query parameter name comes from string resources;
        // appendQueryParameter percent-encodes the values, so a query containing spaces or
        // ampersands is encoded rather than splitting the URL.
        placesUri.scheme(context.getString(R.string.url_scheme))
                .authority(context.getString(R.string.google_url))
                .appendPath(context.getString(R.string.maps_url))
                .appendPath(context.getString(R.string.api_url))
                .appendPath(context.getString(R.string.place_url))
                .appendPath(context.getString(R.string.autocomplete_url))
                .appendPath(context.getString(R.string.output_url))
                .appendQueryParameter(context.getString(R.string.key_url), context.getString(R.string.places_api_web_key))
                .appendQueryParameter(context.getString(R.string.input_url), query)
                .appendQueryParameter(context.getString(R.string.radius_url), context.getString(R.string.places_api_radius))
                .appendQueryParameter(context.getString(R.string.components_url), context.getString(R.string.country_url));
        // The anonymous callback adapts the Volley result to the PelvizoAsyncCallback.
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, placesUri.build().toString(), null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {
                // The callback is optional on this path, and every forward checks it for null.
                if (callback != null)
                    callback.start();
            }

            @Override
            public void success(StringHeadersResponse response)
            {
                if (callback == null)
                    return;

                // A parse exception lands in e, a parsed reply with a bad status is turned into e
                // below, and otherwise the first prediction is delivered.
                PlacesAutocompleteResponse locations = null;
                Exception e = null;
                Gson gson = new Gson();
                try
                {
                    locations = gson.fromJson(response.getBody(), PlacesAutocompleteResponse.class);
                }
                catch (JsonSyntaxException ee)
                {
                    e = ee;
                }

                // The status must be exactly OK and the list non-empty; otherwise the status
                // string becomes the exception message, so an empty list with status OK fails with
                // the message OK.
                if (locations != null)
                {
                    if ("OK".equals(locations.getStatus()) && !locations.getPredictions().isEmpty())
                        callback.success(locations.getPredictions().get(0));
                    else
                        e = new Exception(locations.getStatus());
                }

                // If the body parsed to null without throwing, neither success nor failure is
                // called here, only complete.
                if (e != null)
                    callback.failure(e);
                callback.complete();
            }

            @Override
            public void failure(VolleyError error)
            {
                if (callback != null)
                {
                    // VolleyError is an Exception, so it is passed through as is without wrapping.
                    callback.failure(error);
                    callback.complete();
                }
            }

            // Nothing needs forwarding here because success and failure each end by calling
            // callback.complete themselves.
            @Override
            public void complete()
            {
                // Intentional not implemented
            }
        });
    }

    /**
     * Requests details for a place ID from the Places web service and delivers the parsed result
     * object.
     */
    public static void getDetailsForPlaceWeb(Context context, String place, final PelvizoAsyncCallback<PlaceDetails, Exception> callback)
    {
        Uri.Builder placesUri = new Uri.Builder();

        // Built like the autocomplete URL, but with the details path segment and only the key and
        // place ID parameters.
        placesUri.scheme(context.getString(R.string.url_scheme))
                .authority(context.getString(R.string.google_url))
                .appendPath(context.getString(R.string.maps_url))
                .appendPath(context.getString(R.string.api_url))
                .appendPath(context.getString(R.string.place_url))
                .appendPath(context.getString(R.string.details_url))
                .appendPath(context.getString(R.string.output_url))
                .appendQueryParameter(context.getString(R.string.key_url), context.getString(R.string.places_api_web_key))
                .appendQueryParameter(context.getString(R.string.placeid_url), place);
        VolleyRESTClient.getStringHeaders(NETWORK_REQUEST_TAG, context, placesUri.build().toString(), null,
                new NetworkAsyncCallback<StringHeadersResponse, VolleyError>()
        {
            @Override
            public void start()
            {
                if (callback != null)
                    callback.start();
            }

            @Override
            public void success(StringHeadersResponse response)
            {
                if (callback == null)
                    return;

                PlacesDetailsResponse results = null;
                Exception e = null;
                Gson gson = new Gson();
                try
                {
                    results = gson.fromJson(response.getBody(), PlacesDetailsResponse.class);
                }
                catch (JsonSyntaxException ee)
                {
                    e = ee;
                }

                if (results != null)
                {
                    // A missing result object still fails when the status is OK, with OK as the
                    // exception message.
                    if ("OK".equals(results.getStatus()) && results.getResult() != null)
                        callback.success(results.getResult());
                    else
                        e = new Exception(results.getStatus());
                }

                if (e != null)
                    callback.failure(e);
                callback.complete();
            }

            @Override
            public void failure(VolleyError error)
            {
                if (callback != null)
                {
                    callback.failure(error);
                    callback.complete();
                }
            }

            @Override
            public void complete()
            {
                // Intentional not implemented
            }
        });
    }
}
