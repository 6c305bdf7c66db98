/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves: the predictions of one autocomplete request.
 */
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBufferResponse implements Iterable<AutocompletePrediction> {

    private List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        this.predictions = predictions;
    }

    public int getCount() {
        return predictions.size();
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predictions.iterator();
    }

    /** Empties the buffer; frozen predictions stay usable. */
    public void release() {
        predictions = new ArrayList<>();
    }
}
