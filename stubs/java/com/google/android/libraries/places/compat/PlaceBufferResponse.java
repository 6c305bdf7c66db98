/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves: the places found for a place-details request.
 */
package com.google.android.libraries.places.compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlaceBufferResponse implements Iterable<Place> {

    private List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = places;
    }

    public int getCount() {
        return places.size();
    }

    @Override
    public Iterator<Place> iterator() {
        return places.iterator();
    }

    /** Empties the buffer; frozen places stay usable. */
    public void release() {
        places = new ArrayList<>();
    }
}
