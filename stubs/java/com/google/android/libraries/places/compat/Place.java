/*
 * Stand-in for the Google Places compat library (com.google.android.libraries.places.compat),
 * which no registry serves: the details of one place of the shipped data file.
 */
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final PlacesData.Entry place;

    Place(PlacesData.Entry place) {
        this.place = place;
    }

    public LatLng getLatLng() {
        return new LatLng(place.latitude, place.longitude);
    }

    /** A copy that outlives its buffer. */
    public Place freeze() {
        return new Place(place);
    }
}
