/*
 * Gson target for the web place-details reply, filled by matching field names to JSON keys; result
 * stays null when its key is absent, which GooglePlacesClient treats as a failure.
 */
package com.pelvizo.companion.networking.googlemaps;

import java.util.ArrayList;

public class PlacesDetailsResponse
{
    // Variables
    ArrayList<String> html_attributions;
    PlaceDetails result;
    String status;
    String error_message;

    public ArrayList<String> getHtml_attributions()
    {
        return html_attributions;
    }

    public PlaceDetails getResult()
    {
        return result;
    }

    public String getStatus()
    {
        return status;
    }

    public String getError_message()
    {
        return error_message;
    }
}
