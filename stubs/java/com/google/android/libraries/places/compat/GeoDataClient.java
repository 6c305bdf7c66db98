/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves. It answers autocomplete and place-details requests by searching the
 * small data file of places it ships (places/places.tsv on the class path), off the calling
 * thread like the real client; listeners hear back on the main thread.
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class GeoDataClient {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    /** Answers per autocomplete request, as the real service returns at most five. */
    private static final int MAX_PREDICTIONS = 5;

    GeoDataClient() {
    }

    /**
     * Places whose name or address contains every word of the query, those inside the bounds
     * (when given) first.
     */
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(final String query,
            final LatLngBounds bounds, final AutocompleteFilter filter) {
        return Tasks.call(EXECUTOR, new Callable<AutocompletePredictionBufferResponse>() {
            @Override
            public AutocompletePredictionBufferResponse call() throws Exception {
                List<AutocompletePrediction> inside = new ArrayList<>();
                List<AutocompletePrediction> outside = new ArrayList<>();
                for (PlacesData.Entry entry : PlacesData.get().entries()) {
                    if ((filter == null || filter.accepts(entry)) && entry.matches(query)) {
                        boolean in = bounds == null || bounds.contains(entry.latLng());
                        (in ? inside : outside).add(new AutocompletePrediction(entry, query.trim()));
                    }
                }
                inside.addAll(outside);
                return new AutocompletePredictionBufferResponse(
                        new ArrayList<>(inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size()))));
            }
        });
    }

    /** The places with these ids; an unknown id is left out. */
    public Task<PlaceBufferResponse> getPlaceById(final String... placeIds) {
        return Tasks.call(EXECUTOR, new Callable<PlaceBufferResponse>() {
            @Override
            public PlaceBufferResponse call() throws Exception {
                List<Place> places = new ArrayList<>();
                for (String id : placeIds) {
                    PlacesData.Entry entry = PlacesData.get().find(id);
                    if (entry != null) {
                        places.add(new Place(entry));
                    }
                }
                return new PlaceBufferResponse(places);
            }
        });
    }
}
