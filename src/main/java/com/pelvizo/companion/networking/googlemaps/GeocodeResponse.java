/*
 * Gson target for a geocode reply: the results list, a status string compared against the
 * GoogleMapsAPI constants, and an optional error message.
 */
package com.pelvizo.companion.networking.googlemaps;

import java.util.List;

@SuppressWarnings("unused")
public class GeocodeResponse {

    List<GeocodeResult> results;
    String status;
    String error_message;

    public List<GeocodeResult> getResults() {
        return results;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return error_message;
    }
}
