/*
 * Gson target for the web autocomplete reply; Gson fills each field from the JSON key of the same
 * name, so error_message must match its key exactly.
 */
package com.pelvizo.companion.networking.googlemaps;

import java.util.ArrayList;

public class PlacesAutocompleteResponse
{
    // Variables
    String status;
    ArrayList<PlacesPrediction> predictions;
    String error_message;

    public String getStatus()
    {
        return status;
    }

    public ArrayList<PlacesPrediction> getPredictions()
    {
        return predictions;
    }

    public String getError_message()
    {
        return error_message;
    }
}
