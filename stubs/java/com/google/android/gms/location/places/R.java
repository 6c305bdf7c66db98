/*
 * Stand-in for the resource class of the Google Places library
 * (com.google.android.gms.location.places.R), which no registry serves. Its one drawable is the
 * app's own places_ic_search, pinned to this id in src/main/res/values/public_dash.xml.
 */
package com.google.android.gms.location.places;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int places_ic_search = 0x7f080250;

        private drawable() {
        }
    }
}
